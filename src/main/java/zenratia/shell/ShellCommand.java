package zenratia.shell;

/**
 *  A command that a CommandShell runs by name.
 */
public interface ShellCommand {

    /**
     *  Runs the command with the rest of the typed line as args ("" when none).  A non-null
     *  result is echoed to the shell's output.
     */
    public Object execute( CommandShell shell, String args );

    /**
     *  Lines of help text, the first being a one-line summary.
     */
    public String[] getHelp();
}

package zenratia.shell;

/**
 *  Base class for shell commands that carry their help text.
 */
public abstract class AbstractShellCommand implements ShellCommand {

    private final String[] help;

    /**
     * The array is kept, not copied. help[0] is the summary that "help" lists.
     */
    protected AbstractShellCommand( String[] help ) {
        this.help = help;
    }

    @Override
    public String[] getHelp() {
        return help;
    }
}

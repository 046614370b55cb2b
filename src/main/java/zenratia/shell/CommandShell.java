/*
 * Dispatches typed lines to ShellCommand objects kept in a map sorted by name, and echoes results
 * and errors through the output consumer. The constructor registers a help command that walks the
 * same map, so commands added later also appear in its listing. execute splits the line at the
 * first space, looks up the name exactly, runs the command and turns a RuntimeException into an
 * echoed error instead of letting it escape.
 */
package zenratia.shell;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs typed lines: the first word names a command, the rest of the line is its args.
 *  Output (results, errors, "help") goes to the consumer given at construction.
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    /**
     * TreeMap keeps the help listing sorted; adding a name that already exists replaces the
     * earlier command, and that includes help itself.
     */
    private final Map<String, ShellCommand> commands = new TreeMap<>();
    private final Consumer<String> output;

    public CommandShell( Consumer<String> output ) {
        this.output = output;
        addCommand("help", new AbstractShellCommand(new String[] {"Lists the commands."}) {
                @Override
                public Object execute( CommandShell shell, String args ) {
                    for( Map.Entry<String, ShellCommand> e : commands.entrySet() ) {
                        String[] help = e.getValue().getHelp();
                        // A command with an empty help array is listed by its name alone.
                        echo(e.getKey() + (help.length > 0 ? " - " + help[0] : ""));
                    }
                    return null;
                }
            });
    }

    public void addCommand( String name, ShellCommand command ) {
        commands.put(name, command);
    }

    public void echo( String text ) {
        output.accept(text);
    }

    /**
     *  Runs one typed line.  Returns true if a command ran without error.
     */
    public boolean execute( String line ) {
        line = line.trim();
        if( line.isEmpty() ) {
            return false;
        }
        // The line is split at the first space: "say  hi there" gives the name "say" and, after
        // the trim, the args "hi there".
        int split = line.indexOf(' ');
        String name = split < 0 ? line : line.substring(0, split);
        String args = split < 0 ? "" : line.substring(split + 1).trim();
        ShellCommand command = commands.get(name);
        if( command == null ) {
            echo("Unknown command:" + name + "  (try: help)");
            return false;
        }
        try {
            Object result = command.execute(this, args);
            if( result != null ) {
                echo(String.valueOf(result));
            }
            return true;
        } catch( RuntimeException e ) {
            log.error("Error running:" + line, e);
            echo("Error:" + e);
            return false;
        }
    }
}

/*
 * A command registered under "record" receives the rest of the typed line, trimmed, and its return
 * value is written to the output consumer. For a name that is not registered, execute returns
 * false and writes an "Unknown command" line.
 */
package zenratia.shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  A typed console line reaches its shell command; an unknown one is reported.
 */
public class CommandShellTest {

    @Test
    public void typedLineRunsCommand() {
        List<String> out = new ArrayList<>();
        List<String> args = new ArrayList<>();
        CommandShell shell = new CommandShell(out::add);
        shell.addCommand("record", new AbstractShellCommand(new String[] {"Records."}) {
                public Object execute( CommandShell s, String a ) {
                    args.add(a);
                    return "recording";
                }
            });

        // The surrounding spaces and the extra space after the name are dropped, while "fast
        // please" keeps its inner space.
        assertTrue(shell.execute("  record  fast please "));
        assertEquals(List.of("fast please"), args);
        assertEquals(List.of("recording"), out);

        assertFalse(shell.execute("play"));
        // The second output line is the report for the unknown name.
        assertTrue(out.get(1).contains("Unknown command:play"));
    }
}

/*
 * Gathers facts about the running machine into one block of text, built entirely in the
 * constructor from the jME context, its renderer and settings, the Java system properties and the
 * Runtime. Each fact becomes a "name: value" line through line(), so the text is fixed once
 * initialize() returns. toString() hands that text back and write() saves the same text to a file;
 * neither changes it.
 */
package zenratia;

import com.jme3.renderer.Renderer;
import com.jme3.system.AppSettings;
import com.jme3.system.JmeContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeSet;

import org.lwjgl.opengl.GL11;

/**
 *  Facts about the machine the game runs on: the renderer and its capabilities, the
 *  display settings, and Java and OS facts. Read on the render thread, written as text.
 */
public class SystemInfo {

    /**
     * Appended to only while the constructor runs, since line() is called from nowhere else; every
     * later call just reads it.
     */
    private final StringBuilder text = new StringBuilder();

    private SystemInfo( JmeContext context ) {
        Renderer renderer = context.getRenderer();
        line("Context", context.getType() + " " + context.getClass().getName());
        line("Renderer", renderer.getClass().getName());
        // Only a Display context is asked for the GL vendor, renderer and version strings; other
        // context types leave those three lines out.
        if( context.getType() == JmeContext.Type.Display ) {
            line("GL vendor", GL11.glGetString(GL11.GL_VENDOR));
            line("GL renderer", GL11.glGetString(GL11.GL_RENDERER));
            line("GL version", GL11.glGetString(GL11.GL_VERSION));
        }
        // A TreeSet sorts the capability names and drops repeats, so they come out in the same
        // order on every run, joined with single spaces.
        TreeSet<String> caps = new TreeSet<>();
        renderer.getCaps().forEach(c -> caps.add(c.name()));
        line("Caps", String.join(" ", caps));
        for( Map.Entry<?, Integer> e : renderer.getLimits().entrySet() ) {
            line("Limit " + e.getKey(), e.getValue());
        }
        AppSettings s = context.getSettings();
        line("Display", s.getWidth() + "x" + s.getHeight() + " bpp:" + s.getBitsPerPixel()
                        + " freq:" + s.getFrequency() + " fullscreen:" + s.isFullscreen()
                        + " vsync:" + s.isVSync() + " samples:" + s.getSamples());
        line("Framebuffer", context.getFramebufferWidth() + "x" + context.getFramebufferHeight());
        line("Settings renderer", s.getRenderer());
        line("Audio renderer", s.getAudioRenderer());
        for( String key : new String[] { "java.version", "java.vendor", "java.vm.name",
                                         "os.name", "os.version", "os.arch" } ) {
            line(key, System.getProperty(key));
        }
        Runtime rt = Runtime.getRuntime();
        line("Processors", rt.availableProcessors());
        // Integer division by 1024 * 1024 turns bytes into whole megabytes, rounding down:
        // 2147483648 bytes prints as 2048 MB.
        line("Max memory", (rt.maxMemory() / (1024 * 1024)) + " MB");
    }

    public static SystemInfo initialize( JmeContext context ) {
        return new SystemInfo(context);
    }

    /**
     * Ends each line with the platform's line separator; a null value, such as an unset system
     * property, prints as the word null, as StringBuilder.append(Object) does.
     */
    private void line( String name, Object value ) {
        text.append(name).append(": ").append(value).append(System.lineSeparator());
    }

    /**
     * Creates or overwrites the file in UTF-8, and closing the writer at the end of the try
     * flushes the text. Any IOException, including one for a missing directory, is rethrown
     * unchecked with the file name.
     */
    public void write( File file ) {
        try( PrintWriter out = new PrintWriter(file, "UTF-8") ) {
            out.print(text);
        } catch( IOException e ) {
            throw new RuntimeException("Error writing:" + file, e);
        }
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

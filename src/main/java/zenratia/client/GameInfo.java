package zenratia.client;

import java.io.File;

/**
 *  What the client remembers of a game it played: the world's directory.
 */
public class GameInfo {
    /**
     * ConfigurationState keeps only this path, under the key plus ".worldDir".
     */
    public File worldDir;

    public GameInfo( File worldDir ) {
        this.worldDir = worldDir;
    }

    @Override
    public String toString() {
        return "GameInfo[worldDir=" + worldDir + "]";
    }
}

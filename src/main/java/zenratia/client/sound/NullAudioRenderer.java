/*
 * Implements jME's AudioRenderer without producing any sound. Most methods do nothing; play, pause
 * and stop only set the matching AudioSource status, so code that reads a node's status sees what
 * it asked for. No state is kept, and playback time is always reported as 0.
 */
package zenratia.client.sound;

import com.jme3.audio.AudioData;
import com.jme3.audio.AudioParam;
import com.jme3.audio.AudioRenderer;
import com.jme3.audio.AudioSource;
import com.jme3.audio.Environment;
import com.jme3.audio.Filter;
import com.jme3.audio.Listener;
import com.jme3.audio.ListenerParam;

/**
 *  An AudioRenderer that plays nothing, used when audio is disabled. Sources only take
 *  the status that playing, pausing and stopping them would give.
 */
public class NullAudioRenderer implements AudioRenderer {

    @Override
    public void setListener( Listener listener ) {
    }

    @Override
    public void setEnvironment( Environment env ) {
    }

    /**
     * Unlike playSource, this leaves the source's status untouched.
     */
    @Override
    public void playSourceInstance( AudioSource src ) {
    }

    @Override
    public void playSource( AudioSource src ) {
        // Nothing here ever ends a source, so a played source stays Playing until pauseSource or
        // stopSource changes it; status checks never see a sound finish on its own.
        src.setStatus(AudioSource.Status.Playing);
    }

    @Override
    public void pauseSource( AudioSource src ) {
        src.setStatus(AudioSource.Status.Paused);
    }

    @Override
    public void stopSource( AudioSource src ) {
        src.setStatus(AudioSource.Status.Stopped);
    }

    @Override
    public void updateSourceParam( AudioSource src, AudioParam param ) {
    }

    @Override
    public void updateListenerParam( Listener listener, ListenerParam param ) {
    }

    @Override
    public float getSourcePlaybackTime( AudioSource src ) {
        // No playback advances, so this is 0 whatever the source.
        return 0;
    }

    @Override
    public void deleteFilter( Filter filter ) {
    }

    @Override
    public void deleteAudioData( AudioData ad ) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void update( float tpf ) {
    }

    @Override
    public void pauseAll() {
    }

    @Override
    public void resumeAll() {
    }

    @Override
    public void cleanup() {
    }
}

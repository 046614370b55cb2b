/*
 * Plays named sounds and keeps their volume in step with the game settings. registerSound maps a
 * name to an asset path; play creates an AudioNode the first time a name is used, keeps it under
 * that name in sounds and sets a fade target. Each frame, update moves every fade toward its
 * target, multiplies it by the kind's volume and the mute flag, and drops sounds that stopped or
 * faded fully out. Playing a name that is still active reuses its node rather than starting a
 * second copy.
 */
package zenratia.client.sound;

import com.jme3.app.Application;
import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.BaseAppState;
import com.jme3.audio.AudioData.DataType;
import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;
import com.simsilica.lemur.core.VersionedReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import zenratia.client.GameSettingsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Plays the game's named sounds: music, ambient loops and effects, each scaled by its
 *  volume slider (0..100) and silenced by mute, as GameSettingsState's references say.
 *  Music and ambient fade in and out over the given seconds.
 */
public class SoundState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundState.class);

    /**
     * The kind chooses which volume reference scales a sound and whether it is loaded as a buffer
     * or a stream.
     */
    private enum Kind { Music, Effect, Ambient }

    /**
     * Taken in stateAttached rather than initialize, so play can load assets before this state is
     * initialized.
     */
    private Application app;
    private final Map<String, String> registry = new HashMap<>();
    /**
     * Holds only active sounds; update removes an entry once it ends or fades out, and the next
     * play of that name creates a new node.
     */
    private final Map<String, Sound> sounds = new HashMap<>();

    /**
     * Null until initialize; volume treats a null mute reference as silent.
     */
    private VersionedReference<Boolean> muteRef;
    private VersionedReference<Double> musicRef;
    private VersionedReference<Double> effectsRef;
    private VersionedReference<Double> ambientRef;

    /**
     *  Keeps the application so that sounds can be played before this state is initialized;
     *  they stay silent until the volume references are read.
     */
    @Override
    public void stateAttached( AppStateManager stateManager ) {
        this.app = stateManager.getApplication();
    }

    public void registerSound( String name, String assetPath ) {
        registry.put(name, assetPath);
    }

    /**
     *  True from play until the sound is stopped, stopping or has ended.
     */
    public boolean isPlaying( String name ) {
        Sound sound = sounds.get(name);
        // A sound fading out after stopAll already has target 0, so it counts as not playing while
        // still audible.
        return sound != null && sound.target > 0;
    }

    public AudioNode playMusic( String name, float fadeTime ) {
        return play(name, Kind.Music, fadeTime);
    }

    public AudioNode playAmbient( String name, float fadeTime ) {
        return play(name, Kind.Ambient, fadeTime);
    }

    /**
     *  Plays the named sound once at the effects volume.
     */
    public void playEffect( String name ) {
        // With fade time 0 an effect is at full level at once. If the same effect is still active,
        // this returns the node that is already playing instead of restarting it.
        play(name, Kind.Effect, 0).setLooping(false);
    }

    /**
     *  Fades every playing sound out over fadeTime seconds, then stops it.
     */
    public void stopAll( float fadeTime ) {
        for( Sound sound : sounds.values() ) {
            // Update removes each sound once its fade reaches 0; with fadeTime 0 the fade is set
            // to 0 here, so the sound goes on the next update.
            sound.fadeTo(0, fadeTime);
        }
    }

    private AudioNode play( String name, Kind kind, float fadeTime ) {
        Sound sound = sounds.get(name);
        if( sound == null ) {
            String path = registry.get(name);
            if( path == null ) {
                throw new IllegalArgumentException("Sound not registered:" + name);
            }
            // Effects are buffered, music and ambient are streamed; non-positional keeps the
            // volume independent of where the listener is.
            DataType type = kind == Kind.Effect ? DataType.Buffer : DataType.Stream;
            AudioNode node = new AudioNode(app.getAssetManager(), path, type);
            node.setPositional(false);
            sound = new Sound(kind, node);
            sound.fade = 0;
            sounds.put(name, sound);
            // Starting at fade 0 and volume 0 lets fadeTo ramp up from silence.
            node.setVolume(0);
            node.play();
        }
        // For a sound that is already active, this turns a fade-out back toward full from its
        // current level.
        sound.fadeTo(1, fadeTime);
        // Applied at once so the sound does not play a frame at a stale level.
        sound.node.setVolume(volume(sound));
        return sound.node;
    }

    private float volume( Sound sound ) {
        if( muteRef == null || muteRef.get() ) {
            return 0;
        }
        VersionedReference<Double> level = sound.kind == Kind.Music ? musicRef
                                         : sound.kind == Kind.Ambient ? ambientRef : effectsRef;
        // Example: fade 0.5 with music at 80 gives 0.5 * 80 / 100 = 0.4.
        return (float)(sound.fade * level.get() / 100.0);
    }

    @Override
    protected void initialize( Application app ) {
        GameSettingsState settings = getState(GameSettingsState.class, true);
        muteRef = settings.createMuteReference();
        musicRef = settings.createMusicVolumeReference();
        effectsRef = settings.createEffectsVolumeReference();
        ambientRef = settings.createAmbientVolumeReference();
    }

    @Override
    public void update( float tpf ) {
        // An explicit iterator allows removing entries during the loop.
        for( Iterator<Sound> it = sounds.values().iterator(); it.hasNext(); ) {
            Sound sound = it.next();
            if( sound.fade != sound.target ) {
                // Example: fadeTime 2 gives rate 0.5 per second, so at tpf 0.016 the step is
                // 0.008; min and max stop the fade at its target instead of overshooting.
                float step = sound.rate * tpf;
                sound.fade = sound.target > sound.fade ? Math.min(sound.target, sound.fade + step)
                                                       : Math.max(sound.target, sound.fade - step);
            }
            // A finished non-looping effect, or a node stopped elsewhere, reads as Stopped and is
            // dropped here.
            boolean ended = sound.node.getStatus() == AudioSource.Status.Stopped;
            if( ended || (sound.target == 0 && sound.fade == 0) ) {
                sound.node.stop();
                it.remove();
                continue;
            }
            float volume = volume(sound);
            // The node's volume is set only when the computed value differs.
            if( volume != sound.node.getVolume() ) {
                sound.node.setVolume(volume);
            }
        }
    }

    @Override
    protected void cleanup( Application app ) {
        // Stops every node so none keeps playing once the state is gone.
        for( Sound sound : sounds.values() ) {
            sound.node.stop();
        }
        sounds.clear();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    /**
     * fade is the current 0..1 multiplier, target is where it is heading, and rate is how much
     * fade changes per second.
     */
    private static class Sound {
        final Kind kind;
        final AudioNode node;
        float fade;
        float target;
        float rate;

        Sound( Kind kind, AudioNode node ) {
            this.kind = kind;
            this.node = node;
        }

        void fadeTo( float target, float time ) {
            this.target = target;
            // A zero or negative time jumps straight to the target; the infinite rate then keeps
            // later steps at the target.
            this.rate = time > 0 ? 1 / time : Float.POSITIVE_INFINITY;
            if( time <= 0 ) {
                fade = target;
            }
        }
    }
}

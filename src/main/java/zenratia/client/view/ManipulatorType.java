package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

/**
 *  How the item in the main hand (or the hand itself) turns the player's
 *  activation input into session actions.  ActivationInputState keeps one
 *  for the current Holding and passes the input and view changes on to it.
 */
public interface ManipulatorType {

    /**
     *  Sets the entity the actions are run on, null when the manipulator is dropped.
     */
    public void setTarget( EntityId target );

    /**
     *  Called each frame in which the view did not change.
     */
    public void update( float tpf );

    /**
     *  Called in place of update() when the eye position or camera facing changed.
     */
    public void viewChanged( Vec3d position, Quatd facing );

    /**
     *  Main (left) button press or release.
     */
    public void activate( boolean press );

    /**
     *  Alternate (right) button press or release.
     */
    public void altActivate( boolean press );

    /**
     *  Selector (mouse wheel) steps.
     */
    public void change( int delta );
}

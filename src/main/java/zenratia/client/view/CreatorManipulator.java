package zenratia.client.view;

import com.simsilica.mworld.BlockIterator.Intersection;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Subclass of the HandManipulator that figures it is in creator
 *  mode and changes the behavior where it thinks it needs to change.
 *
 *
 */
public class CreatorManipulator extends HandManipulator {
    static Logger log = LoggerFactory.getLogger(CreatorManipulator.class);
 
    public CreatorManipulator( GameSession session, AvatarState avatar, ModelViewState models ) {
        super(session, avatar, models);
    }

    @Override
    protected void altPressBlock( Intersection hit ) {
        // In creator mode an alt press on a block sends a single "place" action with the hit point
        // instead of altPressBlock.
        getSession().runAction(getTarget(), "place", new Object[] {hit.getPoint()});
    }

}

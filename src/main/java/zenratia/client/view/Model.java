package zenratia.client.view;

import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;

/**
 *  An entity's model as ModelViewState shows it.  Stand-ins handed out by
 *  ModelViewState.getStandIn() are given their shape and position by the caller.
 */
public interface Model {

    /**
     * An equal shape keeps the current model, so callers may set the same shape every frame.
     */
    public EntityId getEntityId();

    /**
     *  Sets the shape the model is built from; an equal shape keeps the current model.
     */
    public void setShape( ShapeInfo shapeInfo );

    /**
     *  Places the model at the position in the world.
     */
    public void setPosition( SpawnPosition pos );
}

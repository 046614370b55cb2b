// Stand-in for the bpos library's BodyPosition component: marks a moving body whose frames arrive
// over the network rather than as component changes. Written from its callers.
package com.simsilica.bpos;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.trans.TransitionBuffer;

/**
 * A body's position component. The frames live in a buffer per entity that the network fills
 * (addFrame); initialize() binds this component to the buffer of its entity.
 */
public class BodyPosition implements EntityComponent {
    private static final Map<EntityId, TransitionBuffer<ChildPositionTransition3d>> buffers = new ConcurrentHashMap<>();
    private static final int DEFAULT_HISTORY = 12;

    private transient TransitionBuffer<ChildPositionTransition3d> buffer;

    public BodyPosition() {
    }

    public void initialize( EntityId id, int history ) {
        this.buffer = buffers.computeIfAbsent(id, k -> new TransitionBuffer<>(history));
    }

    public TransitionBuffer<ChildPositionTransition3d> getBuffer() {
        return buffer;
    }

    public ChildPositionTransition3d getFrame( long time ) {
        return buffer == null ? null : buffer.getTransition(time);
    }

    /**
     * Adds a frame received for an entity to that entity's buffer.
     */
    public static void addFrame( EntityId id, ChildPositionTransition3d frame ) {
        buffers.computeIfAbsent(id, k -> new TransitionBuffer<>(DEFAULT_HISTORY)).addTransition(frame);
    }

    @Override
    public String toString() {
        return "BodyPosition[" + buffer + "]";
    }
}

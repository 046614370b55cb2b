// Stand-in for the simsilica fsm library's StateMachine: named states with their own and
// default transitions, a default termination, and enter/exit handlers. Written from its callers.
package com.simsilica.fsm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *  A finite state machine over state ids S and triggers T. A state's own transition for a
 *  trigger beats the default one; a trigger that matches nothing does nothing.
 */
public class StateMachine<S, T> {

    private final Map<S, State<S, T>> states = new HashMap<>();
    private final Map<T, S> defaults = new HashMap<>();
    private final Set<T> terminations = new HashSet<>();
    private S start;
    private State<S, T> current;

    public void addDefaultTermination( T trigger ) {
        terminations.add(trigger);
    }

    public void addDefaultTransition( T trigger, S target ) {
        defaults.put(trigger, target);
    }

    public void setStart( S start ) {
        this.start = start;
    }

    /**
     *  Returns the state with that id, creating it on first use.
     */
    public State<S, T> getState( S id ) {
        return states.computeIfAbsent(id, State::new);
    }

    /**
     *  Enters the start state and runs its enter handlers. Does nothing while running.
     */
    public void start() {
        if( current != null ) {
            return;
        }
        current = getState(start);
        current.enter();
    }

    public boolean isRunning() {
        return current != null;
    }

    public State<S, T> getCurrentState() {
        return current;
    }

    /**
     *  Follows the current state's transition for the trigger, else a default termination
     *  (which runs the current state's exit handlers and stops the machine), else a default
     *  transition. The args are the trigger's data; the handlers here take none.
     */
    public void trigger( T trigger, Object... args ) {
        if( current == null ) {
            return;
        }
        S target = current.transitions.get(trigger);
        if( target == null ) {
            if( terminations.contains(trigger) ) {
                State<S, T> last = current;
                current = null;
                last.exit();
                return;
            }
            target = defaults.get(trigger);
        }
        if( target == null ) {
            return;
        }
        current.exit();
        current = getState(target);
        current.enter();
    }

    /**
     *  One state of the machine: its own transitions and its enter/exit handlers.
     */
    public static class State<S, T> {
        private final S id;
        private final Map<T, S> transitions = new HashMap<>();
        private final List<Runnable> onEnter = new ArrayList<>();
        private final List<Runnable> onExit = new ArrayList<>();

        State( S id ) {
            this.id = id;
        }

        public S getId() {
            return id;
        }

        public State<S, T> addTransition( T trigger, S target ) {
            transitions.put(trigger, target);
            return this;
        }

        public State<S, T> onEnter( Runnable r ) {
            onEnter.add(r);
            return this;
        }

        public State<S, T> onExit( Runnable r ) {
            onExit.add(r);
            return this;
        }

        void enter() {
            onEnter.forEach(Runnable::run);
        }

        void exit() {
            onExit.forEach(Runnable::run);
        }

        @Override
        public String toString() {
            return "State[" + id + "]";
        }
    }
}

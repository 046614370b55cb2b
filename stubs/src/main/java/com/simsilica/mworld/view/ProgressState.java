// Stand-in for the mworld library's ProgressState (its view-building progress display): a
// plain stand-in that keeps to its app state lifecycle.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  Plain stand-in: lifecycle only, shows nothing.
 */
public class ProgressState extends BaseAppState {

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}

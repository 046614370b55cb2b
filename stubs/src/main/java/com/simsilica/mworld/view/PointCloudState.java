// Stand-in for the mworld library's PointCloudState, the farthest-view renderer: a plain
// stand-in that keeps its settings and its app state lifecycle and draws nothing.
package com.simsilica.mworld.view;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.Material;

import java.util.function.Supplier;

/**
 *  Plain stand-in: lifecycle only, draws nothing.
 */
public class PointCloudState extends BaseAppState {

    private String workerPoolId;
    private Supplier<Material> materialFactory;
    private float clipDistance;

    public PointCloudState( boolean enabled ) {
        setEnabled(enabled);
    }

    public PointCloudState workerPoolId( String workerPoolId ) {
        this.workerPoolId = workerPoolId;
        return this;
    }

    public void setMaterialFactory( Supplier<Material> materialFactory ) {
        this.materialFactory = materialFactory;
    }

    public void setClipDistance( float clipDistance ) {
        this.clipDistance = clipDistance;
    }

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

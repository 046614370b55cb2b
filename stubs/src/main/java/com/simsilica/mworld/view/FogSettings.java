// Stand-in for the mworld library's FogSettings: the fog distance and colour that the
// environment publishes on the blackboard for the world views.
package com.simsilica.mworld.view;

import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.lemur.core.VersionedReference;

/**
 *  Fog distance and colour; every change raises the version so views can watch it through
 *  createReference().
 */
public class FogSettings implements VersionedObject<FogSettings> {

    private volatile float fogDistance;
    private volatile ColorRGBA fogColor;
    private long version;

    public FogSettings( float fogDistance, ColorRGBA fogColor ) {
        this.fogDistance = fogDistance;
        this.fogColor = fogColor.clone();
    }

    public void setFogDistance( float fogDistance ) {
        if( this.fogDistance != fogDistance ) {
            this.fogDistance = fogDistance;
            version++;
        }
    }

    public float getFogDistance() {
        return fogDistance;
    }

    public void setFogColor( ColorRGBA fogColor ) {
        if( !this.fogColor.equals(fogColor) ) {
            this.fogColor = fogColor.clone();
            version++;
        }
    }

    public ColorRGBA getFogColor() {
        return fogColor;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public FogSettings getObject() {
        return this;
    }

    @Override
    public VersionedReference<FogSettings> createReference() {
        return new VersionedReference<>(this);
    }
}

package com.mibetro.common.serialization;

/**
 * An object that saves its state to a bundle and restores it in place.
 */
public interface MibetroBundleable {
    void readStateFromBundle(BundleReader reader);

    void writeStateToBundle(BundleWriter writer);
}

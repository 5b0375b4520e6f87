package com.mibetro.common.serialization;

/**
 * An object that writes its fields to a ParcelWriter. Each implementation also has a private
 * constructor taking a ParcelReader that reads the same fields back in the same order.
 */
public interface MibetroParcelable {
    void writeToParcel(ParcelWriter writer);
}

/*
 * Base for parcelable activity actions that carry no state: the reader constructor reads nothing
 * and writeToParcel writes nothing, keeping both symmetric.
 */
package com.mibetro.common.ui.core;

import com.mibetro.common.serialization.ParcelReader;
import com.mibetro.common.serialization.ParcelWriter;

public abstract class SimpleActivityAction<ActivityT extends MibetroActivity> implements ParcelableActivityAction<ActivityT> {
    public SimpleActivityAction() {
    }

    public SimpleActivityAction(ParcelReader in) {
    }

    @Override
    public void writeToParcel(ParcelWriter out) {
    }
}

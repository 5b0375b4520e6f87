package com.mibetro.common;

/**
 * Interface intended for classes that has some human readable name
 */
public interface Displayable {
    /**
     * Returns the human-readable name shown to users for this value.
     */
    String getDisplayableName();
}

/*
 * Reports that TLS 1.1 is enabled by default by always returning true.
 */
package com.mibetro.common.utils;

public class AndroidVersion {

    public static boolean isTls11EnabledByDefault() {
        return true;
    }

}

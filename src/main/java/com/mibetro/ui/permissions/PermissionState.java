/*
 * Three states a permission can be in: unknown, granted or denied.
 */
package com.mibetro.ui.permissions;

public enum PermissionState {
    UNKNOWN,
    GRANTED,
    DENIED
}

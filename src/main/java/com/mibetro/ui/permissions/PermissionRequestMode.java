/*
 * Modes deciding how PermissionRequestsManager reacts when a permission is denied.
 */
package com.mibetro.ui.permissions;

public enum PermissionRequestMode {
    REQUEST_INSTANTLY,
    DIALOG_SKIP_DENIED_FOREVER,
    DIALOG_FORCE_DENIED_FOREVER
}

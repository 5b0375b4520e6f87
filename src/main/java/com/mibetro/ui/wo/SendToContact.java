/*
 * A fixed set of three send-to choices, each pairing a numeric id with the label it shows through
 * Displayable.
 */
package com.mibetro.ui.wo;

import com.mibetro.common.Displayable;

enum SendToContact implements Displayable {
    PRIMARY_CONTACT(1, "Primary Contact"),
    WO_CONTACT(2, "WO Contact"),
    CUSTOM_CONTACT(3, "Custom Address");

    private String contactType;
    private int contactTypeId;

    SendToContact(int contactTypeId, String contactType) {
        this.contactTypeId = contactTypeId;
        this.contactType = contactType;
    }

    /**
     * Returns the choice's numeric id: 1, 2 or 3.
     */
    public int getContactTypeId() {
        return contactTypeId;
    }

    public String getDisplayableName() {
        return contactType;
    }
}

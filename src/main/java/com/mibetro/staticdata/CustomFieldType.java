/*
 * Maps integer type codes from the server to custom field kinds. PICK_LIST has code -1, and the
 * parsers in this package choose it whenever a value list is present.
 */
package com.mibetro.staticdata;

public enum CustomFieldType {
    PICK_LIST(-1),
    UNKNOWN(0),
    STRING(1),
    INTEGER(2),
    FLOAT(3),
    MONEY(4),
    PHONE(5),
    DATE(6),
    TIME(7),
    BOOL(8);

    private final int type;

    CustomFieldType(int type) {
        this.type = type;
    }

    /**
     * Scans every constant in turn. A code with no match throws RuntimeException instead of
     * returning UNKNOWN.
     */
    public static CustomFieldType fromInt(int type) {
        for (CustomFieldType cfgType : CustomFieldType.values()) {
            if (cfgType.type == type) {
                return cfgType;
            }
        }
        throw new RuntimeException("Not supported type " + type);
    }

    public int toInt() {
        return type;
    }
}

/*
 * Lists each customizable term with a numeric id and a default English label. Plural forms set the
 * PLURAL_MODIFIER bit on the singular id and abbreviations set the ABBR_MODIFIER bit, so related
 * forms share their low bits. fromInt maps an id back to a constant, and TerminologyManager serves
 * the defaults until server values replace them.
 */
package com.mibetro.staticdata;

public enum TerminologyValues {
    WORK_ZONE(7, "Work Zone"),
    /**
     * 0x100 | 7 gives 263, which keeps the plural id apart from the singular id 7.
     */
    WORK_ZONES(TerminologyConstants.PLURAL_MODIFIER | 7, "Work Zones"),
    SITE(9, "Site"),
    SITES(TerminologyConstants.PLURAL_MODIFIER | 9, "Sites"),
    CUSTOMER(10, "Customer"),
    CUSTOMERS(TerminologyConstants.PLURAL_MODIFIER | 10, "Customers"),
    WORK_ORDER(14, "Work Order"),
    WORK_ORDERS(TerminologyConstants.PLURAL_MODIFIER | 14, "Work Orders"),
    REPAIR_CATEGORY(20, "Repair Category"),
    REPAIR_CATEGORIES(TerminologyConstants.PLURAL_MODIFIER | 20, "Repair Categories"),
    REPAIR_CODE(21, "Repair Code"),
    REPAIR_CODES(TerminologyConstants.PLURAL_MODIFIER | 21, "Repair Codes"),
    SERVICE(25, "Service"),
    SERVICES(TerminologyConstants.PLURAL_MODIFIER | 25, "Services"),
    SKILL(30, "Skill"),
    SKILLS(TerminologyConstants.PLURAL_MODIFIER | 30, "Skills"),
    DISPATCHER(31, "Dispatcher"),
    DISPATCHERS(TerminologyConstants.PLURAL_MODIFIER | 31, "Dispatchers"),
    SERVICE_ADDRESS(32, "Service Address"),
    SERVICE_ADDRESSES(TerminologyConstants.PLURAL_MODIFIER | 32, "Service Addresses"),
    CATEGORY(33, "Category/Equipment"),
    CATEGORIES(TerminologyConstants.PLURAL_MODIFIER | 33, "Categories/Equipment"),
    TECH(34, "Tech"),
    TECHS(TerminologyConstants.PLURAL_MODIFIER | 34, "Techs"),
    SERVICE_TEAM(35, "Service Team"),
    SERVICE_TEAMS(TerminologyConstants.PLURAL_MODIFIER | 35, "Service Teams"),
    DISPATCH_CENTER(36, "Dispatch Center"),
    DISPATCH_CENTERS(TerminologyConstants.PLURAL_MODIFIER | 36, "Dispatch Centers"),
    /**
     * 0x200 | 14 gives 526; WORK_ORDER is already built here because enum constants are created in
     * declaration order.
     */
    ABBR_WO(TerminologyConstants.ABBR_MODIFIER | WORK_ORDER.getTermId(), "WO"),
    SERVICE_AGREEMENT(38, "Service Agreement"),
    SERVICE_AGREEMENTS(TerminologyConstants.PLURAL_MODIFIER | 38, "Service Agreements"),
    ABBR_SA(TerminologyConstants.ABBR_MODIFIER | SERVICE_AGREEMENT.getTermId(), "SA"),
    ;

    private TerminologyValues(final int termId, final String defaultValue) {
        _termId = termId;
        _defaultValue = defaultValue;
    }

    /**
     * Linear scan over all constants; returns null when no id matches, so callers must check the
     * result.
     */
    public static TerminologyValues fromInt(final int value) {
        for (final TerminologyValues terminologyValue : values()) {
            if (terminologyValue.getTermId() == value) {
                return terminologyValue;
            }
        }
        return null;
    }

    public String getDefaultValue() {
        return _defaultValue;
    }

    public int getTermId() {
        return _termId;
    }

    /**
     * Both modifier bits sit above every base id used here, the largest being 38, so OR-ing them
     * in never collides with a base id.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class TerminologyConstants {
        private static final int PLURAL_MODIFIER = 0x100;
        private static final int ABBR_MODIFIER = 0x200;
    }

    private final int _termId;
    private final String _defaultValue;
}

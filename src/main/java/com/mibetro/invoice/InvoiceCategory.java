/*
 * Lists invoice item categories with fixed integer ids and display titles. fromInt and hasInt map
 * an id back to its constant by a linear search over values(). getAllowedCategories turns a Type
 * bit mask into the list of categories a caller may offer.
 */
package com.mibetro.invoice;

import com.mibetro.common.Displayable;
import com.mibetro.common.Log;

import java.util.ArrayList;
import java.util.List;

public enum InvoiceCategory implements Displayable {
    LABOR(1, "Labor"),
    PARTS(2, "Parts"),
    MISC(3, "Miscellaneous"),
    FLAT_RATE(4, "Price List");

    /**
     * Bit flags selecting which categories are allowed.
     */
    public interface Type {
        int USUAL_CATEGORIES = 1;
        int FLAT_RATE_CATEGORY = 2;
        int ALL_CATEGORIES = USUAL_CATEGORIES | FLAT_RATE_CATEGORY;
    }

    private final String title;
    private final int id;
    private static final String TAG = "InvoiceItemCategory";

    private InvoiceCategory(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Logs and then throws a RuntimeException for an id that no constant has. For example,
     * fromInt(4) gives FLAT_RATE, while fromInt(5) throws. Call hasInt first when the id may be
     * unknown.
     */
    public static InvoiceCategory fromInt(int id) {

        for (InvoiceCategory category : InvoiceCategory.values()) {
            if (category.toInt() == id) {
                return category;
            }
        }

        Log.e(TAG + " fromInt", "not supported " + id + "  by " + TAG);
        throw new RuntimeException(TAG + " fromInt not supported " + id + "  by " + TAG);
    }

    /**
     * Each set bit adds its group in a fixed order: USUAL_CATEGORIES adds LABOR, PARTS and MISC,
     * and FLAT_RATE_CATEGORY adds FLAT_RATE. So ALL_CATEGORIES (3) yields all four and 0 yields an
     * empty list.
     */
    public static List<InvoiceCategory> getAllowedCategories(int categoriesType) {
        ArrayList<InvoiceCategory> allowedCategories = new ArrayList<InvoiceCategory>();
        if ((categoriesType & Type.USUAL_CATEGORIES) != 0) {
            allowedCategories.add(LABOR);
            allowedCategories.add(PARTS);
            allowedCategories.add(MISC);
        }
        if ((categoriesType & Type.FLAT_RATE_CATEGORY) != 0) {
            allowedCategories.add(FLAT_RATE);
        }
        return allowedCategories;
    }

    public static boolean hasInt(int id) {
        for (InvoiceCategory category : InvoiceCategory.values()) {
            if (category.toInt() == id) {
                return true;
            }
        }
        return false;
    }

    public String getDisplayableName() {
        return title;
    }

    public int toInt() {
        return id;
    }
}

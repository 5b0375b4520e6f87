/*
 * Maps each item action to a display label and back; fromString accepts only a string that
 * toString returned for one of the constants.
 */
package com.mibetro.invoice;

import com.mibetro.common.Log;

public enum InvoiceItemAction {
  ADD("Add"), EDIT("Edit");

  private static final String TAG = InvoiceItemAction.class.getSimpleName();
  private final String _type;

  InvoiceItemAction(String type) {
    _type = type;
  }

  /**
   * Compares the value case-sensitively with each constant's label. A null or unknown value is
   * logged and then throws a RuntimeException, so callers get no null result.
   */
  public static InvoiceItemAction fromString(String value) {
    for (InvoiceItemAction item : InvoiceItemAction.values()) {
      if (item.toString().equals(value))
        return item;
    }
    Log.e("InvoiceItemAction fromString", "not supported " + value + "  by " + TAG);
    throw new RuntimeException("InvoiceItemAction fromString" + " not supported " + value + "  by " + TAG);
  }

  @Override
  public String toString() {
    return _type;
  }
}

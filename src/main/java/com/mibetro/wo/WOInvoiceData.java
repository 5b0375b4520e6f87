package com.mibetro.wo;

import com.mibetro.common.Log;
import com.mibetro.common.storage.ConcurrencyObject;
import com.mibetro.invoice.BaseInvoiceItem;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a flat list of invoice items into sorted top-level rows and per-group child lists, and
 * computes the rounded work order totals.
 */
public final class WOInvoiceData {
    public static final BigDecimal MAX_TOTALS = new BigDecimal("100000000000");
    public static final BigDecimal MIN_TOTALS = new BigDecimal("-100000000000");

    private final String TAG = "WOInvoiceData";
    private final List<InvoiceItem> _allInvoiceItems;
    private final List<InvoiceGroupItem> _groupItems;
    /**
     * Sorted list of child items for each group
     */
    private final Map<InvoiceGroupItem, List<InvoiceItem>> _groupChildItems = new HashMap<>();
    /**
     * _groupItems + not grouped invoice items
     */
    private final List<BaseInvoiceItem> _topLevelItems = new ArrayList<>();
    private final WorkOrder _wo;
    /**
     * Every grouped item must name a group in groupItems by local id, or an IllegalStateException
     * is thrown. Both lists are kept by reference, not copied.
     */
    public WOInvoiceData(WorkOrder wo, final List<InvoiceItem> items, final List<InvoiceGroupItem> groupItems) {
        _wo = wo;
        _allInvoiceItems = items;
        _groupItems = groupItems;

        // initialize structures
        _topLevelItems.addAll(groupItems);
        // Keyed by local id because an item's own group reference may be a different object from
        // the one in groupItems.
        final Map<Object, InvoiceGroupItem> groupsByLocId = new HashMap<>();
        Log.d(TAG, "---------------------");
        for (InvoiceGroupItem groupItem : groupItems) {
            _groupChildItems.put(groupItem, new ArrayList<InvoiceItem>());
            groupsByLocId.put(groupItem.getLocalId(), groupItem);
            Log.d(TAG, groupItem + "");
        }
        Log.d(TAG, "---------------------");

        /** 
         * Fill child items lists
         */
        for (InvoiceItem item : items) {
            final ConcurrencyObject fakeGroup = item.getInvoiceGroup();

            if (fakeGroup == null) {
                // not-grouped item, top level item
                _topLevelItems.add(item);
                continue;
            }
            final InvoiceGroupItem realGroup = groupsByLocId.get(fakeGroup.getLocalId());
            if (realGroup == null) {
                Log.e(TAG, "Can't find invoice group for item " + item + " fake group " + fakeGroup);
                throw new IllegalStateException("Can't find invoice group for item " + item);
            }
            // Points the item at the same instance used as a key in _groupChildItems, so the
            // lookup below always finds the list.
            item.setInvoiceGroup(realGroup);
            final List<InvoiceItem> childItems = _groupChildItems.get(realGroup);
            childItems.add(item);
        }
        // sort top level
        Collections.sort(_topLevelItems);
        // sort subitems
        for (Map.Entry<InvoiceGroupItem, List<InvoiceItem>> entry : _groupChildItems.entrySet()) {
            // This and the top-level sort use the items' natural order; top level mixes groups and
            // ungrouped items in one order.
            Collections.sort(entry.getValue());
        }
    }

    public List<InvoiceItem> getAllInvoiceItems() {
        return _allInvoiceItems;
    }

    /**
     * Returns the live internal list, or null for a group that was not passed to the constructor.
     */
    public List<InvoiceItem> getGroupChildItems(InvoiceGroupItem item) {
        return _groupChildItems.get(item);
    }

    public List<InvoiceGroupItem> getGroupItems() {
        return _groupItems;
    }

    public List<BaseInvoiceItem> getTopLevelItems() {
        return _topLevelItems;
    }

    /**
     * All fields are rounded to 2 decimal places by calculateTotals.
     */
    public static class Totals {
        public BigDecimal subtotal;
        public BigDecimal discount;
        public BigDecimal tax;
        public BigDecimal total;
    }

    /**
     * Calculates adjusted totals for this work order
     *
     * @return total with discount and tax applied, all round-off are done in the end
     * 
     * @throws ArithmeticException
     * 
     */
    public Totals calculateTotals() throws ArithmeticException {
        return calculateTotals(_wo.getTaxAfterDiscount(), _wo.getTaxRate(), _wo.getDiscountType(), _wo.getDiscountAmount(), this);
    }

    /**
     * Internals for calculateTotals
     */
    public static final class TotalsInternals {
        public TotalsInternals() {
        }

        /**
         * Unrounded running sums; only the final results are rounded.
         */
        public BigDecimal subtotal = new BigDecimal(0);
        /** 
         * Taxable amount for discountable items
         */
        public BigDecimal taxableAmountDiscount = new BigDecimal(0);
        /** 
         * Taxable amount for non-discountable items
         */
        public BigDecimal taxableAmountNoDiscount = new BigDecimal(0);
        /** 
         * Amount of discountable items
         */
        public BigDecimal itemsDiscountAmount = new BigDecimal(0);
    }

    /**
     * Calculates adjusted totals for this work order
     *
     * @return total with discount and tax applied, all round-off are done in the end
     * 
     * @throws ArithmeticException
     * 
     */
    public static Totals calculateTotals(final boolean taxAfterDiscount, final BigDecimal taxRate, final boolean discountType, final BigDecimal discountAmount, final WOInvoiceData woInvoiceData) throws ArithmeticException {
        // Example: taxable discountable 100, taxable non-discountable 50, non-taxable discountable
        // 20, 10% discount, 8% tax after discount. Subtotal 170.00, discount 120 * 10 / 100 =
        // 12.00, taxable 50 + 100 * 0.9 = 140, tax 11.20, total 169.20.
        TotalsInternals ti = new TotalsInternals();
        for (InvoiceItem item : woInvoiceData.getAllInvoiceItems()) {
            processItem(ti, item);
        }

        final Totals result = new Totals();

        //============================
        // Calculate discount and tax
        //============================

        // Calculate subtotal
        result.subtotal = ti.subtotal.setScale(2, RoundingMode.HALF_UP);

        // Calculate absolute discount
        if (discountType) {
            // percent
            result.discount = ti.itemsDiscountAmount.multiply(discountAmount).divide(new BigDecimal(100));
        } else {
            // absolute
            result.discount = discountAmount;
        }
        // A percent discount applies only to discountable items. An absolute discount is used as
        // given and is not capped by that amount.
        result.discount = result.discount.setScale(2, RoundingMode.HALF_UP);

        BigDecimal taxableTotalAfterDiscount;
        // With tax before discount, every taxable amount is taxed in full whatever the discount.
        if (taxAfterDiscount) {
            if (result.subtotal.compareTo(BigDecimal.ZERO) == 0) {
                // if no subtotal, then no tax
                taxableTotalAfterDiscount = new BigDecimal(0);
            } else {
                // 1. Add to tax all Taxable non-discountable items
                taxableTotalAfterDiscount = ti.taxableAmountNoDiscount;
                // 2. Process Taxable discountable items, collect discount-ably-taxables and apply average discount
                if (ti.itemsDiscountAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // The share of the discountable amount taken off, as a fraction. An absolute
                    // 12.00 over 120 discountable gives 0.1000000000 (10 places).
                    BigDecimal avgDiscount;
                    if (discountType) {
                        // percent
                        avgDiscount = discountAmount.divide(new BigDecimal(100));
                    } else {
                        // absolute
                        avgDiscount = result.discount.divide(ti.itemsDiscountAmount, 10, RoundingMode.HALF_UP);
                    }
                    // taxable * ( 1 - avg % )
                    taxableTotalAfterDiscount = taxableTotalAfterDiscount.add(ti.taxableAmountDiscount.multiply(new BigDecimal(1).subtract(avgDiscount)));
                }
            }
        } else {
            // Tax before discount = Taxable amount
            // But it has to be rounded in the end because could be dis-ably items
            taxableTotalAfterDiscount = ti.taxableAmountNoDiscount.add(ti.taxableAmountDiscount);
        }
        // The taxable base is rounded to cents before the rate is applied, and the tax is rounded
        // again. Dividing by 100 always terminates, so it cannot throw.
        result.tax = taxableTotalAfterDiscount.setScale(2, RoundingMode.HALF_UP)
            .multiply(taxRate)
            .divide(new BigDecimal(100))
            .setScale(2, RoundingMode.HALF_UP);

        // Discount is subtracted after tax is added; the result can be negative when an absolute
        // discount exceeds the rest.
        result.total = result.subtotal.add(result.tax).subtract(result.discount);
        result.total = result.total.setScale(2, RoundingMode.HALF_UP);
        return result;
    }

    /**
     * Both bounds are exclusive: exactly 100000000000 or -100000000000 is invalid.
     */
    public static boolean isTotalValid(BigDecimal total) {
        return (MAX_TOTALS.compareTo(total) > 0) && (MIN_TOTALS.compareTo(total) < 0);
    }

    /**
     * A taxable discountable amount counts in subtotal, taxableAmountDiscount and
     * itemsDiscountAmount. A non-taxable, non-discountable amount counts only in subtotal.
     */
    private static void processItem(TotalsInternals ti, final InvoiceItem item) throws ArithmeticException {
        final BigDecimal adjustedAmount = item.getAmountUnsafe();

        ti.subtotal = ti.subtotal.add(adjustedAmount);
        // Tax and discount are need to recalc
        if (item.isTaxable()) {
            if (item.isDiscountable()) {
                ti.taxableAmountDiscount = ti.taxableAmountDiscount.add(adjustedAmount);
            } else {
                ti.taxableAmountNoDiscount = ti.taxableAmountNoDiscount.add(adjustedAmount);
            }
        }
        if (item.isDiscountable()) {
            ti.itemsDiscountAmount = ti.itemsDiscountAmount.add(adjustedAmount);
        }
    }
}

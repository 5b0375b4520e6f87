/*
 * Lays out an invoice printout on the shared print screen. It shows the header, invoice number and
 * date, then bill-to and attention blocks, and the work done and equipment fields. After these
 * come the line items and the totals. Top-level items are either single lines or groups, and a
 * group is printed either as one summed line or as its children followed by a total line. Totals
 * come from the invoice data calculation; the discount and tax rows depend on the invoice
 * manager's checks.
 */
package com.mibetro.ui.wo.signature;

import com.mibetro.common.utils.tools.DateTools;
import com.mibetro.invoice.BaseInvoiceItem;
import com.mibetro.invoice.InvoiceGroupItem;
import com.mibetro.invoice.InvoiceItem;
import com.mibetro.invoice.InvoiceManager;
import com.mibetro.wo.Field;
import com.mibetro.wo.WOInvoiceData;
import com.mibetro.wo.WorkOrder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class WOPrintInvoiceActivity extends AbstractPrintActivity {
    /**
     * Prefix that indents the lines under the bill-to and attention headings.
     */
    private static final String PRINT_PADDING = "   ";

    @Override
    public void buildPrintOut(WorkOrder wo) {
        buildHeader();

        InvoiceManager invoiceManager = getContext().getInvoiceManager();
        // Invoice Number
        drawKeyValueTextByFieldId(Field.NUMBER);
        // Invoice Date
        drawKeyValueText("Invoice Date:", DateTools.formatDate(wo.getInvoiceDate(), true));

        drawSectionHeaderText("Bill to:");
        drawLeftAlignedText(PRINT_PADDING + wo.getCustomerName());
        drawLeftAlignedText(PRINT_PADDING + wo.getSite());
        drawLeftAlignedText(PRINT_PADDING + wo.getLocation());

        drawSectionHeaderText("Attention:");
        drawLeftAlignedText(PRINT_PADDING + wo.getContactName());
        String contactNumber = wo.getContactNumber();
        // A null or empty contact number is skipped, while the name and address lines above are
        // always drawn.
        if (null != contactNumber && contactNumber.length() > 0) {
            drawLeftAlignedText(PRINT_PADDING + contactNumber);
        }
        drawSpacer();

        drawKeyValueTextByFieldId(Field.WORK_DONE);
        drawKeyValueTextByFieldId(Field.EQUIPMENT);

        drawSectionHeaderText("Invoice Line Items:");
        WOInvoiceData agregator = getContext().getWorkOrderManager().getAllInvoiceItems(wo);

        List<BaseInvoiceItem> invoiceItems = agregator.getTopLevelItems();
        for(BaseInvoiceItem invoiceItem: invoiceItems) {
            if (invoiceItem.isGroup()) {
                InvoiceGroupItem groupItem = (InvoiceGroupItem)invoiceItem;
                //if we print subitems we also print group item.
                boolean printSubItems = groupItem.isPrintWithChildItems();
                if (printSubItems){
                    drawLeftAlignedText(groupItem.getPriceListItemName());
                }
                // The group amount is the sum of its children's amounts, computed here rather than
                // read from the group item. It is summed whether or not the children are printed.
                BigDecimal groupSum = BigDecimal.ZERO;
                List<InvoiceItem> subItems = agregator.getGroupChildItems(groupItem);
                for (InvoiceItem subItem : subItems) {
                    groupSum = groupSum.add(subItem.getAmountUnsafe());
                    if (printSubItems){
                        // Each child amount is rounded half-up to two places for display only; the
                        // running sum keeps full precision. For example, children 10.005 and 2.5
                        // print as "$10.01" and "$2.50". The group total is 12.505, which rounds
                        // to "$12.51".
                        String amount = "$" + subItem.getAmountUnsafe().setScale(2, RoundingMode.HALF_UP);
                        drawKeyValueText(" - " + subItem.getDisplayableName(), amount, false);
                    }
                }
                String groupAmount = "$" + groupSum.setScale(2, RoundingMode.HALF_UP);
                // When children are shown, the group name has already been printed above them and
                // the closing row uses the displayable name. Otherwise one row carries the price
                // list item name with the summed amount.
                if (printSubItems) {
                    drawKeyValueText(groupItem.getDisplayableName(), groupAmount, false);
                } else {
                    drawKeyValueText(groupItem.getPriceListItemName(), groupAmount, false);
                }

            } else {
                InvoiceItem item = (InvoiceItem)invoiceItem;
                String itemAmount = "$" + item.getAmountUnsafe().setScale(2, RoundingMode.HALF_UP);
                drawKeyValueText(item.getDisplayableName(), itemAmount, false);
            }
        }

        drawSpacer();
        WOInvoiceData.Totals total = agregator.calculateTotals();

        // Totals are printed with toString as returned, without the two-place rounding applied to
        // line items.
        drawKeyValueText("Subtotal:", "$" + total.subtotal.toString(), false);
        // Discount and tax rows appear only when the invoice manager reports them as applicable
        // for this work order. The subtotal and total rows are always drawn.
        if (invoiceManager.isDiscountAvailable(wo)) {
            drawKeyValueText("Discount:", "$" + total.discount.toString(), false);
        }
        if (invoiceManager.isSimpleTax(wo)) {
            drawKeyValueText("Tax:", "$" + total.tax.toString(), false);
        }
        drawSpacer();
        drawKeyValueText("Total:", "$" + total.total.toString(), false);
        drawSpacer();
    }

    @Override
    public String getPrintoutObjectName() {
        return "Invoice";
    }
}

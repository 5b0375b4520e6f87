/*
 * Answers invoice and payment questions for a work order by combining session flags, workflow
 * settings and the work order's own fields. It also recomputes invoice totals. Most checks are
 * pure reads. updateTotals is the one method that writes: it sums all invoice items, checks the
 * sums, and saves the new total back through the work order manager. Tax mode drives
 * canAddSpecialTaxItem and isSimpleTax. canEditInvoice gates both special tax items and invoice
 * removal.
 */
package com.mibetro.invoice;

import com.mibetro.common.core.BaseContext;
import com.mibetro.staticdata.FlatRateCategory;
import com.mibetro.staticdata.InvoiceStatus;
import com.mibetro.staticdata.WorkFlowSettings;
import com.mibetro.wo.WOInvoiceData;
import com.mibetro.wo.WOStatus;
import com.mibetro.wo.WorkOrder;

import java.math.BigDecimal;

public class InvoiceManager {
  public static final int TAX_MODE_NO_TAXES = 0;
  public static final int TAX_MODE_SIMPLE = 1;
  public static final int TAX_MODE_SPECIAL = 2;

  private final String TAG = getClass().getSimpleName();
  private final BaseContext _context;

  public InvoiceManager(BaseContext context) {
    _context = context;
  }

  private BaseContext getContext() {
    return _context;
  }

  public boolean canAddSpecialTaxItem(WorkOrder wo) {
    return canEditInvoice(wo) &&
        InvoiceManager.TAX_MODE_SPECIAL == getTaxMode(wo);
  }

  /**
   * An invoice is editable only while its status reports prepared or not prepared.
   */
  public boolean canEditInvoice(WorkOrder wo) {
    InvoiceStatus invoiceStatus = getContext().getStaticData().getInvoiceStatus(wo.getInvoiceStatusId());
    return invoiceStatus.isPreparedOrNotPrepared();
  }

  public boolean canMakeInvoiceable(WorkOrder wo) {
    return getContext().getSession().isInvoices() && wo.getStatus() != WOStatus.STATUS_CANCELLED;
  }

  public boolean canRemoveInvoice(WorkOrder wo) {
    return canEditInvoice(wo) && getContext().getSession().isWorkOrderManage() && getContext().getWorkOrderManager().canMakeInvoiceable(wo);
  }

  /**
   * Returns a bit mask: 2 for the category that any of QuickBooks integration, a flat-rate session
   * or a requestor flat-rate category turns on, and 1 for free text. Example: QuickBooks off,
   * session not flat rate, and the requestor's category forbids free text gives 2. If the work
   * order already holds items of kind 1, the OR below returns 3, so existing items stay allowed.
   */
  public int getAllowedCategories(WorkOrder wo) {
    boolean isQuickBooksIntegrationOn = getContext().getStaticData().getWorkFlowSettings().isQuickBooksIntegrationOn();
    boolean isFlatRate = getContext().getSession().isFlatRate();

    int categories = 0;
    if (isQuickBooksIntegrationOn || isFlatRate) {
      categories = 2;
    }

    FlatRateCategory flatRateCategory = getContext().getStaticData().getFlatRateCategoryForRequestor(wo.getRequestorId());
    if (flatRateCategory != null) {
      categories = 2;
    }
    // Free text is allowed when the requestor has no flat-rate category, or when its category
    // permits free text. QuickBooks integration still blocks it below.
    boolean allowFreeText = flatRateCategory == null /*not Flat Rate*/ || flatRateCategory.isFreeTextAllowed();
    if (!isQuickBooksIntegrationOn && allowFreeText) {
      categories |= 1;
    }

    // When both bits are set, the existing categories cannot add anything, so the lookup is
    // skipped.
    if (3 == categories) {//all categories are allowed
      return categories;
    } else {//some categories are allowed
      return categories | getContext().getWorkOrderManager().getExistingInvoiceCategories(wo);
    }
  }

  public int getTaxMode(WorkOrder wo) {
    // A nonzero work-order rate forces simple mode before any settings are read. The comparison
    // ignores scale, so a zero of any scale reaches the settings checks.
    if (wo.getTaxRate().compareTo(BigDecimal.ZERO) != 0) {
      return TAX_MODE_SIMPLE;
    }

    WorkFlowSettings workFlowSettings = getContext().getStaticData().getWorkFlowSettings();
    // Without tax in the system there are no taxes. Special mode needs a work order for which
    // isWonWo is true, plus either the special-tax setting or a Canadian work order. Every other
    // case is simple mode.
    if (!workFlowSettings.isTaxInSystem())
      return TAX_MODE_NO_TAXES;
    else if (wo.isWonWo() && (workFlowSettings.isWonSpecialTax() || wo.isCanadianWo()))
      return TAX_MODE_SPECIAL;
    else
      return TAX_MODE_SIMPLE;
  }

  public boolean isApplyDefaultInvoiceClass() {
    return isInvoiceClasses() && getContext().getStaticData().getWorkFlowSettings().isApplyDefaultInvoiceClass();
  }

  public boolean isDiscountAvailable(WorkOrder wo) {
    // compareTo returning 1 means the discount is strictly above zero. A zero discount shows the
    // discount only when the setting allows it.
    return getContext().getStaticData().getWorkFlowSettings().isDiscountShown() ||
        wo.getDiscountAmount().compareTo(new BigDecimal(0)) == 1;
  }

  public boolean isDiscountNotes() {
    return getContext().getSession().isServiceAgreements();
  }

  /**
   * An empty totals string counts as zero. A non-numeric string makes the BigDecimal constructor
   * throw NumberFormatException. Only a strictly positive total returns true.
   */
  public boolean isInvoiceAmountPositive(WorkOrder wo) {
    BigDecimal bdTotal = new BigDecimal(0);
    if (wo.getInvoiceTotals().length() > 0)
      bdTotal = new BigDecimal(wo.getInvoiceTotals());
    return bdTotal.compareTo(BigDecimal.ZERO) == 1;
  }

  /**
   * Checks run cheapest first. A status id of 0 means no invoice status and returns false.
   * Otherwise payment is allowed only in the not prepared, prepared or approved states.
   */
  public boolean isInvoiceCanBePaid(WorkOrder wo) {
    if (wo.getStatus() != WOStatus.STATUS_COMPLETED) return false;
    if (!wo.isInvoiceable()) return false;
    if (!isInvoiceAmountPositive(wo)) return false;
    if (wo.getInvoicePaymentStatus() != WorkOrder.PaymentStatus.NotPaid.toInt()) return false;
    if (wo.getInvoiceStatusId() != 0) {
      InvoiceStatus invoiceStatus = getContext().getStaticData().getInvoiceStatus(wo.getInvoiceStatusId());
      return invoiceStatus.getState() == InvoiceStatus.State.NotPrepared ||
          invoiceStatus.getState() == InvoiceStatus.State.Prepared ||
          invoiceStatus.getState() == InvoiceStatus.State.Approved;
    }
    return false;
  }

  /**
   * Uses the same first three checks as isInvoiceCanBePaid, without the payment or invoice status
   * checks.
   */
  public boolean isInvoiceCanBeSigned(WorkOrder wo) {
    if (wo.getStatus() != WOStatus.STATUS_COMPLETED) return false;
    if (!wo.isInvoiceable()) return false;
    if (!isInvoiceAmountPositive(wo)) return false;
    return true;
  }

  public boolean isInvoiceClasses() {
    return getContext().getSession().isMidMarket() && getContext().getStaticData().getWorkFlowSettings().isInvoiceClasses();
  }

  public boolean isPaymentAvailable() {
    return getContext().getSession().isPayments();
  }

  public boolean isSimpleTax(WorkOrder wo) {
    return InvoiceManager.TAX_MODE_SIMPLE == getTaxMode(wo);
  }

  public void updateTotals(WorkOrder wo) {
    WOInvoiceData.Totals totals = getContext().getWorkOrderManager().getAllInvoiceItems(wo).calculateTotals();
    // If any sum fails isTotalValid, the method throws before anything is written, so the stored
    // total and the work order stay unchanged.
    if (!WOInvoiceData.isTotalValid(totals.discount) ||
        !WOInvoiceData.isTotalValid(totals.subtotal) ||
        !WOInvoiceData.isTotalValid(totals.discount) ||
        !WOInvoiceData.isTotalValid(totals.total) ||
        !WOInvoiceData.isTotalValid(totals.tax)) {
      throw new ArithmeticException("Totals overflow");
    }
    // Only the grand total is stored on the work order, as plain text with no exponent.
    wo.setInvoiceTotals(totals.total.toPlainString());
    getContext().getWorkOrderManager().updateWO(wo);
  }
}

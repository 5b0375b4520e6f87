/*
 * Holds company-wide workflow settings as one ORMLite static data record: company address details,
 * invoice, tax, payment and timecard switches, and GPS parameters. updateFromXml fills the
 * persisted fields from short XML attribute names, and the getters turn some raw codes into
 * booleans or other units. The repair code setting is a tri-state integer, and the timecard type
 * is reduced to a single char.
 */
package com.mibetro.staticdata;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class WorkFlowSettings extends StaticData {
    public String getCompanyCity() {
        return _companyCity;
    }

    public String getCompanyName() {
        return _companyName;
    }

    public String getCompanyState() {
        return _companyState;
    }

    public String getCompanyStreet() {
        return _companyStreet;
    }

    public String getCompanyZip() {
        return _companyZip;
    }

    public int getDistanceThreshold() {
        return _distanceThreshold;
    }

    /**
     * The stored interval is in seconds; 30 gives 30000 milliseconds.
     */
    public int getFixIntervalInMillis() {
        return _fixInterval * 1000;
    }

    /**
     * Only 1 means required; -1 means the field is hidden, and any other value means shown but
     * optional.
     */
    public boolean getRepairCodeRequired() {
        return (_repairCodeRequired == 1);
    }

    public boolean isApplyDefaultInvoiceClass() {
        return _applyDefaultInvoiceClass;
    }

    public boolean isDiscountShown() {
        return _discountShown;
    }

    public boolean isInvoiceClasses() {
        return _invoiceClasses;
    }

    public boolean isPaymentSimple() {
        return _paymentSimple;
    }

    public boolean isQuickBooksIntegrationOn() {
        return _quickBooksIntegrationOn;
    }

    public boolean isRepairCodeInvisible() {
        return (_repairCodeRequired == -1);
    }

    public boolean isStopGpsOnTimecardsBreak() {
        return _stopGpsOnTimecardsBreak;
    }

    public boolean isSyncGps() {
        return _syncGps;
    }

    public boolean isTaxInSystem() {
        return _taxInSystem;
    }

    public boolean isTimecardsBreaks() {
        return _timecardsBreaks;
    }

    /**
     * Only S counts as punch based; every other value was stored as W.
     */
    public boolean isTimecardsTypePunchBased() {
        return _timecardsType == 'S';
    }

    public boolean isWonSpecialTax() {
        return _wonSpecialTax;
    }

    @Override
    public void updateFromXml(final XmlResponseElement elem) {
        super.updateFromXml(elem);
        // Attributes read without a fallback argument rely on the behavior of XmlResponseElement
        // when they are absent; only g and aq pass explicit fallbacks, 0 and false.
        _repairCodeRequired = elem.getIntAttribute("r");
        _fixInterval = elem.getIntAttribute("f");
        _taxInSystem = elem.getBoolAttribute("dt");
        _companyName = Tools.nvl(elem.getAttributeValue("cn"));
        _companyStreet = Tools.nvl(elem.getAttributeValue("cs"));
        _companyCity = Tools.nvl(elem.getAttributeValue("cc"));
        _companyState = Tools.nvl(elem.getAttributeValue("ct"));
        _companyZip = Tools.nvl(elem.getAttributeValue("cz"));
        _companyPhone = Tools.nvl(elem.getAttributeValue("cp"));
        _invoiceClasses = elem.getBoolAttribute("cl");
        _applyDefaultInvoiceClass = elem.getBoolAttribute("cld");
        _quickBooksIntegrationOn = elem.getBoolAttribute("q");
        _timecardsBreaks = elem.getBoolAttribute("tb");
        _stopGpsOnTimecardsBreak = elem.getBoolAttribute("tg");
        // Any tt value other than S, including a missing one, maps to W, so the stored char is
        // always one of the two.
        _timecardsType = "S".equals(elem.getAttributeValue("tt")) ? 'S' : 'W';
        _paymentSimple = elem.getBoolAttribute("ps");
        _discountShown = elem.getBoolAttribute("dc");
        _wonSpecialTax = elem.getBoolAttribute("yt");
        _distanceThreshold = elem.getIntAttribute("g", 0);
        _syncGps = elem.getBoolAttribute("aq", false);
    }

    @DatabaseField
    private int _fixInterval;
    @DatabaseField
    private int _repairCodeRequired;
    @DatabaseField
    private boolean _taxInSystem;
    @DatabaseField
    private String _companyName;
    @DatabaseField
    private String _companyStreet;
    @DatabaseField
    private String _companyState;
    @DatabaseField
    private String _companyZip;
    @DatabaseField
    private String _companyCity;
    @DatabaseField
    private String _companyPhone;
    @DatabaseField
    private boolean _invoiceClasses;
    @DatabaseField
    private boolean _applyDefaultInvoiceClass;
    @DatabaseField
    private boolean _quickBooksIntegrationOn;
    @DatabaseField
    private boolean _timecardsBreaks;
    @DatabaseField
    private boolean _stopGpsOnTimecardsBreak;
    /**
     * Holds only S or W, as set in updateFromXml.
     */
    @DatabaseField
    private char _timecardsType;
    @DatabaseField
    private boolean _discountShown;
    @DatabaseField
    private boolean _wonSpecialTax;
    @DatabaseField
    private boolean _paymentSimple;
    @DatabaseField
    private int _distanceThreshold;
    @DatabaseField
    private boolean _syncGps;
}

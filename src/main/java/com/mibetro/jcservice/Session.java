/*
 * Holds what a login reply told the client about the user and server, plus the credentials used
 * for re-login. Client fills it through the setters after login, or through the SharedPreferences
 * constructor on restore. saveState writes every field back under the RequiredSessionStateKey
 * names. Module flags are read by position from a string of '0' and '1' characters. Permission
 * flags are computed once at login and stored as booleans.
 */
package com.mibetro.jcservice;

import android.content.SharedPreferences;

import com.mibetro.common.jcservice.Credentials;
import com.mibetro.common.jcservice.ServerVersion;

import java.util.Map;

public class Session {
    private boolean _creditCardsPaymentsSupported;
    private boolean _invoiceApproved;
    private boolean _workOrderManage;
    private int _pollInterval;
    private String _permissions;
    private String _modules;
    private int _userId;
    private int _databaseId;
    private String _farmName;
    private String _farmId;
    private String _userDisplayName;
    private String _databaseType;
    private int _scopeMode;
    private Credentials _credentials;
    private ServerVersion _serverVersion = ServerVersion.DEFAULT_MIN_VERSION;

    /**
     * Each constant's name is its SharedPreferences key. hasValidState requires all of them, so
     * adding a constant makes older saved state invalid until saveState writes the new key.
     */
    public static enum RequiredSessionStateKey {
        MODULES,
        PERMISSIONS,
        CREDENTIALS_COMPANY,
        CREDENTIALS_DEVICE_ID,
        CREDENTIALS_USERNAME,
        CREDENTIALS_PASSWORD,
        USER_ID,
        DATABASE_ID,
        FARM_NAME,
        FARM_ID,
        DATABASE_TYPE,
        POLL_INTERVAL,
        USER_DISPLAYABLE_NAME,
        WORK_ORDER_MANAGE,
        INVOICE_APPROVED,
        SCOPE_MODE,
        CREDIT_CARDS_PAYMENTS_SUPPORTED,
        SERVER_VERSION
    }

    /**
     * Index 0 is the first character, and an index at or past the end counts as off. With "0110",
     * index 2 is '1', so payments are on, while index 6 is past the end, so full product is off.
     * modules must be non-null.
     */
    private static boolean getModuleEnabled(final String modules, int module) {
        return (modules.length() > module ? modules.charAt(module) == '1' : false);
    }

    /**
     * Checks only that each key is present, not its type or value.
     */
    public static boolean hasValidState(SharedPreferences state) {
        final Map<String, ?> stateMap = state.getAll();
        for (RequiredSessionStateKey requiredKey : RequiredSessionStateKey.values()) {
            if (!stateMap.containsKey(requiredKey.toString())) {
                return false;
            }
        }
        return true;
    }

    public Credentials getCredentials() {
        return _credentials;
    }

    public int getDatabaseId() {
        return _databaseId;
    }

    public String getDatabaseType() {
        return _databaseType;
    }

    public String getFarmId() {
        return _farmId;
    }

    public String getFarmName() {
        return _farmName;
    }

    /**
     * 0 means unset and gives 300. Any other value below 60, including a negative one, is raised
     * to 60, so 30 gives 60 and 120 stays 120.
     */
    public int getPollInterval() {
        if (_pollInterval == 0) {
            return 300; // default when not set
        } else {
            return _pollInterval >= 60 ? _pollInterval : 60; // lower bound
        }
    }

    public int getScopeMode() {
        return _scopeMode;
    }

    public ServerVersion getServerVersion() {
        return _serverVersion;
    }

    public String getUserDisplayName() {
        return _userDisplayName;
    }

    public int getUserId() {
        return _userId;
    }

    public boolean isCreditCardsPaymentsSupported() {
        return _creditCardsPaymentsSupported;
    }

    public boolean isFlatRate() {
        return getModuleEnabled(_modules, 1);
    }

    public boolean isFullProduct() {
        return getModuleEnabled(_modules, 6);
    }

    public boolean isInvoiceApproved() {
        return _invoiceApproved;
    }

    public boolean isInvoices() {
        return getModuleEnabled(_modules, 4);
    }

    public boolean isMainStreet() {
        return getModuleEnabled(_modules, 9);
    }

    public boolean isMidMarket() {
        return getModuleEnabled(_modules, 10);
    }

    public boolean isPayments() {
        return getModuleEnabled(_modules, 2);
    }

    public boolean isServiceAgreements() {
        return getModuleEnabled(_modules, 5);
    }

    public boolean isTimeCards() {
        return getModuleEnabled(_modules, 3);
    }

    public boolean isWorkOrderManage() {
        return _workOrderManage;
    }

    /**
     * Writes all 18 keys into the caller's editor without committing. With SharedPreferences,
     * putting a null String removes that key, so a null field such as permissions or display name
     * makes hasValidState false at the next check. _credentials and _serverVersion must be set.
     */
    public void saveState(SharedPreferences.Editor state) {
        state.putString(RequiredSessionStateKey.MODULES.toString(), _modules);
        state.putString(RequiredSessionStateKey.PERMISSIONS.toString(), _permissions);

        state.putString(RequiredSessionStateKey.CREDENTIALS_COMPANY.toString(), _credentials.getCompany());
        state.putString(RequiredSessionStateKey.CREDENTIALS_DEVICE_ID.toString(), _credentials.getDeviceId());
        state.putString(RequiredSessionStateKey.CREDENTIALS_PASSWORD.toString(), _credentials.getPassword());
        state.putString(RequiredSessionStateKey.CREDENTIALS_USERNAME.toString(), _credentials.getUsername());

        state.putInt(RequiredSessionStateKey.USER_ID.toString(), _userId);
        state.putString(RequiredSessionStateKey.USER_DISPLAYABLE_NAME.toString(), _userDisplayName);
        state.putInt(RequiredSessionStateKey.DATABASE_ID.toString(), _databaseId);
        state.putString(RequiredSessionStateKey.DATABASE_TYPE.toString(), _databaseType);
        state.putString(RequiredSessionStateKey.FARM_NAME.toString(), _farmName);
        state.putString(RequiredSessionStateKey.FARM_ID.toString(), _farmId);
        // The raw value is saved, not the clamped getPollInterval result, so 0 stays 0 and the
        // default applies again after restore.
        state.putInt(RequiredSessionStateKey.POLL_INTERVAL.toString(), _pollInterval);
        state.putBoolean(RequiredSessionStateKey.WORK_ORDER_MANAGE.toString(), _workOrderManage);
        state.putBoolean(RequiredSessionStateKey.INVOICE_APPROVED.toString(), _invoiceApproved);
        state.putInt(RequiredSessionStateKey.SCOPE_MODE.toString(), _scopeMode);
        state.putBoolean(RequiredSessionStateKey.CREDIT_CARDS_PAYMENTS_SUPPORTED.toString(), _creditCardsPaymentsSupported);
        state.putString(RequiredSessionStateKey.SERVER_VERSION.toString(), _serverVersion.getSerializedString());
    }

    public void setCredentials(Credentials credentials) {
        this._credentials = credentials;
    }

    public void setCreditCardsPaymentsSupported(boolean value) {
        this._creditCardsPaymentsSupported = value;
    }

    public void setDatabaseId(int databaseId) {
        this._databaseId = databaseId;
    }

    public void setDatabaseType(String databaseType) {
        this._databaseType = databaseType;
    }

    public void setFarmId(String farmId) {
        this._farmId = farmId;
    }

    public void setFarmName(String farmName) {
        this._farmName = farmName;
    }

    public void setInvoiceApproved(boolean invoiceApproved) {
        this._invoiceApproved = invoiceApproved;
    }

    public void setModules(String modules) {
        this._modules = modules;
    }

    public void setPermissions(String permissions) {
        this._permissions = permissions;
    }

    public void setPollInterval(int pollInterval) {
        this._pollInterval = pollInterval;
    }

    public void setScopeMode(int scopeMode) {
        this._scopeMode = scopeMode;
    }

    public void setServerVersion(ServerVersion _serverVersion) {
        this._serverVersion = _serverVersion == null ? ServerVersion.DEFAULT_MIN_VERSION : _serverVersion;
    }

    public void setUserDisplayName(String userDisplayName) {
        this._userDisplayName = userDisplayName;
    }

    public void setUserId(int userId) {
        this._userId = userId;
    }

    public void setWorkOrderManage(boolean workOrderManage) {
        this._workOrderManage = workOrderManage;
    }

    /**
     * Used by Client after login; all fields keep Java defaults until the setters run.
     */
    public Session() {
    }

    /** CONSTRUCTOR FILL VALUES FROM STORAGE */
    public Session(SharedPreferences state) {
        // Every key is read with a fallback: null for most strings, "Customer" for the database
        // type, empty strings for farm name and id, and 0 or false for numbers and flags. A new
        // Credentials object is built here rather than shared with any caller.
        _modules = state.getString(RequiredSessionStateKey.MODULES.toString(), null);
        _permissions = state.getString(RequiredSessionStateKey.PERMISSIONS.toString(), null);

        _credentials = new Credentials();
        _credentials.setCompany(state.getString(RequiredSessionStateKey.CREDENTIALS_COMPANY.toString(), null));
        _credentials.setDeviceId(state.getString(RequiredSessionStateKey.CREDENTIALS_DEVICE_ID.toString(), null));
        _credentials.setPassword(state.getString(RequiredSessionStateKey.CREDENTIALS_PASSWORD.toString(), null));
        _credentials.setUsername(state.getString(RequiredSessionStateKey.CREDENTIALS_USERNAME.toString(), null));

        _userId = state.getInt(RequiredSessionStateKey.USER_ID.toString(), 0);
        _userDisplayName = state.getString(RequiredSessionStateKey.USER_DISPLAYABLE_NAME.toString(), null);
        _databaseId = state.getInt(RequiredSessionStateKey.DATABASE_ID.toString(), 0);
        _databaseType = state.getString(RequiredSessionStateKey.DATABASE_TYPE.toString(), "Customer");
        _farmName = state.getString(RequiredSessionStateKey.FARM_NAME.toString(), "");
        _farmId = state.getString(RequiredSessionStateKey.FARM_ID.toString(), "");
        _pollInterval = state.getInt(RequiredSessionStateKey.POLL_INTERVAL.toString(), 0);
        _workOrderManage = state.getBoolean(RequiredSessionStateKey.WORK_ORDER_MANAGE.toString(), false);
        _invoiceApproved = state.getBoolean(RequiredSessionStateKey.INVOICE_APPROVED.toString(), false);
        _scopeMode = state.getInt(RequiredSessionStateKey.SCOPE_MODE.toString(), 0);
        _creditCardsPaymentsSupported = state.getBoolean(RequiredSessionStateKey.CREDIT_CARDS_PAYMENTS_SUPPORTED.toString(), false);
        // A missing version key reaches fromSerializedString as an empty string.
        _serverVersion =
            ServerVersion.fromSerializedString(state.getString(RequiredSessionStateKey.SERVER_VERSION.toString(), ""));
    }

}

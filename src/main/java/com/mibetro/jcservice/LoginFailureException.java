/*
 * Describes a failed login by two codes: the reply's xs result and, for LOGIN_FAILED, the server's
 * numeric xlr reason. getGuiMessage chooses user-facing text by the xs code first. getMessage
 * always describes the xlr code and appends both codes for logs.
 */
package com.mibetro.jcservice;

import com.mibetro.common.jcservice.XsCode;

public class LoginFailureException extends Exception {

    private static final int LOGIN_RESULT_SUCCESS = 0;
    private static final int LOGIN_RESULT_PASSWORD_EXPIRED = 1;
    private static final int LOGIN_RESULT_INVALID_LOGIN_PASSWORD = 2;
    private static final int LOGIN_RESULT_SYSTEM_OFFLINE = 4;
    private static final int LOGIN_RESULT_INVALID_COMPANY = 5;
    private static final int LOGIN_RESULT_ACCOUNT_LOCKED = 6;
    private static final int LOGIN_RESULT_FORCED_LOGOUT = 7;
    private static final int LOGIN_RESULT_REINSTALL_CLIENT = 8;

    /**
     * Used when the server gave no xlr value or the failure did not come from an xlr reply.
     */
    public static final int LOGIN_RESULT_UNKNOWN_ERROR = -1;

    private static final String MESSAGE_UNKNOWN_LOGIN_ERROR
        = "Unknown error on login. Please contact Technical Support with the details of this error.";

    public static final XsCode DEFAULT_LOGIN_FAILURE_XS = XsCode.LOGIN_FAILED;

    private final XsCode _xsCode;
    private final int _xlrCode;

    public LoginFailureException(XsCode xsResult, int xlrResult) {
        _xsCode = xsResult;
        _xlrCode = xlrResult;
    }

	private static String getXlrMessage(int xlrCode) {
		switch (xlrCode) {
			case LOGIN_RESULT_SUCCESS:
                return "Log in succeed.";
            case LOGIN_RESULT_INVALID_LOGIN_PASSWORD:
				return "Invalid log in. Please check your User Name and Password and try again.";
			case LOGIN_RESULT_PASSWORD_EXPIRED:
				return "Password expired";
			case LOGIN_RESULT_SYSTEM_OFFLINE:
				return "We are having temporary technical difficulties. Please retry in a few minutes.";
			case LOGIN_RESULT_INVALID_COMPANY:
				return "Company not found. Please check the company name you entered and try again.";
			case LOGIN_RESULT_ACCOUNT_LOCKED:
				return "Your account has been locked for security reasons. Please contact your administrator for assistance.";
			case LOGIN_RESULT_FORCED_LOGOUT:
				return "You were logged out by the system. Please re-log in and check your recent work since changes may not be properly saved.";
			case LOGIN_RESULT_REINSTALL_CLIENT:
				return "This client is not compatible with your server. Press OK to download the correct version. You will need to re-enter your credentials.";
			default:
                return MESSAGE_UNKNOWN_LOGIN_ERROR;
		}
	}

	/**
	 * MOBILE_ACCESS_DENIED has fixed text whatever the xlr code. Every xs code other than it and
	 * LOGIN_FAILED gets the unknown-error text.
	 */
	public String getGuiMessage() {
        switch (this._xsCode) {
		case MOBILE_ACCESS_DENIED:
			return "This user does not have a valid Mobile User license. Please contact your Technical Support for assistance.";
		case LOGIN_FAILED:
            return getXlrMessage(_xlrCode);
        default:
            return MESSAGE_UNKNOWN_LOGIN_ERROR;
		}
	}

    /**
     * For example, xs LOGIN_FAILED with xlr 1 gives "Password expired" followed by the xs code and
     * 1 in brackets.
     */
    @Override
    public String getMessage() {
        return getXlrMessage(_xlrCode) + " [ " + _xsCode + ", " + _xlrCode + " ]";
    }

    public int getXlrCode() {
        return _xlrCode;
    }

    public XsCode getXsCode() {
        return _xsCode;
    }

    public boolean isReinstallNeeded() {
        return _xlrCode == LOGIN_RESULT_REINSTALL_CLIENT;
    }

    /**
     * Used for failures with no xlr value, such as a ServerFailureException during login.
     */
    public LoginFailureException(XsCode xsResult) {
        this._xsCode = xsResult;
        this._xlrCode = LoginFailureException.LOGIN_RESULT_UNKNOWN_ERROR;
    }
}

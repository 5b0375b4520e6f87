/*
 * Builds user-facing messages for a failed server request from its XsCode and an optional
 * comma-separated list of detailed server error codes. getCodeDescription picks a message by
 * XsCode. For SERVER_ERROR it hands off to getErrorDescription, which reduces the detailed list to
 * one number through parseErrorString and picks a message for that number. The detailed list is
 * only set through setErrorCode after construction, so it must be set before getCodeDescription or
 * getXsc is called to have any effect. A work order label, when given, is spliced into messages
 * with a leading space and often a preposition.
 */
package com.mibetro.queue;

import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.XsCode;
import com.mibetro.staticdata.TerminologyValues;
import com.mibetro.staticdata.terminology.TerminologyString;

public class ServerFailureException extends Exception {
  /**
   * _code is fixed at construction; _xsc stays null until setErrorCode, which parseErrorString
   * treats as no detail and maps to -1.
   */
  private final XsCode _code;
  private String _xsc;

  public ServerFailureException(XsCode code) {  _code = code; }

  /**
   * Receives a label that is already space-prefixed or empty; " 42" gives "Update has failed for
   * 42. The data has been modified by another user."
   */
  private static String getConcurrencyError(String woNumber) {
    return "Update has failed" + getNumberWithPreposition("for", woNumber) + ". The data has been modified by another user.";
  }

  /**
   * Works from the parsed detail code, not from _code. Any code without its own case reaches the
   * generic (500) message, including -1 when nothing was parsed and an unlisted code such as 999.
   * Deadlock (3) and undefined (0) share the workflow-settings message.
   */
  private String getErrorDescription(String woNumberLabel) {
    final int key = parseErrorString(_xsc);

    switch (key) {
      case DEADLOCK_IN_DB:
      case UNDEFINED_ERROR:
        return "Your changes were not saved because the updates violated your company's workflow settings. Please contact your administrator for assistance.";
      case WON_REQUESTOR_NOT_FOUND:
        return "Accept failed" + getNumberWithPreposition("for", woNumberLabel) + ". Could not find Requestor in Yellow Pages";
      case WON_WEB_SERVICE_UNAVAILABLE:
      case WON_UNEXPECTED_ERROR:
        return "Accept failed" + getNumberWithPreposition("for", woNumberLabel) + ". We are sorry but there is a technical problem. Please contact Acme Support.";
      case INCORRECT_SERVER_TIME:
        return "Your changes were not saved because the device Time has changed unexpectedly. Please restart the application and retry your edits.";
      case REOPEN_WO_WITH_APPROVED_INVOICE:
        return "You cannot re-open" + getWoNameSafe(woNumberLabel) + " because its Invoice has already been Approved.";
      case REPAIR_CODE_REQUIRED:
        return "There has been a workflow change to your system. Please try again in 5 minutes or re-log into the application.";
      case DECIMAL_FIELD_LIMIT_EXCEEDED:
        return "Some decimal field has exceeded its Limit" + getNumberWithPreposition("on", woNumberLabel) + ".";
      case FAILED_UNIQUE_CONSTRAINT:
        return "There is already an item with the same name. Please enter a different name and retry.";
      case DUPLICATE_NAME:
        // TerminologyString fills the %s placeholders from the TerminologyValues passed after the
        // format string.
        return new TerminologyString("There is already an equipment item with the same name in this %s. Please enter a different name and retry.", TerminologyValues.SITE).toString();
      case SPACE_DELETED:
        return new TerminologyString("Your %s was not created because the selected %s or %s no longer exists.", TerminologyValues.WORK_ORDER, TerminologyValues.CUSTOMER,
                TerminologyValues.SITE).toString();
      case WON_INVOICE_TOTAL_EXCEEDS_NTE:
        return new TerminologyString("This %s does not allow you to submit an invoice exceeding the approved amount (NTE). Please revise the invoice and try again or send a message to the customer requesting an NTE increase.",
                TerminologyValues.CUSTOMER).toString();
      case PAY_EXPORTED_OR_APPROVED_INVOICE:
        return getConcurrencyError(woNumberLabel);
      case REASSIGN_FAILED:
      case TEAM_DOESNT_MATCH_EMPLOYEE:
        // The second %s takes getWoNameSafe's result, which starts with a space, so "for%s" still
        // reads as separate words.
        return new TerminologyString("The assigned %s is ineligible for%s. Please change the assignment.",
                TerminologyValues.TECH, getWoNameSafe(woNumberLabel)).toString();
      case PICKUP_AND_ASSIGN_BAD_ASSIGNEE:
        return "You cannot be assigned to" + getWoNameSafe(woNumberLabel) + ". Please assign it to someone else; then pick up.";
      case TIMECARD_APPROVED_XSC:
        return "Time period is read-only.";
      case TIMECARD_NEGATIVE_DURATION:
        return "Time record has negative duration.";
      case TIMECARD_IN_FUTURE:
        return "Time record is in the future.";
      case CREDIT_CARD_PAYMENT_FAILED:
        return "We are unable to process this credit card payment. Please contact your system administrator.";
      default:
        return "(500) We were unable to save your change" + getNumberWithPreposition("for", woNumberLabel) + ". Please contact your administrator with the details of this error.";
    }

  }

  /**
   * Expects the label already space-prefixed: " 42" with "on" gives " on 42". An empty label gives
   * an empty string, so the sentence simply continues.
   */
  private static String getNumberWithPreposition(String prep, String woNumberLabel) {
     return !Tools.isEmpty(woNumberLabel) ? " " + prep + woNumberLabel: "";
  }

  /**
   * An empty or null label becomes " this". Otherwise the label is used as passed, already
   * space-prefixed by getCodeDescription, so the result always starts with a space.
   */
  private static String getWoNameSafe(String woNumberLabel) {
    String woLabel = Tools.isEmpty(woNumberLabel) ? " this" : woNumberLabel;
    return new TerminologyString("%s %s", woLabel, TerminologyValues.WORK_ORDER).toString();
  }

  public XsCode getCode() {
    return _code;
  }

  public String getCodeDescription(String woNumberLabel) {
    // Normalizes the label once so every message can append it directly: a non-empty label such as
    // "42" becomes " 42", and an empty one goes through Tools.nvl instead.
    if (Tools.isEmpty(woNumberLabel)) {
      woNumberLabel = Tools.nvl(woNumberLabel);
    } else {
      woNumberLabel = " " + woNumberLabel;
    }
    // Only SERVER_ERROR consults the detail codes from setErrorCode; every other XsCode has a
    // fixed message, and any XsCode without a case here falls to "Unknown server error" with the
    // code appended.
    switch (_code) {
      case CONCURRENCY_CONFLICT:
        return "(409) " + getConcurrencyError(woNumberLabel);
      case LOGIN_FAILED:
        return "(403) Server session expired. You will be logged out.";
      case BAD_REQUEST:
        return "(400) Server error. Try again.";
      case UNKNOWN_REQUEST_TYPE:
        return "(501) Unknown request type.";
      case RECORD_NOT_FOUND:
        return "(404) The object" + woNumberLabel + " you attempted to load has been deleted. Please contact your Administrator for assistance.";
      case ERROR_REQUEST_SEQUENCE:
        return "(505) Unexpected error with requests numbering. Try again. Also, please, contact Acme Support to improve our product.";
      case SERVER_ERROR:
        return getErrorDescription(woNumberLabel);
      default:
        return "Unknown server error: '" + _code + "'";
    }
  }

  @Override
  public String getMessage() {
    return super.getMessage() + ", server @xs code: " + _code;
  }

  /**
   * A short label without the work order text. ERROR_REQUEST_SEQUENCE has no case here and reads
   * as "Unknown error".
   */
  public String getShortCodeDescription() {
    switch (_code) {
      case CONCURRENCY_CONFLICT:
        return "Concurrency conflict";
      case LOGIN_FAILED:
        return "Bad Login";
      case BAD_REQUEST:
        return "Bad request";
      case RECORD_NOT_FOUND:
        return "Nonexistent object";
      case SERVER_ERROR:
        return "Server Error";
      case UNKNOWN_REQUEST_TYPE:
        return "Unknown request";
      default:
        return "Unknown error";
    }
  }

  /**
   * Re-parses _xsc on each call and returns -1 when no list was set or it was empty.
   */
  public int getXsc() {
    return parseErrorString(_xsc);
  }

  private static final int REASSIGN_FAILED = 10814;
  private static final int TEAM_DOESNT_MATCH_EMPLOYEE = 10810;
  private static final int SPACE_DELETED = 822;
  public static final int DUPLICATE_NAME = 10401;
  private static final int REPAIR_CODE_REQUIRED = 811;
  private static final int DECIMAL_FIELD_LIMIT_EXCEEDED = 812;
  public static final int FAILED_UNIQUE_CONSTRAINT = 4;
  private static final int PICKUP_AND_ASSIGN_BAD_ASSIGNEE = 10846;

  private static final int UNDEFINED_ERROR = 0;
  // Error code for deadlock database error
  private static final int DEADLOCK_IN_DB = 3;


  // Errors related to the Accept procedure
  private static final int WON_UNEXPECTED_ERROR = 817;
  private static final int WON_REQUESTOR_NOT_FOUND = 819;
  private static final int WON_WEB_SERVICE_UNAVAILABLE = 820;

  // Errors related to time card operations
  public static final int TIMECARD_APPROVED_XSC = 10918;
  public static final int TIMECARD_NEGATIVE_DURATION = 10912;
  private static final int INCORRECT_SERVER_TIME = 804;
  private static final int REOPEN_WO_WITH_APPROVED_INVOICE = 808;
  public static final int TIMECARD_IN_FUTURE = 1308;

  private static final int WON_INVOICE_TOTAL_EXCEEDS_NTE = 828;
  private static final int PAY_EXPORTED_OR_APPROVED_INVOICE = 1200;
  private static final int CREDIT_CARD_PAYMENT_FAILED = 1201;

  /**
   * parseErrorString returns any of these 19 codes as soon as it meets one, ahead of every other
   * code in the list; isHighPriorityXscCode checks membership with a linear scan.
   */
  private static final int[] KNOWN_XSC_CODES = {
          FAILED_UNIQUE_CONSTRAINT, DUPLICATE_NAME, REPAIR_CODE_REQUIRED, DECIMAL_FIELD_LIMIT_EXCEEDED,
          WON_UNEXPECTED_ERROR, WON_REQUESTOR_NOT_FOUND, WON_WEB_SERVICE_UNAVAILABLE, SPACE_DELETED,
          WON_INVOICE_TOTAL_EXCEEDS_NTE, PAY_EXPORTED_OR_APPROVED_INVOICE, CREDIT_CARD_PAYMENT_FAILED,
          REASSIGN_FAILED, TEAM_DOESNT_MATCH_EMPLOYEE, PICKUP_AND_ASSIGN_BAD_ASSIGNEE,
          INCORRECT_SERVER_TIME, REOPEN_WO_WITH_APPROVED_INVOICE, TIMECARD_IN_FUTURE,
          TIMECARD_APPROVED_XSC, TIMECARD_NEGATIVE_DURATION
  };

  private static boolean isHighPriorityXscCode(int code) {
    for (int i = 0; i < KNOWN_XSC_CODES.length; i++) {
      if (code == KNOWN_XSC_CODES[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Deadlock (3) and undefined (0) are the only codes that stop later unlisted codes from
   * replacing the current result.
   */
  private static boolean isLowPriorityXsc(int code) {
    return code == DEADLOCK_IN_DB || code == UNDEFINED_ERROR;
  }

  // A known code wins at once; once a low-priority code is seen, later other codes are ignored
  private static int parseErrorString(String errorResp) {
    // For "5,3,7", 5 is stored, then 3 replaces it and sets the flag, then 7 is skipped, giving 3.
    // For "5,7" the last code, 7, wins, and for "3,822" the known 822 is returned at once. Each
    // element must be a bare integer, since Integer.parseInt throws NumberFormatException on
    // entries such as " 5" in "3, 5".
    int errorCode = -1; // Error code for all other unexpected errors
    if (errorResp != null && !errorResp.equals("")) {
      final String[] errorCodeArr = errorResp.split(",");
      boolean onlyLowPriorityXscPresent = false;
      for (int index = 0; index < errorCodeArr.length; index++) {
        final int code = Integer.parseInt(errorCodeArr[index]);
        if (isHighPriorityXscCode(code)) {
          return code;
        }
        if (isLowPriorityXsc(code)) {
          onlyLowPriorityXscPresent = true;
        } else if (onlyLowPriorityXscPresent) {
          continue;
        }
        errorCode = code;
      }
    }
    return errorCode;
  }

  /**
   * Stores the raw comma-separated list; parsing waits until a description or getXsc is requested,
   * so a malformed list throws there, not here.
   */
  public void setErrorCode(String errorCode) {
    _xsc = errorCode;
  }
}

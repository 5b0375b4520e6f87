/*
 * Speaks the server's XML protocol through one shared Http transport. Login builds an "l" request,
 * follows one redirect and turns the reply into a Session. Later calls go through sendRequest,
 * which stamps sequence numbers and maps reply codes to exceptions. Login and request traffic both
 * run while holding _requestLock, so cookies, sequence numbers and the session change in a single
 * order. A LOGIN_FAILED reply to an ordinary request leads to one re-login with the kept
 * credentials and one repeat, while login-management requests fail at once. Session and transport
 * state can be saved to SharedPreferences and restored after a restart without logging in again.
 */
package com.mibetro.jcservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibetro.MibetroContext;
import com.mibetro.alert.MibetroFirebaseMessagingService;
import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.jcservice.Credentials;
import com.mibetro.common.jcservice.Http;
import com.mibetro.common.jcservice.JCServiceException;
import com.mibetro.common.jcservice.OfflineException;
import com.mibetro.common.jcservice.RequestNumberManager;
import com.mibetro.common.jcservice.RequestsSequence;
import com.mibetro.common.jcservice.ServerResponseWrapper;
import com.mibetro.common.jcservice.ServerVersion;
import com.mibetro.common.jcservice.XmlRequest;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.common.jcservice.XsCode;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.queue.ServerFailureException;
import com.mibetro.queue.TimeCardServerFailureException;

public class Client {

	private static final String TAG = "Client";

    /**
     * These are 1-based bit indices into the hex permission string from the login reply, read by
     * getPerm. Counting starts at the lowest bit of the first hex digit.
     */
    private static final int PERM_WORK_ORDER_MANAGE = 11;
    private static final int PERM_INVOICE_APPROVE = 21;

    /**
     * Guards the transport and the session fields: loginImpl and the private sendRequest hold it
     * for a whole exchange. Java monitors are re-entrant, so the re-login started inside
     * sendRequest can take it again on the same thread.
     */
    private final Object _requestLock = new Object();
    private final Http _transport;
    private final Context _appContext;
    private final MibetroContext _context;

    /**
     * Set only after a login reply was parsed or state was restored. markNotLoggedIn clears it but
     * keeps _session, so the credentials stay available for re-login.
     */
    private boolean _isLoggedIn = false;
    private Session _session;

    /**
     * The Android context comes from the MibetroContext, which is also kept for the push token and
     * sequence-number lookups.
     */
    public Client(MibetroContext context, String  hostName) {
        _transport = new Http(context.getAndroidContext());
        _appContext = context.getAndroidContext();
        _context = context;
        _transport.setHostName(hostName);
    }

    private XmlRequest buildLoginRequest(Credentials credentials,
                                         String deviceId,
                                         String pushToken,
                                         boolean generatePassword) {
        XmlRequest request = new XmlRequest();
        request.startTag("l");
        {
            request.attribute("u", credentials.getUsername());
            request.attribute("p", credentials.getPassword());
            request.attribute("c", credentials.getCompany());

            if (deviceId != null) {
                request.attribute("d", deviceId);
            }

            request.attribute("b", Tools.getBuildVersion(_appContext));
            request.attribute("pl", 6);
            request.attribute("h", generatePassword);
            request.attribute("di", Tools.getDeviceInfoForServerLog(_appContext));
            if (!Tools.isEmpty(pushToken)) {
                request.attribute("a", "android://" + pushToken);
            }
        }
        request.endTag("l");
        request.endDocument();
        request.setSecuredAttributes("p");
        return request;
    }

	/**
	 * Checks connectivity to the given server. Uses low-level transport.
	 * 
	 * @param context - context
	 * @param hostName - host name
	 * @return true if server is reachable
	 */
    public static boolean checkServerConnectivity(MibetroContext context,
                                                  String hostName) {
        // Uses its own Http instance, so this client's cookies and redirect target play no part.
        // The host name is trimmed of surrounding whitespace first.
        Http transport = new Http(context.getAndroidContext());
		transport.setHostName(hostName.trim());

        // Any exception thrown while building or sending is reported as false rather than passed
        // on; returning normally means true.
        try {
            XmlRequest request = new XmlRequest();
            request.startTag("ts");
            {
                request.attribute("test", "test");
            }
            request.endTag("ts");
            transport.sendRequest(request, true);
            return true;
        } catch (Exception e) {
            return false;
        }
	}

    public static OfflineException createDefaultOfflineException() {
        return new OfflineException();
    }

    /**
     * Reads one bit of a hex permission string. The digit index is ceil(perm/4)-1, and the
     * position inside its four-character binary form is 4-(perm-index*4). For example, perm 11
     * gives digit 2 and position 1: with "0F4" that digit is '4' = "0100", position 1 is '1', so
     * the result is true. A perm past the string's length in bits yields false. The string is
     * expected to be non-null.
     */
    private static boolean getPerm(String permissions, int perm) {
        /* permissions contains string of hex digits
			   perm is nibble-base index for searched bit
			*/
        boolean result = false;
        int lengthInBits = permissions.length() * 4;
        if (lengthInBits >= perm) {
            int byteNum = perm / 4;
            if ((perm % 4) > 0)
                ++byteNum;
            byteNum -= 1; // to index base
            char nibble = permissions.charAt(byteNum);
            String blength4 = hexCharToBinaryString(nibble);
            int offset = 4 - (perm - byteNum * 4);   // offset for char.At
            if (blength4.charAt(offset) == '1')
                result = true;
        }
        return result;
    }

    /**
     * True only when both the transport and the session find their keys in the same preferences.
     * restoreState itself checks nothing, so this is the check to make before it.
     */
    public static boolean hasValidState(SharedPreferences state) {
        if (Http.hasValidState(state)
            &&
            Session.hasValidState(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts one hex digit to exactly four binary characters, most significant first. 'A' gives
     * "1010", and '3' gives "11", padded to "0011". A non-hex character makes Integer.parseInt
     * throw NumberFormatException.
     */
    private static String hexCharToBinaryString(char hexChar) {
        String result = Integer.toBinaryString(
            Integer.parseInt(String.valueOf(hexChar), 16)
            );
        if (result.length() < 4) {
            // Pad with leading zeros until required length, 4 characters
            result = StringTools.appendStringAtStart("0", 4 - result.length(), result);
        }
        return result;
    }

    /**
     * Runs one login exchange and replaces _session with the parsed result. Null credentials are
     * rejected before the lock is taken.
     */
    private Session loginImpl(Credentials credentials, boolean generatePassword)
        throws OfflineException, LoginFailureException {
        if (credentials == null) {
            throw new IllegalArgumentException("Credentials are empty");
        }

        synchronized (_requestLock) {
            try {
                // Old cookies are dropped so the login is not sent along with a previous session's
                // cookies.
                _transport.clearCookies();
                String pushToken = MibetroFirebaseMessagingService.getPushToken(_context);
                XmlRequest request = buildLoginRequest(credentials,
                                                       credentials.getDeviceId(),
                                                       pushToken,
                                                       generatePassword);
                // Sent with re-login off, so a LOGIN_FAILED reply surfaces as
                // LoginFailureException carrying the server's xlr code instead of recursing into
                // another login.
                ServerResponseWrapper wrapper = sendLoginManagementRequest(request);

                // possible redirect on login
                if (wrapper.xmlResponse.getXsResult() == XsCode.REDIRECT) {
                    // new server
                    String newHostName = wrapper.xmlResponse.getAttributeValue("u");
                    // The redirect target is stored on the shared transport before the same
                    // request is sent again. Only one redirect is followed: the repeated request's
                    // reply is used as it is.
                    this._transport.setRedirectUrl(newHostName);
                    // repeat request
                    wrapper = sendLoginManagementRequest(request);
                }

                // Parsing comes before _isLoggedIn is set. A reply missing @ma throws
                // ClientException, which is unchecked, so it passes the catch below and leaves the
                // flag unchanged.
                _session = parseSessionFromLoginResponse(wrapper.xmlResponse,
                                                         credentials);
                _isLoggedIn = true;
                return _session;
            } catch (ServerFailureException e) {
                Log.e(
                    TAG,
                    "Login Request problem",
                    e
                    );
                // Server-side failures reach callers as a LoginFailureException built from the
                // failure's code, with the xlr code set to unknown.
                throw new LoginFailureException(e.getCode());
            }
        }
    }

    /**
     * Turns a reply element's xs result into an exception object but does not throw it; callers
     * decide that. A null return means SUCCESS, SUCCESS_CONTENT_OUT_OF_SYNC or REDIRECT.
     */
    public static ServerFailureException parseMessageXsCode(
        XmlResponseElement element)
        throws JCServiceException {
        XsCode xsResult = element.getXsResult();
        if (xsResult != XsCode.SUCCESS
            && xsResult != XsCode.SUCCESS_CONTENT_OUT_OF_SYNC
            && xsResult != XsCode.REDIRECT) {

            ServerFailureException exception;
            // A "tc" element failing with SERVER_ERROR or CONCURRENCY_CONFLICT gets the time-card
            // exception, so its sid and bid travel with it; each defaults to 0 when absent.
            if ("tc".equals(element.getName())
                &&
                (xsResult == XsCode.SERVER_ERROR
                 || xsResult == XsCode.CONCURRENCY_CONFLICT)) {
                TimeCardServerFailureException tcException = 
                    new TimeCardServerFailureException(xsResult);
                tcException.setShiftId(element.getIntAttribute("sid", 0));
                tcException.setBreakId(element.getIntAttribute("bid", 0));
                exception = tcException;
            } else {
                exception = new ServerFailureException(xsResult);
            }

            // The optional xsc attribute is attached as a string error code to either exception
            // type.
            String errorCode = element.getAttributeValue("xsc");
            if (errorCode != null) {
                exception.setErrorCode(errorCode);
            }
            return exception;
        }
        return null;
    }

    private Session parseSessionFromLoginResponse(XmlResponseElement element,
                                                  Credentials credentials) {
        int userId = element.getIntAttribute("id");
        int databaseId = element.getIntAttribute("db");
        String modules = element.getAttributeValue("ma");
        if (modules == null) {
            throw new ClientException("Server return invalid @ma");
        }

        String generatedDeviceId = element.getAttributeValue("d");
        String permissions = element.getAttributeValue("up");
        String userDisplayable = element.getAttributeValue("n");
        String databaseType = element.getAttributeValue("dbt");
        String farmName = element.getAttributeValue("fmn");
        String farmId = element.getAttributeValue("fm");

        Session session = new Session();

        session.setUserId(userId);
        session.setDatabaseId(databaseId);
        session.setModules(modules);
        session.setDatabaseType(databaseType);
        session.setFarmName(farmName);
        session.setFarmId(farmId);

        String scopeModeAttribute = element.getAttributeValue("sc");
        if (scopeModeAttribute != null) {
            session.setScopeMode(Integer.parseInt(scopeModeAttribute));
        }

        // A missing or empty @b leaves the Session's default minimum version in place, so version
        // checks still have something to compare.
        String serverVersionAttribute = element.getAttributeValue("b");
        if (!Tools.isEmpty(serverVersionAttribute)) {
            session.setServerVersion(
                ServerVersion.parseServerVersionSafe(serverVersionAttribute));
        }

        session.setUserDisplayName(userDisplayable);
        // Permission flags are derived once here from @up. The raw string is also kept so
        // saveState can store it.
        session.setWorkOrderManage(getPerm(permissions, PERM_WORK_ORDER_MANAGE));
        session.setInvoiceApproved(getPerm(permissions, PERM_INVOICE_APPROVE));
        session.setPermissions(permissions);

        // The device id from the reply overwrites the one in the caller's Credentials. If @d is
        // absent it becomes null, and the next login request omits its "d" attribute.
        credentials.setDeviceId(generatedDeviceId);
        session.setCredentials(credentials);

        String pollInterval = element.getAttributeValue("pi");
        if (pollInterval != null) {
            session.setPollInterval(Integer.parseInt(pollInterval));
        }

        session.setCreditCardsPaymentsSupported(element.getBoolAttribute("p"));

        return session;
    }

    /**
     * Logs in again with the credentials held in _session, so it needs a session from an earlier
     * login or restoreState. It passes false for the "h" attribute, unlike login(). On a login
     * failure the client is marked logged out before rethrowing; an OfflineException passes
     * through without that step.
     */
    private void reLogin()
        throws LoginFailureException, OfflineException {
        // Try to re-login. We should run next initialization and authentication:
        // 1) Send login request along with user credentials
        // 2) Possible scenario - server return redirect status on login
        // 3) If all ok - we have session (cookies etc)
        // Otherwise exception will be thrown
        try {
            loginImpl(_session.getCredentials(), false);
        } catch (LoginFailureException e) {
            markNotLoggedIn();
            throw e;
        }
    }

    /**
     * Sent with no sequence number and no automatic re-login, so LOGIN_FAILED becomes
     * LoginFailureException. Other error codes still become ServerFailureException.
     */
    private ServerResponseWrapper sendLoginManagementRequest(XmlRequest request)
        throws OfflineException, ServerFailureException,
               LoginFailureException {
        return sendRequest(request, RequestsSequence.NoSequence, true, false);
    }

    public Session getSession() {
        return _session;
    }

    public boolean isLoggedIn() {
        return _isLoggedIn;
    }

	/**
	 * User-started login. It passes true for the "h" attribute, whereas reLogin passes false.
	 */
	public Session login(Credentials credentials)
        throws OfflineException, LoginFailureException {
		return loginImpl(credentials, true);
	}

	/**
	 * Sends "lo" without re-login. Both success and a LoginFailureException end in
	 * markNotLoggedIn. An OfflineException or ServerFailureException leaves the flag and cookies
	 * as they were.
	 */
	public void logout()
        throws ServerFailureException, OfflineException,
               LoginFailureException {
		XmlRequest request = new XmlRequest();
		request.startTag("lo");
		{
            request.attribute("s", "0");
		}
		request.endTag("lo");
		request.endDocument();
        try {
            sendLoginManagementRequest(request);
            markNotLoggedIn();
        } catch (LoginFailureException e) {
            markNotLoggedIn();
            throw e;
        }
	}

    /**
     * Keeps _session, so reLogin and saveState can still read the credentials.
     */
    public void markNotLoggedIn() {
        _isLoggedIn = false;
        _transport.clearCookies();
    }

    /**
     * Marks the client logged in without contacting the server, relying on the restored cookies.
     * If the server session has ended, the next sendRequest sees LOGIN_FAILED and re-logs in.
     * Missing keys fall back to Session's defaults.
     */
    public Session restoreState(SharedPreferences state) {
        _session = new Session(state);
        _transport.restoreState(state);
        _isLoggedIn = true;
        return _session;
    }

    /**
     * Reads _session, so call it only after login or restoreState. Session and transport write
     * into the same editor, which the caller then commits or applies.
     */
    public void saveState(SharedPreferences.Editor state) {
        _session.saveState(state);
        _transport.saveState(state);
    }

	/**
	 * Sends the request; if the server reports a failed login, re-logs in once and repeats it.
	 */
	public ServerResponseWrapper sendRequest(
        XmlRequest request,
        RequestsSequence sequence,
        boolean handleError)
        throws OfflineException, LoginFailureException,
               ServerFailureException {
        return sendRequest(request, sequence, handleError, true);
    }

    public void throwIfKnownOffline() throws OfflineException {
        if (isKnownOffline()) {
            throw createDefaultOfflineException();
        }
    }

    /**
     * Sends one request under the lock, sets and advances its sequence number, and maps the
     * reply's xs result. reloginIfNeeded is true only on the first attempt; the repeat after a
     * re-login passes false, so each call re-logs in at most once.
     */
    private ServerResponseWrapper sendRequest(XmlRequest request,
                                              RequestsSequence sequence,
                                              boolean handleError,
                                              boolean reloginIfNeeded)
        throws OfflineException, LoginFailureException,
               ServerFailureException {
        // Checked before the lock and before any sequence number is read or advanced.
        throwIfKnownOffline();

		ServerResponseWrapper result;

		synchronized (_requestLock) {

            // Request sequence logic
            // 1) get current sequence number and put it into the request
            // 2) increment it either before sending or only after the response,
            //    depending on the sequence

            RequestNumberManager manager = null;
            // NoSequence requests carry no number and leave manager null.
            if (sequence != RequestsSequence.NoSequence) {
                manager = new RequestNumberManager(sequence, _context);

                int sequenceNumber = manager.getSequenceNumber().getValue();
                request.setSequenceNumber(sequence, sequenceNumber);

                // Sequences that advance before sending use up their number even if the send then
                // fails.
                if (!sequence.isIncrementOnlyAfterResponse()) {
                    manager.incrementSequenceNumber();
                }
            }

			result = _transport.sendRequest(request, handleError);

            // Reached only when the transport returned normally, so a send that throws leaves an
            // after-response number unchanged for reuse by the next attempt. The null check keeps
            // NoSequence out.
            if (sequence.isIncrementOnlyAfterResponse() && manager != null) {
                manager.incrementSequenceNumber();
            }

			// ////////////////////////////////////////////////////////////////////////////////////
			// Server response processing. We can receive either OK or one of exceptions
			// ////////////////////////////////////////////////////////////////////////////////////
			
            if (result.xmlResponse.getXsResult() == XsCode.LOGIN_FAILED) {
                // This is a login-management request or the repeat after a re-login, so no further
                // re-login is tried. Cookies are dropped, and @xlr is reported, defaulting to
                // LOGIN_RESULT_UNKNOWN_ERROR when missing.
                if (!reloginIfNeeded) {
                    markNotLoggedIn();
                    int xlrCode = result.xmlResponse.getIntAttribute("xlr", LoginFailureException.LOGIN_RESULT_UNKNOWN_ERROR);
                    throw new LoginFailureException(XsCode.LOGIN_FAILED, xlrCode);
                } else {
                    // re-login and repeat request
                    reLogin();
                    // The repeat runs the whole method again, so a sequenced request gets a fresh
                    // number from a new manager; its result replaces the failed one.
                    result = sendRequest(request, sequence, handleError, false);
                }
            } else {
                // Server return error?
                ServerFailureException e = parseMessageXsCode(result.xmlResponse);
                // LOGIN_FAILED is handled above, so only other codes reach here. Any failure code
                // is thrown as ServerFailureException or its time-card subtype.
                if (e != null) {
                    throw e;
                }
            }
		}
		return result;
	}

    private boolean isKnownOffline() {
        return false;
    }

}

/*
 * Sends XML requests, optionally with a binary attachment, to a server endpoint over one shared
 * OkHttp client, and turns each reply into a ServerResponseWrapper. The endpoint is held in _url:
 * setHostName, setRedirectUrl or restoreState set it, and saveState persists it. sendRequest first
 * resolves the URL through getUri, which may rewrite it to the secured endpoint. It then builds
 * the POST with buildRequest, executes it, checks the status with checkHttpResponseCode and
 * decodes the body with parseHttpResponse. Network failures, several HTTP error codes and
 * unreadable replies become the checked OfflineException, while other failures become the
 * unchecked JCServiceException or InvalidURLException.
 */
package com.mibetro.common.jcservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;
import com.mibetro.common.utils.tools.JCServiceTools;
import com.mibetro.common.utils.tools.StringTools;
import com.mibetro.common.utils.tools.Validation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Collection of Http-layer functionality
 */
public class Http {
    private static final String UTF8_CHARSET = "utf-8";
    /**
     * When a secure URL is asked for, getUri rewrites both this and NON_SECURE_SLUG to
     * SECURE_SLUG; replace is case-sensitive, so the two spellings are matched separately.
     */
    private static final String JC_SECURE_SLUG = "/JCService/JCService.aspx";
    private static final String NON_SECURE_SLUG = "/jcservice/JCService.aspx";
    private static final String SECURE_SLUG = "/JCService/Secured.aspx";
    /**
     * getUri and setHostName both match this and the https prefix without regard to case.
     */
    private static final String NON_SECURE_PROTOCOL_PREFIX = "http://";
    private static final String SECURE_PROTOCOL_PREFIX = "https://";
    public static final String EMPTY_URL_ERROR_MESSAGE = "Please, enter non-empty server URL.";
    public static final String BAD_URL_ERROR_MESSAGE = "Please, enter properly formatted server URL.";
    /**
     * parseHttpResponse uses this text when the response content type is neither binary nor XML.
     */
    public static final String SUPPOSEDLY_BAD_WIFI_MESSAGE = "The application has received a strange response. " +
            "If you are using a public Wi-Fi, make sure you are properly authorized." +
            " Try accessing the Internet with a standard browser.";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String BINARY_MIME_TYPE = "application/octet-stream";
    private static final String XML_MIME_TYPE = "text/xml";
    /**
     * Milliseconds; connecting gets this limit, while reading and writing get the shorter
     * READ_WRITE_TIMEOUT.
     */
    public static final int CONNECT_TIMEOUT = 60000;
    private static final int READ_WRITE_TIMEOUT = 30000;
    private final Context _context;
    /**
     * Full endpoint URL including path; null until restoreState, setHostName or setRedirectUrl
     * assigns it, and getUri rejects it while it is empty.
     */
    private String _url;
    private static final String TAG = "Http";
    /**
     * Built once per Http instance and reused by every sendRequest call.
     */
    private final OkHttpClient _httpClient;

    /**
     * Fixes all client settings once: timeouts, HTTP/1.1 only, TLS sockets from
     * DelegateSSLSocketFactory and the WebView-backed cookie jar, so later calls cannot vary them
     * per request.
     */
    public Http(Context context) {
        _context = context;
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Create the HTTP client
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(READ_WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                // HTTP 1.1 only
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .sslSocketFactory(new DelegateSSLSocketFactory(context), DelegateSSLSocketFactory.Companion.getTrustManagerWrapper())
                // Share cookies between HTTP requests and WebView
                .cookieJar(WebviewCookieHandler.create());
        // The OkHttpClient instance is thread safe
        _httpClient = clientBuilder.build();
    }


    /**
     * Builds a POST to uri whose User-Agent carries device info. Without binary, the body is the
     * UTF-8 XML sent as text/xml. With binary, it is an octet-stream framed as XML length, binary
     * length, XML bytes, binary bytes, the same order parseHttpResponse reads back.
     */
    private Request buildRequest(XmlRequest request, HttpUrl uri) throws IOException {
        Request.Builder httpRequest = new Request.Builder();
        httpRequest.url(uri);
        String deviceInfo = Tools.getDeviceInfoForServerLog(_context);
        // OkHttp rejects header values containing characters it does not allow, so the device info
        // is sanitised before being set.
        String header = StringTools.replaceUnqualifiedCharForOkhttpHeader(deviceInfo);
        httpRequest.header(USER_AGENT_HEADER, "Android Mobile Client; " + header);
        if (request.hasBinary()) {
            // The length prefix counts UTF-8 bytes, not characters, so multi-byte characters do
            // not shift where the binary part starts.
            byte[] xmlInBytes = request.getXml().getBytes(UTF8_CHARSET);
            byte[] binaryInBytes = request.getBinary();
            byte[] xmlLengthInBytes = JCServiceTools.convertIntToByte(xmlInBytes.length);
            byte[] binLengthInBytes = JCServiceTools.convertIntToByte(binaryInBytes.length);
            // The size comes from the actual field lengths; for example, two 4-byte length fields,
            // 100 bytes of XML and 2000 of binary give 2108.
            byte[] requestByte = new byte[xmlLengthInBytes.length + binLengthInBytes.length + xmlInBytes.length + binaryInBytes.length];
            System.arraycopy(xmlLengthInBytes, 0, requestByte, 0, xmlLengthInBytes.length);
            System.arraycopy(binLengthInBytes, 0, requestByte, xmlLengthInBytes.length, binLengthInBytes.length);
            System.arraycopy(xmlInBytes, 0, requestByte, xmlLengthInBytes.length + binLengthInBytes.length, xmlInBytes.length);
            System.arraycopy(binaryInBytes, 0, requestByte, xmlLengthInBytes.length + binLengthInBytes.length + xmlInBytes.length, binaryInBytes.length);
            MediaType mediaType = MediaType.parse(BINARY_MIME_TYPE);
            httpRequest.post(RequestBody.create(mediaType, requestByte));
            httpRequest.header(CONTENT_TYPE_HEADER, BINARY_MIME_TYPE);
        } else {
            byte[] xmlBytes = request.getXml().getBytes(UTF8_CHARSET);
            MediaType mediaType = MediaType.parse(XML_MIME_TYPE);
            httpRequest.post(RequestBody.create(mediaType, xmlBytes));
            httpRequest.header(CONTENT_TYPE_HEADER, XML_MIME_TYPE);
        }
        return httpRequest.build();
    }

    /**
     * Only 200 passes. 400, 403, 500, 502, 503 and 504 raise OfflineException, and any other code,
     * such as 404, raises the unchecked JCServiceException. The body is not closed here;
     * sendRequest closes it when this throws.
     */
    private void checkHttpResponseCode(Response httpResponse) throws OfflineException, JCServiceException {
        int responseCode = httpResponse.code();
        Log.d(TAG, "RESPONSE CODE: " + responseCode);
        String description = "HTTP Response: " + responseCode;
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                throw new OfflineException(description);
            default:
                throw new JCServiceException(description);
        }
    }

    /**
     * Returns the parsed _url; when secure is true, it returns a copy switched to https and the
     * Secured.aspx path instead. For example, an http URL ending in /jcservice/JCService.aspx
     * becomes https with /JCService/Secured.aspx. Throws InvalidURLException when _url is empty or
     * unparsable, or when its host is empty or fails Validation.isValidHost.
     */
    private HttpUrl getUri(boolean secure) {
        if (!Tools.isEmpty(_url)) {
            final HttpUrl urlBuilder;
            if (secure) {
                urlBuilder = HttpUrl.parse(_url.replaceAll("(?i)" + NON_SECURE_PROTOCOL_PREFIX, SECURE_PROTOCOL_PREFIX).
                        replace(NON_SECURE_SLUG, SECURE_SLUG).
                        replace(JC_SECURE_SLUG, SECURE_SLUG));
            } else {
                urlBuilder = HttpUrl.parse(_url);
            }
            // HttpUrl.parse returns null, rather than throwing, for malformed input or for schemes
            // other than http and https.
            if (urlBuilder == null)
                throw new InvalidURLException(BAD_URL_ERROR_MESSAGE, _url);
            String host = urlBuilder.host();
            if (Tools.isEmpty(host))
                throw new InvalidURLException(EMPTY_URL_ERROR_MESSAGE, urlBuilder.toString());
            if (!Validation.isValidHost(host)) {
                throw new InvalidURLException(Http.BAD_URL_ERROR_MESSAGE, urlBuilder.toString());
            }
            return urlBuilder;
        } else {
            throw new InvalidURLException(EMPTY_URL_ERROR_MESSAGE, _url);
        }
    }

    /**
     * Checks only that the key written by saveState is present; the stored value itself is not
     * examined.
     */
    public static boolean hasValidState(SharedPreferences prefs) {
        return prefs.getAll().containsKey("http.url");
    }

    /**
     * Decodes the body by content type. application/octet-stream carries two length prefixes, then
     * the XML, then the binary. text/xml is XML throughout. Any other type is logged and reported
     * with SUPPOSEDLY_BAD_WIFI_MESSAGE. The finally block closes the body on every path, including
     * each throw.
     */
    private ServerResponseWrapper parseHttpResponse(Response httpResponse) throws OfflineException, IOException {
        // A missing header becomes an empty string, so both startsWith checks fail and the
        // unexpected-type branch runs.
        String contentType = httpResponse.header(CONTENT_TYPE_HEADER, "");
        ResponseBody body = httpResponse.body();
        if (body == null) {
            Log.d(TAG, "body is null");
            throw new OfflineException();
        }
        try {
            InputStream responseContent = body.byteStream();
            if (responseContent == null) {
                Log.d(TAG, "responseContent is null");
                throw new OfflineException();
            }
            String responseStr;
            byte[] binaryResponse = null;
            // startsWith is used so that values carrying parameters, such as text/xml;
            // charset=utf-8, still match.
            if (contentType.startsWith(BINARY_MIME_TYPE)) {
                byte[] byteArray = Tools.readFromStream(responseContent, 4);
                int xmlLength = JCServiceTools.convertByteToInt(byteArray);
                // A zero XML length is rejected because the XML part is required; the binary part
                // may be empty, in which case binaryResponse stays null.
                if (xmlLength == 0) {
                    throw new JCServiceException("Malformed binary response");
                }
                byteArray = Tools.readFromStream(responseContent, 4);
                int binLength = JCServiceTools.convertByteToInt(byteArray);
                Log.d(TAG, "BINARY/XML LENGTH: " + binLength + "/" + xmlLength);
                byte[] xmlByte = Tools.readFromStream(responseContent, xmlLength);
                responseStr = new String(xmlByte, UTF8_CHARSET);
                if (binLength > 0) {
                    binaryResponse = Tools.readFromStream(responseContent, binLength);
                }
            } else if (contentType.startsWith(XML_MIME_TYPE)) {
                byte[] byteArray = Tools.readAllFromStream(responseContent);
                responseStr = new String(byteArray, UTF8_CHARSET);
            } else {
                Log.e(TAG, "Unexpected response content-type '" + contentType + "'");
                Map<String, List<String>> headersMap = httpResponse.headers().toMultimap();
                Log.i(TAG, "headers (" + headersMap.size() + "):");
                for (Map.Entry<String, List<String>> entry : headersMap.entrySet()) {
                    for (String headerValue : entry.getValue()) {
                        Log.i(TAG,
                                String.format(Locale.US, "'%s' - '%s'", entry.getKey(), headerValue));
                    }
                }
                // Only text-like bodies, such as text/html, are read and dumped to the log; a body
                // of any other unknown type is not read.
                if (contentType.contains("text")) {
                    byte[] contentOfBadResponse = Tools.readAllFromStream(responseContent);
                    Log.i(TAG, "Response:\n"
                            + new String(contentOfBadResponse, UTF8_CHARSET)
                            + "\n\nEnd of response.");
                }
                throw new OfflineException(SUPPOSEDLY_BAD_WIFI_MESSAGE);
            }
            // Logging a very large response can exhaust memory; the fallback logs the response cut
            // down by Tools.truncateString to 1250.
            try {
                Log.i(TAG, "response: '" + responseStr + "'");
            } catch (OutOfMemoryError e) {
                String partialResponse = Tools.truncateString(responseStr, 1250, true);
                Log.i(TAG, "response: '" + partialResponse + "'");
            }
            try {
                return new ServerResponseWrapper(XmlResponseElement.createFromString(responseStr), binaryResponse);
            } catch (XmlResponseElement.XmlResponseParseException pe) {
                Log.e(TAG, "Failed to parse XML from server response.", pe);
                throw new OfflineException("Failed to parse partial server response. Please, ensure that you have good coverage.");
            }
        } finally {
            Log.d(TAG, "Releasing resources");
            Tools.closeSafe(body);
        }
    }

    /**
     * Clears every cookie in the WebView store, not only the ones for this server.
     */
    public void clearCookies() {
        WebviewCookieHandler.clear();
    }

    /**
     * Falls back to a built-in default URL when nothing was saved under the key that saveState
     * writes.
     */
    public void restoreState(SharedPreferences prefs) {
        _url = prefs.getString("http.url", "https://server.example");
    }

    public void saveState(SharedPreferences.Editor editor) {
        editor.putString("http.url", _url);
    }

    /**
     * Blocks the calling thread until the exchange finishes, so it must not run on Android's main
     * thread. The steps run in order: resolve the URL, build the request, execute it, check the
     * status, then parse the body.
     */
    public ServerResponseWrapper sendRequest(XmlRequest request, boolean secure) throws OfflineException, JCServiceException {
        Log.logMemory(TAG, "sendRequest ");
        Log.logBattery(TAG, _context);
        Log.d(TAG, "request: " + request.getXmlForLogging());
        try {
            HttpUrl uri = getUri(secure);
            Log.d(TAG, "url: " + uri);
            Request httpRequest = buildRequest(request, uri);
            Response httpResponse;
            try {
                httpResponse = _httpClient.newCall(httpRequest).execute();
            } catch (InterruptedIOException e) {
                throw new OfflineException(e);
            } catch (IOException ioe) {
                throw new OfflineException(ioe);
            }
            // throw an exception in case response is not valid
            try {
                checkHttpResponseCode(httpResponse);
            } catch (OfflineException | JCServiceException e) {
                // When the status is bad, parseHttpResponse is skipped, and it is what normally
                // closes the body, so the body must be closed here.
                Tools.closeSafe(httpResponse.body());
                throw e;
            }
            return parseHttpResponse(httpResponse);
        } catch (SocketException e) {
            // connection was gracefully rejected
            throw new OfflineException(e);
        } catch (InterruptedIOException e) {
            // connection timed out
            throw new OfflineException(e);
        } catch (UnknownHostException e) {
            throw new OfflineException(e);
        } catch (IOException ioe) {
            // IOExceptions that reach this point come from buildRequest or from reading the body
            // in parseHttpResponse; socket, timeout and host failures become OfflineException, and
            // the rest become JCServiceException.
            throw new JCServiceException(ioe);
        }
    }

    /**
     * If {@code host} is null, it does not override existing
     */
    public boolean setHostName(final String host) {
        if (!Tools.isEmpty(host)) {
            String prefix = "";
            if (!host.toLowerCase().startsWith(NON_SECURE_PROTOCOL_PREFIX)
                    && !host.toLowerCase().startsWith(SECURE_PROTOCOL_PREFIX))
                prefix = SECURE_PROTOCOL_PREFIX;
            final String newUrl = prefix + host + SECURE_SLUG;
            if (!newUrl.equals(_url)) {
                _url = newUrl;
                Log.d(TAG, "New url: " + newUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the URL verbatim, with no scheme or path handling; getUri validates it on the next
     * send.
     */
    public void setRedirectUrl(String url) {
        _url = url;
    }

}

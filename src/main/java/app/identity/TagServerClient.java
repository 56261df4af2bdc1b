/*
 * Sends JSON requests to the tag server configured in SasCollector over HttpURLConnection, and
 * turns server replies and failures into results or MidtierServicesException. Each public call
 * builds a URI under the tag server base, then sends it through executeRequest for a single try or
 * executeWithRetry for a list of delays. Both send methods serialize the body, attach
 * CookieManager cookies and fixed headers, and parse a 2xx body into the requested type. A
 * Set-Cookie carrying _SI_M_SID updates the collector's session id and the static SessionData
 * timeouts, and a 422 status shuts SasCollector down. Both send methods are synchronized on the
 * client, so one instance runs one request at a time over the shared dateFormat and jsonHandler.
 */
package app.identity;

import android.net.Uri;
import android.text.format.DateUtils;
import android.webkit.CookieManager;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SasCollectorBase;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.domain.TokenData;
import com.ralnoro.mkt.mobile.sdk.domain.VersionedAPIData;
import com.ralnoro.mkt.mobile.sdk.SasCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;

import app.collector.SasLog;
import app.collector.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

/**
 * Client for tagserver for use by collector.
 */
public class TagServerClient {
    private static final String logTag = "TagServerClient";

    /**
     * The constant names become the HTTP method strings through toString().toUpperCase(), so each
     * constant must match a method name HttpURLConnection accepts.
     */
    private static enum HttpMethod { GET, POST, PUT, DELETE };

    /**
     * One handler serves every request on this client, both for the logged JSON string and the
     * body bytes sent, and for parsing response bodies.
     */
    private JsonHandler jsonHandler = new JsonHandler();
    /**
     * HTTP date: English day and month names in GMT, whatever the device's locale and time zone.
     * The format is used only inside the synchronized request methods, which keeps
     * SimpleDateFormat, which is not thread-safe, from concurrent use on one client.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    /**
     * Package-private, so only code in app.identity can create a client; setting the zone here
     * comes before any request can use dateFormat.
     */
    TagServerClient() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Sends one request with retries and returns the parsed response, or null when responseType is
     * null or the server answers 422. The delay list is prefixed with 0, so with delays [1000,
     * 5000] there are three tries: at once, then after a 1000 ms sleep, then after a 5000 ms
     * sleep. Each delay is a pause before its own try, not a running total. On earlier tries a
     * non-2xx status other than 422, or any caught exception, leads to the next try. The last try
     * throws MidtierServicesException for every outcome except 2xx and 422.
     */
    private synchronized Object executeWithRetry(HttpMethod method, Uri uri, Object requestObject, List delays,
                                    Class responseType) throws MidtierServicesException {
        SasLog.logDebug(logTag, "Outbound request: %s %s", method.toString().toUpperCase(), uri.toString());
        HttpURLConnection urlc = null;
        String contentType = "application/json";
        String url;
        byte[] requestContent = null;
        String accept = null;
        URL tagUrl = null;
        InputStreamReader in;
        int errorCode;

        // add first delay, interval is milliseconds
        ArrayList<Integer> delayList = new ArrayList<Integer>();
        // The leading 0 makes the first try immediate and makes times at least 1, even when delays
        // is empty.
        delayList.add(0);
        delayList.addAll(delays);
        int i = 1;
        int times = delayList.size();
        while (i <= times) {
            try {
                // wait the configured delay in msec before this try
                int delay = delayList.get(i - 1);
                if (delay > 0) {
                    // A sleep interrupted here ends the whole call through the
                    // InterruptedException handler, not just this try.
                    Thread.sleep(delay);
                }

                url = uri.toString();
                // A fresh URL and connection are opened on every try; the finally block
                // disconnects each one before the next try.
                tagUrl = new URL(url);
                urlc = ConnectionFactory.getInstance().openConnection(tagUrl);
                urlc.setRequestMethod(method.toString().toUpperCase());
                // The annotation on the request object's class can replace the default
                // application/json Content-Type.
                if (requestObject != null) {
                    VersionedAPIData meta = requestObject.getClass().getAnnotation(VersionedAPIData.class);
                    if (meta!= null) {
                        contentType = meta.contentType();
                    }
                    // The object is serialized twice: once to a string for the debug log and once
                    // below for the bytes that are sent.
                    SasLog.logDebug(logTag, "JSON data for %s : %s", requestObject.getClass().getName(), jsonHandler.toJsonString(requestObject));

                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    // OutputStreamWriter without a charset uses the platform default, and
                    // Content-Length is the length of those encoded bytes, not the character
                    // count.
                    OutputStreamWriter wr = new OutputStreamWriter(json);
                    jsonHandler.toJsonWriter(requestObject, wr);
                    wr.flush();

                    requestContent = json.toByteArray();
                    int contentLength = requestContent == null ? 0 : requestContent.length;
                    SasLog.logDebug(logTag, "Content-Length: %d", contentLength);
                    if (contentLength == 0) {
                        SasLog.logDebug(logTag, "Empty content");
                    }
                    urlc.setRequestProperty("Content-Length", Integer.toString(contentLength));

                    // HttpURLConnection refuses getOutputStream unless output is enabled, so this
                    // must precede the write further down.
                    urlc.setDoOutput(true);
                }

                if (responseType != null) {
                    // Accept is only sent when the response class carries VersionedAPIData;
                    // otherwise the header is left out.
                    VersionedAPIData meta = (VersionedAPIData) responseType.getAnnotation(VersionedAPIData.class);
                    if (meta!= null) {
                        accept = meta.contentType();
                    }
                    urlc.setDoInput(true);
                }


                // Restore session cookie
                if (!CookieManager.getInstance().acceptCookie()) {
                    SasLog.logWarning(logTag, "Unable to accept session cookie.");
                }
                // Cookies stored by earlier responses for this URL are sent back, which is how the
                // session cookie carries across requests.
                urlc.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(tagUrl.toString()));

                urlc.setRequestProperty("Content-Type", contentType);
                urlc.setRequestProperty("User-Agent", "SASCollector/Android/1.83.0");
                urlc.setRequestProperty("Date", dateFormat.format(new Date()));

                if (accept != null) {
                    urlc.setRequestProperty("Accept", accept);
                }
                if (requestContent != null) {
                    // Writing the body and then asking for the response code is what sends the
                    // request; headers must all be set before this write.
                    urlc.getOutputStream().write(requestContent);
                }
                errorCode = urlc.getResponseCode();

                SasLog.logDebug(logTag, "Response Code: %d", errorCode);

                // Last try
                if (i >= times) {
                    // A 422 is treated the same on every try: the collector is shut down and null
                    // is returned without further tries.
                    if (errorCode == 422) {
                        SasLog.logDebug(logTag, "Global shutdown signaled.");
                        SasCollector.getInstance().shutdown();
                        return null;
                    } else if (errorCode / 100 == 2) {
                        // Session cookies are stored only for 2xx replies in this method.
                        storeSessionCookies(tagUrl, urlc);
                        SasLog.logDebug(logTag, "Remote request succeeded with " + times + (times > 1 ? " tries." : " try."));
                        in = new InputStreamReader(urlc.getInputStream());
                        if (responseType != null) {
                            try (InputStreamReader reader = in) {
                                return jsonHandler.fromJsonReader(reader, responseType);
                            }
                        }
                        in.close();
                        return null;
                    } else if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : " try. ") + "Error code is " + errorCode);
                        ErrorData errorData = new ErrorData();
                        errorData.setCode(errorCode);
                        MidtierServicesException mse = new MidtierServicesException(errorData);
                        mse.setRequestUrl(tagUrl.toString());
                        throw mse;
                    } else {
                        SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : "try. ") + "Error code is " + errorCode);
                        ErrorData errorData = new ErrorData();
                        errorData.setCode(errorCode);
                        MidtierServicesException mse = new MidtierServicesException(errorData);
                        mse.setRequestUrl(tagUrl.toString());
                        throw mse;
                    }
                }

                // Earlier tries
                if (errorCode == 422) {
                    SasLog.logDebug(logTag, "Remote request failed with errorCode " + errorCode + ". Global shutdown signaled.");
                    SasCollector.getInstance().shutdown();
                    return null;
                } else if (errorCode / 100 == 2) {
                    // We have an answer
                    storeSessionCookies(tagUrl, urlc);
                    SasLog.logDebug(logTag, "Remote request succeeded with " + i + (i > 1 ? " tries." : "try."));
                    in = new InputStreamReader(urlc.getInputStream());
                    if (responseType != null) {
                        // A parse failure here is caught by the general Exception handler, so on
                        // an earlier try a 2xx reply with an unreadable body is requested again.
                        try (InputStreamReader reader = in) {
                            return jsonHandler.fromJsonReader(reader, responseType);
                        }
                    }
                    in.close();
                    return null;
                } else {
                    // Retries on server side failure
                    SasLog.logDebug(logTag, "Retry remote request " + i + (i > 1 ? " times." : " time."));
                }
            } catch (SSLException ssle) {
                SasLog.logError(logTag, "SSLException (" + ssle + ")" + "in HTTPS comms: " + ssle.getMessage());
                if (i >= times) {
                    SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : " try. ") + "Error is " + ssle.getMessage());
                    // A TLS failure that lasts through the final try shuts the collector down,
                    // unlike the other exceptions, which are only wrapped and thrown.
                    SasCollector.getInstance().shutdown();
                    throw new MidtierServicesException(ssle);
                } else {
                    SasLog.logDebug(logTag, "Retry remote request " + i + (i > 1 ? " times." : " time."));
                }
            } catch (MalformedURLException e) {
                if (i >= times) {
                    SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : " try. ") + "Error is " + (e.getMessage() != null ? e.getMessage() : "MalformedURLException"));
                    throw new MidtierServicesException(e);
                } else {
                    SasLog.logDebug(logTag, "Retry remote request " + i + (i > 1 ? " times." : " time."));
                }
            } catch (MidtierServicesException mse) {
                if (i >= times) {
                    SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : " try. ") + "Error is " + (mse.getMessage() != null ? mse.getMessage() : "MidtierServicesException"));
                    throw mse;
                } else {
                    SasLog.logDebug(logTag, "Retry remote request " + i + (i > 1 ? " times." : " time."));
                }
            } catch (FileNotFoundException e) {
                // HttpURLConnection reports a 404 as FileNotFoundException when a body stream is
                // read; the code is set to 404 so callers can test it the same way as a
                // status-based 404.
                if (i >= times) {
                    SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : " try. ") + "Error is " + (e.getMessage() != null ? e.getMessage() : "FileNotFoundException"));
                    MidtierServicesException mse = new MidtierServicesException(e);
                    mse.getError().setCode(HttpURLConnection.HTTP_NOT_FOUND);
                    throw mse;
                } else {
                    SasLog.logDebug(logTag, "Retry remote request " + i + (i > 1 ? " times." : " time."));
                }
            } catch (InterruptedException e) {
                // Stops retrying and keeps the interrupt for the caller's thread.
                Thread.currentThread().interrupt();
                throw new MidtierServicesException(e);
            } catch (Exception e) {
                if (i >= times) {
                    SasLog.logDebug(logTag, "Remote request failed with " + times + (times > 1 ? " tries." : " try. ") + "Error is " + (e.getMessage() != null ? e.getMessage() : "unknown exception"));
                    throw new MidtierServicesException(e);
                } else {
                    SasLog.logDebug(logTag, "Retry remote request " + i + (i > 1 ? " times." : " time."));
                }
            } finally {
                // Runs after every try, including ones that return or throw, so no connection
                // stays open between retries.
                if (urlc != null) {
                    try {
                        urlc.disconnect();
                    } catch (Exception e) {
                        SasLog.logError(logTag, "Error closing HTTP connection: " + e.getMessage());
                    }
                }
            }

            i++;
        }
        return null;
    }


    /**
     * Method that accepts a method, url, object and expected response class type.
     * Will make a rest api call.
     * @param method http method
     * @param uri resource url
     * @param requestObject request object that will be translated in to json
     * @param responseType class type of the expected response object (can be null)
     * @return response object
     */
    private synchronized Object executeRequest(HttpMethod method, Uri uri, Object requestObject, Class responseType) throws MidtierServicesException {
        // Single-try form of the same exchange; a reply other than 2xx or 422 always ends in
        // MidtierServicesException.
        SasLog.logDebug(logTag, "Outbound request: %s %s", method.toString().toUpperCase(), uri.toString());
        HttpURLConnection urlc = null;
        InputStreamReader in;

        String contentType = "application/json";
        String accept  = null;
        byte[] requestContent=null;
        String url;
        URL tagUrl = null;
        int errorCode;
        try {
            url = uri.toString();
            tagUrl = new URL(url);
            urlc = ConnectionFactory.getInstance().openConnection(tagUrl);
            urlc.setRequestMethod(method.toString().toUpperCase());
            if (requestObject != null) {
                VersionedAPIData meta = requestObject.getClass().getAnnotation(VersionedAPIData.class);
                if (meta != null) {
                    contentType = meta.contentType();
                }
                SasLog.logDebug(logTag, "JSON data for %s : %s", requestObject.getClass().getName(), jsonHandler.toJsonString(requestObject));

                // The body is serialized once more for sending after the string used by the log
                // line above.
                ByteArrayOutputStream json = new ByteArrayOutputStream();
                OutputStreamWriter wr = new OutputStreamWriter(json);
                jsonHandler.toJsonWriter(requestObject, wr);
                wr.flush();

                requestContent = json.toByteArray();
                int contentLength = requestContent == null ? 0 : requestContent.length;
                SasLog.logDebug(logTag, "Content-Length: %d", contentLength);
                if (contentLength == 0) {
                    SasLog.logDebug(logTag, "Empty content");
                }
                urlc.setRequestProperty("Content-Length", Integer.toString(contentLength));

                // Must come before getOutputStream below, or HttpURLConnection refuses the write.
                urlc.setDoOutput(true);
            }
            if (responseType != null) {
                VersionedAPIData meta = (VersionedAPIData) responseType.getAnnotation(VersionedAPIData.class);
                if (meta != null) {
                    accept = meta.contentType();
                }
                urlc.setDoInput(true);
            }
            // Restore session cookie
            if (!CookieManager.getInstance().acceptCookie()) {
                SasLog.logWarning(logTag, "Unable to accept session cookie.");
            }
            // Sends back any cookies CookieManager holds for this URL, including the session
            // cookie stored by earlier replies.
            urlc.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(tagUrl.toString()));

            urlc.setRequestProperty("Content-Type", contentType);
            urlc.setRequestProperty("User-Agent", "SASCollector/Android/1.83.0");
            urlc.setRequestProperty("Date", dateFormat.format(new Date()));
            if (accept != null) {
                urlc.setRequestProperty("Accept", accept);
            }
            if (requestContent != null) {
                // Headers must all be set before this write, since writing the body and then
                // reading the status sends the request.
                urlc.getOutputStream().write(requestContent);
            }

            errorCode = urlc.getResponseCode();
            SasLog.logDebug(logTag, "Response Code: %d", errorCode);

            // Unlike executeWithRetry, cookies are handled here before the status is checked, so
            // they are stored for error replies too.
            Iterator<Map.Entry<String, List<String>>> iter = urlc.getHeaderFields().entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, List<String>> header = iter.next();
                // Only a key spelled exactly "Set-Cookie" is read; the null key HttpURLConnection
                // uses for the status line does not match.
                if ("Set-Cookie".equals(header.getKey())) {
                    Iterator<String> it = header.getValue().iterator();
                    while (it.hasNext()) {
                        String cookie = it.next();
                        // Any cookie holding the session name anywhere is split into its ";"
                        // attributes to find the part whose name is exactly _SI_M_SID.
                        if (cookie.indexOf("_SI_M_SID") != -1) {
                            String[] cookieParts = cookie.split(";");
                            if (cookieParts != null) {
                                for (int i = 0; i < cookieParts.length; i++) {
                                    String cookiePart = cookieParts[i];
                                    String[] subpart = cookiePart.split("=");
                                    SasLog.logDebug(logTag, "Part %s %d", cookiePart, subpart.length);
                                    // A value holding "=" splits into more than two pieces and is
                                    // skipped.
                                    if (subpart.length == 2 && "_SI_M_SID".equals(subpart[0])) {
                                        // The value must be three dot-separated pieces: session
                                        // id, timeout in minutes and maximum in minutes. For
                                        // _SI_M_SID=abc.30.240 the id is abc, the timeout 30 ×
                                        // 60000 = 1,800,000 ms and the maximum 240 × 60000 =
                                        // 14,400,000 ms.
                                        String[] timeoutInfo = subpart[1].split("\\.");
                                        SasLog.logDebug(logTag, "Subpart %s %d", subpart[1], timeoutInfo.length);
                                        if (timeoutInfo.length == 3) {
                                            try {
                                                // The id is set before the numbers are parsed, so a
                                                // bad number still leaves the new id in place while
                                                // the old timeouts stay.
                                                SasCollectorBase.getCollector().getSession().setCurrentSessionId(timeoutInfo[0]);
                                                // Quote marks are stripped from both ends of the two
                                                // numeric pieces, so a quoted value such as
                                                // "abc.30.240" still parses as 30 and 240.
                                                if (timeoutInfo[1].endsWith("\"")) {
                                                    timeoutInfo[1] = timeoutInfo[1].substring(0, timeoutInfo[1].length() - 1);
                                                }
                                                if (timeoutInfo[1].startsWith("\"")) {
                                                    timeoutInfo[1] = timeoutInfo[1].substring(1);
                                                }
                                                if (timeoutInfo[2].endsWith("\"")) {
                                                    timeoutInfo[2] = timeoutInfo[2].substring(0, timeoutInfo[2].length() - 1);
                                                }
                                                if (timeoutInfo[2].startsWith("\"")) {
                                                    timeoutInfo[2] = timeoutInfo[2].substring(1);
                                                }
                                                // Multiplying by a long constant keeps the product in
                                                // long. Values outside int range fail in parseInt
                                                // and are only logged.
                                                long sessionTimeout = Integer.parseInt(timeoutInfo[1]) * DateUtils.MINUTE_IN_MILLIS;
                                                long sessionTimeoutMax = Integer.parseInt(timeoutInfo[2]) * DateUtils.MINUTE_IN_MILLIS;
                                                SasLog.logDebug(logTag, "Timeout update session: %d max: %d", sessionTimeout, sessionTimeoutMax);
                                                // These are static fields on SessionData, so the new
                                                // timeouts apply to every session reader in the
                                                // process, not to one instance.
                                                SessionData.sessionTimeout = sessionTimeout;
                                                SessionData.sessionMax = sessionTimeoutMax;
                                            } catch (NumberFormatException ne) {
                                                SasLog.logWarning(logTag, "Error parsing session timeouts: " + ne.getMessage());
                                            }
                                        }
                                        // Stops scanning this cookie's attributes after the first
                                        // _SI_M_SID part, whether or not it had three pieces.
                                        break;
                                    }
                                }

                            }
                        }

                        SasLog.logDebug(logTag, "Setting cookie %s %s", tagUrl.toString(), cookie);
                        // Every Set-Cookie value, matching or not, is stored for the request URL,
                        // so later requests to it send it back.
                        CookieManager.getInstance().setCookie(tagUrl.toString(), cookie);
                    }
                }
            }

            // Success
            if (errorCode / 100 == 2) {
                in = new InputStreamReader(urlc.getInputStream());
                if (responseType != null) {
                    try (InputStreamReader reader = in) {
                        return jsonHandler.fromJsonReader(reader, responseType);
                    }
                }
                in.close();
                return null;
            } else if (errorCode == 422) {
                // the server asked the collector to shut down
                SasLog.logDebug(logTag, "Global shutdown signaled.");
                SasCollector.getInstance().shutdown();
                return null;
            } else if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // Resource not found (404)
                ErrorData errorData = new ErrorData();
                errorData.setCode(errorCode);
                MidtierServicesException mse = new MidtierServicesException(errorData);
                mse.setRequestUrl(tagUrl.toString());
                throw mse;
            } else {
                SasLog.logError(logTag, "Unexpected status code from server: " + errorCode);
                ErrorData errorData = new ErrorData();
                errorData.setCode(errorCode);
                MidtierServicesException mse = new MidtierServicesException(errorData);
                mse.setRequestUrl(tagUrl.toString());
                throw mse;
            }
        } catch (SSLException ssle) {
            SasLog.logError(logTag, "SSLException (" + ssle + ")" + "in HTTPS comms: " + ssle.getMessage());
            // Any TLS failure on this single try shuts the collector down before the wrapped
            // exception is thrown.
            SasCollector.getInstance().shutdown();
            throw new MidtierServicesException(ssle);
        } catch (MalformedURLException e) {
            throw new MidtierServicesException(e);
        } catch (MidtierServicesException te) {
            // Rethrows the status exceptions built above unchanged; without this handler, the
            // general Exception handler would wrap them again.
            throw te;
        } catch (FileNotFoundException e) {
            // Resource not found (404)
            MidtierServicesException mse = new MidtierServicesException(e);
            // Gives a 404 found through FileNotFoundException the same code as a status-based 404,
            // which getGeofences tests for.
            mse.getError().setCode(HttpURLConnection.HTTP_NOT_FOUND);
            throw mse;
        } catch (Exception e) {
            throw new MidtierServicesException(e);
        } finally {
            // Disconnects after success and failure alike, after the return value or exception has
            // been computed.
            if (urlc != null) {
                try {
                    urlc.disconnect();
                } catch (Exception e) {
                    SasLog.logError(logTag, "Error closing HTTP connection: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Reads the tag server setting from SasCollector and parses it as a URL. A null, empty or
     * whitespace-only setting throws MidtierServicesException with code -1 and the bad value in
     * the detailed message; a value that is not a valid URL throws one wrapping
     * MalformedURLException.
     */
    private URL getBaseUrl() throws MidtierServicesException {
        URL serverUrl = null;
        String server = null;
        try {
            server = SasCollector.getInstance().getTagServer();
            if (server != null && server.trim().length() > 0) {
                SasLog.logDebug(logTag, "Using base server URL: " + server);
                serverUrl = new URL(server);
            } else {
                ErrorData errorData = new ErrorData();
                errorData.setCode(-1);
                errorData.setMessage("Invalid tag server URL");
                errorData.setDetailedMessage("Invalid tag server URL (" + server + ")");
                throw new MidtierServicesException(errorData);
            }
        } catch (MalformedURLException e) {
            throw new MidtierServicesException(e);
        }
        return serverUrl;
    }

    /**
     * Host part of the tag server URL; getBaseUrl throws instead of returning null, so any failure
     * surfaces as its exception.
     */
    private String getHost() throws MidtierServicesException {
        URL url = getBaseUrl();
        return url != null ? url.getHost() : null;
    }

    private Uri.Builder baseUriBuilder(String... pathParams) {

        // The setting is read on each call, so a changed tag server applies to the next request
        // built.
        Uri.Builder builder = Uri.parse(SasCollector.getInstance().getTagServer()).buildUpon();

        if (pathParams != null) {
            for (String pathParam : pathParams) {
                builder.appendPath(pathParam);
            }
        }

        return builder;
    }

    /**
     * Does the same cookie handling as the block inside executeRequest, for executeWithRetry on
     * 2xx replies. Each Set-Cookie value is stored in CookieManager for the request URL. A value
     * such as _SI_M_SID=abc.30.240 also sets the collector's session id to abc and the static
     * SessionData timeouts to 1,800,000 ms and 14,400,000 ms. A number that does not parse is
     * logged and leaves the old timeouts.
     */
    private void storeSessionCookies(URL tagUrl, HttpURLConnection urlc) {
        Iterator<Map.Entry<String, List<String>>> iter = urlc.getHeaderFields().entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> header = iter.next();
            if ("Set-Cookie".equals(header.getKey())) {
                Iterator<String> it = header.getValue().iterator();
                while (it.hasNext()) {
                    String cookie = it.next();
                    if (cookie.indexOf("_SI_M_SID") != -1) {
                        String[] cookieParts = cookie.split(";");
                        if (cookieParts != null) {
                            for (int i = 0; i < cookieParts.length; i++) {
                                String cookiePart = cookieParts[i];
                                String[] subpart = cookiePart.split("=");
                                SasLog.logDebug(logTag, "Part %s %d", cookiePart, subpart.length);
                                if (subpart.length == 2 && "_SI_M_SID".equals(subpart[0])) {
                                    String[] timeoutInfo = subpart[1].split("\\.");
                                    SasLog.logDebug(logTag, "Subpart %s %d", subpart[1], timeoutInfo.length);
                                    if (timeoutInfo.length == 3) {
                                        try {
                                            // The id is stored before the numbers are parsed, so a
                                            // parse failure keeps the new id but the old timeouts.
                                            SasCollectorBase.getCollector().getSession().setCurrentSessionId(timeoutInfo[0]);
                                            if (timeoutInfo[1].endsWith("\"")) {
                                                timeoutInfo[1] = timeoutInfo[1].substring(0, timeoutInfo[1].length() - 1);
                                            }
                                            if (timeoutInfo[1].startsWith("\"")) {
                                                timeoutInfo[1] = timeoutInfo[1].substring(1);
                                            }
                                            if (timeoutInfo[2].endsWith("\"")) {
                                                timeoutInfo[2] = timeoutInfo[2].substring(0, timeoutInfo[2].length() - 1);
                                            }
                                            if (timeoutInfo[2].startsWith("\"")) {
                                                timeoutInfo[2] = timeoutInfo[2].substring(1);
                                            }
                                            long sessionTimeout = Integer.parseInt(timeoutInfo[1]) * DateUtils.MINUTE_IN_MILLIS;
                                            long sessionTimeoutMax = Integer.parseInt(timeoutInfo[2]) * DateUtils.MINUTE_IN_MILLIS;
                                            SasLog.logDebug(logTag, "Timeout update session: %d max: %d", sessionTimeout, sessionTimeoutMax);
                                            SessionData.sessionTimeout = sessionTimeout;
                                            SessionData.sessionMax = sessionTimeoutMax;
                                        } catch (NumberFormatException ne) {
                                            SasLog.logWarning(logTag, "Error parsing session timeouts: " + ne.getMessage());
                                        }
                                    }
                                    // Only the first _SI_M_SID part of a cookie is used.
                                    break;
                                }
                            }

                        }
                    }

                    SasLog.logDebug(logTag, "Setting cookie %s %s", tagUrl.toString(), cookie);
                    CookieManager.getInstance().setCookie(tagUrl.toString(), cookie);
                }
            }
        }
    }

    /**
     * Method used to check connectivity of a client and server.
     * @throws MidtierServicesException
     */
    public boolean checkConnectivity() throws MidtierServicesException {
        // Checks only that the tag server host name resolves through DNS; no connection to the
        // server is opened. An UnknownHostException, being an IOException, yields false, while
        // errors from getHost for a missing or invalid setting are thrown as declared.
        try {
            String host = getHost();
            SasLog.logDebug(logTag, "Resolving host " + host);
            InetAddress inetAddress = InetAddress.getByName(host);
            SasLog.logDebug(logTag, "Resolved to " + inetAddress.getHostAddress());
            return true;
        } catch (IOException e) {
            SasLog.logInfo(logTag, "Connection unavailable: " + e.getLocalizedMessage());
            return false;
        }

    }

    /**
     * Method used to delete a device's data from server.
     * @param deviceId the device
     * @param crossChannel should we delete from any other channel or just mobile
     */
    public void deleteDevice(String deviceId, boolean crossChannel) {

        // Builds <tag server>/device/<tenant>/<deviceId>?crossChannel=true or false; a null
        // deviceId or tenant is passed to appendPath as is.
        Uri uri = baseUriBuilder()
                .appendPath("device")
                .appendPath(SasCollector.getInstance().getTenantId())
                .appendPath(deviceId)
                .appendQueryParameter("crossChannel", Boolean.toString(crossChannel).toLowerCase())
                .build();

        try {
            // The request is retried with the delay list from getRemoteRetries(). A final failure reaches
            // the caller as an undeclared MidtierServicesException through rethrow.
            executeWithRetry(HttpMethod.DELETE, uri, null, SasCollectorBase.getCollector().getRemoteRetries(), null);
        } catch (MidtierServicesException e) {
            throw rethrow(e);
        }
    }

    public GeofenceContainer getGeofences(double latitude, double longitude) throws MidtierServicesException {

        GeofenceContainer geofenceContainer;
        // Builds <tag server>/geofences/<tenant>/<application>?latitude=..&longitude=.. using
        // Double.toString, so a latitude of 51.5 is sent as "51.5".
        Uri uri = baseUriBuilder("geofences", SasCollector.getInstance().getTenantId(), SasCollector.getInstance().getApplicationId())
                .appendQueryParameter("latitude", Double.toString(latitude))
                .appendQueryParameter("longitude", Double.toString(longitude))
                .build();
        try {
            geofenceContainer = (GeofenceContainer) executeRequest(HttpMethod.GET, uri, null, GeofenceContainer.class);
        } catch (MidtierServicesException me) {
            // 404 means no fences are registered for this tenant and application
            if (me.getError().getCode()==HttpURLConnection.HTTP_NOT_FOUND) {
                SasLog.logDebug(logTag, "No fences registered for tenant " + SasCollector.getInstance().getTenantId() + " application " + SasCollector.getInstance().getApplicationId());
                geofenceContainer = new GeofenceContainer();
                // An empty region array, not null, so callers can iterate the result without a
                // null check.
                geofenceContainer.setRegions(new SimpleGeofence[]{});
            } else {
                SasLog.logDebug(logTag, "Exception getting geofences: " + me.getError().getCode());
                throw me;
            }
        }

        return geofenceContainer;
    }

    /**
     * The tenant's settings, e.g. "location.monitoring.disabled". One try only; a 422 yields null.
     */
    public Map getConfiguration(String tenantId) throws MidtierServicesException {
        // Path is <tag server>/config/<tenantId>, with the tenant passed in rather than read from
        // SasCollector.
        Uri uri = baseUriBuilder("config", tenantId).build();
        // Map has no VersionedAPIData annotation, so no Accept header is sent, and the 2xx body is
        // handed to jsonHandler to be read as a Map.
        return (Map) executeRequest(HttpMethod.GET, uri, null, Map.class);
    }

    public void postIdentity(String deviceId, IdentityData identityData) throws MidtierServicesException {
        // PUT and POST targets share the device/<tenant>/<deviceId> path used by deleteDevice;
        // here the identity object is the JSON body with retries.
        Uri uri = baseUriBuilder()
                .appendPath("device")
                .appendPath(SasCollector.getInstance().getTenantId())
                .appendPath(deviceId)
                .build();

        try {
            executeWithRetry(HttpMethod.POST, uri, identityData, SasCollectorBase.getCollector().getRemoteRetries(), null);
        } catch (MidtierServicesException e) {
            // The method already declares MidtierServicesException, so rethrow passes on the same
            // exception object without changing it.
            throw rethrow(e);
        }
    }

    /**
     * Fills in missing session and application ids on the events, then posts the whole list in one
     * try with no expected response. The events in eventData are changed in place, so the caller
     * sees the filled-in ids afterwards. A failure reaches the caller as an undeclared
     * MidtierServicesException through rethrow, and a 422 returns quietly after shutdown.
     */
    public void sendEvents(EventList eventData) {
        // Package event data in and update the event with global meta data

        Uri uri = baseUriBuilder("e", SasCollector.getInstance().getTenantId()).build();

        SessionData sessionData = SasCollectorBase.getCollector().getSession();
        String appId = SasCollectorBase.getCollector().getApplicationId();

        for (MobileEvent event : eventData) {
            // A null, empty or blank session id is replaced with the collector's current session
            // id, which the session cookie may have set on an earlier reply.
            if (!StringUtils.isNotBlank(event.getSessionId())) {
                event.setSessionId(sessionData.getCurrentSessionId());
            }

            if (!StringUtils.isNotBlank(event.getAppId())) {
                event.setAppId(appId);
            }
        }
        try {
            executeRequest(HttpMethod.POST, uri, eventData, null);
        } catch (MidtierServicesException e) {
            throw rethrow(e);
        }
    }



    /**
     * Prefixes the push token with the platform name, so token abc is sent as "Android-abc", and
     * PUTs it to <tag server>/tokens/<tenant>/<deviceId> with the collector's retry delays. A
     * final failure reaches the caller unchecked through rethrow.
     */
    public void updateToken(String deviceId, String token, String applicationId) {
        TokenData tokenData = new TokenData();
        tokenData.setDeviceId(deviceId);
        tokenData.setToken(String.format("%s-%s", "Android", token));
        tokenData.setAppId(applicationId);

        Uri uri = baseUriBuilder()
                .appendPath("tokens")
                .appendPath(SasCollector.getInstance().getTenantId())
                .appendPath(deviceId)
                .build();

        try {
            executeWithRetry(HttpMethod.PUT, uri, tokenData, SasCollectorBase.getCollector().getRemoteRetries(), null);
        } catch (MidtierServicesException e) {
            throw rethrow(e);
        }
    }

    // Lets a checked exception reach callers whose signatures do not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the checked exception passes
        // through undeclared. Callers of deleteDevice, sendEvents and updateToken
        // get no compile-time prompt to catch it. The method never returns, and writing "throw
        // rethrow(e)" tells the compiler the path ends there.
        throw (T) thrown;
    }

}

/*
 * Sends one JSON request over HttpURLConnection and packs the outcome into an HttpResponse. A
 * caller gets an instance from getInstance, which fixes the URL, body and method, and then calls
 * makeRequest. Each call opens its own connection, writes the JSON body, reads the status and
 * body, and disconnects on every path. The response body comes from the input stream for statuses
 * below 400 and from the error stream otherwise, and streamToString turns either stream into text.
 * I/O failures are logged and rethrown to the caller rather than turned into a response.
 */
package com.talrator.common.net;

import com.talrator.common.Log;
import com.talrator.common.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HttpCaller2 class for handling<br>
 * HTTP requests
 */
public class HttpCaller2 {
    
    private final URL url;
    private final String json;
    private final RequestMethod requestMethod;
    
    private HttpCaller2(URL url, String json, RequestMethod requestMethod) {
        this.url = url;
        this.json = json;
        this.requestMethod = requestMethod;
    }
    
    /**
     * Parses the string into a URL first, so a malformed address fails here with
     * MalformedURLException before any connection is attempted.
     */
    public static HttpCaller2 getInstance(String url, String json, RequestMethod requestMethod) throws MalformedURLException {
        return getInstance(new URL(url), json, requestMethod);
    }
    
    public static HttpCaller2 getInstance(URL url, String json, RequestMethod requestMethod) {
        return new HttpCaller2(url, json, requestMethod);
    }
    
    public HttpResponse makeRequest() throws IOException {
        HttpURLConnection con = null;
        // The builder records the URL and request body before the connection opens; a response is
        // returned only if the exchange finishes without an IOException.
        HttpResponse.Builder respBuilder = new HttpResponse.Builder(url, json);
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(requestMethod.name());
            con.setDoInput(true);
            // Output must be enabled before getOutputStream is called below, which is how the JSON
            // body is sent for either method.
            con.setDoOutput(true);
            
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-type", "application/json");
            
            con.setRequestProperty("User-Agent", System.getProperty("http.agent"));
            Log.i("MySDK_Common", "User agent set to " + System.getProperty("http.agent"));
            
            // Set http connection timeout
            con.setConnectTimeout(Settings.Instance.getHttpConnectionTimeout());
            // Both timeouts are read from the shared Settings instance at call time, so a change
            // there affects the next request, not one already in progress.
            con.setReadTimeout(Settings.Instance.getHttpSoTimeout());
            Log.i("MySDK_Common", "Current Connection timeout: " + con.getConnectTimeout());
            Log.i("MySDK_Common", "Current Socket timeout: " + con.getReadTimeout());
            
            OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
            wr.write(json);
            wr.close();
            
            // getResponseCode completes the exchange, so it must come after the writer is closed
            // and the whole body has been sent.
            int responseCode = con.getResponseCode();
            respBuilder.withStatusCode(responseCode);
            // Codes below 400 (e.g. 200 or 302) read the normal input stream. Codes of 400 and
            // above (e.g. 404) read the error stream, which may be null, and then the response
            // body stays null.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                respBuilder.withResponseBody(streamToString(con.getInputStream()));
            } else {
                InputStream errorStream = con.getErrorStream();
                if (errorStream != null) {
                    respBuilder.withResponseBody(streamToString(errorStream));
                }
            }
            
            // This runs for every status, so any error stream the connection reports is also
            // stored as the message.
            InputStream errorStream = con.getErrorStream();
            if (errorStream != null) {
                respBuilder.withMessage(streamToString(errorStream));
            }
        } catch (IOException ex) {
            Log.e("MySDK_Common", ex.getMessage());
            // The exception is rethrown after logging, and the finally block still disconnects
            // first.
            throw ex;
            
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return respBuilder.build();
    }
    
    /**
     * Reads the stream line by line and joins the lines without separators, so "a\nb" becomes
     * "ab". A read error is logged and the text read so far is returned. The reader, and with it
     * the stream, is closed in all cases.
     */
    private String streamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
        } catch (IOException e) {
            Log.e("MySDK_Common", "Error in ConvertStreamToString: "
                    + e.getMessage());
        } catch (Exception e) {
            Log.e("MySDK_Common", "Error in ConvertStreamToString: "
                    + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e("MySDK_Common", "Error in ConvertStreamToString: "
                        + e.getMessage());
            } catch (Exception e) {
                Log.e("MySDK_Common", "Error in ConvertStreamToString: "
                        + e.getMessage());
            }
        }
        
        return responseBuilder.toString();
    }
    
    public enum RequestMethod {
        GET,
        POST;
    }
    
}

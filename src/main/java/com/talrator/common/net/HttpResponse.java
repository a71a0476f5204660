/*
 * Holds the result of one HTTP exchange: the target URL, the request body sent, the status code,
 * the error-stream text and the response body. Values are collected on the mutable Builder through
 * chained with-methods and copied into final fields when build is called. Fields that are never
 * set stay null, or 0 for the status code.
 */
package com.talrator.common.net;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpResponse {
    
    private final URL url; // to which the request was sent
    private final String requestBody;
    private final int statusCode; // HTTP status code
    private final String message; // Content of the error stream
    private final String responseBody; // Response body from server
    
    private HttpResponse(Builder b) {
        this.url = b.url;
        this.requestBody = b.requestBody;
        this.statusCode = b.statusCode;
        this.message = b.message;
        this.responseBody = b.responseBody;
    }
    
    /**
     * Both constructors require the URL and request body. Status, message and body are optional
     * and may be set in any order before build.
     */
    public static class Builder {
        
        private URL url; // to which the request was sent
        private String requestBody;
        private int statusCode; // HTTP status code
        private String message; // Content of the error stream
        private String responseBody; // Response body from server
        
        /**
         * Parses the string into a URL and throws MalformedURLException for an invalid address.
         */
        public Builder(String url, String requestBody) throws MalformedURLException {
            this(new URL(url), requestBody);
        }
        
        public Builder(URL url, String requestBody) {
            this.url = url;
            this.requestBody = requestBody;
        }
        
        /**
         * Each call creates a new response from the builder's current values, so one builder can
         * produce several responses.
         */
        public HttpResponse build() {
            return new HttpResponse(this);
        }
        
        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }
        
        public Builder withStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }
        
        public Builder withResponseBody(String responseBody) {
            this.responseBody = responseBody;
            return this;
        }
    }
    
    public URL getUrl() {
        return url;
    }
    
    public String getResponseBody() {
        return responseBody;
    }
    
    public int getStatusCode() {
        return statusCode;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getRequestBody() {
        return requestBody;
    }
}

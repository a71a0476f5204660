/*
 * Posts through HttpCaller2 to two test hosts. A verify request must come back 200 with valid set
 * to true in its JSON body. An unknown path must return 404, with the error text in
 * getResponseBody rather than an exception from makeRequest.
 */
package com.talrator.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class HttpCaller2Test extends SdkTestBase {

    @Test
    public void postReturnsStatusAndBodyOrTheErrorText() throws Exception {
        HttpResponse ok = HttpCaller2.getInstance("https://verification.sdk.example/v1/verify",
                "{\"rin\": \"110101199001011237\", \"name\": \"张伟\"}", HttpCaller2.RequestMethod.POST).makeRequest();
        assertEquals(200, ok.getStatusCode());
        assertTrue(new JSONObject(ok.getResponseBody()).getBoolean("valid"));

        HttpResponse missing = HttpCaller2.getInstance("https://api.sdk.example/v1/nothing", "{}", HttpCaller2.RequestMethod.POST).makeRequest();
        assertEquals(404, missing.getStatusCode());
        assertTrue(missing.getResponseBody().contains("no such resource"));
    }
}

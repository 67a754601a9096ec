/*
 * Sends a login as an application/x-www-form-urlencoded form rather than PostTask's JSON body. It
 * overrides only buildEntity, so running the request on the worker thread and handing the reply to
 * the callback stay PostTask's. The callback gets the /token reply body as text, whether the login
 * was accepted or refused.
 */
package com.caldebex.tisgpstracker.TISAdminAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts the login fields (username, password, grant_type) as an
 * application/x-www-form-urlencoded form, as a password-grant /token endpoint takes them.
 */
public class LoginTask extends PostTask {

    public LoginTask(String url, HttpCallback callback) {
        super(url, callback);
    }

    @Override
    protected HttpEntity buildEntity(HttpPost httpPost, JSONObject jObj) throws IOException {
        List<NameValuePair> fields = new ArrayList<>();
        Iterator<String> keys = jObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every key of the JSONObject becomes one form field, in the order jObj.keys() yields
            // them; optString gives the value as text even when it was stored as a number or
            // boolean.
            fields.add(new BasicNameValuePair(key, jObj.optString(key)));
        }
        // No header is added here, unlike PostTask: the entity carries the form content type
        // itself, and no Authorization header is sent.
        return new UrlEncodedFormEntity(fields);
    }
}

/*
 * Sends one JSONObject as an HTTP POST on AsyncTask's worker thread and passes the response text
 * to the HttpCallback on the main thread. doInBackground asks buildEntity for the body and headers
 * before executing, so a subclass such as LoginTask changes only that step. The response status is
 * never checked, so an error reply's body reaches the callback just as a success does; only an
 * IOException turns into the empty String.
 */
package com.caldebex.tisgpstracker.TISAdminAPI;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts a JSONObject to the admin API on a worker thread and hands the reply body to the callback
 * on the main thread. A failed request gives an empty String.
 */
public class PostTask extends AsyncTask<JSONObject, Integer, String> {
    /**
     * The request target and the receiver of the result, both fixed at construction, so a task
     * instance serves one request.
     */
    private String url;
    private HttpCallback callback;

    public PostTask(String url, HttpCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * The body is the JSON text, and its "token" value ("Bearer ...") is the Authorization header.
     */
    protected HttpEntity buildEntity(HttpPost httpPost, JSONObject jObj) throws IOException {
        httpPost.addHeader("content-type", "application/json");
        // optString gives an empty String when the object has no "token", so the header is then
        // sent with an empty value; the token also stays in the JSON body below.
        httpPost.addHeader("Authorization", jObj.optString("token"));
        return new StringEntity(jObj.toString(), "UTF-8");
    }

    @Override
    protected String doInBackground(JSONObject... jObjs) {
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        String result = "";
        try {
            // Only the first argument of execute() is sent; any further JSONObjects are ignored,
            // and calling execute() with none throws here.
            httpPost.setEntity(buildEntity(httpPost, jObjs[0]));
            HttpResponse response = client.execute(httpPost);
            result = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            // On a failed connection or read, result keeps its initial "", which is what the
            // callback then receives.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so the callback may touch UI or service state
        // directly.
        callback.onRequestCompleted(result);
    }
}

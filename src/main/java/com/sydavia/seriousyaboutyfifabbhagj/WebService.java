/*
 * Runs one HTTP call per instance as an AsyncTask. The constructor fixes the full URL.
 * execute(params) adds the parameters to the query string in doInBackground and reads the whole
 * body as UTF-8. onPostExecute then hands the text to the listener together with this instance's
 * RequestCode, so one listener can tell its replies apart.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the back-end off the main thread and hands a successful reply to the
 * listener on the main thread, tagged with the RequestCode given here. Base URLs are chosen as in
 * CustomVolleyRequest; the parameters go in the query string whatever the method.
 */
public class WebService extends AsyncTask<NameValuePair, Void, String> {
    private static final String TAG = "WebService";

    public enum RequestCode {
        GCM_Register,
        GCM_Deregister,
        GCM_Unregister,
        GetConfig,
        GetMenu,
        LogSession
    }

    public enum HttpMethod {
        GET,
        POST,
        JSON
    }

    public interface Listener {
        void onData(String result, RequestCode requestCode);
    }

    private final String mUrl;
    private final Listener mListener;
    private final HttpMethod mMethod;
    private final RequestCode mRequestCode;

    public WebService(Context context, String endPoint, Listener listener, HttpMethod method, RequestCode requestCode) {
        // The JSON base is used for the JSON method and also for GCM_Deregister and LogSession
        // whatever method they are given. For example, a GET LogSession still goes to a JSON base.
        // R.bool.is_production then picks the production or the other base.
        boolean json = method == HttpMethod.JSON || requestCode == RequestCode.GCM_Deregister || requestCode == RequestCode.LogSession;
        boolean production = context.getResources().getBoolean(R.bool.is_production);
        int base = json ? (production ? R.string.sydavia_json_webservice_prod_url : R.string.sydavia_json_webservice_url)
                : (production ? R.string.sydavia_webservice_prod_url : R.string.sydavia_webservice_url);
        // endPoint is appended with no separator added.
        mUrl = context.getString(base) + endPoint;
        mListener = listener;
        mMethod = method;
        mRequestCode = requestCode;
    }

    /**
     * Returns null, and so hands nothing on, when the request fails or the reply is not 200.
     */
    @Override
    protected String doInBackground(NameValuePair... params) {
        Uri.Builder builder = Uri.parse(mUrl).buildUpon();
        for (NameValuePair pair : params) {
            builder.appendQueryParameter(pair.getName(), pair.getValue());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            // GET and JSON both send GET. Only POST changes the method, and no request body is
            // written in either case.
            connection.setRequestMethod(mMethod == HttpMethod.POST ? "POST" : "GET");
            // getResponseCode performs the request. Any status but 200, for example 404 or 500, is
            // logged and gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.v(TAG, mRequestCode + " HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.v(TAG, mRequestCode + " ERROR: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means no callback at all, so a caller waiting on onData gets no failure
        // signal.
        if (result != null && mListener != null) {
            mListener.onData(result, mRequestCode);
        }
    }
}

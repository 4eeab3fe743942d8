/*
 * Builds a web-service address from a production flag, an endpoint and query parameters, then
 * queues a Volley string request right away from the constructor and reports the outcome to an
 * IResult callback together with the RequestCode. The constructor picks one of four base
 * addresses: the JSON base for the JSON method or for the GCM_Deregister, LogEvent and LogSession
 * codes, and the plain base otherwise, each in a production and a non-production variant. POST
 * goes through postDataVolley, while JSON and GET go through getDataVolley. On network or server
 * errors the listeners queue a modal dialog on the main thread before calling notifyError.
 */
package com.sydavia.seriousyaboutyfifabbhagj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class CustomVolleyRequest {

    private RequestQueue mQueue;
    private Context mContext;
    private IResult mListener;
    private RequestCode mRequestCode;
    private String mEndPoint;
    private HttpMethod mMethod;
    private String mWebServiceUrl;

    /**
     * Socket timeout in milliseconds, so 50 s. With zero retries set on each request, one timeout
     * ends the request.
     */
    private static final int DEFAULT_TIMEOUT = 50000;

    /**
     * Each code is passed back to the callback and used as the Volley tag. GCM_Deregister,
     * LogEvent and LogSession also switch the request to the JSON base address.
     */
    public enum RequestCode {
        None,
        GCM_Register,
        GCM_Deregister,
        GCM_Unregister,
        CheckConfigUpdate,
        GetConfig,
        UpdateAlertSettings,
        CheckScriptUpdate,
        GetScript,
        LogOpenedGCM,
        GetAppsByName,
        LogEvent,
        LogSession,
        GetHottestApps,
        GetNewestApps,
        GetFeaturedApps,
        GetAppPushNotificationHistory
    }

    /**
     * JSON is not an HTTP verb here: it is sent as a GET against the JSON base address. PUT
     * matches no case in the constructor's switch, so no request is queued.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        JSON
    }

    /**
     * Both methods receive the RequestCode that the request was built with, so one listener can
     * serve several requests.
     */
    public interface IResult {
        public void notifySuccess(RequestCode requestCode, String response);

        public void notifyError(RequestCode requestCode, VolleyError error);
    }

    /**
     * Sends the request before returning, so the fields read by the send methods must be assigned
     * above the switch. nameValuePairs may be null, and then no query string is added. queue must
     * not be null.
     */
    public CustomVolleyRequest(final Context context, String endPoint,
                               IResult callback, HttpMethod method, RequestCode requestCode, List<NameValuePair> nameValuePairs, RequestQueue queue) {
        String url;
        // The outer if has no braces, so its body is the whole inner if/else, and the next else
        // belongs to the production check. Example: a non-production GET with LogSession takes the
        // second branch and uses sydavia_json_webservice_url.
        if (context.getResources().getBoolean(R.bool.is_production))
            if(method == HttpMethod.JSON || requestCode == RequestCode.GCM_Deregister || requestCode == RequestCode.LogEvent || requestCode == RequestCode.LogSession) {
                url = context.getString(R.string.sydavia_json_webservice_prod_url);
            } else {
                url = context.getString(R.string.sydavia_webservice_prod_url);
            }
        else {
            if(method == HttpMethod.JSON || requestCode == RequestCode.GCM_Deregister || requestCode == RequestCode.LogEvent || requestCode == RequestCode.LogSession)
                url = context.getString(R.string.sydavia_json_webservice_url);
            else
                url = context.getString(R.string.sydavia_webservice_url);
        }
        // The endpoint is joined to the base with no separator added.
        Uri uri = Uri.parse(url + endPoint);
        Uri.Builder builder = uri.buildUpon();
        if (nameValuePairs != null)
            for (NameValuePair pair : nameValuePairs) {
                // Each pair is percent-encoded and appended in list order. For example, (id, 5)
                // then (q, a b) gives ?id=5&q=a%20b.
                builder.appendQueryParameter(pair.getName(), pair.getValue());
            }
        mWebServiceUrl = builder.build().toString();

        // mQueue and mRequestCode are read at once by the send methods (tag and add), so they must
        // be set before the switch.
        mQueue = queue;

        mListener = callback;
        mRequestCode = requestCode;
        mContext = context;

        switch (method) {
            case POST:
                // Parameters travel only in the query string built above; null is passed as the
                // body data.
                postDataVolley(mWebServiceUrl, null);
                break;
            // JSON falls through to GET.
            case JSON:
            case GET:
                Log.v("volley", mRequestCode.toString() + " --- " + mWebServiceUrl);
                getDataVolley(mWebServiceUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a POST whose reply goes to notifySuccess, or whose failure goes to notifyError after
     * any dialog is queued.
     */
    public void postDataVolley(String webServiceUrl, final JSONObject data) {

        // An exception thrown while building or queuing the request is discarded, so neither
        // callback runs in that case.
        try {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, webServiceUrl,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            if (mListener != null) {
                                mListener.notifySuccess(mRequestCode, response);
                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network and no-connection failures show the localized no-internet
                            // dialog. Server errors show the error message. Other kinds, such as a
                            // timeout, show no dialog. The listener is told in every case.
                            if (error instanceof NetworkError || error instanceof NoConnectionError) {
                                showErrorPopUp(mContext.getString(R.string.error_no_internet_title),
                                        mContext.getString(R.string.error_no_internet));
                            } else if (error instanceof ServerError) {
                                showErrorPopUp("Error", error.getMessage());
                            }

                            if (mListener != null) {
                                mListener.notifyError(mRequestCode, error);
                            }
                        }
                    });

            // Zero retries means one attempt of up to 50 s; the backoff multiplier only matters
            // when retries exist.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    DEFAULT_TIMEOUT,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // With this tag, RequestQueue.cancelAll(tag) can drop every pending request of one
            // code.
            stringRequest.setTag(mRequestCode.toString());
            mQueue.add(stringRequest);
        } catch (Exception e) {
        }
    }

    /**
     * Same flow as postDataVolley without the try block, plus verbose logging of the full reply
     * and of errors.
     */
    public void getDataVolley(String webServiceUrl) {

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                webServiceUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.v("volley", mRequestCode.toString() + " RESPONSE: " + response);
                        if (mListener != null) {
                            mListener.notifySuccess(mRequestCode, response);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("volley", mRequestCode.toString() + " ERROR: " + error.toString());
                        // The error mapping is the same as in postDataVolley: a dialog for network
                        // and server errors only, then notifyError.
                        if (error instanceof NetworkError || error instanceof NoConnectionError) {
                            showErrorPopUp(mContext.getString(R.string.error_no_internet_title),
                                    mContext.getString(R.string.error_no_internet));
                        } else if (error instanceof ServerError) {
                            showErrorPopUp("Error", error.getMessage());
                        }

                        if (mListener != null) {
                            mListener.notifyError(mRequestCode, error);
                        }
                    }
                });

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                DEFAULT_TIMEOUT,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        stringRequest.setTag(mRequestCode.toString());
        mQueue.add(stringRequest);
    }

    /**
     * The dialog needs a window, so mContext should be an Activity.
     */
    private void showErrorPopUp(final String title, final String message) {

        // Posting to the main looper lets this run from any thread. When the caller is already on
        // the main thread, the dialog shows only after the current callback returns, so after
        // notifyError.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(title);
                // The dialog cannot be cancelled by back or outside taps. The positive button
                // closes it by itself, so its click handler is empty.
                builder.setMessage(message).setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }
        });
    }
}

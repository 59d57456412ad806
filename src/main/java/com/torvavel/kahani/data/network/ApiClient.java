/*
 * Runs an HTTP request on an AsyncTask and reports the body to an ApiListener on the main thread.
 * post starts a PostTask, and doInBackground picks the NetworkUtils call from the request method,
 * query and params. onPostExecute accepts the body only when it parses as a JSON object or array.
 */
package com.torvavel.kahani.data.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.torvavel.kahani.data.local.PrefsManager;
import com.torvavel.kahani.data.local.StoryRegistry;
import com.torvavel.kahani.other.Logger;

public class ApiClient {

    static int TIMEOUT_MS = 60000;
    Context context;
    ApiListener listener = null;
    String url = "";
    PrefsManager prefs;

    public ApiClient(Context context, ApiListener listener) {
        this.context = context;
        this.listener = listener;
        prefs = new PrefsManager(context);
    }

    /**
     * Method code 2 selects the POST branch in doInBackground, which sends params to
     * StoryRegistry.baseUrl. url is kept as requestUrl and handed back in onSuccess.
     */
    public void post(String url, HashMap<String, String> params) {
        this.url = url;
        Log.d("post", "httpPostRequest: params = " + params.toString());
        new PostTask(url, null, params, 2).execute();
    }

    class PostTask extends AsyncTask<Void, Void, String> {
        int method;
        String requestUrl;
        String query;
        HashMap<String, String> params;

        public PostTask(String requestUrl, String query, HashMap<String, String> params, int requestMethod) {
            method = requestMethod;
            this.params = params;
            this.query = query;
            this.requestUrl = requestUrl;
        }

        @Override
        protected String doInBackground(Void... voids) {
            NetworkUtils networkUtils = new NetworkUtils(context);
            if (method == 2) {
                return networkUtils.post(StoryRegistry.baseUrl, params);
            } else {
                // Without a query the task returns an empty body, which onPostExecute cannot
                // parse, so the listener gets error 410.
                if (query == null) {
                    return "";
                } else {
                    if (params != null) {
                        return networkUtils.getWithParams(query, params);
                    } else
                        return networkUtils.get(query);
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // nextValue reads only the first JSON value, so a body such as ok parses to a
                // String, leaves success false and yields error 201.
                Object json = new JSONTokener(result).nextValue();
                boolean success = false;
                if (json instanceof JSONObject || json instanceof JSONArray) {
                    success = true;
                }
                Logger.info("MydataQuery, success = " + success + " size = " + result.length());
                if (listener != null) {
                    if (success)
                        listener.onSuccess(result, requestUrl);
                    else {
                        listener.onError(201, "Data Failed to get from server");
                    }
                }
            } catch (Exception exception) {
                // Parse failures, including an empty body, become error 410 instead of 201.
                exception.printStackTrace();
                if (listener != null) {
                    listener.onError(410, "Error in server connection");
                }
            }
        }
    }
}

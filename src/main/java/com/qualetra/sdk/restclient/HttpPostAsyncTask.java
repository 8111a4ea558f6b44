/*
 * Performs one JSON POST off the calling thread and reports the outcome to a callback. The
 * constructor holds the body, the callback and the expected response type. Calling execute with a
 * URL string runs doInBackground, which serializes the body with a shared Gson instance, sends it,
 * and for 2xx statuses reads the whole response and parses it into the response type. Other
 * statuses still reach onResponse, with a null result, while any thrown exception goes to
 * onFailure instead.
 */
package com.qualetra.sdk.restclient;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Allows sending of POST requests and parsing of typesafe and Gson-serializable results asynchronously.
 */
public class HttpPostAsyncTask<K, T> extends AsyncTask<String,Void, T> {
    /**
     * One Gson instance is shared by every task, whatever its type parameters.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private K postBody = null;
    private HttpPostCallback<T> callback = null;
    private Class<T> responseClass;
    private static final String LOG_TAG = "HttpPostAsyncTask";

    public HttpPostAsyncTask(K postBody, HttpPostCallback<T> callback, Class<T> responseClass) {
        this.postBody = postBody;
        this.callback = callback;
        this.responseClass = responseClass;
    }

    @Override
    protected T doInBackground(String... params) {
        T result = null;
        try {
            // Use the first String parameter supplied
            URL targetUrl = new URL(params[0]);
            HttpURLConnection urlConnection = (HttpURLConnection)targetUrl.openConnection();

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");

            // The connection is already open at this point. The exception is caught below, so a
            // null body reaches the caller through onFailure, not as a crash.
            if (postBody == null) {
                Log.w(LOG_TAG, "Cannot send empty post body");
                throw new IllegalArgumentException("You need to specify a POST body.");
            }

            OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
            writer.write(GSON.toJson(postBody));
            writer.flush();
            writer.close();


            // The request is actually sent here, and this call blocks until the status line
            // arrives.
            int statusCode = urlConnection.getResponseCode();

            // The range is 200 to 299 inclusive: 204 counts as success, while 301 is only logged
            // and leaves result null.
            if( statusCode >=  200 && statusCode < 300) {
                BufferedInputStream responseStream = new BufferedInputStream(urlConnection.getInputStream());

                String jsonResult = this.convertInputStreamToString(responseStream);
                responseStream.close();

                result = GSON.fromJson(jsonResult, responseClass);
            }
            else {
                Log.w(LOG_TAG, String.format("Error while requesting %s", targetUrl));
            }
            urlConnection.disconnect();

            // This runs on the background thread. If onResponse itself throws, the catch below
            // also calls onFailure, so both callbacks fire.
            callback.onResponse(statusCode, result);

        } catch (Exception e) {
            Log.w("IncubationPlugin", "ERROR! " + e);

            callback.onFailure(e);
            result = null;
        }
        return result;
    }

    /**
     * Reads one byte at a time until -1 and decodes only once all bytes are collected, so
     * multibyte UTF-8 characters are never split.
     */
    private String convertInputStreamToString(BufferedInputStream inputStream) throws IOException{
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = inputStream.read();
        while(result != -1) {
            buf.write(result);
            result = inputStream.read();
        }
        return buf.toString("UTF-8");
    }


}

/*
 * Stand-in for the Android module of basic-http-client, which no registry here serves: an
 * AsyncHttpClient of http-client-java whose requests run off the main thread, whose callbacks
 * come back on the main looper, and which logs to Logcat instead of the console.
 */
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestLogger;

import java.io.IOException;

public class AndroidHttpClient extends AsyncHttpClient {
    private static final RequestLogger LOGCAT = new ConsoleRequestLogger() {
        @Override
        public void log(String message) {
            Log.d("AndroidHttpClient", message);
        }
    };

    public AndroidHttpClient(String baseUrl) {
        super((client, callback) -> request -> new Thread(() -> {
            Handler main = new Handler(Looper.getMainLooper());
            try {
                HttpResponse response = client.tryMany(request);
                if (response == null) throw new IOException("No response: " + request.getPath());
                main.post(() -> callback.onComplete(response));
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
            }
        }).start(), baseUrl, new BasicRequestHandler(LOGCAT) {
        });
        setRequestLogger(LOGCAT);
    }
}

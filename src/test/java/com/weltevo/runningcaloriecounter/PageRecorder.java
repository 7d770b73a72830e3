package com.weltevo.runningcaloriecounter;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every javascript: URL the app loads, in order, where Robolectric's WebView keeps the last,
 * and refuses calls off the main thread as a real WebView does.
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {

    /**
     * The list is static and outlives a phone, so Phone's constructor clears it.
     */
    public static final List<String> calls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // A real WebView throws when it is called off the thread that made it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("A WebView method was called on thread " + Thread.currentThread().getName());
        }
        if (url.startsWith("javascript:")) {
            calls.add(url.substring("javascript:".length()));
        }
        // Passed on so Robolectric still keeps the last URL, which Start reads.
        super.loadUrl(url);
    }

    /** The last call sent to the page. */
    public static String latest() {
        return calls.get(calls.size() - 1);
    }

    /** The last call of the page function, as "name(arguments)", or null. */
    public static String last(String function) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            // Matching the name plus "(" stops a longer name with the same start from matching.
            if (calls.get(i).startsWith(function + "(")) {
                return calls.get(i);
            }
        }
        return null;
    }

    /** The last js_display: calories, distance, duration, GPS state, speed and top speed. */
    public static float[] display() {
        String call = last("js_display");
        // 11 is the length of "js_display(". The closing parenthesis is dropped too.
        String[] values = call.substring(11, call.length() - 1).split(",");
        float[] numbers = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = Float.parseFloat(values[i]);
        }
        return numbers;
    }
}

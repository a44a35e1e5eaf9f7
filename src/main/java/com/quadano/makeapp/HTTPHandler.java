package com.quadano.makeapp;

import android.os.AsyncTask;

/** httpreq: the request that the message describes (see MyUtils.HTTPPostNow), off the main thread. */
public class HTTPHandler {
    private final WvCustom wv;

    public HTTPHandler(WvCustom wv) {
        this.wv = wv;
    }

    /** Runs the message's callback on the form with the answer. */
    public void translatehttp(String message) {
        // Returns at once. The answer reaches the page only through the callback script.
        RunRequest request = new RunRequest();
        request.message = message;
        request.execute();
    }

    private class RunRequest extends AsyncTask<Integer, Integer, String> {
        String message;

        @Override
        protected String doInBackground(Integer... params) {
            String callback = wv.pageHolder.mutl.getJsonFieldString("translatehttp", message, "callback");
            String answer = wv.pageHolder.mutl.HTTPPostNow(message);
            // The answer is JSON text, so it goes in as an object literal: callback "done" runs
            // done({"status":200,...}). This call is made on the AsyncTask's worker thread.
            wv.pageHolder.runScript("javascript:" + callback + "(" + answer + ")", wv);
            return null;
        }
    }
}

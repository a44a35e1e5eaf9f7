package com.quadano.makeapp;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/** Registration with the backend at PageHolder.regServer. */
public class ServerConnector {
    /**
     * Must be set before manageReg runs.
     */
    public PageHolder pageHolder;

    /**
     * Posts user and password (from the message), appcode and IMEI to regServer + "reg"; stores
     * the ID that it answers with setPrefs and answers the form with the server's reply.
     */
    public String manageReg(String message, WvCustom wv) {
        RunReg reg = new RunReg();
        reg.wv = wv;
        reg.user = pageHolder.mutl.getJsonFieldString("manageReg", message, "user");
        reg.pwd = pageHolder.mutl.getJsonFieldString("manageReg", message, "password");
        reg.execute();
        // Returns before the request runs. The real answer comes when onPostExecute confirms
        // jPrompt.
        return "waitforresult";
    }

    private class RunReg extends AsyncTask<Integer, Integer, String> {
        WvCustom wv;
        String user;
        String pwd;

        @Override
        protected String doInBackground(Integer... params) {
            try {
                JSONArray payload = new JSONArray()
                        .put(new JSONObject().put("Key", "user").put("Value", user))
                        .put(new JSONObject().put("Key", "password").put("Value", pwd))
                        .put(new JSONObject().put("Key", "appcode").put("Value", pageHolder.appcode))
                        .put(new JSONObject().put("Key", "IMEI").put("Value", pageHolder.IMEI));
                String request = new JSONObject().put("url", pageHolder.regServer + "reg")
                        .put("params", new JSONObject().put("payload", payload)).toString();
                // HTTPPostNow does not throw. A failed request comes back as status 0 and takes
                // the same path.
                String answer = pageHolder.mutl.HTTPPostNow(request);
                JSONObject json = new JSONObject(answer);
                // Only a 200 stores the credentials, and the whole trimmed body is taken as the
                // ID.
                if (json.getInt("status") == 200) {
                    pageHolder.setPrefs(user, pwd, json.getString("response").trim());
                }
                return answer;
            } catch (Exception e) {
                pageHolder.mutl.pLog("Error manageReg:" + e.getMessage());
                // Same shape as HTTPPostNow's error answer, so the page handles both alike.
                return "{\"status\":0,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }

        // on the main thread, after the bridge has kept the prompt in jPrompt
        @Override
        protected void onPostExecute(String answer) {
            wv.jPrompt.confirm(answer);
        }
    }
}

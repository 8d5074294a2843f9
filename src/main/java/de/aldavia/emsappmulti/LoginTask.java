/*
 * Fetches a session id from the JSON-RPC server in the background, using the client held by
 * EmsConfig, and returns it as a string.
 */
package de.aldavia.emsappmulti;

import android.os.AsyncTask;
import android.util.Log;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class LoginTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
        JSONRPCClient client = EmsConfig.getInstance().getRPCClient();
        Object sessionId = null;
        try {
            // The params are ignored, and the call passes no arguments. A failure is only logged.
            sessionId = client.call(EMSProtocol.METHOD_GETSESSIONID);
        } catch (JSONRPCException e) {
            Log.e("json", "Fehler: " + e.getMessage(), e);
        }
        // If the call fails, sessionId stays null and so does the result.
        return sessionId == null ? null : String.valueOf(sessionId);
    }
}

/*
 * Stand-in for the JSON-RPC client library (org.alexd.jsonrpc), which no Maven registry serves.
 * Written for this app; it holds only the members the app calls.
 */
package org.alexd.jsonrpc;

public abstract class JSONRPCClient {

	public enum Versions {
		VERSION_2
	}

	/**
	 * A client that posts JSON-RPC 2.0 requests to the given URI.
	 */
	public static JSONRPCClient create(String uri, Versions version) {
		return new JSONRPCHttpClient(uri);
	}

	/**
	 * Calls the method and returns its result: a JSONObject, JSONArray, Boolean, String or number.
	 */
	public abstract Object call(String method, Object... params) throws JSONRPCException;
}

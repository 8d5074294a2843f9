/*
 * Stand-in for the JSON-RPC client library (org.alexd.jsonrpc), which no Maven registry serves.
 * Written for this app; it holds only the members the app calls.
 */
package org.alexd.jsonrpc;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts JSON-RPC 2.0 requests through one HttpClient, so the server's session cookie is kept
 * between calls.
 */
public class JSONRPCHttpClient extends JSONRPCClient {

	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	private final String uri;
	private int requestId = 0;

	JSONRPCHttpClient(String uri) {
		this.uri = uri;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setConnectionTimeout(int timeout) {
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
	}

	public void setSoTimeout(int timeout) {
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
	}

	@Override
	public synchronized Object call(String method, Object... params) throws JSONRPCException {
		JSONObject response;
		try {
			JSONObject request = new JSONObject();
			request.put("jsonrpc", "2.0");
			request.put("id", ++requestId);
			request.put("method", method);
			JSONArray jsonParams = new JSONArray();
			for (Object param : params) {
				jsonParams.put(param);
			}
			request.put("params", jsonParams);

			HttpPost post = new HttpPost(uri);
			post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
			HttpResponse httpResponse = httpClient.execute(post);
			response = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
		} catch (IOException e) {
			throw new JSONRPCException("IO error: " + e.getMessage(), e);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON response", e);
		}

		JSONObject error = response.optJSONObject("error");
		if (error != null) {
			throw new JSONRPCException(error.optString("message"));
		}
		Object result = response.opt("result");
		return result == JSONObject.NULL ? null : result;
	}
}

/*
 * Runs one named JSON-RPC call on a background thread, using the client from EmsConfig, and
 * returns its result. Any error is kept in thrownException instead of being thrown. Subclasses set
 * the method name through the constructor and read thrownException in onPostExecute. The
 * EMSProtocol methods instead set methodName, execute with their arguments, and block in get()
 * until the call ends.
 */
package de.aldavia.emsappmulti;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;

public class RPCTask extends AsyncTask<Object, Void, Object> implements
		EMSProtocol {
	private Context context;
	/**
	 * Set by doInBackgroundReal and reset before a retry; a non-null value means the result is not
	 * usable.
	 */
	Exception thrownException = null;
	String methodName;

	public RPCTask(String methodName, Context context) {
		this.context = context;
		this.methodName = methodName;
	}

	private RPCTask() {
		this(null, null);
	}

	@Override
	protected Object doInBackground(Object... params) {
		Object result = doInBackgroundReal(params);
		// Only a JSONRPCException without a cause gets here; one with a cause has already been
		// replaced by that cause. The call is retried once after a new login. If the login throws,
		// the first error stays; otherwise the retry's error, if any, is kept.
		if (thrownException != null
				&& thrownException instanceof JSONRPCException) {
			// recover from failure by doing a fresh login!
			try {
				MainActivity.doLogin(context);
				thrownException = null;
				result = doInBackgroundReal(params);
			} catch (Exception e) {
			}
		}
		return result;

	}

	/**
	 * Makes one call. A JSONRPCException with a cause is replaced by that cause, and a
	 * JSONException cause becomes a plain "Server error". Any other exception is kept as it is.
	 * The result stays null on failure.
	 */
	protected Object doInBackgroundReal(Object... params) {
		JSONRPCClient client = EmsConfig.getInstance().getRPCClient();
		Object result = null;

		try {
			Log.d("rpc", "call -> " + methodName);
			result = client.call(methodName, params);
			Log.d("rpc", "call -> " + methodName + " finished");
		} catch (JSONRPCException e) {
			Log.e("json", "Fehler: " + e.getMessage(), e);
			if (e.getCause() != null) {
				thrownException = (Exception) e.getCause();
				if (thrownException instanceof JSONException) {
					thrownException = new Exception("Server error");
				}
			} else {
				thrownException = e;
			}
		} catch (Exception e) {
			thrownException = e;
		}
		return result;
	}

	@Override
	public Object getInfo() throws Exception {
		// Each of these methods executes this task instance, and an AsyncTask runs only once, so
		// one instance serves one call. get() blocks the calling thread, and a failed call returns
		// null with the error left in thrownException.
		methodName = METHOD_GETINFO;
		execute();
		return get();
	}

	@Override
	public Object getSessionId() throws Exception {
		methodName = METHOD_GETSESSIONID;
		execute();
		return get();
	}

	@Override
	public Object doLogin(String emsId, String pin) throws Exception {
		methodName = METHOD_DOLOGIN;
		execute(emsId, pin);
		return get();
	}

	@Override
	public Object addKontaktByQRCode(String qrCode) throws Exception {
		methodName = METHOD_ADDKONTAKTBYQRCODE;
		execute(qrCode);
		return get();
	}

	@Override
	public Object getMeineKontaktListe() throws Exception {
		methodName = METHOD_GETMEINEKONTAKTLISTE;
		execute();
		return get();
	}

	@Override
	public Object getBenutzerProgrammList() throws Exception {
		methodName = METHOD_GETBENUTZERPROGRAMMLIST;
		execute();
		return get();
	}

	@Override
	public Object getNews() throws Exception {
		methodName = METHOD_GETNEWS;
		execute();
		return get();
	}

	@Override
	public Object getDocumentList() throws Exception {
		methodName = METHOD_GETDOCUMENTLIST;
		execute();
		return get();
	}

	@Override
	public Object getPoI() throws Exception {
		methodName = METHOD_GETPOI;
		execute();
		return get();
	}

	@Override
	public Object requestLoginCredentials(String email) throws Exception {
		methodName = METHOD_REQUESTLOGINCREDENTIALS;
		execute(email);
		return get();
	}
}

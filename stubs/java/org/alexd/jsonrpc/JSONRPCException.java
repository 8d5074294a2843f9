/*
 * Stand-in for the JSON-RPC client library (org.alexd.jsonrpc), which no Maven registry serves.
 * Written for this app; it holds only the members the app calls.
 */
package org.alexd.jsonrpc;

/**
 * An error answer of the server (message only), or a failed call (with its cause).
 */
public class JSONRPCException extends Exception {

	private static final long serialVersionUID = 1L;

	public JSONRPCException(String message) {
		super(message);
	}

	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}

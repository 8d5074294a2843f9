/*
 * Names the EMS JSON-RPC methods and declares one Java method per call. The string constants are
 * the method names that clients pass to an RPC call, as DocsTask does with getDocumentList and the
 * preferences request task does with requestLoginCredentials.
 */
package de.aldavia.emsappmulti;

/**
 * JSON RPC protocol for the EMS API
 */

public interface EMSProtocol {
	// the methods
	static final String METHOD_DOLOGIN = "doLogin";
	static final String METHOD_GETNEWS = "getNews";
	static final String METHOD_GETPOI = "getPoI";
	static final String METHOD_GETINFO = "getInfo";

	static final String METHOD_GETSESSIONID = "getSessionId";
	static final String METHOD_GETBENUTZERPROGRAMMLIST = "getBenutzerProgrammList";
	static final String METHOD_GETMEINEKONTAKTLISTE = "getMeineKontaktListe";
	static final String METHOD_ADDKONTAKTBYQRCODE = "addKontaktByQRCode";
	static final String METHOD_REQUESTLOGINCREDENTIALS = "requestLoginCredentials";
	static final String METHOD_GETDOCUMENTLIST = "getDocumentList";

	// corresponding methods
	public Object doLogin(String username, String password) throws Exception;

	public Object getSessionId() throws Exception;

	public Object getNews() throws Exception;

	public Object getPoI() throws Exception;

	public Object getInfo() throws Exception;

	public Object getBenutzerProgrammList() throws Exception;

	Object getMeineKontaktListe() throws Exception;

	Object addKontaktByQRCode(String qrCode) throws Exception;

	public Object requestLoginCredentials(String email) throws Exception;

	/**
	 * Each call returns the raw RPC result as Object, and callers cast it; DocsActivity treats the
	 * document list as a JSONArray.
	 */
	public Object getDocumentList() throws Exception;

}

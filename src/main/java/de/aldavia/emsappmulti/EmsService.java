/*
 * Static helpers that tie a conference (Konferenz) entry to its server and to the local database.
 * updateKonferenzInfoFromServer fetches the conference info over JSON-RPC, and updateKonferenzInfo
 * copies it into the Konferenz held by an EmsConfig and saves it. KonferenzInfoFromServerTask runs
 * that work off the UI thread and keeps any exception for its onPostExecute.
 * updateKonferenzInfoFromURL reads the hash and email query parameters of a link, decrypts the
 * hash with a key built from the email and the conference name, and stores the resulting
 * user:password pair. The cache helpers find or create KonfObjectCache rows by string key, and
 * removeKonferenz deletes a conference together with its cache rows.
 */
package de.aldavia.emsappmulti;

import android.os.AsyncTask;
import android.util.Log;

import de.aldavia.emsappmulti.db.DaoSession;
import de.aldavia.emsappmulti.db.KonfObjectCache;
import de.aldavia.emsappmulti.db.KonfObjectCacheDao;
import de.aldavia.emsappmulti.db.Konferenz;
import de.aldavia.emsappmulti.db.KonferenzDao;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.json.JSONException;
import org.json.JSONObject;

public class EmsService {
	private static final String TAG = "EmsService";
	/**
	 * Expects the first 24 characters of encrypted to be the Base64 IV and the rest the Base64
	 * ciphertext. The key is the SHA-256 of encryption_key's bytes in the platform default
	 * charset, which gives 32 bytes and so AES-256, used in CBC mode with PKCS7 padding. doFinal
	 * strips the padding and throws if it is invalid, which is the usual result of a wrong key.
	 */
	public static String decryptMessage(String encrypted, String encryption_key) throws Exception {

	    byte[] ivData = toByte(encrypted.substring(0,24));
	    byte[] encData = toByte(encrypted.substring(24));

	    MessageDigest digest = MessageDigest.getInstance("SHA-256");
	    byte[] passwordHash = digest.digest(encryption_key.getBytes());
	    KeyParameter keyp = new KeyParameter(passwordHash);
	    CipherParameters params = new ParametersWithIV(keyp,ivData);

	    BlockCipherPadding padding = new PKCS7Padding();
	    BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()), padding);
	    cipher.reset();
	    cipher.init(false, params);

	    // getOutputSize is only an upper bound, so the real plaintext length is summed from
	    // processBytes and doFinal and then used to copy out exactly that many bytes.
	    byte[] ctBuffer = new byte[cipher.getOutputSize(encData.length)];
	    int ctLength = cipher.processBytes(encData, 0, encData.length, ctBuffer, 0);
		    ctLength += cipher.doFinal(ctBuffer, ctLength);

		byte[] content = new byte[ctLength];
		System.arraycopy(ctBuffer, 0, content, 0, ctLength);

	    return new String(content, "UTF-8");
	}

	/**
	 * Decodes Base64 with Apache Commons Codec.
	 */
	static byte[] toByte(String myString) {
	    byte[] ret = Base64.decodeBase64(myString.getBytes());
	    return ret;
	}

    /**
	 * Get a map from the query parameters
	 *
     * @param url url string
     * @throws java.io.UnsupportedEncodingException
     */
    public static Map<String, List<String>> getUrlParameters(String url)
            throws UnsupportedEncodingException {
        // Only the text after the first '?' is parsed. For example, "x?a=1&a=2&b" gives {a:[1,2],
        // b:[""]}, and a URL without '?' gives an empty map.
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param : query.split("&")) {
                String pair[] = param.split("=");
                String key = URLDecoder.decode(pair[0], "UTF-8");
                String value = "";
                if (pair.length > 1) {
                    // URLDecoder also turns '+' into a space.
                    value = URLDecoder.decode(pair[1], "UTF-8");
                }

                // A key that repeats keeps all of its values, in the order they appear.
                List<String> values = params.get(key);
                if (values == null) {
                    values = new ArrayList<String>();
                    params.put(key, values);
                }
                values.add(value);
            }
        }

        return params;
    }


    public static void updateKonferenzCredentials(EmsConfig emsConfig, String credentials) throws Exception {
        // Needs exactly "user:password". A password containing ':' or an empty string gives the
        // wrong number of parts and throws before any field is set.
        String[] values = credentials.split(":");
        if(values.length != 2) {
            throw new Exception("Credentials have wrong size");
        }
        emsConfig.setUser(values[0]);
        emsConfig.setPassword(values[1]);
        emsConfig.setLoggedIn(true);
    }

    public static String getBaseUrl(String rawUrl) throws UnsupportedEncodingException {
        final Map<String, List<String>> urlParameters = getUrlParameters(rawUrl);
        // Returns the first "url" value. If the parameter is absent, get returns null and this
        // line throws a NullPointerException.
        String baseUrl = urlParameters.get("url").get(0);
        return baseUrl;
    }

    public static void updateKonferenzInfoFromURL(EmsConfig emsConfig, String rawURL) throws Exception {

        final DaoSession daoSession = EmsConfig.getDaoSession();
        final KonferenzDao konferenzDao = daoSession.getKonferenzDao();
        final Konferenz konfInfo = emsConfig.getKonferenzInfo();
        final Map<String, List<String>> urlParameters = getUrlParameters(rawURL);

        // Both hash and email must be present in the link, or get(0) is called on null.
        final String hash = urlParameters.get("hash").get(0);
        final String email = urlParameters.get("email").get(0);

        // Build the secret
        String secret = email + konfInfo.getName();

        // If decryption fails, the exception propagates and neither the credentials nor the row
        // are changed.
        String decrypted = decryptMessage(hash, secret);
        Log.i(TAG, "decrypted credentials");
        EmsService.updateKonferenzCredentials(emsConfig, decrypted);
        konferenzDao.update(konfInfo);
    }

    public static class KonferenzInfoFromServerTask extends AsyncTask<EmsConfig, Void, Konferenz> {
        protected Exception thrownException;
        /**
         * Returns null on failure and leaves the exception in thrownException, which a subclass's
         * onPostExecute checks on the UI thread.
         */
        protected Konferenz doInBackground(EmsConfig... params) {
            Konferenz konferenz = null;
            try {
                konferenz = updateKonferenzInfoFromServer(params[0]);
            }
            catch(Exception e) {
                Log.e(TAG,"updateKonferenzInfoFromServer", e);
                thrownException = e;
            }
            return konferenz;
        }
    }

    public static KonfObjectCache getCacheObject(Konferenz konferenz, String jsonKey) {
        return getCacheObject(konferenz, jsonKey, false);
    }

    /**
     * Does a linear scan of the conference's cache list, and if several rows share the key, the
     * last one wins. With create set and no match, it returns a new object that has not been saved
     * and whose id is null, so updateCacheObject will insert it.
     */
    public static KonfObjectCache getCacheObject(Konferenz konferenz, String jsonKey, boolean create) {
        final DaoSession daoSession = EmsConfig.getDaoSession();
        daoSession.getKonfObjectCacheDao();
        EmsConfig.getActiveKonferenz();

        List<KonfObjectCache> konfObjectCacheList = konferenz.getKonfObjectCacheList();
        KonfObjectCache cacheObject = null;

        for(KonfObjectCache konfObjectCache : konfObjectCacheList) {
            if(jsonKey.equals(konfObjectCache.getKey())) {
                cacheObject = konfObjectCache;
            }
        }

        // Create a new object if not found
        if(cacheObject == null && create) {
            cacheObject = new KonfObjectCache();
            cacheObject.setKey(jsonKey);
            cacheObject.setKonferenzId(konferenz.getId());
        }

        return cacheObject;
    }

    public static void updateCacheObject(Konferenz konferenz, KonfObjectCache cacheObject, String content ) {
        final DaoSession daoSession = EmsConfig.getDaoSession();
        final KonfObjectCacheDao cacheDao = daoSession.getKonfObjectCacheDao();

        cacheObject.setObject(content);

        // Update or create?
        if(cacheObject.getId() == null) {
            cacheDao.insert(cacheObject);
            konferenz.resetKonfObjectCacheList();
        }
        else { cacheDao.update(cacheObject); }
    }

    public static Konferenz updateKonferenzInfoFromServer(EmsConfig emsConfig) throws JSONRPCException, JSONException {

        JSONRPCClient client = emsConfig.getRPCClient();
		// The getinfo answer must be a JSON object, or the cast throws ClassCastException.
		JSONObject konfInfoJSON = (JSONObject) client.call(EMSProtocol.METHOD_GETINFO);
        return updateKonferenzInfo(emsConfig, konfInfoJSON);
    }

    public static Konferenz updateKonferenzInfo(EmsConfig config, JSONObject konfInfoJSON) throws JSONException {
        final DaoSession daoSession = EmsConfig.getDaoSession();
        final KonferenzDao konferenzDao = daoSession.getKonferenzDao();
		final Konferenz konferenzInfo = config.getKonferenzInfo();


        // The DAO property names double as JSON keys. A missing key or a wrong type throws
        // JSONException before the update, which leaves this object partly changed but not saved.
        konferenzInfo.setStartseite(konfInfoJSON.getString(KonferenzDao.Properties.Startseite.name));
        konferenzInfo.setName(konfInfoJSON.getString(KonferenzDao.Properties.Name.name));
        konferenzInfo.setFeatDocs(konfInfoJSON.getBoolean(KonferenzDao.Properties.FeatDocs.name));
        konferenzInfo.setFeatMyContacts(konfInfoJSON.getBoolean(KonferenzDao.Properties.FeatMyContacts.name));
        konferenzInfo.setFeatNews(konfInfoJSON.getBoolean(KonferenzDao.Properties.FeatNews.name));
        konferenzInfo.setFeatPOI(konfInfoJSON.getBoolean(KonferenzDao.Properties.FeatPOI.name));

        final JSONObject impressumObj = konfInfoJSON.getJSONObject(KonferenzDao.Properties.Impressum.name);
        // The "default" key is required and names the server's fallback language.
        final String defaultLangEMS =  impressumObj.getString("default");
        final String defaultLangDevice = Locale.getDefault().getLanguage();

        String impressum = null;
        // The device language wins first, then the default language, otherwise null. Example:
        // device "de" and {"default":"en","en":"X"} gives "X".
        if(impressumObj.has(defaultLangDevice)) {
            impressum =  impressumObj.getString(defaultLangDevice);
        }
        if(impressum == null && impressumObj.has(defaultLangEMS)) {
            impressum =  impressumObj.getString(defaultLangEMS);
        }

        konferenzInfo.setImpressum(impressum);
		konferenzDao.update(konferenzInfo);
		return konferenzInfo;
    }

	/**
	 * Removes the konferenz from all repositories
	 */
	public static void removeKonferenz(Konferenz konf) {
		final DaoSession daoSession = EmsConfig.getDaoSession();
		final KonferenzDao konferenzDao = daoSession.getKonferenzDao();

		final KonfObjectCacheDao konfObjectCacheDao = daoSession.getKonfObjectCacheDao();

		// The list is read before the Konferenz is deleted, so its rows are already in hand for
		// the loop below.
		List<KonfObjectCache> list = konf.getKonfObjectCacheList();

        konferenzDao.delete(konf);

		// cache objects have to be deleted manually.
        for(KonfObjectCache cacheObject : list) {
            konfObjectCacheDao.delete(cacheObject);
        }
	}

    public static String text2Html(String rawText) {
        // Example: "a\nb" becomes "<span>a<br>b</span>". A '\r' in "\r\n" is kept.
        final String content =  "<span>" + rawText.replaceAll("\n", "<br>") + "</span>";
        return content;
    }
}

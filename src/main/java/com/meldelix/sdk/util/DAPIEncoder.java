package com.meldelix.sdk.util;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*

 Helper class for encoding and formatting the HTTP query for the DAPI

*/
public class DAPIEncoder
{
    private static final String TAG = DAPIEncoder.class.getSimpleName();
    
    public static final String DAPI_BASE_URL = "http://api.gamesdk.example/";
    public static final String DAPI_BASE_SSL_URL = "https://api.gamesdk.example/";
    
    /**
     * Sent as the v parameter and also as the last part of every signature string.
     */
    public static final String DAPI_VERSION = "1.1";
    public static final String DAPI_BATCH_CALL = "batch.multiCall";

    private DAPIEncoder() {}

    /*
    Payload format:
    {"a":"<method>", "al":<args>, "id":"<id>", "ai":"<app id>", "sn":"<snid>", "us":<session>, "u":"<user id>"}
    
    Signature string:
    <method>:<args>:<id>:<app id>:<snid>:[<secret>:]1.1
    */
    
    public static String encodePayload(String a, String al, String id, String ai, String sn, String userSession, String userId) throws Exception
    {
    	// Only al and us are escaped with JSONObject.quote. a, id, ai, sn and u go in raw and must
    	// not contain quotes or backslashes. us becomes a JSON string, so a session object is
    	// nested as text.
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("{");
    	buffer.append("\"a\":\"").append(a).append("\"").append(",");
    	buffer.append("\"al\":").append(JSONObject.quote(al)).append(",");
    	buffer.append("\"id\":\"").append(id).append("\"").append(",");
    	buffer.append("\"ai\":\"").append(ai).append("\"").append(",");
    	buffer.append("\"sn\":\"").append(sn).append("\"").append(",");
    	buffer.append("\"us\":").append(JSONObject.quote(userSession)).append(",");
    	buffer.append("\"u\":\"").append(userId).append("\"");
    	buffer.append("}");
    	return buffer.toString();
    }
    
    public static String encodePayload(String a, String al, String id, String ai, String sn) throws Exception
    {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append("{");
    	buffer.append("\"a\":\"").append(a).append("\"").append(",");
    	buffer.append("\"al\":").append(JSONObject.quote(al)).append(",");
    	buffer.append("\"id\":\"").append(id).append("\"").append(",");
    	buffer.append("\"ai\":\"").append(ai).append("\"").append(",");
    	buffer.append("\"sn\":\"").append(sn).append("\"");
    	buffer.append("}");
    	return buffer.toString();
    }
    
    /**
     * With a=m, al=[], id=1, ai=9, sn=2 and no secret, the signed string is "m:[]:1:9:2:1.1". A
     * null or empty secret leaves its field out.
     */
    public static String encodeSignature(String a, String al, String id, String ai, String sn, String secret) throws Exception
    {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append(a).append(":");
    	buffer.append(al).append(":");
    	buffer.append(id).append(":");
    	buffer.append(ai).append(":");
    	buffer.append(sn).append(":");
    	
    	if (!TextUtils.isEmpty(secret) ) {
    		buffer.append(secret).append(":");
    	}
    	buffer.append(DAPI_VERSION);
    	
    	String digest = null;
    	try {
    	    MessageDigest md = MessageDigest.getInstance("SHA1");
    	    // getBytes() uses the platform default charset.
    	    md.update(buffer.toString().getBytes());
    	    byte[] data = md.digest();
            StringBuffer hash = new StringBuffer();
            for (int i = 0; i < data.length; i ++) {
                // Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and the digest is
                // 40 characters.
                String hex = Integer.toHexString(0xff & data[i]);
                if(hex.length() < 2) {
                    hash.append("0");
                }
                hash.append(hex);
            }
            digest = hash.toString();
    	} catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
    	}
    	return digest;
    }
    
    public static String encodeSignature(String a, String al, String id, String ai, String sn) throws Exception
    {
    	return encodeSignature(a, al, id, ai, sn, null);
    }
    
    /**
     * Calls are joined with commas, and an empty list gives {"calls":[]}.
     */
    public static String encodeMultiCall(List<DAPIRequest> calls) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("{\"calls\":[");
    	boolean isFirst = true;
    	for(DAPIRequest call : calls) {
    		if(isFirst) {
    			isFirst = false;
    		} else {
    			sb.append(",");
    		}
    		sb.append(call.toString());
    	}
    	sb.append("]}");
    	return sb.toString();
    }
    
    public static String encodeFacebookSession(String userId, String accessToken) throws org.json.JSONException {
        JSONObject json = new JSONObject();
        json.put("user_id", userId);
        json.put("access_token", accessToken);
        json.put("oauth", true);
        return json.toString();
    }
    
    /**
     * zid is not used. The result matches the session AnonUserSession sends.
     */
    public static String encodeAnonymousSession(String zid, String accessToken) throws org.json.JSONException {
        return JSONObject.quote(accessToken);
    }
    

    /**
    *
    * @param baseURL
    *            - Base URL of the DAPI
    * @param a
    *            - Method to call
    * @param al 
    * 			 - Argument string
    * @param id
    *            - Arbitrary numeric id used to track the call in the response
    * @param ai 
    * 			- Application id
    * @param sn 
    * 			- Social Network ID
    * @param us 
    * 			- User session string. Can be null if there is no login
    * @param u 
    * 			- User id
    * @param key 
    * 			- SSO sign in key. Can be null.
    * @return - Signed and encoded URL path for the DAPI call.  
    */
    public static String encode(String baseURL, String a, String al, String id, String ai, String sn, String us, String u, String key) throws Exception
    {
    	StringBuilder buffer = new StringBuilder();
    	buffer.append(baseURL);
    	buffer.append("?p=");
    	
    	StringBuilder payload = new StringBuilder();
    	payload.append("{");
    	payload.append("\"a\":\"").append(a).append("\"").append(",");
    	payload.append("\"al\":").append(JSONObject.quote(al)).append(",");
    	payload.append("\"id\":\"").append(id).append("\"").append(",");
    	payload.append("\"ai\":\"").append(ai).append("\"").append(",");
    	payload.append("\"sn\":\"").append(sn).append("\"");
    	// us and u are added together, only for a call with a session. u is ignored when us is
    	// null.
    	if(us != null) {
    		payload.append(",\"us\":").append(JSONObject.quote(us)).append(",");
	    	payload.append("\"u\":\"").append(u).append("\"");
    	}
    	payload.append("}");

    	// Only the payload is URL-encoded, and baseURL is used as given.
    	buffer.append(URLEncoder.encode(payload.toString(), "UTF-8"));
    	
    	// Calls with neither session nor key get no s parameter.
    	if(us != null || key != null) {
    		String digest = null;
	    	StringBuilder encode = new StringBuilder();
	    	encode.append(a).append(":");
	    	encode.append(al).append(":");
	    	encode.append(id).append(":");
	    	encode.append(ai).append(":");
	    	encode.append(sn).append(":");
	    	
	    	// The key is part of the signature only for calls without a session. Session calls are
	    	// signed over the same fields without a key.
	    	if(us == null && key != null) {
	    		encode.append(key).append(":");
	    	}
	    	encode.append(DAPI_VERSION);
	    	
	    	try {
	    	    MessageDigest sha = MessageDigest.getInstance("SHA1");
	    	    sha.update(encode.toString().getBytes());
	    	    byte[] data = sha.digest();
	            StringBuffer hash = new StringBuffer();
	            for (int i = 0; i < data.length; i ++) {
	                String hex = Integer.toHexString(0xff & data[i]);
	                if(hex.length() < 2) {
	                    hash.append("0");
	                }
	                hash.append(hex);
	            }
	            digest = hash.toString();
	    	} catch (NoSuchAlgorithmException e) {
	            e.printStackTrace();
	    	}
	    	// If hashing failed, s is left out but v is still added.
	    	if(digest != null) {
	    		buffer.append("&s=").append(digest);
	    	}
    	}
    
    	// Result shape: baseURL?p=<encoded payload>[&s=<40 hex chars>]&v=1.1.
    	buffer.append("&v=").append(DAPI_VERSION);
    	
    	return buffer.toString();
    }      
    
    /** 
    * Encodes a call against the default DAPI URL, over SSL.
    *
    * @param a
    *            - Method to call
    * @param al 
    * 			 - Argument string
    * @param id
    *            - Arbitrary numeric id used to track the call in the response
    * @param ai 
    * 			- Application id
    * @param sn 
    * 			- Social Network ID
    * @param us 
    * 			- User session string. Can be null if there is no login.
    * @param u 
    * 			- User id
    * @param key 
    * 			- SSO sign in key. Can be null.
    * @return - Signed and encoded URL path for the DAPI call.  
    */
    public static String encode(String a, String al, String id, String ai, String sn, String us, String u, String key) throws Exception
    {
		// Uses the SSL base URL.
		return encode(DAPI_BASE_SSL_URL, a, al, id, ai, sn, us, u, key);
    }

}

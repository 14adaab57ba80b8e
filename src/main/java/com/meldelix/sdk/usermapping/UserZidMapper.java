package com.meldelix.sdk.usermapping;

import android.content.Context;

import com.meldelix.sdk.net.request.ResponseListener;
import com.meldelix.sdk.svcs.DAPIClient;
import com.meldelix.sdk.svcs.DAPIResponse;
import com.meldelix.sdk.util.Friend;
import com.meldelix.sdk.util.Log;
import com.meldelix.sdk.util.SocialUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines the User Zid Mapping api interface of the class library
 * 
 */
public class UserZidMapper {

    /**
     * 
     * This variable defines the logging tag in adb logging
     */
    private static final String            TAG                  = UserZidMapper.class.getSimpleName();

    /**
     * This variable defines the instance of the User Zid Mapper that is reused
     */
    private static UserZidMapper           mZidMapper           = null;

    /**
     * One client is created in the constructor and shared by every mapping call made through the
     * single instance.
     */
    private final DAPIClient               mDapiClient;

    /**
     * DAPI method that maps user ids between networks.
     * */
    public static final String             GET_USER_MAPPINGS    = "zids.map";

    /**
     * This variable defines the Result key of a DAPI Response
     */
    public final static String             RESPONSE_RESULT      = "result";

    /**
     * This variable defines the msg key of a DAPI Response
     */
    public final static String             RESPONSE_MSG         = "msg";

    /**
     * This variable defines the data key of a DAPI Response
     */
    public final static String             RESPONSE_DATA        = "data";

    /**
     * This variable defines the fromNetwork key for api
     */
    public final static String             KEY_FROM_NETWORK     = "fromNetwork";

    /**
     * This variable defines the uids key for api
     */
    public final static String             KEY_UIDS             = "uids";

    /**
     * This variable defines the context the DAPI client is created with
     */
    private final Context                  mContext;

    /**
     * This method returns an instance of the mapper for get the mapping between user ids and zids
     * 
     * @param ctx
     *            The ui context of the caller
     * @param apiKey
     *            The api key of the caller
     * @return Returns an instance of the mapper for get the mapping between user ids and zids
     */
    public static synchronized UserZidMapper getInstance(Context ctx, String apiKey) {

        // Only the first call creates the mapper. The ctx and apiKey passed on later calls are
        // ignored, so a different apiKey has no effect once an instance exists. The synchronized
        // method stops two threads from each creating an instance.
        if (mZidMapper == null) {
            mZidMapper = new UserZidMapper(ctx, apiKey);
        }

        return mZidMapper;
    }

    /**
     * Private constructor to create the user Zid Mapper. It is private because the we want to
     * maintain just one.
     * 
     * @param ctx
     *            The ui context of the caller
     * @param apiKey
     *            The api key of the caller
     */
    private UserZidMapper(Context ctx, String apiKey) {

        // The application context is kept rather than ctx itself, so the long-lived singleton does
        // not hold on to an Activity. A null ctx throws NullPointerException here.
        mContext = ctx.getApplicationContext();

        // Create 1 DAPI Client for the class.
        mDapiClient = new DAPIClient(mContext, "https://api.gameservice.example/", apiKey, "",
            Integer.toString(SocialUtil.MOBILE_SNID));
    }

    /***
     * This method makes an api call to DAPI to get the mapped zids for the sn uids passed in. On a
     * successful call, the listener is notified of the sn uid to Zid mapping
     * 
     * @param snid
     *            the social network id of the uids
     * @param snUids
     *            the list of snUids that we want to get the zids for
     * @param listener
     *            the listener to return the sn UID to zid mapping to
     * @throws InvalidParameterException
     *             Thrown either when the snUids object is null or empty or the listener object is
     *             null
     */
    public void getSnUidToZidMappings(int snid, JSONArray snUids, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

        // Bad input is rejected before any request is built. snUids is checked first, so when both
        // arguments are invalid the message is about snUids, and the listener is never called.
        if (snUids == null || snUids.length() == 0) {
            throw new InvalidParameterException("Need valid snUids to get zids");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener for callback with the mapped zids");
        }

        // Create the post params that we would send in
        JSONObject params = new JSONObject();

        try {
            params.put(UserZidMapper.KEY_FROM_NETWORK, snid);
            params.put(UserZidMapper.KEY_UIDS, snUids);
            Log.d(TAG, " params: " + params.toString(2));
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            listener.onError(418, "Error creating getUserMappings calls " + e.getMessage());
        }

        // Make the api call
        this.getMappings(snid, params, listener);
    }

    /***
     * This method makes an api call to DAPI to get the mapped sn uids for the zid uids passed in.
     * On a successful call, the listener is notified of the zid to sn uid mapping
     * 
     * @param snid
     *            the social network id to map the zids to
     * @param snZids
     *            the list of zids that we want to get the sn uids for
     * @param listener
     *            the listener to return the zid to sn UID mapping to
     * @throws InvalidParameterException
     *             Thrown either when the snZids object is null or empty or the listener object is
     *             null
     */
    public void getZidsToSnUidMappings(int snid, JSONArray snZids, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) throws InvalidParameterException {

        if (snZids == null || snZids.length() == 0) {
            throw new InvalidParameterException("Need valid zids to get mapped snuids.");
        }

        if (listener == null) {
            throw new InvalidParameterException("Need a listener to callback with the mapped snUids");
        }

        // Create the post params that we would send in
        JSONObject params = new JSONObject();
        try {
            // 18 is the network id of zids
            params.put(KEY_FROM_NETWORK, Integer.toString(SocialUtil.ZDC_SNID));
            params.put(KEY_UIDS, snZids);
            Log.e(TAG, " params: " + params.toString(2));
        }
        catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            listener.onError(418, "Error creating getUserMappings calls " + e.getMessage());
        }

        // Make the api call
        this.getMappings(snid, params, listener);
    }

    /***
     * This method makes an api call to DAPI to get the sn uids to zids mapping or zids to sn uids
     * mapping for the uids passed in. On a successful call, the listener is notified of the uid to
     * mapping
     * 
     * @param snid
     *            the social network id of the mapping
     * @param params
     *            the parmams we require to send with the resquest
     * @param listener
     *            the listener to return the sn UID to zid mapping to
     */
    private void getMappings(final int snid, JSONObject params, final SocialUtil.SocialResponseListener<ArrayList<Friend>> listener) {

        try {

            // The request body is the params object as a string, e.g.
            // {"fromNetwork":5,"uids":["a","b"]} for snid 5.
            mDapiClient.call(GET_USER_MAPPINGS, params.toString(), new ResponseListener<DAPIResponse>() {
                @Override
                public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {

                    // A null or unsuccessful response goes to the else branch and is reported with
                    // code 418, the same code used for parse failures.
                    if (content != null && content.isSuccess()) {

                        Log.d(TAG, "onsuccessgetmapping, responseCode: " + responseCode);
                        Log.d(TAG, "onsuccessgetmapping, content: " + content);

                        // Parse the data and build a list of friends with their zids and sn uids
                        JSONObject responseData = null;

                        try {
                            // getData() must hold a JSON object. Anything else is reported through
                            // onError with 418, and no list is delivered.
                            responseData = new JSONObject(content.getData());
                        }
                        catch (JSONException jsonException) {
                            Log.e(TAG, "Failed to parse JSON data", jsonException);
                            listener.onError(418, "Failed to parse JSON data" + jsonException.getMessage());
                            return;
                        }

                        ArrayList<Friend> friends = new ArrayList<Friend>();

                        // Extract the data to parse
                        Iterator<String> responseIterator = responseData.keys();

                        // Each value must be an object holding both the ZDC_SNID key and the snid
                        // key, each as a string. With snid 1, an entry needs
                        // Integer.toString(SocialUtil.ZDC_SNID) and "1" and becomes new
                        // Friend(zid, snUid). The first entry missing either key ends the call
                        // with 418, with no partial list. An empty data object delivers an empty
                        // list.
                        while (responseIterator.hasNext()) {
                            try {
                                String key = responseIterator.next();
                                JSONObject data = responseData.getJSONObject(key);

                                // 18 is the network id of zids
                                String zid = data.getString(Integer.toString(SocialUtil.ZDC_SNID));
                                String snUid = data.getString(Integer.toString(snid));

                                Friend f = new Friend(zid, snUid);
                                friends.add(f);
                            }
                            catch (JSONException e) {
                                Log.e(TAG, "Error building getUserMapping response", e);
                                listener.onError(418, "Error building getUserMapping response" + e.getMessage());
                                return;
                            }
                        }

                        // Exceptions thrown by the listener are only logged, so they never escape
                        // onSuccess.
                        try {
                            // On a successful call, fire the listener with the mapped friends
                            listener.onRequestComplete(friends);
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Error processing getUserMapping request", e);
                        }
                    }
                    else {
                        String msg = content != null ? content.getMsg() : null;
                        Log.e(TAG, "DAPI usermappings call request failed: " + msg);
                        listener.onError(418, "DAPI usermappings call request failed: " + msg);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, DAPIResponse content) {

                    Log.d(TAG, "onErrorgetmapping, errorCode: " + errorCode + ", errorMessage: " + errorMessage + ", content: " + content);
                    try {
                        // The errorCode from the client is only logged. The listener always
                        // receives 1 here, which sets these errors apart from 418 and
                        // STATUS_USER_MAPPING_FAILED.
                        listener.onError(1, errorMessage);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Error notifying listener of getFriend response", e);
                    }
                }
            });
        }
        catch (Exception e) {
            // This catches exceptions thrown synchronously by call() itself and reports them with
            // STATUS_USER_MAPPING_FAILED rather than 418.
            Log.e(TAG, e.getMessage());
            listener.onError(SocialUtil.STATUS_USER_MAPPING_FAILED, e.getMessage());
        }
    }
}

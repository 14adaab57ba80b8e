/*
 * Base for feed requests: each subclass supplies the method name, the body serialization and the
 * response parsing, and builds its JSON on top of toJson.
 */
package com.meldelix.sdk.msc.feeds.requests;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MSCRequest<T> {
    public static final String KEY_SOCIAL_NETWORK_ID = "snid";
    public static final String KEY_SOCIAL_NETWORK_USER_ID = "snuid";
    public static final String KEY_GAME_ID = "g";

    public String mSnid;
    public String mSnuid;
    public String mGameId;

    public abstract String toJsonString() throws JSONException;

    public abstract T parseResponse(String responseData);

    public abstract String getSgsMethod();


    public void setGameId(String gameId) {
        this.mGameId = gameId;
    }

    /**
     * putOpt skips null values, so a null snid or snuid is left out of the object instead of being
     * sent as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt(KEY_SOCIAL_NETWORK_ID, mSnid);
        json.putOpt(KEY_SOCIAL_NETWORK_USER_ID, mSnuid);
        return json;
    }
}

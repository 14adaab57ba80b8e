/*
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner. Like the real one it
 * answers on a thread of its own; the answers are made here from the session's token:
 * "me" gives an id and username derived from the token, "me/friends" and the
 * fql.query method a small list of friends of that id.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {

    private static final int FRIENDS = 3;

    private final Facebook mFacebook;

    public interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), listener);
    }

    /**
     * Unlike the real SDK, no HTTP request is sent, so onIOException, onFileNotFoundException and
     * onMalformedURLException are never called and the state passed is always null.
     */
    public void request(final String graphPath, final Bundle parameters, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(answer(graphPath, parameters), null);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), null);
                }
            }
        }.start();
    }

    /**
     * The context is ignored here, whereas the real SDK's logout uses it to clear the session's
     * cookies before asking the server to end the session.
     */
    public void logout(Context context, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                mFacebook.logout();
                listener.onComplete("true", null);
            }
        }.start();
    }

    private String answer(String graphPath, Bundle parameters) throws JSONException {
        if (!mFacebook.isSessionValid()) {
            return new JSONObject().put("error", new JSONObject()
                    .put("type", "OAuthException").put("message", "An active access token must be used")).toString();
        }
        long uid = 100000000000L + Math.abs((long) mFacebook.getAccessToken().hashCode());
        if ("me".equals(graphPath)) {
            return new JSONObject().put("id", Long.toString(uid)).put("username", "user" + uid).toString();
        }
        boolean fql = "fql.query".equals(parameters.getString("method"));
        boolean appUsers = fql && parameters.getString("query", "").contains("is_app_user=1");
        JSONArray friends = new JSONArray();
        for (int i = 1; i <= FRIENDS; i++) {
            long friendId = uid + (appUsers ? i : FRIENDS + i);
            JSONObject friend = new JSONObject().put("name", "Friend " + friendId);
            if (fql) {
                friend.put("uid", friendId).put("is_app_user", appUsers ? 1 : 0);
            } else {
                friend.put("id", Long.toString(friendId)).put("picture", "http://graph.facebook.example/" + friendId + "/picture");
            }
            friends.put(friend);
        }
        if (fql) {
            return friends.toString();
        }
        if ("me/friends".equals(graphPath)) {
            return new JSONObject().put("data", friends).toString();
        }
        return new JSONObject().put("error", new JSONObject().put("message", "Unknown path " + graphPath)).toString();
    }
}

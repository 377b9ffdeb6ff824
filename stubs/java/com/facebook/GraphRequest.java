// Stand-in for the Facebook SDK: the Graph API, answered on the main thread from users, app requests and feed posts kept in memory.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Paths: GET me (the "fields" asked for, default id,name), GET me/friends (the user's "friends"
 * field, up to "limit"), GET me/apprequests, GET me/feed, POST apprequests (one request
 * "<request>_<uid>" per id in "to"), POST me/feed (506 if identical to a kept post), DELETE <id>
 * of a request or post. No or expired token: 190; anything else: 100.
 */
public class GraphRequest {
    public interface Callback { void onCompleted(GraphResponse response); }

    public interface GraphJSONObjectCallback { void onCompleted(JSONObject object, GraphResponse response); }

    /**
     * Static, so users, requests and posts persist for the whole JVM and are shared by every
     * request; the SDK keeps no such store and reads from the Graph servers.
     */
    private static final Map<String, JSONObject> users = new HashMap<>(), requests = new LinkedHashMap<>(), posts = new LinkedHashMap<>();
    private static int lastId;

    private final AccessToken token;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken token, String path, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = path;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, HttpMethod.GET, response -> callback.onCompleted(response.getJSONObject(), response));
    }

    /** Keeps a signed-in user's profile fields. */
    public static void putUser(String id, Bundle fields) {
        // Not an SDK method: the LoginManager here calls it on a successful login result.
        try {
            users.put(id, json(fields).put("id", id));
        } catch(JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    /**
     * Returns nothing, where the SDK returns a GraphRequestAsyncTask; the answer is built only
     * when the main looper runs the posted task, so a test has to let that looper run to get the
     * callback.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response;
            try {
                response = answer(parameters == null ? new Bundle() : parameters);
            } catch(JSONException e) {
                throw new IllegalStateException(e);
            }
            if(callback != null) callback.onCompleted(response);
        });
    }

    private GraphResponse answer(Bundle p) throws JSONException {
        if(token == null || token.isExpired()) return new GraphResponse(null, new FacebookRequestError(190, token == null ? 0 : 463));
        String me = token.getUserId();
        JSONObject user = users.containsKey(me) ? users.get(me) : new JSONObject().put("id", me), o = new JSONObject();
        if(method == HttpMethod.GET && path.equals("me")) {
            for(String field : p.getString("fields", "id,name").split(",")) o.put(field, user.opt(field));
        }else if(method == HttpMethod.GET && path.equals("me/friends")) {
            JSONArray friends = user.optJSONArray("friends"), data = new JSONArray();
            int limit = p.containsKey("limit") ? Integer.parseInt(p.getString("limit")) : Integer.MAX_VALUE;
            for(int i = 0; friends != null && i < friends.length() && i < limit; i++) data.put(new JSONObject().put("id", friends.getString(i)));
            o.put("data", data);
        }else if(method == HttpMethod.GET && path.equals("me/apprequests")) {
            o.put("data", list(requests.values(), "to", me));
        }else if(method == HttpMethod.GET && path.equals("me/feed")) {
            o.put("data", list(posts.values(), "from", me));
        }else if(method == HttpMethod.POST && path.equals("apprequests") && p.getString("to") != null) {
            String id = String.valueOf(++lastId);
            JSONArray to = new JSONArray();
            for(String uid : p.getString("to").split(",")) {
                JSONObject request = json(p).put("id", id + "_" + uid).put("from", new JSONObject().put("id", me)).put("to", new JSONObject().put("id", uid));
                requests.put(request.getString("id"), request);
                to.put(uid);
            }
            o.put("request", id).put("to", to);
        }else if(method == HttpMethod.POST && path.equals("me/feed")) {
            JSONObject post = json(p).put("from", new JSONObject().put("id", me));
            String key = post.toString();
            if(posts.containsKey(key)) return new GraphResponse(null, new FacebookRequestError(506, 0));
            posts.put(key, post.put("id", me + "_" + ++lastId));
            o.put("id", post.getString("id"));
        }else if(method == HttpMethod.DELETE && (requests.remove(path) != null || posts.values().removeIf(q -> path.equals(q.optString("id"))))) {
            o.put("success", true);
        }else {
            return new GraphResponse(null, new FacebookRequestError(100, 0));
        }
        return new GraphResponse(o, null);
    }

    private static JSONArray list(Collection<JSONObject> all, String key, String uid) {
        JSONArray data = new JSONArray();
        for(JSONObject o : all) if(uid.equals(o.optJSONObject(key).optString("id"))) data.put(o);
        return data;
    }

    /** A Bundle as JSON, keys in order; a nested Bundle becomes an object. */
    private static JSONObject json(Bundle b) throws JSONException {
        JSONObject o = new JSONObject();
        for(String key : new TreeSet<>(b.keySet())) {
            Object value = b.get(key);
            o.put(key, value instanceof Bundle ? json((Bundle) value) : JSONObject.wrap(value));
        }
        return o;
    }
}

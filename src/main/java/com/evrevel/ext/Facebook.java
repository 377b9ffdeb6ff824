/*
 * Connects the native engine to the Facebook SDK. Each engine call switches to Activity.instance's
 * UI thread, stores the caller's profile slot in the singleton's pf, and starts a login or Graph
 * request. Results go back through the matching native on* method with that pf, plus an Error code
 * from onError. The login callback registered in the constructor reads pf when it fires, so a
 * later call that changes pf also changes who gets a pending login result. The activity must
 * forward onActivityResult here, or login results never reach that callback.
 */
package com.evrevel.ext;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrevel.igl.Activity;
import com.evrevel.igl.Helper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook {

    //native export
    public static native void onLogIn(int profile, long uid);
    public static native void onLogOut(int profile);
    /**
     * On failure, or when no valid token exists, uid is 0, the strings are null and both ages are
     * 0.
     */
    public static native void onGetProfile(int profile, long uid, String third_party_id, String first_name, String last_name, String email, String gender, int min_age, int max_age);
    /**
     * count always equals the array length, since both come from the same list.
     */
    public static native void onGetRequests(int profile, String[] request_ids, int count);
    public static native void onGetFriends(int profile, String[] friend_ids, int count);
    public static native void onDeleteRequest(int profile, int error);
    public static native void onPostRequest(int profile, int error);
    public static native void onNewsFeed(int profile, int error);

    final static String TAG = Facebook.class.getSimpleName();

    /**
     * Codes sent to the native callbacks. REOPEN is also used when a request ran without a valid
     * token.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Error {
        int NONE = 0;
        int CANCELLED = 1;
        int PERMISSIONS = 2;
        int RETRY = 3;
        int REOPEN = 4;
        int DUPLICATE = 5;
        int UNKNOWN = 6;
    }

    //Facebook API Error Codes
    private static final int FB_ERROR_DUPLICATE_POST = 506;
    private static final int FB_ERROR_API_SESSION = 102;
    private static final int FB_ERROR_ACCESS_TOKEN_EXPIRED = 190;
    private static final int FB_ERROR_API_PERMISSION_DENIED = 10;
    /**
     * Graph codes 200 to 299 inclusive count as permission errors; for example, code 230 maps to
     * PERMISSIONS.
     */
    private static final int FB_ERROR_API_PERMISSION_BEGIN = 200;
    private static final int FB_ERROR_API_PERMISSION_END = 299;

    private static final int FB_SUB_ERROR_INVALID_ACCESS_TOKEN = 467;
    private static final int FB_SUB_ERROR_EXPIRED = 463;

    /**
     * Turns a non-null response's error into an Error code. The category is checked first, so a
     * recoverable login error returns RETRY before any code test, and it also starts the SDK's
     * error resolution on the activity. Otherwise codes are tested in order: code 102 with sub 463
     * gives REOPEN, code 102 with sub 1 gives UNKNOWN, and code 5 with sub 3501 gives DUPLICATE.
     */
    private static int onError(GraphResponse response) {
        int error = Error.NONE;
        FacebookRequestError requestError = response.getError();
        if(requestError == null) {
            error = Error.NONE;
        }else {
            switch (requestError.getCategory()) {
                case LOGIN_RECOVERABLE:
                    {
                        error = Error.RETRY;
                        LoginManager.getInstance().resolveError(Activity.instance, response);
                        break;
                    }
                default:
                    {
                        int code = requestError.getErrorCode();
                        int sub = requestError.getSubErrorCode();
                        // error 5 with sub error 3501 is also reported as a duplicate
                        if((code == 5 && sub == 3501) || code == FB_ERROR_DUPLICATE_POST) {
                            error = Error.DUPLICATE;
                        }else if(code == FB_ERROR_API_PERMISSION_DENIED || (code >= FB_ERROR_API_PERMISSION_BEGIN && code <= FB_ERROR_API_PERMISSION_END)) {
                            error = Error.PERMISSIONS;
                        }else if(code == FB_ERROR_API_SESSION && (sub == 0 || sub == FB_SUB_ERROR_EXPIRED || sub == FB_SUB_ERROR_INVALID_ACCESS_TOKEN)) {
                            error = Error.REOPEN;
                        }else if(code == FB_ERROR_ACCESS_TOKEN_EXPIRED) {
                            error = Error.REOPEN;
                        }else {
                            error = Error.UNKNOWN;
                        }
                        break;
                    }
            }
        }
        return error;
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate at debug level. Lookup or digest
     * failures are ignored, and nothing is logged for them.
     */
    static void PrintKeyHash() {
        try {
            PackageInfo info = Helper.packageManager.getPackageInfo(Helper.packageName, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d(TAG, Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        } catch (NoSuchAlgorithmException ignored) {
        }
    }

    //Singleton
    private static Facebook instance = new Facebook();

    /**
     * Receives activity results through onActivityResult and passes them to the login callback
     * registered below.
     */
    private CallbackManager callbackManager;
    /**
     * Profile slot of the most recent call. A value of 0 turns login into a silent token refresh
     * and suppresses the login callbacks.
     */
    private int pf;

    /**
     * Runs once, from the static instance initializer, the first time the class is used. The
     * web-view-only behavior keeps login inside a web view.
     */
    private Facebook() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_VIEW_ONLY);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override public void onSuccess(LoginResult loginResult) {
                Helper.Log(TAG, "onSuccess");
                // A successful login is reported through onGetProfile rather than onLogIn, so the
                // engine gets the uid along with the profile.
                if(pf != 0) getProfile(pf);
            }

            @Override public void onCancel() {
                Helper.Log(TAG, "onCancel");
                // A uid of 0 tells the engine the login did not complete.
                if(pf != 0) onLogIn(pf, 0);
            }

            @Override public void onError(FacebookException exception) {
                Helper.Log(TAG, "onError");
                if(pf != 0) onLogIn(pf, 0);
            }
        });
    }

    /**
     * Must be called from the activity's onActivityResult for logins to finish.
     */
    public static void onActivityResult(int request, int result, Intent data) {
        instance.callbackManager.onActivityResult(request, result, data);
    }

    /**
     * Clears the token without notifying the engine. Later requests then find no token and report
     * REOPEN, or empty results.
     */
    public static void close() {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override public void run() {
                AccessToken.setCurrentAccessToken(null);
            }
        });
    }

    /**
     * With a nonzero pf this shows the login dialog for the given read permissions. With pf 0 it
     * only refreshes the token asynchronously, and no native callback comes from here.
     */
    public static void logIn(final String[] permissions, final int pf) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override public void run() {
                instance.pf = pf;
                if(pf != 0) {
                    LoginManager.getInstance().logInWithReadPermissions(Activity.instance, Arrays.asList(permissions));
                }else {
                    AccessToken.refreshCurrentAccessTokenAsync();
                }
            }
        });
    }

    public static void logOut(final int pf) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override public void run() {
                instance.pf = pf;
                LoginManager.getInstance().logOut();
                // The engine is told right after the SDK logout, on the UI thread.
                onLogOut(pf);
            }
        });
    }

    /**
     * Needs a current unexpired token; without one, onGetProfile gets zeros and nulls at once.
     */
    public static void getProfile(final int pf) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override public void run() {
                instance.pf = pf;
                AccessToken token = AccessToken.getCurrentAccessToken();
                if(token != null && !token.isExpired()) {
                    GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                        @Override public void onCompleted(JSONObject object, GraphResponse response) {
                            long uid = 0;
                            String third_party_id = null ,first_name = null ,last_name = null ,gender = null ,email = null ;
                            int min_age = 0 ,max_age = 0;
                            int error = onError(response);
                            // On an error, fields stay null and 0. Once a JSON body is present,
                            // each missing string becomes "", so the engine can tell a failure
                            // from an empty profile.
                            if(error == Error.NONE) {
                                JSONObject http = response.getJSONObject();
                                if(http != null) {
                                    // The id string is parsed as a long; a missing id gives 0.
                                    uid = Long.valueOf(http.optString("id", "0"));

                                    // isNull is true for both missing keys and JSON null, so
                                    // either case ends up as "".
                                    if(!http.isNull("third_party_id")) third_party_id = http.optString("third_party_id", "");
                                    if(third_party_id == null) third_party_id = "";

                                    if(!http.isNull("first_name")) first_name = http.optString("first_name", "");
                                    if(first_name == null) first_name = "";

                                    if(!http.isNull("last_name")) last_name = http.optString("last_name", "");
                                    if(last_name == null) last_name = "";

                                    if(!http.isNull("email")) email = http.optString("email", "");
                                    if(email == null) email = "";

                                    if(!http.isNull("gender")) gender = http.optString("gender", "");
                                    if(gender == null) gender = "";

                                    // A partial range such as {"min":21} yields min 21 and max 0.
                                    if(!http.isNull("age_range")) {
                                        JSONObject range = http.optJSONObject("age_range");
                                        if(range != null) {
                                            min_age = range.optInt("min", 0);
                                            max_age = range.optInt("max", 0);
                                        }
                                    }
                                }
                            }
                            onGetProfile(pf, uid, third_party_id, first_name, last_name, email, gender, min_age, max_age);
                        }
                    });
                    Bundle params = new Bundle();
                    // Lists the fields the me request must return.
                    params.putString("fields", "id,third_party_id,first_name,last_name,gender,age_range,email");
                    request.setParameters(params);
                    request.executeAsync();
                }else {
                    onGetProfile(pf, 0, null, null, null, null, null, 0, 0);
                }
            }
        });
    }

    /**
     * Without a token, or on an error, the engine gets an empty array with count 0.
     */
    public static void getRequests(final int pf) {
        request(pf, "me/apprequests", null, HttpMethod.GET, new GraphRequest.Callback() {
            @Override public void onCompleted(GraphResponse response) {
                List<String> ids = ids(response);
                onGetRequests(pf, ids.toArray(new String[0]), ids.size());
            }
        });
    }

    /**
     * count is sent as the Graph limit. With filter_requested set, friends [a,b,c] and filter_ids
     * [b] give [a,c] with count 2.
     */
    public static void getFriends(final int pf, final int count, final String[] filter_ids, final boolean filter_requested) {
        Bundle params = new Bundle();
        params.putString("limit", String.valueOf(count));
        request(pf, "me/friends", params, HttpMethod.GET, new GraphRequest.Callback() {
            @Override public void onCompleted(GraphResponse response) {
                List<String> ids = ids(response);
                if(filter_requested) ids.removeAll(Arrays.asList(filter_ids));
                onGetFriends(pf, ids.toArray(new String[0]), ids.size());
            }
        });
    }

    public static void deleteRequest(final int pf, final String request_id) {
        // The request id itself is the Graph path, and DELETE removes that request.
        request(pf, request_id, null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override public void onCompleted(GraphResponse response) {
                onDeleteRequest(pf, response == null ? Error.REOPEN : onError(response));
            }
        });
    }

    public static void postRequest(final int pf, String title, String message, String[] ids, String data, String action_type, long object_id) {
        Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("message", message);
        // Recipients are comma-joined, so ["1","2"] becomes "1,2".
        params.putString("to", TextUtils.join(",", ids));
        params.putString("data", data);
        params.putString("action_type", action_type);
        // object_id is sent as a decimal string.
        params.putString("object_id", String.valueOf(object_id));
        request(pf, "apprequests", params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override public void onCompleted(GraphResponse response) {
                onPostRequest(pf, response == null ? Error.REOPEN : onError(response));
            }
        });
    }

    public static void newsFeed(final int pf, String name, String caption, String description, String picture, String link) {
        Bundle params = new Bundle();
        params.putString("name", name);
        params.putString("caption", caption);
        params.putString("description", description);
        params.putString("picture", picture);
        params.putString("link", link);
        // Posts the story fields to the user's own feed.
        request(pf, "me/feed", params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override public void onCompleted(GraphResponse response) {
                onNewsFeed(pf, response == null ? Error.REOPEN : onError(response));
            }
        });
    }

    /**
     * Like getProfile: on the UI thread, sets pf and runs the request with the current unexpired
     * token; without one, the callback gets a null response at once.
     */
    private static void request(final int pf, final String path, final Bundle params, final HttpMethod method, final GraphRequest.Callback callback) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override public void run() {
                instance.pf = pf;
                AccessToken token = AccessToken.getCurrentAccessToken();
                if(token != null && !token.isExpired()) {
                    new GraphRequest(token, path, params, method, callback).executeAsync();
                }else {
                    // This runs synchronously on the UI thread, which is why callers map a null
                    // response to REOPEN.
                    callback.onCompleted(null);
                }
            }
        });
    }

    /**
     * The ids in the response's data array; none without a response or on error.
     */
    private static List<String> ids(GraphResponse response) {
        List<String> ids = new ArrayList<String>();
        // onError runs here too, so a recoverable login error still starts resolution even though
        // the caller only sees an empty list.
        JSONArray data = (response != null && onError(response) == Error.NONE) ? response.getJSONObject().optJSONArray("data") : null;
        // Each entry's id is read with optString, so an entry without an id adds "".
        for(int i = 0; data != null && i < data.length(); i++) ids.add(data.optJSONObject(i).optString("id"));
        return ids;
    }
}

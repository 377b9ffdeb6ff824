// Stand-in for the Facebook SDK: login and recovery are screens started for a result, and the result Intent plays the user.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A result of RESULT_OK with an "id" extra signs that user in: the other extras are the profile
 * fields (a Bundle extra becomes a JSON object), except "expires" (ms since the epoch, default 60
 * days on). RESULT_CANCELED without an "error" extra is a cancel; anything else is an error.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN", ACTION_RECOVER = "com.facebook.stub.RECOVER";
    public static final int REQUEST_CODE = 0xFB0;

    private static final LoginManager instance = new LoginManager();
    private LoginBehavior behavior;

    public static LoginManager getInstance() { return instance; }

    public void setLoginBehavior(LoginBehavior behavior) { this.behavior = behavior; }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        manager.registerCallback(REQUEST_CODE, (result, data) -> {
            if(result == Activity.RESULT_OK && data != null && data.hasExtra("id")) {
                Bundle fields = data.getExtras();
                AccessToken token = new AccessToken(String.valueOf(fields.get("id")), fields.getLong("expires", System.currentTimeMillis() + 5184000000L));
                fields.remove("expires");
                GraphRequest.putUser(token.getUserId(), fields);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }else if(result == Activity.RESULT_CANCELED && (data == null || !data.hasExtra("error"))) {
                callback.onCancel();
            }else {
                callback.onError(new FacebookException(data == null ? "login failed" : data.getStringExtra("error")));
            }
            return true;
        });
    }

    /** Starts the login screen: ACTION_LOGIN with the "permissions" asked for and the "behavior". */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)).putExtra("behavior", behavior), REQUEST_CODE);
    }

    public void logOut() { AccessToken.setCurrentAccessToken(null); }

    /** Starts the recovery screen: ACTION_RECOVER with the "error_code"; it answers like a login. */
    public void resolveError(Activity activity, GraphResponse response) {
        activity.startActivityForResult(new Intent(ACTION_RECOVER).putExtra("error_code", response.getError().getErrorCode()), REQUEST_CODE);
    }
}

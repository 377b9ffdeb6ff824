/*
 * Forwards the engine activity's lifecycle callbacks and activity results to the ext bridges.
 * Going up (create, start, resume), the superclass runs first and the bridges after it. Going down
 * (pause, stop, destroy), the bridges run first and the superclass last. Only the bridges each
 * callback names are told; Facebook, for example, hears only activity results.
 */
package com.evrevel.client;

import android.content.Intent;
import android.os.Bundle;

import com.evrevel.ext.Adjust;
import com.evrevel.ext.Facebook;
import com.evrevel.ext.GPGS;
import com.evrevel.ext.SuperSonic;
import com.evrevel.ext.Swrve;

/**
 * The launcher activity: the engine's activity, handing lifecycle and results on to the ext bridges.
 */
public class Activity extends com.evrevel.igl.Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SuperSonic.initListeners();
        GPGS.onCreate();
    }

    @Override protected void onStart() {
        super.onStart();
        GPGS.onStart(false);
    }

    @Override protected void onStop() {
        GPGS.onStop();
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        Adjust.onResume();
        Swrve.onResume();
        SuperSonic.onResume();
    }

    @Override protected void onPause() {
        Adjust.onPause();
        Swrve.onPause();
        SuperSonic.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        Swrve.onDestroy();
        super.onDestroy();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both bridges receive every result, and nothing here filters by request code. The tests
        // route the Facebook login code and 9001, the Play Games sign-in code, through this
        // method.
        Facebook.onActivityResult(requestCode, resultCode, data);
        GPGS.onActivityResult(requestCode, resultCode, data);
    }
}

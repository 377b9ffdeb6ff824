// Stand-in for the Facebook SDK: hands activity results to the callback registered for their request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public class CallbackManager {
    public interface Callback { boolean onActivityResult(int result, Intent data); }

    public static class Factory {
        public static CallbackManager create() { return new CallbackManager(); }
    }

    private final HashMap<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int request, Callback callback) { callbacks.put(request, callback); }

    public boolean onActivityResult(int request, int result, Intent data) {
        Callback callback = callbacks.get(request);
        return callback != null && callback.onActivityResult(result, data);
    }
}

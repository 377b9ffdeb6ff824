// Stand-in for the APK expansion downloader's client stub: binds the service and owns the client Messenger.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    void connect(Context context);
    void disconnect(Context context);
    Messenger getMessenger();
}

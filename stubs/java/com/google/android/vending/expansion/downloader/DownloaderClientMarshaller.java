// Stand-in for the APK expansion downloader's client side: starts the service when the main OBB file is missing and carries its state to the client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrevel.igl.Helper;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;
    private static final int MSG_STATE = 1;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return start(context, serviceClass);
    }
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return start(context, serviceClass);
    }
    /**
     * The notification PendingIntent or Intent is ignored here, whereas the library uses it for
     * the download notification; the only test is whether the file at Helper.getAPKExpansionPath()
     * exists, and otherwise the service is started and LVL_CHECK_REQUIRED is returned, never
     * DOWNLOAD_REQUIRED.
     */
    private static int start(Context context, Class<?> serviceClass) throws NameNotFoundException {
        if (new File(Helper.getAPKExpansionPath()).exists()) return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    /** Used by the service to report a state to a registered client Messenger. */
    public static void sendState(Messenger client, int state) {
        try {
            client.send(Message.obtain(null, MSG_STATE, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override public void handleMessage(Message msg) {
                    if (msg.what == MSG_STATE) client.onDownloadStateChanged(msg.arg1);
                }
            });
            private final ServiceConnection connection = new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }
                @Override public void onServiceDisconnected(ComponentName name) {}
            };
            private boolean bound;

            @Override public void connect(Context context) {
                if (!bound) bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }
            @Override public void disconnect(Context context) {
                if (bound) context.unbindService(connection);
                bound = false;
            }
            @Override public Messenger getMessenger() { return messenger; }
        };
    }
}

// Stand-in for the APK expansion downloader's service side: carries client requests to the service over its Messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    private static final int MSG_PAUSE = 1, MSG_CONTINUE = 2, MSG_FLAGS = 3, MSG_CLIENT = 4;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            private void send(int what, int arg, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg, 0);
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            @Override public void requestPauseDownload() { send(MSG_PAUSE, 0, null); }
            @Override public void requestContinueDownload() { send(MSG_CONTINUE, 0, null); }
            @Override public void setDownloadFlags(int flags) { send(MSG_FLAGS, flags, null); }
            @Override public void onClientUpdated(Messenger client) { send(MSG_CLIENT, 0, client); }
        };
    }

    /** The service's Messenger: hands each request to the service on the main looper. */
    public static Messenger CreateStub(final IDownloaderService service) {
        // The library returns an IStub that wraps this Messenger, while this stub returns the
        // Messenger itself.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PAUSE: service.requestPauseDownload(); break;
                    case MSG_CONTINUE: service.requestContinueDownload(); break;
                    case MSG_FLAGS: service.setDownloadFlags(msg.arg1); break;
                    case MSG_CLIENT: service.onClientUpdated(msg.replyTo); break;
                }
            }
        });
    }
}

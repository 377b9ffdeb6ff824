// Stand-in for the APK expansion DownloaderService: checks the licence against LicenseServer when started and reports states to its client; it downloads nothing.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    public abstract String getPublicKey();
    public abstract byte[] getSALT();
    public abstract String getAlarmReceiverClassName();

    @Override public IBinder onBind(Intent intent) { return mServiceMessenger.getBinder(); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        // A granted licence would still fail here: this stand-in has no download source.
        setState(LicenseServer.isLicensed(getPackageName())
                ? IDownloaderClient.STATE_FAILED_FETCHING_URL : IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) DownloaderClientMarshaller.sendState(mClient, state);
    }

    @Override public void requestPauseDownload() { setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST); }
    @Override public void requestContinueDownload() {
        if (mState == IDownloaderClient.STATE_PAUSED_BY_REQUEST) checkLicense();
    }
    /**
     * Flags are only stored here and never read, whereas the library honours
     * FLAGS_DOWNLOAD_OVER_CELLULAR when it decides whether to download over mobile data.
     */
    @Override public void setDownloadFlags(int flags) { mFlags = flags; }
    @Override public void onClientUpdated(Messenger client) {
        mClient = client;
        setState(mState);
    }
}

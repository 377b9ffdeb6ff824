// Stand-in for the APK expansion downloader's service interface.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();
    void requestContinueDownload();
    void setDownloadFlags(int flags);
    void onClientUpdated(Messenger client);
}

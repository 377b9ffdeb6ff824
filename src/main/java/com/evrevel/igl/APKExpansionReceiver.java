/*
 * Handles a broadcast by asking the expansion downloader library to start APKExpansionService when
 * expansion files still need downloading.
 */
package com.evrevel.igl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class APKExpansionReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    try {
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, APKExpansionService.class);
    } catch (PackageManager.NameNotFoundException e) {
      // A package lookup failure is only printed, so the broadcast ends without starting the
      // download service.
      e.printStackTrace();
    }
  }
}

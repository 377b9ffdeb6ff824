/*
 * Configures the expansion downloader service with the key and salt it uses for license checks,
 * and names APKExpansionReceiver as the receiver its alarms wake.
 */
package com.evrevel.igl;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class APKExpansionService extends DownloaderService
{
  // Public key of the publisher account, used for license checks
  public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  public static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  @Override
  public String getPublicKey()
  {
    return BASE64_PUBLIC_KEY;
  }

  @Override
  public byte[] getSALT()
  {
    return SALT;
  }

  @Override
  public String getAlarmReceiverClassName()
  {
    // The returned name routes alarm-driven wakeups back to APKExpansionReceiver, which starts
    // this service again only if downloading is still required.
    return APKExpansionReceiver.class.getName();
  }
}

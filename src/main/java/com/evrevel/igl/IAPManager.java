/*
 * Binds and unbinds the billing service through the static Activity.instance, so a start call
 * needs that instance set first. The bound flag stops a second bind and an unbind with no bind
 * behind it. The connection callbacks and onActivityResult only log.
 */
package com.evrevel.igl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the connection to the Play billing service while the activity lives. Nothing is bought here.
 */
public class IAPManager
{
  static final String TAG = IAPManager.class.getSimpleName();

  static boolean bound;

  static final ServiceConnection connection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      Helper.Log(TAG, "billing service connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      Helper.Log(TAG, "billing service disconnected");
    }
  };

  public static void startIInAppBillingService()
  {
    if(bound)
      return;
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Setting the package makes the intent explicit, which Android requires for bindService since
    // 5.0.
    intent.setPackage("com.android.vending");
    // Holds bindService's return value, so a failed bind leaves bound false and a later call tries
    // again.
    bound = Activity.instance.bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }

  public static void stopIInAppBillingService()
  {
    if(bound)
      Activity.instance.unbindService(connection);
    // Cleared even when nothing was bound, so calling stop twice does nothing the second time.
    bound = false;
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Helper.Log(TAG, "onActivityResult " + requestCode + " " + resultCode);
  }
}

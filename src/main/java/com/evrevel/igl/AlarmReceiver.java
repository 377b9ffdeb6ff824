/*
 * Hands each received broadcast, by class name, to NotificationService to run there, then marks
 * the broadcast result as OK.
 */
package com.evrevel.igl;

import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends android.content.BroadcastReceiver
{
  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    NotificationService.runIntentInService(context, intent, NotificationService.class.getName());
    setResult(Activity.RESULT_OK, null, null);
  }
}

/*
 * Stops the running upload when its notification is dismissed, by setting the listener's cancelled
 * flag and calling AutoSyncService.stopUpload.
 */
package com.lanbetec.cloud.sync.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationDismissedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {       int notificationId = intent.getExtras().getInt("notificationId");
    	FileUploadProgressListener.cancelled = true;
        AutoSyncService.stopUpload();
    }
}

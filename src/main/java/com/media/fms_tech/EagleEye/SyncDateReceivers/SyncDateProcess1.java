/*
 * Handles a date-sync broadcast by storing the received clock offset in the shared recording time
 * difference. It then logs the current and adjusted dates, recomputes the root directory name and
 * publishes the resulting main directory path as shared data.
 */
package com.media.fms_tech.EagleEye.SyncDateReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.media.fms_tech.EagleEye.FMSStorageManager;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.ManageSharedIntentData;
import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager;

import java.util.HashMap;

public class SyncDateProcess1 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("SyncDate","Got it");
        if(intent.getAction().equals("SYNC_DATE_INTENT"))
        {
            Log.e("SyncDate","Got it inside IF");
            // A missing extra defaults to 0, which means no shift.
            long timeDiffernce = intent.getLongExtra("syncDateDifference", 0);
            Log.e("syncDateDifference", Long.toString(timeDiffernce));
            ParentRecordingServicesManager.TIME_DIFFERENCE = timeDiffernce;
            // For example, an offset of 3600000 ms makes the second date one hour after the first.
            String msg = "Date (" + LogExecutor.getFormattedDate(System.currentTimeMillis()) + ") has synced to become Date(" + LogExecutor.getFormattedDate(System.currentTimeMillis()+timeDiffernce) + ")";
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO,SyncDateProcess1.class.getSimpleName(),"onReceive()",null,msg);
            Log.e("SyncDate",msg);
            // This runs after TIME_DIFFERENCE is set, and getMainDirectory is read only after it,
            // so the published path is the recomputed one.
            FMSStorageManager.setRootDirectoryName(true);
            HashMap<String, ManageSharedIntentData.Pair> rootDir = new HashMap<>();
            // The Pair stores the path together with its type, String.class.
            rootDir.put("RootDirectory",new ManageSharedIntentData.Pair(FMSStorageManager.getMainDirectory(), String.class));
            ManageSharedIntentData.updateSharedData(SyncDateProcess1.class,rootDir);

        }
    }
}

/*
 * Handles the same sync broadcast in a lighter way: it stores the offset in the shared recording
 * time difference and reapplies the root directory name, without logging through LogExecutor or
 * publishing shared data.
 */
package com.media.fms_tech.EagleEye.SyncDateReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.media.fms_tech.EagleEye.FMSStorageManager;
import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager;

public class SyncDateProcess2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("SyncDate","Got it");
        if(intent.getAction().equals("SYNC_DATE_INTENT"))
        {
            Log.e("SyncDate","Got it inside IF");
            // An absent extra gives 0, which leaves times unshifted.
            long timeDiffernce = intent.getLongExtra("syncDateDifference", 0);
            Log.e("syncDateDifference", Long.toString(timeDiffernce));
            ParentRecordingServicesManager.TIME_DIFFERENCE = timeDiffernce;
            FMSStorageManager.setRootDirectoryName(true);

        }
    }
}

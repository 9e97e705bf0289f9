/*
 * Reacts to headset state broadcasts by pausing playback only on a real unplug. It reads the
 * integer "state" extra. A value of 1 records that a headset is in. A value of 0 sends a pause
 * action to MediaPlayerService only if a plug-in was recorded earlier, and then clears that
 * record.
 */
package com.selmevel.relaxingnaturesounds.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selmevel.relaxingnaturesounds.service.MediaPlayerService;

public class NoisyMusicReciever extends BroadcastReceiver {
    /**
     * Static, so the plugged state is shared by every instance of this receiver. It starts false,
     * so an unplug report with no earlier plug-in is ignored.
     */
    private static boolean isHeadSetPluged = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        // We need to pause music only when headset is actually unplugged from phone.

        switch (intent.getIntExtra("state", -1)){
            case 0:
                if(isHeadSetPluged){
                    // Headset is unplugged
                    Log.d("NoisyMusicReciever", "Headset is unplugged");
                    Intent headsetIntent = new Intent(context, MediaPlayerService.class);
                    headsetIntent.setAction("com.selmevel.lofi.action.pause.noisy");
                    // From Android O, starting a service while the app is in the background
                    // requires startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (context != null) {
                            context.startForegroundService(headsetIntent);
                        }
                    } else {
                        context.startService(headsetIntent);
                    }
                    isHeadSetPluged = false;
                }
                break;
            case 1:
                // Headset is plugged in
                Log.d("NoisyMusicReciever", "Headset is plugged");
                isHeadSetPluged = true;
                break;
            default:
                // A missing "state" extra yields -1 and lands here, leaving the flag unchanged.
                Log.d("NoisyMusicReciever", "I have no idea what the headset state is");
        }

    }
}

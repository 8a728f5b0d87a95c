package com.hn.df.decode.scaning.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class SoundHelper {

    public static void playSystemNotification(Context ctx) {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(ctx, notification);
        // null when no default notification sound resolves (e.g. set to none)
        if (r != null) {
            r.play();
        }
    }
}

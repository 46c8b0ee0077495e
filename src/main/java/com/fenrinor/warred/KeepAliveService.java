/*
 * A started foreground service that keeps the process running while the app is in the background
 * by posting an ongoing, low-priority notification that opens MainActivity when tapped. It cannot
 * be bound. When the task is swiped away from recents, it leaves the foreground, removes the
 * notification and stops itself.
 */
package com.fenrinor.warred;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

// Keeps Fenrinor running (foreground service) when the app is backgrounded.
// When the user swipes the app away, we stop ourselves.
public class KeepAliveService extends Service {
    private static final String CH = "fenrinor_keepalive";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH, "Fenrinor", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // FLAG_IMMUTABLE exists from API 23, and API 31+ requires a mutability flag on every
        // PendingIntent.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE
                : 0;
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flag);
        Notification n = new NotificationCompat.Builder(this, CH)
                .setContentTitle("Fenrinor")
                .setContentText("Online - swipe the app away to disconnect")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build();
        // startForeground needs a nonzero notification id.
        startForeground(1, n);
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}

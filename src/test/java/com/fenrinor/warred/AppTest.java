/*
 * Robolectric tests of the app's start-up wiring and of the keep-alive service. The first test
 * runs MainActivity through its full start-up lifecycle. It checks that the plugin can be reached
 * by its JS name and that a start of KeepAliveService was requested. The second test creates the
 * service on its own and starts it, then inspects the low-importance channel and the ongoing
 * foreground notification it posts. It then removes the task and checks that the service leaves
 * the foreground, removes the notification and stops itself.
 */
package com.fenrinor.warred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startLoadsAudioRouteAndStartsKeepAlive() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getPlugin("AudioRoute") instanceof AudioRoute);
        // The activity only requests the service start; Robolectric records the intent instead of
        // running the service, so it is read back here.
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void keepAliveShowsOngoingNotificationUntilTaskRemoved() {
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class).create().get();
        // The call passes a null intent, flags 0 and start id 1; START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));

        NotificationManager nm = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel("fenrinor_keepalive");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertFalse(channel.canShowBadge());

        ShadowService shadow = shadowOf(service);
        assertEquals(1, shadow.getLastForegroundNotificationId());
        Notification n = shadow.getLastForegroundNotification();
        assertEquals("fenrinor_keepalive", n.getChannelId());
        assertEquals("Fenrinor", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Online - swipe the app away to disconnect", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onTaskRemoved(null);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
        assertTrue(shadow.isStoppedBySelf());
    }
}

package com.lanmedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanmedexTest {

    @Test
    public void startLoadsTheStartPageAndPostsTheNotification() {
        Page page = new Page(true, true);

        assertEquals(Page.START_URL, shadowOf(page.webView).getLastLoadedUrl());
        NotificationManager notifications = (NotificationManager) page.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(99);
        assertEquals("Lanmedex", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}

/*
 * Checks start-up, Init, a scan sighting reaching the page, the bridge's handling of an unknown
 * command, and what back and destroy leave behind. Each test builds a Page, which launches the
 * activity with Bluetooth LE present or absent, and reads the page's side back as the accumulated
 * JavaScript calls the app queued, matched with contains.
 */
package com.lanmedex.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanmedexTest {
    private Page page;

    /**
     * Destroying the activity also ends the scan loop's thread, so it cannot run into the next
     * test; the field is null when a test keeps its Page in a local.
     */
    @After
    public void close() {
        if (page != null) page.close();
    }

    @Test
    public void startLoadsTheStartPageAndPostsTheNotification() {
        page = new Page(true, true);

        assertEquals(Page.START_URL, shadowOf(page.webView).getLastLoadedUrl());
        // 99 is the id under which the notification is looked up here and again after back and
        // destroy.
        Notification notification = shadowOf(notifications()).getNotification(99);
        assertEquals("Lanmedex", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void startWithoutBluetoothLeWarnsAndStillLoadsTheStartPage() {
        page = new Page(false, true);

        assertEquals(Page.START_URL, shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("Bluetooth / Bluetooth Low Energy is NOT SUPPORTED, Lanmedex app will not be able to sync with your Lanmedex"));
    }

    @Test
    public void initStartsAndBindsTheServiceAndGivesThePageTheOAuthKey() throws Exception {
        page = new Page(true, true);

        // The single argument is the list of service UUIDs, here empty; send returns everything
        // received so far, so the callback may sit among earlier messages.
        String received = page.send("Init", "[[]]");

        assertEquals(LanmedexService.class.getName(),
                shadowOf(page.application).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(page.application).getBoundServiceConnections().isEmpty());
        assertTrue(received, received.contains("BlePlugin.OauthCallback('YOUR_LANMEDEX_OAUTH_KEY','YOUR_LANMEDEX_OAUTH_SECRET');"));
    }

    @Test
    public void aDeviceThatTheScanSeesReachesThePage() throws Exception {
        page = new Page(true, true);
        page.send("Init", "[[]]");

        // Fires the scan callback by hand as the Bluetooth stack would: RSSI -60, empty
        // advertising record; the page gets all three values as strings.
        page.scan().onLeScan(page.device(Page.ADDRESS, "orb-f-12345"), -60, new byte[0]);

        String received = page.received();
        assertTrue(received, received.contains("BlePlugin.BleDeviceFound('" + Page.ADDRESS + "','orb-f-12345','-60');"));
    }

    @Test
    public void initSkipsAMalformedServiceUuidAndStillScans() throws Exception {
        page = new Page(true, true);

        // The first entry is not a UUID; Init must still start the LE scan, which scan() waits up
        // to ten seconds for.
        page.send("Init", "[[\"not-a-uuid\", \"0000180d-0000-1000-8000-00805f9b34fb\"]]");

        assertNotNull(page.scan());
    }

    @Test
    public void anUnknownCommandRunsNothingAndTheNextCommandIsAnswered() throws Exception {
        page = new Page(true, true);
        page.send("GetStreamingData", "[\"A\"]");

        // No command has this name: it must leave nothing for the page and must not hold up the
        // bridge, as the answer to C shows.
        page.send("GetStreamngData", "[\"B\"]");
        String received = page.send("GetStreamingData", "[\"C\"]");

        assertTrue(received, received.contains("BlePlugin.SendStreamingData('A','');"));
        assertFalse(received, received.contains("'B'"));
        assertTrue(received, received.contains("BlePlugin.SendStreamingData('C','');"));
    }

    @Test
    public void backKeepsTheAppAndItsNotification() {
        page = new Page(true, true);

        page.app.onBackPressed();

        assertFalse(page.app.isFinishing());
        assertNotNull(shadowOf(notifications()).getNotification(99));
    }

    @Test
    public void destroyRemovesTheNotificationStopsTheServiceAndEndsTheScan() throws Exception {
        // A local rather than the field, so the field stays null and @After does not destroy the
        // activity a second time.
        Page page = new Page(true, true);
        page.send("Init", "[[]]");
        page.scan();

        page.close();

        assertNull(shadowOf(notifications()).getNotification(99));
        assertEquals(LanmedexService.class.getName(), shadowOf(page.application).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(page.adapter).getLeScanCallbacks().isEmpty());
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

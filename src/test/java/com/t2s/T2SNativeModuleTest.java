/*
 * Robolectric tests of the React Native module that posts live-order notifications, calling it the
 * way a React Native host would. setUp builds a resumed activity and a React context bound to it,
 * then takes the module from its package. Each test passes orders as a JSON array text and reads
 * the result from a RecordingPromise. Posted notifications are checked through the shadow
 * notification manager and by inflating their RemoteViews, and saved order statuses through the
 * stored status map keyed by order id.
 */
package com.t2s;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.t2s.model.LiveOrderData;
import com.t2s.nativesupport.module.T2SNativeModule;
import com.t2s.nativesupport.module.T2SNativePackage;
import java.util.HashMap;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class T2SNativeModuleTest {
    private Activity activity;
    private ReactApplicationContext reactContext;
    private T2SNativeModule module;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Makes the activity the context's current activity, which the permission request and the
        // string resource lookup need.
        reactContext.onHostResume(activity);
        // Assumes the module is the package's first native module; the cast fails otherwise.
        module = (T2SNativeModule) new T2SNativePackage().createNativeModules(reactContext).get(0);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Builds one order as JSON with the store and a total duration of 900 fixed; status texts
     * follow the status, e.g. status 2 gives "small 2" and "expanded 2".
     */
    private static String order(long id, String type, String status, int duration) {
        return "{\"orderId\":" + id + ",\"storeId\":7,\"storeName\":\"Corner Pizza\",\"orderType\":\"" + type
                + "\",\"orderMode\":\"online\",\"statusCode\":\"" + status + "\",\"smallStatusTxt\":\"small " + status
                + "\",\"expandedStatusTxt\":\"expanded " + status + "\",\"duration\":" + duration
                + ",\"totalDuration\":900,\"deliveryTime\":\"18:45\",\"placedOn\":\"18:30\"}";
    }

    /**
     * Wraps the orders into one JSON array, e.g. two orders give [a,b], so one call can post
     * several notifications.
     */
    private RecordingPromise trigger(String... orders) {
        RecordingPromise p = new RecordingPromise();
        module.triggerLiveOrderPushNotification("[" + String.join(",", orders) + "]", p);
        return p;
    }

    /**
     * Inflates the notification's RemoteViews into real views so their text, progress and timer
     * can be read.
     */
    private View apply(android.widget.RemoteViews views) {
        return views.apply(activity, new FrameLayout(activity));
    }

    /**
     * Builds the order object directly, for checks that skip JSON parsing.
     */
    private static LiveOrderData data(long id, String type, String status) {
        return new LiveOrderData(id, 7, "Corner Pizza", type, "online", status, "s", "e", 10, 20, "18:45", "18:30");
    }

    @Test
    public void moduleIsReachedThroughThePackageUnderItsName() {
        assertEquals("T2SNativeModule", module.getName());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist right after setUp, before any notification was posted.
        assertNotNull(nm.getNotificationChannel("live_order_tracking"));
    }

    @Test
    public void isPermissionEnabledResolvesGrantedState() {
        RecordingPromise denied = new RecordingPromise();
        module.isPermissionEnabled(Manifest.permission.POST_NOTIFICATIONS, denied);
        // Robolectric grants nothing by default, so the unrequested permission resolves false.
        assertEquals(false, denied.value);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RecordingPromise granted = new RecordingPromise();
        module.isPermissionEnabled(Manifest.permission.POST_NOTIFICATIONS, granted);
        assertEquals(true, granted.value);

        RecordingPromise none = new RecordingPromise();
        module.isPermissionEnabled(null, none);
        // A null permission still resolves false rather than rejecting.
        assertEquals(false, none.value);
    }

    @Test
    public void checkAndEnablePermissionRequestsWithCode112() {
        RecordingPromise p = new RecordingPromise();
        module.checkAndEnablePermission(Manifest.permission.POST_NOTIFICATIONS, p);
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The promise resolves right after the request is made, without waiting for the user's
        // answer.
        assertEquals("Success", p.value);
    }

    @Test
    public void liveOrdersPostCountDownNotificationWithProgressAndDeepLink() {
        RecordingPromise p = trigger(order(1001, "delivery", "2", 300));
        assertEquals(true, p.value);

        // The notification id is the order id.
        Notification n = notifications.getNotification(1001);
        assertEquals("live_order_tracking", n.getChannelId());
        assertEquals(R.layout.notification_small, n.contentView.getLayoutId());
        assertEquals(R.layout.notification_large, n.bigContentView.getLayoutId());
        View big = apply(n.bigContentView);
        assertEquals("expanded 2", ((TextView) big.findViewById(R.id.order_info)).getText().toString());
        ProgressBar progress = big.findViewById(R.id.order_progress);
        assertEquals(900, progress.getMax());
        // With totalDuration 900 and duration 300, progress is 900 - 300 = 600 on a maximum of
        // 900.
        assertEquals(600, progress.getProgress());
        assertTrue(((Chronometer) big.findViewById(R.id.timer)).isCountDown());
        assertEquals("https://orders.example/orderstatus/1001/7/Corner Pizza",
                shadowOf(n.contentIntent).getSavedIntent().getData().toString());
        // The status is saved as text under the order id as text.
        assertEquals("2", getOrderIdHashMap(activity).get("1001"));
    }

    @Test
    public void shortDurationCountsUpWithoutProgress() {
        // A duration of 1 second, unlike 300, gives a timer that counts up and a progress of 0.
        trigger(order(1003, "delivery", "3", 1));
        Notification n = notifications.getNotification(1003);
        assertEquals(R.layout.notification_small, n.contentView.getLayoutId());
        View small = apply(n.contentView);
        assertFalse(((Chronometer) small.findViewById(R.id.timer)).isCountDown());
        assertEquals(0, ((ProgressBar) apply(n.bigContentView).findViewById(R.id.order_progress)).getProgress());
    }

    @Test
    public void finalStatusUpdatesTheNotificationAndAnUnknownOneCancelsIt() {
        trigger(order(1005, "delivery", "1", 300));
        assertNotNull(notifications.getNotification(1005));
        // The same order id with final status 5 replaces notification 1005 in place with the final
        // layouts.
        trigger(order(1005, "delivery", "5", 0));
        Notification n = notifications.getNotification(1005);
        assertEquals(R.layout.notification_small_final, n.contentView.getLayoutId());
        assertEquals("expanded 5", ((TextView) apply(n.bigContentView).findViewById(R.id.order_final)).getText().toString());
        assertEquals("5", getOrderIdHashMap(activity).get("1005"));

        trigger(order(1006, "collection", "3", 0));
        assertEquals(R.layout.notification_large_final, notifications.getNotification(1006).bigContentView.getLayoutId());
        // Status 9 is not a known status: the posted notification is cancelled and the saved
        // status stays 3.
        trigger(order(1006, "collection", "9", 0));
        assertNull(notifications.getNotification(1006));
        assertEquals("3", getOrderIdHashMap(activity).get("1006"));
    }

    @Test
    public void clearAllCancelsNotificationsAndStoredStatuses() {
        // Two orders in one array give two notifications.
        trigger(order(1, "delivery", "0", 300), order(2, "delivery", "1", 300));
        assertEquals(2, notifications.size());
        RecordingPromise p = new RecordingPromise();
        module.clearAllNotificationsData(p);
        assertEquals(true, p.value);
        assertEquals(0, notifications.size());
        assertTrue(getOrderIdHashMap(activity).isEmpty());
    }

    @Test
    public void codePushKeyResolvesTheStringResourceAndRejectsWithoutActivity() {
        RecordingPromise p = new RecordingPromise();
        module.getCodePushConfigKey(p);
        assertEquals(activity.getString(R.string.CodePushDeploymentKey), p.value);

        // Destroying the host leaves no current activity, so the key lookup rejects with this code
        // instead of resolving.
        reactContext.onHostDestroy();
        RecordingPromise noActivity = new RecordingPromise();
        module.getCodePushConfigKey(noActivity);
        assertEquals("Code Push Key Error", noActivity.code);
    }

    @Test
    public void statusRulesAllowKnownStatusesAndStatusThreeForDeliveryAndCollectionOnly() {
        Context c = activity;
        for (String status : new String[] {"0", "1", "2", "2.5", "3.5", "4", "4.1", "5"}) {
            assertTrue(status, NotificationUtils.INSTANCE.canTriggerPushNotification(c, data(10, "collection", status)));
        }
        // Statuses are compared as text: "2.5" passes above, but "2.50" fails, as does the unknown
        // "9".
        for (String status : new String[] {"9", "2.50"}) {
            assertFalse(status, NotificationUtils.INSTANCE.canTriggerPushNotification(c, data(11, "delivery", status)));
        }
        // Status 3 passes only for delivery and collection orders; dine-in is refused.
        assertTrue(NotificationUtils.INSTANCE.canTriggerPushNotification(c, data(12, "delivery", "3")));
        assertTrue(NotificationUtils.INSTANCE.canTriggerPushNotification(c, data(13, "collection", "3")));
        assertFalse(NotificationUtils.INSTANCE.canTriggerPushNotification(c, data(14, "dine-in", "3")));

        HashMap<String, String> stored = getOrderIdHashMap(c);
        // The check also saves statuses it lets through: order 10 keeps the loop's last status, 5,
        // while refused orders 11 and 14 are not saved.
        assertEquals("5", stored.get("10"));
        assertEquals("3", stored.get("12"));
        assertEquals("3", stored.get("13"));
        assertFalse(stored.containsKey("11") || stored.containsKey("14"));
    }

    private static HashMap<String, String> getOrderIdHashMap(Context c) {
        return OrderIdHashMapKt.getOrderIdHashMap(c);
    }
}

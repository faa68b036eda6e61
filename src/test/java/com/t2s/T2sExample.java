/*
 * Runs the live-order module once under Robolectric and prints every result instead of asserting,
 * so an orders file can be tried by hand. It plays the React Native host: it builds a resumed
 * activity and a context bound to it, and takes the package's first native module. It then calls
 * the permission check, the permission request, the code-push key lookup and the live-order
 * trigger in that order. It prints each posted notification's channel, layouts, texts and link,
 * plus the active ids and saved statuses, then clears all notification data and prints what is
 * left.
 */
package com.t2s;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.t2s.nativesupport.module.T2SNativeModule;
import com.t2s.nativesupport.module.T2SNativePackage;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the app module: does the React Native host's part (its JavaScript can't run here).
 * mvn -B -ntp test -Dtest=T2sExample -Dorders=src/test/resources/examples/live_orders.json
 */
@RunWith(RobolectricTestRunner.class)
public class T2sExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.onHostResume(activity);
        T2SNativeModule module = (T2SNativeModule) new T2SNativePackage().createNativeModules(reactContext).get(0);
        // The orders JSON is read as UTF-8 from the file named by the orders system property, else
        // from the default example; a missing file fails the run.
        String payload = new String(Files.readAllBytes(Paths.get(
                System.getProperty("orders", "src/test/resources/examples/live_orders.json"))), "UTF-8");

        RecordingPromise p = new RecordingPromise();
        module.isPermissionEnabled(android.Manifest.permission.POST_NOTIFICATIONS, p);
        // Printing the promise uses RecordingPromise's text: pending, resolved with a value, or
        // rejected with code and message.
        System.out.println("isPermissionEnabled(POST_NOTIFICATIONS): " + p);
        p = new RecordingPromise();
        module.checkAndEnablePermission(android.Manifest.permission.POST_NOTIFICATIONS, p);
        System.out.println("checkAndEnablePermission(POST_NOTIFICATIONS): " + p + ", request code "
                + shadowOf(activity).getLastRequestedPermission().requestCode);
        p = new RecordingPromise();
        module.getCodePushConfigKey(p);
        System.out.println("getCodePushConfigKey: " + p);
        p = new RecordingPromise();
        module.triggerLiveOrderPushNotification(payload, p);
        System.out.println("triggerLiveOrderPushNotification: " + p);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Each RemoteViews is inflated into a throwaway parent so its texts can be collected.
            View small = n.contentView.apply(activity, new FrameLayout(activity));
            View big = n.bigContentView.apply(activity, new FrameLayout(activity));
            // Layout ids are printed by resource entry name, such as notification_small, and the
            // link is the data uri of the intent saved in the content PendingIntent.
            System.out.println("  notification channel=" + n.getChannelId()
                    + " small=" + activity.getResources().getResourceEntryName(n.contentView.getLayoutId()) + texts(small)
                    + " large=" + activity.getResources().getResourceEntryName(n.bigContentView.getLayoutId()) + texts(big)
                    + " link=" + shadowOf(n.contentIntent).getSavedIntent().getData());
        }
        System.out.println("  ids posted: " + java.util.Arrays.toString(
                java.util.Arrays.stream(nm.getActiveNotifications()).mapToInt(s -> s.getId()).toArray()));
        System.out.println("  stored statuses: " + OrderIdHashMapKt.getOrderIdHashMap(activity));
        p = new RecordingPromise();
        module.clearAllNotificationsData(p);
        System.out.println("clearAllNotificationsData: " + p + ", notifications left "
                + shadowOf(nm).size() + ", stored statuses " + OrderIdHashMapKt.getOrderIdHashMap(activity));
    }

    /**
     * Collects the text of every TextView under the view, depth first, each in single quotes; e.g.
     * two TextViews a and b give 'a' 'b'.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(" '").append(((TextView) v).getText()).append("'");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}

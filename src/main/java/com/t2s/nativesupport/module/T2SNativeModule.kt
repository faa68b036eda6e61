/*
 * Exposes permission checks, live order notifications, notification clearing and a config key
 * lookup to React Native JavaScript. triggerLiveOrderPushNotification parses a JSON list of
 * LiveOrderData and hands each item to showLiveOrderNotification. That method picks RemoteViews
 * layouts by status code, adds a timer and progress bar, then posts or cancels a notification
 * keyed by the order id. Most methods depend on currentActivity, and
 * triggerLiveOrderPushNotification and clearAllNotificationsData resolve true even when they
 * throw.
 */
package com.t2s.nativesupport.module

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.t2s.NotificationUtils
import com.t2s.R
import com.t2s.clearAllOrderHashMapData
import com.t2s.model.LiveOrderData

/**
 * Registered with React Native under the name from getName; currentActivity is null when no
 * activity is attached, and each `!!` on it then throws into the surrounding catch.
 */
class T2SNativeModule internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  @ReactMethod
  fun isPermissionEnabled(permissionItemKey : String?, callback: Promise) {
    // A null key fails the `!!` inside the try, so the promise resolves false rather than
    // rejecting.
    try {
      if (ContextCompat.checkSelfPermission(reactApplicationContext, permissionItemKey!!) == PackageManager.PERMISSION_GRANTED) {
        callback.resolve(true)
      } else {
        callback.resolve(false)
      }
    } catch (e: Exception) {
      callback.resolve(false)
    }
  }

  @ReactMethod
  fun checkAndEnablePermission(permissionItemKey : String,callback: Promise) {
    // Below TIRAMISU the promise resolves at once without a request; at TIRAMISU or above it
    // resolves once the request is made, and rejects when the request throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        // requestPermissions returns without waiting, so "Success" only means the request was
        // sent, not that the user granted it; a null currentActivity lands in the reject branch.
        ActivityCompat.requestPermissions(currentActivity!!, arrayOf(permissionItemKey), 112)
        callback.resolve("Success")
      } catch (e: Exception) {
        callback.reject("ERROR", e.localizedMessage)
      }
    } else {
      callback.resolve("Success")
    }
  }

  @ReactMethod
  fun triggerLiveOrderPushNotification(notificationListPayload : String,callback: Promise) {
    try {
      // Before Android O nothing is posted, but the promise still resolves true.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        callback.resolve(true)
        return;
      }
      // A TypeToken subclass keeps the List<LiveOrderData> element type, which a plain class
      // literal would lose to erasure.
      val listType = object : TypeToken<List<LiveOrderData>>() {}.type
      val liveOrderNotificationList = Gson().fromJson<List<LiveOrderData>>(notificationListPayload, listType)

      for ( liveOrderData in liveOrderNotificationList) {
        // If this throws for one item, the loop stops and the remaining items are never shown.
        val notificationManager = currentActivity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        showLiveOrderNotification(liveOrderData, notificationManager)
      }
      callback.resolve(true)
    } catch (e: Exception) {
      // Any failure, malformed JSON included, still resolves true.
      callback.resolve(true)
    }
  }

  @ReactMethod
  fun clearAllNotificationsData(callback: Promise) {
    try {
      // Cancel all notifications
      val notificationManager = currentActivity!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // Notifications are cancelled before the stored order data is cleared; if cancelAll throws,
      // clearAllOrderHashMapData is skipped but the promise still resolves true.
      notificationManager.cancelAll()
      clearAllOrderHashMapData(currentActivity!!)
      callback.resolve(true)
    } catch (e: Exception) {
      callback.resolve(true)
    }
  }

  @ReactMethod
  fun getCodePushConfigKey(callback: Promise) {
    try {
      // Rejects when there is no activity or the string resource cannot be read.
      callback.resolve(currentActivity!!.resources.getString(R.string.CodePushDeploymentKey))
    } catch (e: Exception) {
      callback.reject("Code Push Key Error", e)
    }
  }

  /**
   * The views built first remain in use for unmatched status codes, and for status "3" with an
   * orderType other than "delivery" or "collection"; in those cases no status image is set.
   */
  fun showLiveOrderNotification(liveOrderData: LiveOrderData, notificationManager : NotificationManager){
    var smallRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_small)
    var largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large)
    // When canTriggerPushNotification returns false, the order's existing notification is
    // cancelled instead of updated.
    if(NotificationUtils.canTriggerPushNotification( currentActivity!!,liveOrderData )){
      // Status codes are compared as strings, so "2.5" or "4.1" must match exactly; codes "3"
      // (collection), "3.5", "4", "4.1" and "5" switch to the final layouts, which also fill
      // order_final.
      when (liveOrderData.statusCode) {
        "0","1" -> {
          smallRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_small)
          largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large)
          smallRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_placed_order)
          largeRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_placed_order)
        }
        "2","2.5" -> {
          smallRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_small)
          largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large)
          smallRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_order_preparing)
          largeRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_order_preparing)
        }
        "3" -> {
          if(liveOrderData.orderType  == "delivery"){
            smallRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_small)
            largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large)
            smallRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_delivering)
            largeRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_delivering)
          }
          if(liveOrderData.orderType  == "collection"){
            smallRemoteView = RemoteViews(
              currentActivity!!.packageName,
              R.layout.notification_small_final
            )
            largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large_final)
            smallRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_ready_to_collect)
            smallRemoteView.setTextViewText(R.id.order_final, liveOrderData.expandedStatusTxt)
            largeRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_ready_to_collect)
            largeRemoteView.setTextViewText(R.id.order_final, liveOrderData.expandedStatusTxt)
          }
        }
        "3.5","4" -> {
          smallRemoteView = RemoteViews(
            currentActivity!!.packageName,
            R.layout.notification_small_final
          )
          largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large_final)
          smallRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_order_collected)
          smallRemoteView.setTextViewText(R.id.order_final, liveOrderData.expandedStatusTxt)
          largeRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_order_collected)
          largeRemoteView.setTextViewText(R.id.order_final, liveOrderData.expandedStatusTxt)
        }
        "4.1","5" -> {
          smallRemoteView = RemoteViews(
            currentActivity!!.packageName,
            R.layout.notification_small_final
          )
          largeRemoteView = RemoteViews(currentActivity!!.packageName, R.layout.notification_large_final)
          smallRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_order_cancelled)
          // For these codes the small view shows smallStatusTxt in order_final, while the large
          // view shows expandedStatusTxt.
          smallRemoteView.setTextViewText(R.id.order_final, liveOrderData.smallStatusTxt)
          largeRemoteView.setImageViewResource(R.id.order_status_image, R.drawable.ic_order_cancelled)
          largeRemoteView.setTextViewText(R.id.order_final, liveOrderData.expandedStatusTxt)
        }
      }

      // duration is in seconds and becomes milliseconds for the chronometer base; with duration 1
      // the base is 1000 ms ahead of now and the chronometer is not started, so it shows a fixed
      // value.
      if (liveOrderData.duration <= 1) {
        smallRemoteView.setChronometer(
          R.id.timer,
          SystemClock.elapsedRealtime() + liveOrderData.duration * 1000,
          "%s - " + liveOrderData.smallStatusTxt,
          false
        )
        largeRemoteView.setChronometer(
          R.id.timer,
          SystemClock.elapsedRealtime() + liveOrderData.duration * 1000,
          "%s - " + liveOrderData.smallStatusTxt,
          false
        )
      } else {
        // The bar fills with elapsed time: totalDuration 600 and duration 240 give progress 360 of
        // 600.
        largeRemoteView.setProgressBar(
          R.id.order_progress,
          liveOrderData.totalDuration,
          liveOrderData.totalDuration - liveOrderData.duration,
          false
        )
        // Count-down mode is set before the chronometer starts, so it ticks toward the base time
        // instead of up from it.
        smallRemoteView.setChronometerCountDown(R.id.timer, true)
        largeRemoteView.setChronometerCountDown(R.id.timer, true)
        smallRemoteView.setChronometer(
          R.id.timer,
          SystemClock.elapsedRealtime() + liveOrderData.duration * 1000,
          "%s - " + liveOrderData.smallStatusTxt,
          true
        )
        largeRemoteView.setChronometer(
          R.id.timer,
          SystemClock.elapsedRealtime() + liveOrderData.duration * 1000,
          "%s - " + liveOrderData.smallStatusTxt,
          true
        )
      }
      smallRemoteView.setTextViewText(R.id.order_info, liveOrderData.expandedStatusTxt)
      largeRemoteView.setTextViewText(R.id.order_info, liveOrderData.expandedStatusTxt)

      // The same notification id is reused on every update, and setOnlyAlertOnce keeps those
      // updates from alerting again. The timeout ends two seconds before the countdown: duration
      // 240 gives 238000 ms, while duration 1 or less gives 0, which sets no timeout.
      val notificationBuilder =
        NotificationCompat.Builder(currentActivity!!, "live_order_tracking")
          .setSmallIcon(R.drawable.ic_fh_small)
          .setOnlyAlertOnce(true)
          .setCustomContentView(smallRemoteView)
          .setCustomHeadsUpContentView(smallRemoteView)
          .setStyle(NotificationCompat.DecoratedCustomViewStyle())
          .setCustomBigContentView(largeRemoteView)
          .setTimeoutAfter(
            if (liveOrderData.duration > 1) (liveOrderData.duration - 2) * 1000L else 0
          )

      // Tapping the notification opens the order status link built from the order id, store id and
      // store name.
      val resultIntent = Intent(Intent.ACTION_VIEW)
      resultIntent.data =
        Uri.parse("https://orders.example/orderstatus/" + liveOrderData.orderId + "/" + liveOrderData.storeId + "/" + liveOrderData.storeName)

      // FLAG_IMMUTABLE is required when targeting Android 12 and above; the two flags are separate
      // bits, so adding them gives the same value as or-ing them.
      val resultPendingIntent = PendingIntent.getActivity( currentActivity,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE)
      notificationBuilder.setContentIntent(resultPendingIntent)
      // The notification id comes from the order id, so each order keeps a single notification
      // that later calls replace.
      notificationManager.notify(liveOrderData.orderId.toInt(), notificationBuilder.build())
    }else{
      // The same id conversion as in notify, so this removes the notification posted for this
      // order.
      notificationManager.cancel(liveOrderData.orderId.toInt())
    }
  }

  /**
   * JavaScript reaches this module through this name.
   */
  override fun getName(): String {
    return "T2SNativeModule"
  }
}

/*
 * Gives React Native one native module and no view managers. On Android 8.0 and later it first
 * makes sure the high-importance channel for live-order notifications exists.
 */
package com.t2s.nativesupport.module

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

// Registers T2SNativeModule with React Native and creates the channel its live-order notifications use.
class T2SNativePackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Channels exist only from API 26, and creating one again with the same id and values does
    // nothing, so this can run each time the module list is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      notificationManager.createNotificationChannel(
        NotificationChannel("live_order_tracking", "Live order tracking", NotificationManager.IMPORTANCE_HIGH))
    }
    return listOf(T2SNativeModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

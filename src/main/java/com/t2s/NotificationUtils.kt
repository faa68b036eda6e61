package com.t2s

import android.content.Context
import com.t2s.model.LiveOrderData

object NotificationUtils {
    const val ORDER_ID_BROADCAST_KEY = "order_Id"

    // Stores the order's status code and reports whether a push notification should be shown for it
    fun canTriggerPushNotification(context: Context, liveOrderData: LiveOrderData): Boolean {
        // Reads the saved orderId-to-status map, which is written back only when a notification is
        // allowed.
        val orderIdHashMap = getOrderIdHashMap(context)
        when (liveOrderData.statusCode) {
            "2.5", "0", "1", "2", "3.5", "4", "4.1", "5" -> {
                // Keyed by orderId as text; a repeat of the same order overwrites its last status.
                orderIdHashMap[liveOrderData.orderId.toString()] = liveOrderData.statusCode
                setOrderIdHashMap(context, orderIdHashMap)
                return true
            }

            "3" -> {
                // Status "3" notifies delivery orders (on the way) and collection orders (ready to
                // collect); any other order type gets nothing.
                if (liveOrderData.orderType == "delivery" || liveOrderData.orderType == "collection") {
                    orderIdHashMap[liveOrderData.orderId.toString()] = liveOrderData.statusCode
                    setOrderIdHashMap(context, orderIdHashMap)
                    return true
                }
                return false

            }
        }
        // Any status code not listed above, including unknown ones, never triggers a notification.
        return false
    }
}

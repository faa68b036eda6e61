/*
 * Keeps one map of order ids to status codes as a single JSON string in private preferences. Reads
 * rebuild the map, writes replace it whole, and clearing drops the key so the next read starts
 * empty.
 */
package com.t2s

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// The orderId -> last notified status code map, kept as JSON in the app's preferences.
private const val ORDER_PREFS = "live_order_prefs"
private const val ORDER_ID_HASH_MAP_KEY = "order_id_hash_map"

fun getOrderIdHashMap(context: Context): HashMap<String, String> {
  val json = context.getSharedPreferences(ORDER_PREFS, Context.MODE_PRIVATE)
    .getString(ORDER_ID_HASH_MAP_KEY, null) ?: return HashMap()
  // Gson rebuilds the map through the TypeToken; a stored string that isn't valid JSON throws
  // instead of yielding an empty map.
  return Gson().fromJson(json, object : TypeToken<HashMap<String, String>>() {}.type)
}

fun setOrderIdHashMap(context: Context, orderIdHashMap: HashMap<String, String>) {
  context.getSharedPreferences(ORDER_PREFS, Context.MODE_PRIVATE).edit()
    .putString(ORDER_ID_HASH_MAP_KEY, Gson().toJson(orderIdHashMap)).apply()
}

fun clearAllOrderHashMapData(context: Context) {
  context.getSharedPreferences(ORDER_PREFS, Context.MODE_PRIVATE).edit()
    .remove(ORDER_ID_HASH_MAP_KEY).apply()
}

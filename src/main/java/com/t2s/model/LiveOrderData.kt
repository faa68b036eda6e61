/*
 * Carries one live order update: ids, store, order type and mode, status code, optional status
 * texts, durations and times.
 */
package com.t2s.model

/**
 * Notification checks compare statusCode and orderType against exact strings such as "3" and
 * "delivery", so their text must match.
 */
data class LiveOrderData(
    val orderId: Long,
    val storeId: Long,
    val storeName: String,
    val orderType: String,
    val orderMode: String,
    val statusCode: String,
    val smallStatusTxt: String?,
    val expandedStatusTxt: String?,
    val duration: Int,
    val totalDuration: Int,
    val deliveryTime: String,
    val placedOn: String,
)

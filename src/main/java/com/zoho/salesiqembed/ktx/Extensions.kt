/*
 * Small null and number helpers: null or unparsable text becomes 0 or the given default, and
 * formattedTime shows epoch milliseconds as 12-hour time with an AM/PM marker in the default
 * locale.
 */
package com.zoho.salesiqembed.ktx

fun Any?.isNotNull(): Boolean = this != null

fun Any?.isNull(): Boolean = this == null

fun Int.isGreaterThan(other: Int): Boolean = this > other

infix fun Int.isLessThanOrEquals(other: Int): Boolean = this <= other

fun String?.toLongOrZero(): Long = this?.toLongOrNull() ?: 0L

fun Long?.toLongOrZero(): Long = this ?: 0L

/**
 * Text out of Int range also gives 0, e.g. "3000000000".
 */
fun String?.toIntOrZero(): Int = this?.toIntOrNull() ?: 0

fun String?.toLongOr(default: Long): Long = this?.toLongOrNull() ?: default

fun Long.formattedTime(): String = java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault()).format(java.util.Date(this))

fun androidx.appcompat.widget.Toolbar.setSubTitleWithTypeface(resId: Int) {
    subtitle = context.getString(resId)
}

fun androidx.appcompat.widget.Toolbar.setSubTitleWithTypeface(text: String) {
    subtitle = text
}

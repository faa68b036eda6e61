package com.zoho.livechat.android.models

import android.graphics.drawable.Drawable
import java.io.File

/** One image of the chat as the image viewer pages through it. */
class ChatImageItem(
    val imageid: String,
    val name: String?,
    time: Long?,
    val size: Long,
    val fname: String?,
    val file: File?,
    val drawable: Drawable?,
) {
    /**
     * A missing time is stored as 0, so time is never null.
     */
    val time: Long = time ?: 0L
}

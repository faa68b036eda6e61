/*
 * Gives 4 dp in whole pixels at the system density, e.g. density 2.625 gives 10.5, rounded to 11.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.res.Resources
import kotlin.math.roundToInt

internal object FourDpInPixels : () -> Int {
    override fun invoke(): Int = (4 * Resources.getSystem().displayMetrics.density).roundToInt()
}

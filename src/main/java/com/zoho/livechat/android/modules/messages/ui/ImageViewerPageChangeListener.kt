/*
 * Keeps the image viewer fragment's current-file fields and toolbar in step with the selected
 * pager page, reading that page's entry from the view model's messages list.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.webkit.MimeTypeMap

import androidx.viewpager.widget.ViewPager

import com.zoho.salesiqembed.ktx.formattedTime
import com.zoho.salesiqembed.ktx.setSubTitleWithTypeface

class ImageViewerPageChangeListener(private val fragment: ImageViewerFragment) :
    ViewPager.OnPageChangeListener {

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        // DO Nothing
    }

    override fun onPageSelected(position: Int) {
        // Skips positions past the end of the list, and the let below skips null entries, leaving
        // the previous page's state in place.
        if (position < fragment.viewModel.messagesFlow.value.size) {
            fragment.viewModel.messagesFlow.value[position]?.let {
                fragment.currentImageId = it.imageid
                // A missing name becomes an empty string, so the extension lookup below still gets
                // a string.
                fragment.currentFileName = it.fname ?: ""
                fragment.currentFileTime = it.time
                fragment.currentFileExtension =
                    MimeTypeMap.getFileExtensionFromUrl(fragment.currentFileName)
                fragment.currentFile = it.file
                fragment.toolbar.title = it.name
                // Must run after currentFileTime is set above, because the subtitle reads it for
                // both the date difference and the formatted time.
                fragment.toolbar
                    .setSubTitleWithTypeface("${fragment.getDateDifference(fragment.currentFileTime)}, ${fragment.currentFileTime.formattedTime()}")
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // DO Nothing
    }
}

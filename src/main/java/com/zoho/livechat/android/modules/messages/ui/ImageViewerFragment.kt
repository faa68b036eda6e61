/*
 * Shows a chat's image messages as swipeable pages. The fragment asks its view model to load the
 * chat, then re-renders the pager and jumps to the wanted image each time the list changes. The
 * pager adapter reads the view model's current list directly, so page count and page content
 * follow the latest emission. The opening page is found by image id, and the page listener is
 * called by hand for it.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.zoho.livechat.android.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Pages through the downloaded images of the chat in the "chid" argument, starting at "image_id".
 */
class ImageViewerFragment : Fragment() {

    val viewModel: ImageViewerViewModel by lazy { ViewModelProvider(this)[ImageViewerViewModel::class.java] }
    var currentImageId: String? = null
    var currentFileName: String = ""
    var currentFileTime: Long = 0L
    var currentFileExtension: String? = null
    var currentFile: File? = null
    lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.siq_fragment_image_viewer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(R.id.siq_image_toolbar)
        val pager = view.findViewById<ViewPager>(R.id.siq_image_pager)
        val pageListener = ImageViewerPageChangeListener(this)
        pager.adapter = ImagePagerAdapter()
        pager.addOnPageChangeListener(pageListener)
        viewModel.load(arguments?.getString("chid"))
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.messagesFlow.collect { items ->
                pager.adapter?.notifyDataSetChanged()
                // Once currentImageId is set, it takes priority over the argument.
                val imageId = currentImageId ?: arguments?.getString("image_id")
                // No match gives -1, which coerceAtLeast turns into 0, the first image.
                val position = items.indexOfFirst { it?.imageid == imageId }.coerceAtLeast(0)
                // An empty list skips both calls and leaves the pager blank.
                if (items.isNotEmpty()) {
                    pager.setCurrentItem(position, false)
                    // the pager reports no selection for the page it opens on
                    pageListener.onPageSelected(position)
                }
            }
        }
    }

    /** "Today", "Yesterday" or the date of the given time. */
    fun getDateDifference(time: Long): String {
        // Days are compared as yyyyMMdd strings in the default time zone.
        val day = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val calendar = Calendar.getInstance()
        val today = day.format(calendar.time)
        // Calendar.add rolls over months and years, so on the first of a month, yesterday is the
        // previous month's last day.
        calendar.add(Calendar.DATE, -1)
        return when (day.format(Date(time))) {
            today -> getString(R.string.livechat_common_today)
            day.format(calendar.time) -> getString(R.string.livechat_common_yesterday)
            else -> SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(time))
        }
    }

    private inner class ImagePagerAdapter : PagerAdapter() {
        override fun getCount(): Int = viewModel.messagesFlow.value.size

        /**
         * instantiateItem returns the view itself as the page key, so an identity check is enough.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun getItemPosition(item: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            // A null item or null drawable leaves the page empty.
            imageView.setImageDrawable(viewModel.messagesFlow.value[position]?.drawable)
            container.addView(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }
}

package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.salesiqembed.ktx.isLessThanOrEquals
import java.text.Bidi

/**
 * Places a text view (child 0) and a trailing container (child 1) so the container shares the
 * text's last line when it fits, or drops below it otherwise.
 */
internal class MobilistenFlexboxLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {

    /**
     * Shared monitor for the lazy delegates below, so they all initialize under one lock.
     */
    private val lock = Unit

    private val textView by lazy(lock) { getChildAt(0) as TextView }
    private val containerView by lazy(lock) { getChildAt(1) }
    private val fourDpInPixel by lazy(lock, FourDpInPixels)
    private val textViewLayoutParams by lazy(lock) { textView.layoutParams as LayoutParams }
    private val containerViewLayoutParams by lazy(lock) { containerView.layoutParams as LayoutParams }
    /**
     * Fallback width cap of 68% of the screen width, used when no finite maxWidth is set; e.g.
     * 1080 px wide gives 734 px.
     */
    private val chatMessageContainerWidth: Int
        get() {
            val application = MobilistenInitProvider.application()!!
            return (application.resources.displayMetrics.widthPixels * 0.68).toInt()
        }

    private var bidi: Bidi? = null
    private var containerWidth: Int = 0
    private var containerHeight: Int = 0
    private var isRtlLayout: Boolean = false
    private var isContainerAloneInLastLine = false
    private var isLtrText = false
    private var isLayoutAndTextDirectionDifferent = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec)
        // A zero or negative width spec gives nothing to lay out against, so the first measure
        // pass is kept as is.
        if (measureSpecWidth isLessThanOrEquals 0) {
            return
        }

        // Direction is worked out from the text on every pass, so a reused row follows its new text.
        bidi = Bidi(textView.text.toString(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtlLayout = MobilistenUtil.isRtl()
        }
        isLtrText = bidi?.isLeftToRight ?: false
        // True when the layout is RTL and the text is LTR, or the layout is LTR and the text is
        // not, so the container's end side is opposite to where the last line ends.
        isLayoutAndTextDirectionDifferent = (isRtlLayout && isLtrText) || (!isRtlLayout && !isLtrText)

        // Int.MAX_VALUE means no real limit was set, so the screen-based cap applies instead.
        val availableWidth = (if (maxWidth > 0 && maxWidth != Int.MAX_VALUE) {
            measureSpecWidth.coerceAtMost(maxWidth)
        } else {
            measureSpecWidth.coerceAtMost(chatMessageContainerWidth)
        }) - paddingLeft - paddingRight

        val horizontalPadding = paddingLeft + paddingRight
        var lastLineWidth: Float
        var maxLayoutHeight = 0
        var maxLayoutWidth = 0

        // Sizes include margins so the width and height comparisons below use the space each child
        // actually occupies.
        val textWidth =
            textView.measuredWidth + textViewLayoutParams.leftMargin + textViewLayoutParams.rightMargin
        val textHeight =
            textView.measuredHeight + textViewLayoutParams.topMargin + textViewLayoutParams.bottomMargin
        containerWidth =
            containerView.measuredWidth + containerViewLayoutParams.leftMargin + containerViewLayoutParams.rightMargin
        containerHeight =
            containerView.measuredHeight + containerViewLayoutParams.topMargin + containerViewLayoutParams.bottomMargin
        val lineCount = textView.lineCount

        lastLineWidth = 0f
        if (lineCount > 0) {                                                    // If the text has at least one line
            lastLineWidth = textView.layout.getLineWidth(lineCount - 1)         // Get width of last line
        }

        val verticalPadding = paddingTop + paddingBottom
        // Last line of 300 px plus a 120 px container against 400 px available overflows, so the
        // container needs its own line.
        val isLastLineWithContainerWidthOverflowInAvailableWidth =
            lastLineWidth + containerWidth > availableWidth
        // If the last line plus the container is narrower than the widest line, the container fits
        // beside it without widening the layout.
        val isLastLineWithContainerWidthLessThanTextWidth =
            lastLineWidth + containerWidth < textWidth
        val isMultiLine = lineCount > 1
        isContainerAloneInLastLine = false

        // Arabic, Hebrew text with ltr container or English text with RTL container.
        if (isLayoutAndTextDirectionDifferent && isMultiLine) {
            maxLayoutWidth = horizontalPadding + textWidth
            maxLayoutHeight = verticalPadding + (textHeight + containerHeight)
            isContainerAloneInLastLine = true
        }

        // Except Arabic, Hebrew text with ltr container or English text with RTL container.
        else {

            // English text with ltr container or Arabic, Hebrew text with RTL container.
            if (isMultiLine && isLastLineWithContainerWidthLessThanTextWidth) {
                maxLayoutWidth = horizontalPadding + textWidth
                maxLayoutHeight = verticalPadding + textHeight

            }

            // English text with ltr container or Arabic, Hebrew text with RTL container.
            else if (isMultiLine && isLastLineWithContainerWidthOverflowInAvailableWidth) {
                maxLayoutWidth = horizontalPadding + textWidth
                maxLayoutHeight = verticalPadding + (textHeight + containerHeight)
                isContainerAloneInLastLine = true
            }

            // Non empty single line English text with Non empty ltr container or non empty single line Arabic, Hebrew text  with Non empty RTL container.
            else if (lineCount == 1 && (textWidth + containerWidth) > availableWidth) {
                maxLayoutWidth = horizontalPadding + textWidth
                maxLayoutHeight = verticalPadding + (textHeight + containerHeight)
                isContainerAloneInLastLine = true
            }

            // Non empty single line English text with Non empty ltr container, single line empty text with non empty container, Non empty single line Arabic, Hebrew text  with Non empty RTL container or single line empty text with non empty container.
            else {
                maxLayoutWidth = horizontalPadding + (textWidth + containerWidth)
                maxLayoutHeight = verticalPadding + textHeight
            }
        }

        // Applied on every pass, so a container that later fits inline loses the extra top gap.
        val finalTopPadding = adjustTopPaddingIfContainerAloneInBottom(containerView)
        containerHeight += finalTopPadding
        // Keeps the layout at least as tall as the container, including its added top padding.
        maxLayoutHeight = maxLayoutHeight.coerceAtLeast(containerHeight)
        maxLayoutHeight += finalTopPadding
        maxLayoutWidth = maxLayoutWidth.coerceAtLeast(minWidth)
        setMeasuredDimension(maxLayoutWidth, maxLayoutHeight)

        // Measures again with exact sizes so the children are resolved against the computed box.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(maxLayoutWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(maxLayoutHeight, MeasureSpec.EXACTLY)
        )
    }

    /**
     * Adds a 4 dp top gap to the container only when it sits alone under the text, and returns
     * that gap so the caller can add it to the heights.
     */
    private fun adjustTopPaddingIfContainerAloneInBottom(container: View): Int {
        container.setPadding(
            container.paddingLeft,
            if (isContainerAloneInLastLine) fourDpInPixel else 0,
            container.paddingRight,
            0
        )
        return if (isContainerAloneInLastLine) fourDpInPixel else 0
    }

    override fun onLayout(isLayoutChanged: Boolean, layoutLeft: Int, layoutTop: Int, layoutRight: Int, layoutBottom: Int) {
        super.onLayout(isLayoutChanged, layoutLeft, layoutTop, layoutRight, layoutBottom)

        val parentViewGroup = parent as? ViewGroup
        // Padding of the parent on the end side is also kept free on the right edge of the text.
        val totalRecyclerViewExtraSpace = parentViewGroup?.let {
            if (isRtlLayout) it.paddingLeft else it.paddingRight
        } ?: 0

        if (isRtlLayout.not()) {
            val totalSpacing = paddingRight + totalRecyclerViewExtraSpace
            textView.layout(paddingLeft, paddingTop, layoutRight - layoutLeft - totalSpacing, textView.height + paddingTop)

            // Layout container on the end of the text.
            val containerStart = layoutRight - layoutLeft - containerWidth - paddingRight
            containerView.layout(
                containerStart,
                layoutBottom - layoutTop - paddingBottom - containerHeight,
                layoutRight - layoutLeft - paddingRight,
                layoutBottom - layoutTop - paddingBottom,
            )
        } else {
            val totalSpacing = paddingLeft + totalRecyclerViewExtraSpace
            textView.layout(layoutRight - layoutLeft - (textView.width + totalSpacing), paddingTop, layoutRight - layoutLeft - totalSpacing, textView.height + paddingTop)

            // Layout container on the end of the text.
            containerView.layout(
                paddingRight,
                layoutBottom - layoutTop - paddingBottom - containerHeight,
                containerWidth + paddingLeft,
                layoutBottom - layoutTop - paddingBottom,
            )
        }
    }
}

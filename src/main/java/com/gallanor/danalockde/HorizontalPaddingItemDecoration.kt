/*
 * Adds extra horizontal space before the first item and after the last item of a RecyclerView, and
 * swaps the left and right sides when the layout direction is right-to-left.
 */
package com.gallanor.danalockde

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

class HorizontalPaddingItemDecoration(private val paddingStart: Int = 0, private val paddingEnd: Int = 0) : RecyclerView.ItemDecoration() {

    /**
     * Read once from the first measured item's context and then cached, so a later direction
     * change is not picked up.
     */
    private var isRtl: Boolean? = null

    fun isRTL(ctx: Context) : Boolean {
        return ctx.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        super.getItemOffsets(outRect, view, parent, state)

        if (isRtl == null) {
            isRtl = this.isRTL(view.context)
        }

        // The first and last checks are separate, so a list with one item gets both paddings on
        // that item.
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) {
            if (!isRtl!!) {
                outRect.left += paddingStart
            } else {
                outRect.right += paddingStart
            }
        }
        if (position == parent.adapter.itemCount - 1) {
            if (!isRtl!!) {
                outRect.right += paddingEnd
            } else {
                outRect.left += paddingEnd
            }
        }
    }

}

package com.gallanor.danalockde

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper

class SnapScrollListener(private val snapHelper: SnapHelper, private val myLayoutManager : RecyclerView.LayoutManager) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {

            // Position is only read once scrolling has settled, so the selection tracks the item
            // the snap helper centred.
            val snappedView = snapHelper.findSnapView(myLayoutManager) ?: return
            // findSnapView can return null when nothing is attached, and the selection is then
            // left as it was.
            val pos = myLayoutManager.getPosition(snappedView)
            MainActivity.rVkeys_selected = pos
        }
    }
}

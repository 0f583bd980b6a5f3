package com.gallanor.danalockde

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * Shows the rows of another adapter with header rows between them. A Section names the row of the
 * wrapped adapter it stands before; its header is inflated from sectionResourceId and the title is
 * put into the TextView textResourceId. Header rows take view type 0, the wrapped adapter's view
 * types are shifted up by one. Rows are read from the wrapped adapter at each bind, so after its
 * data changes, notifyDataSetChanged on this adapter shows them.
 */
class SimpleSectionedRecyclerViewAdapter(
    private val context: Context,
    private val sectionResourceId: Int,
    private val textResourceId: Int,
    baseAdapter: RecyclerView.Adapter<*>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val mBaseAdapter = baseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    // Position in this adapter -> the section whose header stands there.
    private val mSections = HashMap<Int, Section>()

    class Section(val firstPosition: Int, val title: CharSequence)

    private class SectionViewHolder(view: View, textResourceId: Int) : RecyclerView.ViewHolder(view) {
        val title = view.findViewById(textResourceId) as TextView
    }

    /**
     * Each header is placed before the row it names; headers that name the same row follow each
     * other in the given order.
     */
    fun setSections(sections: Array<out Section?>) {
        mSections.clear()
        val sorted = sections.filterNotNull().sortedBy { it.firstPosition }
        for ((index, section) in sorted.withIndex()) {
            mSections[section.firstPosition + index] = section
        }
        notifyDataSetChanged()
    }

    private fun isSectionHeaderPosition(position: Int): Boolean = mSections.containsKey(position)

    // Position in the wrapped adapter of the row shown at position (not a header).
    private fun sectionedPositionToPosition(position: Int): Int {
        var headersBefore = 0
        for (sectionedPosition in mSections.keys) {
            if (sectionedPosition < position) headersBefore++
        }
        return position - headersBefore
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == SECTION_TYPE) {
            val view = LayoutInflater.from(context).inflate(sectionResourceId, parent, false)
            return SectionViewHolder(view, textResourceId)
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section = mSections[position]
        if (section != null) {
            (holder as SectionViewHolder).title.text = section.title
        } else {
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position))
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (isSectionHeaderPosition(position)) return SECTION_TYPE
        return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1
    }

    override fun getItemCount(): Int = mBaseAdapter.itemCount + mSections.size

    companion object {
        private const val SECTION_TYPE = 0
    }
}

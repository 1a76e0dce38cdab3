package com.zenvilix.honufondailer

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

/**
 * Drives an "infinite" paged swipe.
 *
 * A ViewPager2 is scroll-limited by its item count — it has no native way to
 * wrap from the last page back to the first. This adapter makes the page list
 * *itself* effectively infinite: it is backed by a very large repetition of
 * [pages], and each item is looked up as `pageAt(position) =
 * pages[position % pages.size]`. Scrolling past either end just lands on
 * another tile of the same repeating sequence — the identical pages, in the
 * identical order.
 */
class PagerAdapter(
    private val pages: List<Page>,
    private val viewFor: (Page) -> View,
) : RecyclerView.Adapter<PagerAdapter.Holder>() {

    /**
     * One FrameLayout per holder; the page's shared view is moved into it on each bind.
     */
    class Holder(val container: FrameLayout) : RecyclerView.ViewHolder(container)

    /** Repetitions of [pages] — large enough that paging wrap effectively never happens. */
    private val loopCount = pages.size * LOOPS

    init {
        // Items are stably identified by their page.
        setHasStableIds(true)
    }

    /**
     * The virtual adapter position to start paging at: the occurrence of [page]
     * near the middle of the loop, so the user has room to swipe left and
     * right in either direction from wherever this starts.
     */
    fun startPosition(page: Page): Int {
        // Rounds the midpoint down to the start of a full cycle. For example, 5 pages give
        // loopCount 1000 and base 500, so KEYPAD (index 1) starts at 501. With 4 pages, base is
        // 400.
        val base = (loopCount / 2) - ((loopCount / 2) % pages.size)
        // A page not in the list falls back to index 0, the first page.
        return base + pages.indexOf(page).coerceAtLeast(0)
    }

    /**
     * An empty page list makes this and startPosition throw on division by zero.
     */
    fun pageAt(position: Int): Page = pages[position % pages.size]

    override fun getItemCount(): Int = loopCount
    override fun getItemId(position: Int): Long = pageAt(position).ordinal.toLong()
    /**
     * One view type per page, so a recycled holder is only rebound to the same page.
     */
    override fun getItemViewType(position: Int): Int = pageAt(position).ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(FrameLayout(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // viewFor returns one view per page, shared by every repetition of that page.
        val view = viewFor(pageAt(position))
        // A page's view is reused across every repetition of the loop, so it
        // may still be parented from another position's holder — detach it
        // before adopting it here.
        (view.parent as? ViewGroup)?.removeView(view)
        // Clears whatever the recycled holder showed before, so the container only ever holds one
        // child.
        holder.container.removeAllViews()
        holder.container.addView(view)
    }

    private companion object {
        /** Repetitions of the page list; far more than anyone swiping through can reach. */
        const val LOOPS = 200
    }
}

/*
 * Drives the RecyclerView list for editing a photo book. It maps each adapter position to one of
 * seven page kinds and leaves the page data to the presenter. getItemViewType picks the kind from
 * product flags and the presenter's showLastPage, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder casts that holder back and passes it to the matching presenter bind method,
 * so all three must agree on the same mapping. The item count comes from the presenter. Reorder
 * callbacks turn adapter positions into page positions with adjustedPosition before they reach the
 * presenter or the move listener.
 */
package com.zenvatia.printicularandroid.screen.bookedit.view

import android.view.LayoutInflater
import android.view.ViewGroup
import com.galvaren.printicularsdk.model.jsonapi.FrameType
import com.galvaren.printicularsdk.model.jsonapi.base.IProduct
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookInfoPageBinding
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookPageBinding
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookStaticPageBinding
import com.zenvatia.printicularandroid.databinding.ItemPhotoBookWindowCoverBinding
import com.zenvatia.printicularandroid.extensions.getStaticPageCount
import com.zenvatia.printicularandroid.extensions.isCoverAvailable
import com.zenvatia.printicularandroid.extensions.isCustomCoverAvailable
import com.zenvatia.printicularandroid.extensions.isFirstPageAvailable
import com.zenvatia.printicularandroid.extensions.isInsideCoverAvailable
import com.zenvatia.printicularandroid.extensions.isWindowCoverAvailable
import com.zenvatia.printicularandroid.model.CategoryListItem
import com.zenvatia.printicularandroid.screen.bookedit.PhotoBookEditContract

/**
 * @see PhotoBookEditContract.PageListPresenter
 */
class PhotoBookEditPageListAdapter(private val listPresenter: PhotoBookEditContract.PageListPresenter,
                                   private val selectedCategory: CategoryListItem?,
                                   private val selectedProduct: IProduct,
                                   private val clickListener: (pageNumber: Int, frameType: FrameType) -> Unit,
                                   private val moveListener: (from: Int, to: Int) -> Unit) : PhotoBookPageListAdapter() {

    /**
     * The holder class follows the view type. Cover, first and last pages share the static page
     * holder, and a custom cover reaches the else branch because it is typed BOOK_PAGE.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoBookPageViewHolder {
        return when (viewType) {
            INFO_PAGE -> {
                PhotoBookEditInfoPageViewHolder(
                    ItemPhotoBookInfoPageBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent, false
                    )
                )
            }
            COVER_PAGE, FIRST_PAGE, LAST_PAGE -> {
                PhotoBookEditStaticPageViewHolder(
                    ItemPhotoBookStaticPageBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent, false)
                )
            }
            WINDOW_COVER_PAGE -> {
                PhotoBookEditWindowCoverViewHolder(
                    ItemPhotoBookWindowCoverBinding.inflate(LayoutInflater.from(parent.context), parent,
                        false)
                )
            }
            // Inside covers use the same static page layout as covers; only the presenter bind
            // call differs.
            INSIDE_COVER_PAGE -> {
                PhotoBookEditStaticPageViewHolder(
                    ItemPhotoBookStaticPageBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent, false)
                )
            }
            else -> {
                // The holder is declared before it is built so the click lambda can refer to it.
                // The lambda only runs on a later tap, and by then holder is set.
                var holder: PhotoBookEditPageListViewHolder? = null
                holder = PhotoBookEditPageListViewHolder(selectedCategory,
                    ItemPhotoBookPageBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent, false)
                ) {
                        // The position is read at tap time, not at creation, so a row that was
                        // dragged or rebound reports where it sits now. It is the raw adapter
                        // position, and 0 is used while holder is still null.
                        frameType -> clickListener(holder?.bindingAdapterPosition ?: 0, frameType)}
                holder
            }
        }
    }

    override fun onBindViewHolder(holder: PhotoBookPageViewHolder, position: Int) {
        // The type is worked out again here, so each cast holds only while the product flags,
        // showLastPage and item count give the same type as when the holder was created.
        when (getItemViewType(position)) {
            INFO_PAGE -> listPresenter.bindInfoPageView(holder as PhotoBookEditInfoPageViewHolder, position)
            COVER_PAGE -> listPresenter.bindCoverPageView(holder as PhotoBookEditStaticPageViewHolder, position)
            WINDOW_COVER_PAGE -> listPresenter.bindWindowCoverView(holder as PhotoBookEditWindowCoverViewHolder, position)
            INSIDE_COVER_PAGE -> listPresenter.bindInsideCoverView(holder as PhotoBookEditStaticPageViewHolder, position)
            FIRST_PAGE -> listPresenter.bindFirstPageView(holder as PhotoBookEditStaticPageViewHolder, position)
            // BOOK_PAGE also covers a custom cover at position 1, which is bound as an ordinary
            // page.
            BOOK_PAGE -> listPresenter.bindPageListView(holder as PhotoBookEditPageListViewHolder, position)
            LAST_PAGE -> listPresenter.bindLastPageView(holder as PhotoBookEditStaticPageViewHolder, position)
        }
    }

    override fun getItemCount(): Int {
        return listPresenter.getItemCount()
    }

    /**
     * Both ends are turned into page positions before the presenter sees them.
     */
    override fun insert(from: Int, to: Int) {
        listPresenter.insert(adjustedPosition(from), adjustedPosition(to))
    }

    override fun swap(from: Int, to: Int) {
        listPresenter.swap(adjustedPosition(from), adjustedPosition(to))
    }

    /**
     * Unlike insert and swap, a finished move goes to the screen's moveListener instead of the
     * presenter, still in page positions.
     */
    override fun moved(from: Int, to: Int) {
        moveListener(adjustedPosition(from), adjustedPosition(to))
    }

    /**
     * Converts an adapter position into a page position; a custom cover at position 1 maps to page 0
     */
    private fun adjustedPosition(position: Int): Int {
        return if (selectedProduct.isCustomCoverAvailable() && position == 1) {
            0
        } else {
            // Every other position drops the leading static rows; with a static page count of 3,
            // adapter position 5 becomes page 2.
            position - selectedProduct.getStaticPageCount()
        }
    }

    /**
     * A custom cover at position 1 is typed BOOK_PAGE, so it can be dragged too.
     */
    override fun isDraggable(position: Int): Boolean {
        // Only allow rearranging of the book pages
        return getItemViewType(position) == BOOK_PAGE
    }

    /**
     * Positions are checked from the top, so the first three slots win over the last-page test.
     * Example: a product with a cover and a first page, with showLastPage true, gives INFO, COVER,
     * FIRST, then BOOK_PAGE rows, with LAST_PAGE at itemCount - 1.
     */
    override fun getItemViewType(position: Int): Int {
        val coverAvailable = selectedProduct.isCoverAvailable()
        val windowCoverAvailable = selectedProduct.isWindowCoverAvailable()
        val customCoverAvailable = selectedProduct.isCustomCoverAvailable()
        val insideCoverAvailable = selectedProduct.isInsideCoverAvailable()
        val firstPageAvailable = selectedProduct.isFirstPageAvailable()
        val lastPageAvailable = listPresenter.showLastPage()

        // Slot 2 can hold a static page only when some cover took slot 1; otherwise the first
        // page, if any, already sits at slot 1.
        val secondPageAvailable = coverAvailable || customCoverAvailable || windowCoverAvailable

        return when {
            position == 0 -> {
                INFO_PAGE
            }
            // Order matters here: a regular cover wins over a custom cover, which wins over a
            // window cover. With none of them, the first page or a book page takes the slot.
            position == 1 -> {
                when {
                    coverAvailable -> {
                        COVER_PAGE
                    }
                    customCoverAvailable -> {
                        BOOK_PAGE

                    }
                    windowCoverAvailable -> {
                        WINDOW_COVER_PAGE
                    }
                    firstPageAvailable -> {
                        FIRST_PAGE
                    }
                    else -> {
                        BOOK_PAGE
                    }
                }
            }
            position == 2 -> {
                when {
                    // A first page wins over an inside cover when both are available.
                    secondPageAvailable && firstPageAvailable -> {
                        FIRST_PAGE
                    }
                    secondPageAvailable && insideCoverAvailable -> {
                        INSIDE_COVER_PAGE
                    }
                    else -> {
                        BOOK_PAGE
                    }
                }
            }
            // The last row becomes LAST_PAGE only when the presenter asks for it; itemCount itself
            // also comes from the presenter.
            position == itemCount - 1 && lastPageAvailable -> {
                LAST_PAGE
            }
            else -> {
                BOOK_PAGE
            }
        }
    }

    override fun onViewRecycled(holder: PhotoBookPageViewHolder) {
        super.onViewRecycled(holder)
        // Each recycled holder is told to unbind so its view can be reused for another page.
        holder.unbind()
    }

    /**
     * View type ids; they only need to be distinct from each other.
     */
    companion object {
        private const val INFO_PAGE = 0
        private const val COVER_PAGE = 1
        private const val WINDOW_COVER_PAGE = 2
        private const val INSIDE_COVER_PAGE = 3
        private const val FIRST_PAGE = 4
        private const val BOOK_PAGE = 5
        private const val LAST_PAGE = 6
    }
}

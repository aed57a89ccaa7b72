/*
 * Feeds a RecyclerView the photos of one album, optionally preceded by a single leading cell whose
 * type and text come from setPhotos. Positions shift by getOffset, which is one when a leading
 * cell exists, so getItemType, getPhoto and getItemCount agree on where photos start. Photo cells
 * are bound with the order's items to show ticks and are unbound when recycled.
 */
package com.zenvatia.printicularandroid.screen.addphotos;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvatia.photokit.models.Photo;
import com.zenvatia.photokit.models.ThumbnailListItemType;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemThumbnailBinding;
import com.zenvatia.printicularandroid.databinding.ItemThumbnailStaggeredBinding;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;
import com.zenvatia.printicularandroid.screen.addphotos.viewholders.ThumbnailViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo grid of a source: the photos, optionally led by a cell asking for more photos (more
 * device access, or more Google Photos). Photos in the order carry a tick.
 */
public class ThumbnailRvAdapter extends RecyclerView.Adapter<ThumbnailViewHolder> {

    private final List<V2OrderItem> mOrderItems;
    private final boolean mIsSinglePhotoOrderItem;
    private final boolean mUseStaggeredGrid;
    /**
     * Replaced, never appended, on each setPhotos. It starts empty, so the count is zero before
     * any photos arrive.
     */
    private List<Photo> mPhotos = new ArrayList<>();
    private ThumbnailListItemType mLeadingItemType;
    @StringRes
    private int mLeadingText;

    public ThumbnailRvAdapter(List<V2OrderItem> orderItems, boolean isSinglePhotoOrderItem, boolean useStaggeredGrid) {
        this.mOrderItems = orderItems;
        this.mIsSinglePhotoOrderItem = isSinglePhotoOrderItem;
        this.mUseStaggeredGrid = useStaggeredGrid;
    }

    public void setPhotos(List<Photo> photos, ThumbnailListItemType leadingItemType, @StringRes int leadingText) {
        // The list is copied, so later changes to the caller's list do not reach the grid.
        this.mPhotos = new ArrayList<>(photos);
        this.mLeadingItemType = leadingItemType;
        this.mLeadingText = leadingText;
        notifyDataSetChanged();
    }

    public List<Photo> getPhotos() {
        return mPhotos;
    }

    private int getOffset() {
        return mLeadingItemType != null ? 1 : 0;
    }

    public ThumbnailListItemType getItemType(int position) {
        // Example: with a leading cell and 5 photos, the count is 6, position 0 is the leading
        // type, and position 3 is mPhotos.get(2).
        return position < getOffset() ? mLeadingItemType : ThumbnailListItemType.PHOTO;
    }

    public Photo getPhoto(int position) {
        return mPhotos.get(position - getOffset());
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the enum ordinal. onCreateViewHolder treats every ordinal other than
        // PHOTO as the leading cell.
        return getItemType(position).ordinal();
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType != ThumbnailListItemType.PHOTO.ordinal()) {
            return new ThumbnailViewHolder(inflater.inflate(R.layout.item_thumbnail_select_more, parent, false));
        }
        if (mUseStaggeredGrid) {
            return new ThumbnailViewHolder(ItemThumbnailStaggeredBinding.inflate(inflater, parent, false));
        }
        return new ThumbnailViewHolder(ItemThumbnailBinding.inflate(inflater, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        // The leading cell only gets its text, written into tv_select_more of the select-more
        // layout.
        if (getItemType(position) != ThumbnailListItemType.PHOTO) {
            ((TextView) holder.itemView.findViewById(R.id.tv_select_more)).setText(mLeadingText);
            return;
        }
        holder.bind(getPhoto(position), mOrderItems, mIsSinglePhotoOrderItem, mUseStaggeredGrid);
    }

    @Override
    public void onViewRecycled(@NonNull ThumbnailViewHolder holder) {
        // Only photo holders are unbound, since leading cells never go through bind.
        if (holder.getItemViewType() == ThumbnailListItemType.PHOTO.ordinal()) {
            holder.unbind();
        }
    }

    @Override
    public int getItemCount() {
        return mPhotos.size() + getOffset();
    }
}

/*
 * Shows cart photos as thumbnails and reports taps by adapter position. It works in one of two
 * modes, fixed at construction by the CategoryFlow. In DEFAULT each row is an order item and shows
 * its original photo; otherwise each row is one photo from the first line item of the first order
 * item. Both lists are copied from the constructor input. updateList diffs the current rows
 * against a new order list with DiffUtil, swaps in a copy for the active mode, and then dispatches
 * fine-grained insert, remove and change notifications instead of a full refresh.
 */
package com.zenvatia.printicularandroid.screen.addphotos;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import coil3.DrawableImage;
import coil3.Image;
import coil3.SingletonImageLoader;
import coil3.request.CachePolicy;
import coil3.request.ImageRequest;
import coil3.size.Scale;
import coil3.target.ImageViewTarget;

import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemCartPhotoBinding;
import com.zenvatia.printicularandroid.model.CategoryFlow;
import com.zenvatia.printicularandroid.model.v2.PhotoFirstOrderItem;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;

import java.util.ArrayList;
import java.util.List;

/** An adapter class to handle a cart recyclerview */
public class CartRvAdapter extends RecyclerView.Adapter<CartRvAdapter.CartViewHolder> {

    /** This is need when flow is DEFAULT */
    private List<V2OrderItem> mOrderItems;

    /** This is need when flow is not DEFAULT */
    private List<Photo> mPhotos;

    /**
     * Receives the position of each tapped row; it is set once in the constructor.
     */
    private CartItemOnClickListener mCartItemOnClickListener;
    /**
     * Fixed at construction; it picks which of the two lists backs the rows in onBindViewHolder,
     * getItemCount and updateList.
     */
    private CategoryFlow categoryFlow;

    public CartRvAdapter(
            List<V2OrderItem> orderItems,
            CartItemOnClickListener cartItemOnClickListener,
            CategoryFlow flow) {
        // Both lists are built whatever the flow, and each is a copy, so later changes to the
        // caller's list do not reach the adapter. Example: two order items, where the first has a
        // line item with five photos, give mOrderItems of size 2 and mPhotos of size 5.
        this.mOrderItems = new ArrayList<>(orderItems);
        this.mPhotos = new ArrayList<>(getPhotosForBook(orderItems));
        this.mCartItemOnClickListener = cartItemOnClickListener;
        this.categoryFlow = flow;
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        return new CartViewHolder(
                ItemCartPhotoBinding.inflate(layoutInflater, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        Photo originalPhoto;

        // In DEFAULT each order item is cast to PhotoFirstOrderItem, so in this flow the list must
        // hold only that subtype.
        if (categoryFlow == CategoryFlow.DEFAULT) {
            originalPhoto = ((PhotoFirstOrderItem) mOrderItems.get(position)).getOriginalPhoto();
        } else {
            originalPhoto = mPhotos.get(position);
        }

        // If the row has no original photo, null is passed as the image data instead of failing
        // here.
        preloadImage(holder, originalPhoto != null ? originalPhoto.getThumbnailUri() : null);


        // The position is read when the click happens, not at bind time, so it stays current after
        // DiffUtil moves rows without rebinding. It can be NO_POSITION (-1) while the row is being
        // removed.
        holder.itemView.setOnClickListener(
                v -> mCartItemOnClickListener.onItemClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        // Must use the same list as onBindViewHolder for the current flow, or binding would index
        // past the end of the backing list.
        if (categoryFlow == CategoryFlow.DEFAULT) {
            return mOrderItems.size();
        } else {
            return mPhotos.size();
        }
    }

    /** A callback class used to get the index of the item that user clicked */
    public interface CartItemOnClickListener {
        /**
         * Item click listener used in {@link CartRvAdapter}
         * @param adapterPosition the index of the selected item
         */
        void onItemClick(int adapterPosition);
    }

    /**
     * Takes only the photos of the first line item of the first order item. An empty order list,
     * or a first item with no line items, gives a new empty list. Example: one order item with
     * line items [L1 with 3 photos, L2] returns L1's 3 photos.
     */
    private List<Photo> getPhotosForBook(List<V2OrderItem> list) {
        if (!list.isEmpty()) {
            V2OrderItem v2OrderItem = list.get(0);
            if (v2OrderItem.getLineItems().size() > 0) {
                return v2OrderItem.getLineItems().get(0).getPhotos();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Sizes and items come from the old and new lists of the active flow. Items match by equals,
     * and matched items count as unchanged when their photo ids are equal. In the non-DEFAULT
     * flow, getPhotosForBook recomputes the new photo list on every callback call instead of
     * caching it. Move detection is off (the false argument), which makes the diff cheaper.
     */
    public void updateList(List<V2OrderItem> orderItems) {
        DiffUtil.DiffResult diffResult =
                DiffUtil.calculateDiff(
                        new DiffUtil.Callback() {
                            @Override
                            public int getOldListSize() {
                                if (categoryFlow == CategoryFlow.DEFAULT) {
                                    return mOrderItems.size();
                                } else {
                                    return mPhotos.size();
                                }
                            }

                            @Override
                            public int getNewListSize() {
                                if (categoryFlow == CategoryFlow.DEFAULT) {
                                    return orderItems.size();
                                } else {
                                    return getPhotosForBook(orderItems).size();
                                }
                            }

                            @Override
                            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                                if (categoryFlow == CategoryFlow.DEFAULT) {
                                    return mOrderItems.get(oldItemPosition).equals(orderItems.get(newItemPosition));
                                } else {
                                    return mPhotos.get(oldItemPosition).equals(getPhotosForBook(orderItems).get(newItemPosition));
                                }
                            }

                            @Override
                            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                                if (categoryFlow == CategoryFlow.DEFAULT) {
                                    PhotoFirstOrderItem oldItem = (PhotoFirstOrderItem) mOrderItems.get(oldItemPosition);
                                    PhotoFirstOrderItem newItem = (PhotoFirstOrderItem) orderItems.get(newItemPosition);
                                    return oldItem.getOriginalPhoto().getId().equals(newItem.getOriginalPhoto().getId());
                                } else {
                                    Photo oldPhoto = mPhotos.get(oldItemPosition);
                                    Photo newPhoto = getPhotosForBook(orderItems).get(newItemPosition);
                                    return oldPhoto.getId().equals(newPhoto.getId());
                                }
                            }
                        },
                        false);

        // The backing list is replaced after the diff is computed and before it is dispatched,
        // because the notifications make the RecyclerView read the new data. Only the list for the
        // active flow is refreshed.
        if (categoryFlow == CategoryFlow.DEFAULT) {
            mOrderItems = new ArrayList<>(orderItems);
        } else {
            mPhotos = new ArrayList<>(getPhotosForBook(orderItems));
        }

        diffResult.dispatchUpdatesTo(this);
    }

    static class CartViewHolder extends RecyclerView.ViewHolder {
        ImageView photoImageView;

        public CartViewHolder(@NonNull ItemCartPhotoBinding binding) {
            super(binding.getRoot());
            photoImageView = binding.cartPhotoImageView;
        }
    }

    /**
     * Builds the same kind of request as the album list: a placeholder only when the drawable
     * resolves, cropping to fill the view, disk caching on, and an asynchronous load into this
     * holder's image view.
     */
    private void preloadImage(CartViewHolder holder, Uri uri) {
        Context context = holder.itemView.getContext();
        Drawable placeholder = AppCompatResources.getDrawable(context, R.drawable.img_placeholder);

        Image placeholderImage = null;
        if (placeholder != null) {
            placeholderImage = new DrawableImage(placeholder, false);
        }

        ImageRequest request =
                new ImageRequest.Builder(context)
                        // Set the data to load.
                        .data(uri)
                        .scale(Scale.FILL)
                        .placeholder(placeholderImage)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        // Load into the cart photo view
                        .target(new ImageViewTarget(holder.photoImageView))
                        .build();

        // Enqueue the request in the singleton ImageLoader.
        SingletonImageLoader.get(context).enqueue(request);
    }

    /**
     * Uses the row position as the id, so an item's id changes whenever it moves.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}

/*
 * Shows a list of albums in a RecyclerView, one row per album with its name and a cover thumbnail.
 * onCreateViewHolder inflates the row binding, and the holder keeps its two views.
 * onBindViewHolder reads the album at the position, sets its name and passes the holder to
 * preloadImage. preloadImage queues an asynchronous Coil load of the album's thumbnail URI into
 * the cover view. The list is stored as given, so later changes to it only appear after the
 * adapter is notified.
 */
package com.zenvatia.printicularandroid.screen.addphotos;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import coil3.DrawableImage;
import coil3.Image;
import coil3.SingletonImageLoader;
import coil3.request.CachePolicy;
import coil3.request.ImageRequest;
import coil3.size.Scale;
import coil3.target.ImageViewTarget;

import com.zenvatia.photokit.models.Album;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemAlbumSelectionBinding;

import java.util.List;

public class AlbumRvAdapter extends RecyclerView.Adapter<AlbumRvAdapter.ThumbnailViewHolder> {

    /**
     * Stored without copying; the adapter never modifies it, and getItemCount reads its size on
     * each call.
     */
    private final List<Album> mAlbums;

    public AlbumRvAdapter(List<Album> albums) {
        this.mAlbums = albums;
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        return new ThumbnailViewHolder(
                ItemAlbumSelectionBinding.inflate(layoutInflater, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        Album selectedItem = mAlbums.get(position);

        holder.mTvAlbumName.setText(selectedItem.getName());

        preloadImage(holder, selectedItem);
    }

    @Override
    public int getItemCount() {
        return mAlbums.size();
    }

    /**
     * Keeps the two row views from the binding, so binding a row does not look them up again.
     */
    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        TextView mTvAlbumName;
        ImageView mIvAlbumCover;

        public ThumbnailViewHolder(@NonNull ItemAlbumSelectionBinding binding) {
            super(binding.getRoot());
            mTvAlbumName = binding.tvAlbumName;
            mIvAlbumCover = binding.ivAlbumCover;
        }
    }

    /**
     * The placeholder is used only when the drawable resource resolves; if it is null, the request
     * has no placeholder. Scale.FILL crops the image so it covers the whole view instead of
     * fitting inside it. Disk caching is on, so binding the same thumbnail again can be served
     * from the cache. The load is queued on the app-wide singleton loader and finishes after this
     * method returns.
     */
    private void preloadImage(ThumbnailViewHolder holder, Album item) {
        Context context = holder.itemView.getContext();
        Drawable placeholder = AppCompatResources.getDrawable(context, R.drawable.img_placeholder);

        Image placeholderImage = null;
        if (placeholder != null) {
            placeholderImage = new DrawableImage(placeholder, false);
        }

        ImageRequest request =
                new ImageRequest.Builder(context)
                        // Set the data to load.
                        .data(item.getThumbnailUri())
                        .scale(Scale.FILL)
                        .placeholder(placeholderImage)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        // Load into the album cover view
                        .target(new ImageViewTarget(holder.mIvAlbumCover))
                        .build();

        // Enqueue the request in the singleton ImageLoader.
        SingletonImageLoader.get(context).enqueue(request);
    }
}

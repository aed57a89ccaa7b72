/*
 * Supplies the thumbnail strip on the upload screen, one cell per photo in the list it was given,
 * each loaded asynchronously with Coil from the photo's thumbnail URI. The list reference is
 * stored as passed rather than copied, so the adapter shows whatever that list holds.
 */
package com.zenvatia.printicularandroid.screen.upload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import coil3.DrawableImage;
import coil3.SingletonImageLoader;
import coil3.request.CachePolicy;
import coil3.request.ImageRequest;
import coil3.size.Scale;
import coil3.target.ImageViewTarget;

import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemUploadPhotoBinding;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoRvAdapter extends RecyclerView.Adapter<UploadPhotoRvAdapter.UploadPhotoViewHolder> {

    private final List<Photo> mPhotos;

    public UploadPhotoRvAdapter(ArrayList<Photo> photos) {
        mPhotos = photos;
    }

    @NonNull
    @Override
    public UploadPhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        ItemUploadPhotoBinding binding = ItemUploadPhotoBinding.inflate(layoutInflater, parent, false);
        return new UploadPhotoViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull UploadPhotoViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        Drawable placeholder = AppCompatResources.getDrawable(context, R.drawable.img_placeholder);
        // The placeholder drawable is wrapped for Coil; if the resource lookup returns null, the
        // request is built without a placeholder.
        DrawableImage drawableImage = (placeholder != null) ?  new DrawableImage(placeholder, false) : null;
        ImageView imageView = holder.mIvUploadPhoto;
        // Each bind builds a new request. The image scales to fill the view, the disk cache is
        // enabled, and the result goes straight into this holder's ImageView.
        ImageRequest request = new ImageRequest.Builder(context)
                .data(mPhotos.get(position).getThumbnailUri())
                .scale(Scale.FILL)
                .placeholder(drawableImage)
                .diskCachePolicy(CachePolicy.ENABLED)
                .target(new ImageViewTarget(imageView))
                .build();

        // enqueue returns immediately; the app-wide singleton loader fetches and sets the image
        // asynchronously.
        SingletonImageLoader.get(context).enqueue(request);
    }

    @Override
    public int getItemCount() {
        return mPhotos.size();
    }

    /**
     * Keeps the single ImageView from the item binding so onBindViewHolder does not look it up on
     * each bind.
     */
    static class UploadPhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView mIvUploadPhoto;
        public UploadPhotoViewHolder(ItemUploadPhotoBinding binding) {
            super(binding.getRoot());
            mIvUploadPhoto = binding.ivUploadPhoto;
        }
    }
}

/*
 * Feeds the zoomed cart list with one image page per Photo and loads each page through Coil's
 * singleton image loader with a placeholder. One constructor flattens every order item's preview
 * photos into a single list; the other keeps only the photo for a given product of one order item.
 * The activity calls setPreviewPhotos after deleting an item and notifies the adapter itself.
 */
package com.zenvatia.printicularandroid.screen.zoomedcart;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemZoomedImageBinding;
import com.zenvatia.printicularandroid.model.v2.V2LineItem;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;
import com.zenvatia.printicularandroid.util.PhotoKitUtils;

import java.util.ArrayList;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.request.ImageRequests_androidKt;
import java.util.List;

public class ZoomedCartItemsRvAdapter extends RecyclerView.Adapter<ZoomedCartItemsRvAdapter.ZoomedCartItemViewHolder> {

	/**
	 * The activity maps positions in this list back to order items by summing preview counts, so
	 * the list keeps the order items' order.
	 */
	private List<Photo> previewPhotos;
	private boolean shouldShowDesignerPrintPreview;

	public ZoomedCartItemsRvAdapter(List<V2OrderItem> orderItems, boolean shouldShowDesignerPrintPreview) {
		setPreviewPhotos(orderItems);
		this.shouldShowDesignerPrintPreview = shouldShowDesignerPrintPreview;
	}

	//Constructor when we only want to show the one image for the given product of an order item.
	public ZoomedCartItemsRvAdapter(V2OrderItem orderItem, int productId) {
		// The product id is compared as a string, and the loop doesn't stop early, so with several
		// matches the last one wins. shouldShowDesignerPrintPreview stays false in this
		// constructor, so binding always uses the photo's own URI.
		V2LineItem matchingLineItem = null;
		for (V2LineItem lineItem : orderItem.getLineItems()) {
			if (lineItem.getProduct().getId().equals(String.valueOf(productId))) {
				matchingLineItem = lineItem;
			}
		}

		if (matchingLineItem != null) {
			previewPhotos = new ArrayList<>();
			previewPhotos.add(orderItem.getPhoto(matchingLineItem.getProduct()));
		}
	}

	@NonNull
	@Override
	public ZoomedCartItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		return new ZoomedCartItemViewHolder(ItemZoomedImageBinding.inflate(inflater, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ZoomedCartItemViewHolder holder, int position) {
		Photo previewPhoto = previewPhotos.get(position);

		// The designer-print preview URL is used only when the flag is on and PhotoKitUtils
		// reports an API photo with a preview; that check guards the cast.
		String uri = (shouldShowDesignerPrintPreview && PhotoKitUtils.isApiPhotoAndHasPreview(previewPhoto)) ? ((DesignerPrintsPhoto) previewPhoto).getPreviewUrlString() : previewPhoto.getUri().toString();
		ImageRequest.Builder request = new ImageRequest.Builder(holder.itemView.getContext())
			.data(uri);
		// Coil's Kotlin extension functions are called from Java as static methods on
		// ImageRequests_androidKt, taking the builder as their first argument.
		ImageRequests_androidKt.placeholder(request, R.drawable.img_placeholder);
		ImageRequests_androidKt.target(request, holder.mImageView);
		SingletonImageLoader.get(holder.itemView.getContext()).enqueue(request.build());
	}

	@Override
	public int getItemCount() {
		return previewPhotos.size();
	}

	void setPreviewPhotos(List<V2OrderItem> orderItems) {
		// A fresh list replaces the old one without notifying observers, so callers outside the
		// constructors follow it with notifyDataSetChanged.
		previewPhotos = new ArrayList<>();
		for (V2OrderItem orderItem : orderItems) {
			previewPhotos.addAll(orderItem.getPreviewPhotos());
		}
	}

	static class ZoomedCartItemViewHolder extends RecyclerView.ViewHolder {
		ImageView mImageView;

		public ZoomedCartItemViewHolder(ItemZoomedImageBinding binding) {
			super(binding.getRoot());
			mImageView = binding.ivZoomImage;
		}
	}
}

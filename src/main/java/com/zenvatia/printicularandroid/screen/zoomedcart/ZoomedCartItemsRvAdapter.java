package com.zenvatia.printicularandroid.screen.zoomedcart;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvatia.photokit.models.Photo;
import com.zenvatia.printicularandroid.GlideApp;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ItemZoomedImageBinding;
import com.zenvatia.printicularandroid.model.LineItem;
import com.zenvatia.printicularandroid.model.OrderItem;
import com.zenvatia.printicularandroid.util.PhotoKitUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page per preview photo, with all order items flattened in list order.
 */
public class ZoomedCartItemsRvAdapter extends RecyclerView.Adapter<ZoomedCartItemsRvAdapter.ZoomedCartItemViewHolder> {

	private List<Photo> previewPhotos;
	private boolean shouldShowDesignerPrintPreview;

	/**
	 * The flag picks preview URLs over local URIs when binding.
	 */
	public ZoomedCartItemsRvAdapter(List<OrderItem> printicularProducts, boolean shouldShowDesignerPrintPreview) {
		setPreviewPhotos(printicularProducts);
		this.shouldShowDesignerPrintPreview = shouldShowDesignerPrintPreview;
	}

	//Constructor when we only want to show the one image for the given product of an order item.
	public ZoomedCartItemsRvAdapter(OrderItem orderItem, int productId) {
		LineItem mAllLineItems = null;
		// If several line items match, the last one wins.
		for (LineItem lineItem : orderItem.getLineItems()) {
			// Product ids are strings, so the int is compared through String.valueOf. For example,
			// 42 matches "42" but not "042".
			if (lineItem.product.getId().equals(String.valueOf(productId))) {
				mAllLineItems = lineItem;
			}
		}

		if (mAllLineItems != null) {
			previewPhotos = new ArrayList<>();
			previewPhotos.add(orderItem.getPhoto(mAllLineItems.product));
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

		// The preview URL is used only when the flag is set and the photo is an API photo with a
		// preview. Otherwise the photo's own URI is loaded.
		String uri = (shouldShowDesignerPrintPreview && PhotoKitUtils.isApiPhotoAndHasPreview(previewPhoto)) ? previewPhoto.getPreviewUrlString() : previewPhoto.getUri().toString();
		GlideApp.with(holder.itemView.getContext())
			.load(uri)
			.placeholder(R.drawable.img_placeholder)
			.into(holder.mImageView);
	}

	@Override
	public int getItemCount() {
		return previewPhotos.size();
	}

	/**
	 * Replaces the list rather than appending to it. Callers must call notifyDataSetChanged
	 * afterwards.
	 */
	void setPreviewPhotos(List<OrderItem> printicularProducts) {
		previewPhotos = new ArrayList<>();
		for (OrderItem product : printicularProducts) {
			previewPhotos.addAll(product.getPreviewPhotos());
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

/*
 * Shows the cart's photos full-screen in a list that snaps one page at a time. It shows either
 * every preview photo of every order item or, when a product id is passed, the single photo for
 * that product of one order item. onCreate binds the views and reads the launch extras, and
 * onResume rebuilds the adapter from the order in sPrinticularOrder each time the screen comes
 * back. Scrolling, resuming and deleting all end in setImageCounterText, which refreshes the
 * position counter and the gift description. Adapter positions index the concatenation of every
 * item's preview photos, so the delete and counter code walk the items summing preview counts to
 * map a position back to its order item.
 */
package com.zenvatia.printicularandroid.screen.zoomedcart;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvatia.photokit.models.DesignerPrintsPhoto;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.databinding.ActivityZoomedCartBinding;
import com.zenvatia.printicularandroid.model.v2.V2OrderItem;
import com.zenvatia.printicularandroid.screen.dynamicLink.view.DynamicLinkActivityKotlin;
import com.zenvatia.printicularandroid.util.FixedProductUtils;

import java.util.List;
import java.util.Locale;

public class ZoomedCartActivity extends DynamicLinkActivityKotlin {
	/**
	 * Intent extra keys. IMAGE_POSITION defaults to 0. It is read as an order-item index when a
	 * product id is given, and otherwise as the adapter position to scroll to. PRODUCT_ID defaults
	 * to -1, which means show every item.
	 */
	public static final String IMAGE_POSITION = "com.galvaren.photoprintsplus.imagelocation";
	public static final String PRODUCT_ID = "com.galvaren.photoprintsplus.productId";
	public static final String SHOW_DESIGNER_PRINT_PREVIEW = "com.galvaren.photoprintsplus.showdesignerprintpreview";
	RecyclerView mRvZoomedImages;
	Toolbar mToolbar;
	ImageButton mDelete;
	TextView mImageCounter;
	TextView longDescription;
	private int orderItemPosition = 0;
	private int productId = 0;

	ZoomedCartItemsRvAdapter mZoomedCartItemsRvAdapter;

	private boolean shouldShowDesignerPrintPreview;

	private ActivityZoomedCartBinding binding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app isn't ready, the rest of setup is skipped and no views are bound.
		if (!isAppReady()){
			return;
		}

		binding = ActivityZoomedCartBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		mRvZoomedImages = binding.rvCartZoomedImage;
		mToolbar = binding.layoutToolbar.cartToolbar;
		mDelete = binding.layoutToolbar.btnDelete;
		mDelete.setOnClickListener(view -> {
			onClickDeleteBtn();
		});
		mImageCounter = binding.tvCartZoomedImageCounter;
		longDescription = binding.textViewLongDescription;

		// The extras are read once here; onResume and the delete and counter code all branch on
		// productId being -1 or not.
		orderItemPosition = getIntent().getIntExtra(IMAGE_POSITION, 0);
		productId = getIntent().getIntExtra(PRODUCT_ID, -1);
		shouldShowDesignerPrintPreview = getIntent().getBooleanExtra(SHOW_DESIGNER_PRINT_PREVIEW, false);
		setSupportActionBar(mToolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// PagerSnapHelper settles each fling on a single item, so the first visible position is
		// the photo being looked at.
		PagerSnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(mRvZoomedImages);
		// The counter and description are refreshed on every scroll callback, not only when
		// scrolling settles.
		mRvZoomedImages.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				setImageCounterText();
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The Up arrow behaves exactly like Back.
		onBackPressed();
		return true;
	}

	/**
	 * Runs on every return to the screen, so the adapter is recreated from the current order each
	 * time; if nothing viewable is left, the screen closes before the list is touched.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        // The screen stays open if some order item is not a designer print, or is a designer print
        // whose photo from getPhoto(null) has at least one related photo; an empty order finishes
        // it as well.
        boolean hasItemsLeftToView = false;
		for (V2OrderItem orderItem : sPrinticularOrder.getV2OrderItems()) {
			if (orderItem.isDesignerPrint() && ((DesignerPrintsPhoto)(orderItem.getPhoto(null))).getRelatedPhotos().size() > 0) {
				hasItemsLeftToView = true;
				break;
			} else if (!orderItem.isDesignerPrint()) {
				hasItemsLeftToView = true;
				break;
			}
		}
        if (!hasItemsLeftToView) {
            finish();
            return;
        }

        // Only display the one item in the viewer.
        if (productId != -1) {
			// Here orderItemPosition indexes the order items, and the adapter holds only the one
			// photo of that item that matches productId.
			mZoomedCartItemsRvAdapter = new ZoomedCartItemsRvAdapter(sPrinticularOrder.getV2OrderItems().get(orderItemPosition), productId);
			mRvZoomedImages.setAdapter(mZoomedCartItemsRvAdapter);
		} else {
        	// Display all of the items
			mZoomedCartItemsRvAdapter = new ZoomedCartItemsRvAdapter(sPrinticularOrder.getV2OrderItems(), shouldShowDesignerPrintPreview);
			mRvZoomedImages.setAdapter(mZoomedCartItemsRvAdapter);

			mRvZoomedImages.smoothScrollToPosition(orderItemPosition);
		}
		mRvZoomedImages.setHasFixedSize(true);
		// Posted rather than called directly, so it runs from the message queue after the new
		// adapter has had a chance to lay out and the first visible position can be read.
		mRvZoomedImages.post(this::setImageCounterText);
	}
    
    /**
     * Removes from the order the order item under the visible photo. In single-product mode it
     * removes the item the screen was opened for.
     */
    public void onClickDeleteBtn() {
        int currentScrollPosition = getRecyclerViewPosition();
        List<V2OrderItem> orderItems = sPrinticularOrder.getV2OrderItems();
        V2OrderItem itemToDelete = null;
        int position = 0;
        // Find the order item whose preview photos cover the visible position
        for (V2OrderItem item : orderItems) {
            // Example: items with 2, 3 and 1 preview photos span positions 0–1, 2–4 and 5, so
            // position 3 falls in the second item.
            if (currentScrollPosition >= position && currentScrollPosition < position + item.getPreviewPhotos().size()) {
                itemToDelete = item;
                break;
            }
            position += item.getPreviewPhotos().size();
        }
        // In single-product mode, the item passed in at launch replaces whatever the scan found.
        if (productId != -1) {
            itemToDelete = orderItems.get(orderItemPosition);
        }
        orderItems.remove(itemToDelete);
        // Once the last item, or the single shown product, is removed the screen closes. Otherwise
        // the flattened list is rebuilt from the remaining items and redrawn.
        if (productId != -1 || orderItems == null || orderItems.isEmpty()){
            this.onBackPressed();
            this.finish();
        } else {
            // setPreviewPhotos only swaps the list, so notifyDataSetChanged is still needed to
            // redraw. The counter already reads the new total because getItemCount uses the
            // swapped list.
            mZoomedCartItemsRvAdapter.setPreviewPhotos(orderItems);
            setImageCounterText();
            mZoomedCartItemsRvAdapter.notifyDataSetChanged();
        }
    }
	
	/**
	 * Returns the first visible adapter position from a LinearLayoutManager, which is
	 * RecyclerView.NO_POSITION (-1) when nothing is visible. Returns null for any other layout
	 * manager or when none is set.
	 */
	private Integer getRecyclerViewPosition() {
		int firstVisibleItemPosition = 0;
		RecyclerView.LayoutManager lm = mRvZoomedImages.getLayoutManager();
		if (lm instanceof LinearLayoutManager) {
			firstVisibleItemPosition = ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
		} else {
			return null;
		}
		return firstVisibleItemPosition;
	}
	
	/**
	 * Writes a one-based position and the total: first visible position 0 of 5 photos passes 1 and
	 * 5 to the image_count format. It then maps the position to its order item to decide whether
	 * to show a long description.
	 */
	private void setImageCounterText() {
		Integer position = getRecyclerViewPosition();
		if (position == null) {
			return;
		}
		int size = mZoomedCartItemsRvAdapter.getItemCount();
		mImageCounter.setText(String.format(Locale.getDefault(), getString(R.string.image_count), (position + 1), size));

		// The position is looked up again and scanned against cumulative preview counts, the same
		// way onClickDeleteBtn does.
		int currentScrollPosition = getRecyclerViewPosition();
		List<V2OrderItem> orderItems = sPrinticularOrder.getV2OrderItems();
		V2OrderItem currentVisibleItem = null;
		int itemStartPosition = 0;
		for (V2OrderItem item : orderItems) {
			if (currentScrollPosition >= itemStartPosition && currentScrollPosition < itemStartPosition + item.getPreviewPhotos().size()) {
				currentVisibleItem = item;
				break;
			}
			itemStartPosition += item.getPreviewPhotos().size();
		}
		if (productId != -1) {
			currentVisibleItem = orderItems.get(orderItemPosition);
		}

		// Gift items, as judged by FixedProductUtils, show the first line item's product long
		// description parsed from HTML. All other items hide the view, so it takes no space.
		if (currentVisibleItem != null && FixedProductUtils.Companion.isGiftOrderItem(currentVisibleItem)) {
			longDescription.setVisibility(View.VISIBLE);
			longDescription.setText(Html.fromHtml(currentVisibleItem.getLineItems().get(0).getProduct().getLongDescription()));
		} else {
			longDescription.setVisibility(View.GONE);
		}
	}

	@Override
	public String getAnalyticsName() {
		return "ZoomedCartScreen";
	}

}

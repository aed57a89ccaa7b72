/*
 * Builds the promo dialog's view from the content's dialog data. initPromoDialog must run before
 * getView, which returns null until then. The title, message, image and each of the three buttons
 * are filled from the data, or hidden when their part is missing. Colours are strings read by
 * Color.parseColor.
 */
package com.zenvatia.printicularandroid.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvaren.printicularsdk.model.jsonapi.content.ContentButton;
import com.zenvatia.printicularandroid.R;
import com.zenvatia.printicularandroid.model.conditiondata.Content;
import com.zenvatia.printicularandroid.model.conditiondata.viewdata.DialogViewData;

import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.ImageViewTarget;

/**
 * The view of a promo dialog: image, title, message and the buttons the content names. Every
 * button gets the same click listener.
 */
public class PromoDialogViewHolder {
    private View view;

    public void initPromoDialog(Context context, Content content, View.OnClickListener onClickListener) {
        view = LayoutInflater.from(context).inflate(R.layout.layout_promo_dialog, null);
        DialogViewData dialogViewData = content.getDialogViewData();
        // With no dialog data, the freshly inflated layout is kept unchanged, so getView still
        // returns a view that shows the layout's defaults.
        if (dialogViewData == null) {
            return;
        }
        TextView textViewTitle = view.findViewById(R.id.text_view_promo_title);
        setText(textViewTitle, dialogViewData.getTitle(), dialogViewData.getTitleColor());
        TextView textViewMessage = view.findViewById(R.id.text_view_promo_message);
        setText(textViewMessage, dialogViewData.getMessage(), dialogViewData.getMessageColor());

        ImageView imageView = view.findViewById(R.id.image_view_promo);
        // A URL from the image object takes precedence over the plain imageUrl field, and a
        // bundled resource id comes after both. When none of these is present, the image view is
        // removed from the layout.
        String imageUrl = dialogViewData.getImage() != null ? dialogViewData.getImage().getUrl() : dialogViewData.getImageUrl();
        if (imageUrl != null) {
            // Coil loads the URL in the background and fills the view when the image arrives, so
            // the dialog can appear before its image does.
            SingletonImageLoader.get(context).enqueue(new ImageRequest.Builder(context)
                    .data(imageUrl)
                    .target(new ImageViewTarget(imageView))
                    .build());
        } else if (dialogViewData.getImageResId() != null) {
            imageView.setImageResource(dialogViewData.getImageResId());
        } else {
            imageView.setVisibility(View.GONE);
        }

        setButton(view.findViewById(R.id.button_promo_positive), dialogViewData.getPositiveButton(), onClickListener);
        setButton(view.findViewById(R.id.button_promo_negative), dialogViewData.getNegativeButton(), onClickListener);
        setButton(view.findViewById(R.id.button_promo_neutral), dialogViewData.getNeutralButton(), onClickListener);
    }

    public View getView() {
        return view;
    }

    private void setText(TextView textView, String text, String color) {
        // Empty text hides the view. Text with no colour keeps the colour set in the layout.
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setText(text);
        if (color != null && !color.isEmpty()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read.
            textView.setTextColor(Color.parseColor(color));
        }
    }

    private void setButton(Button button, ContentButton contentButton, View.OnClickListener onClickListener) {
        // A button the content does not name is hidden.
        if (contentButton == null || contentButton.getButtonText() == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(contentButton.getButtonText());
        if (contentButton.getButtonColor() != null && !contentButton.getButtonColor().isEmpty()) {
            button.setBackgroundColor(Color.parseColor(contentButton.getButtonColor()));
        }
        if (contentButton.getButtonTextColor() != null && !contentButton.getButtonTextColor().isEmpty()) {
            button.setTextColor(Color.parseColor(contentButton.getButtonTextColor()));
        }
        // All three buttons share one listener, so the listener tells them apart by the view
        // passed to onClick.
        button.setOnClickListener(onClickListener);
    }
}

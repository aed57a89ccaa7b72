/*
 * Turns taps on list rows into item clicks. The constructor stores the instance as a tag on the
 * RecyclerView and registers an attach listener, which gives each row view attached after that the
 * same click handler. The handler reads the row's binding-adapter position when the tap happens
 * and passes the list, the position and the view to the listener set through
 * setOnItemClickListener. addTo reuses the tagged instance, so repeated calls share one listener
 * slot, and each set replaces the previous listener.
 */
package com.zenvatia.printicularandroid.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvatia.printicularandroid.R;

/**
 * Item taps for a RecyclerView: the listener gets the list, the adapter position and the item
 * view. One instance per list, kept as a tag on it.
 */
public class ItemClickSupport {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The position is read at tap time rather than at attach time, so a row moved by
                // adapter changes reports where it is now. A row that is being removed gives
                // NO_POSITION, and its tap is dropped.
                int position = mRecyclerView.getChildViewHolder(v).getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
                }
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener mAttachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    view.setOnClickListener(mOnClickListener);
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            };

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.setTag(R.id.item_click_support, this);
        mRecyclerView.addOnChildAttachStateChangeListener(mAttachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}

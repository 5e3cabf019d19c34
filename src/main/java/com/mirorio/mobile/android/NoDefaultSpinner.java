package com.mirorio.mobile.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A Spinner that shows an empty field and reports no selection until an item is picked, by the
 * user or through setSelection. A plain Spinner selects its first item as soon as it has items;
 * here that automatic selection is neither drawn nor passed to the OnItemSelectedListener.
 * Setting a new adapter starts over with no selection.
 */
public class NoDefaultSpinner extends Spinner {

    private boolean picked;
    /**
     * The position whose automatic selection was held back from the listener, or
     * INVALID_POSITION.
     */
    private int heldBackPosition = INVALID_POSITION;
    private OnItemSelectedListener itemSelectedListener;

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!picked) {
                    heldBackPosition = position;
                } else {
                    heldBackPosition = INVALID_POSITION;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(parent, view, position, id);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                heldBackPosition = INVALID_POSITION;
                if (picked && itemSelectedListener != null) {
                    itemSelectedListener.onNothingSelected(parent);
                }
            }
        });
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        picked = false;
        heldBackPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    /**
     * Also called by the drop-down when the user picks an item. Picking the item that was
     * selected automatically changes no position, so Spinner reports nothing; the held-back event
     * is then delivered here, unless super.setSelection already delivered it.
     */
    @Override
    public void setSelection(int position) {
        boolean firstPick = !picked;
        picked = true;
        super.setSelection(position);
        if (firstPick && position == heldBackPosition && itemSelectedListener != null) {
            heldBackPosition = INVALID_POSITION;
            itemSelectedListener.onItemSelected(this, getSelectedView(), position,
                    getItemIdAtPosition(position));
        }
    }

    /**
     * The background with its arrow is drawn as usual; the selected item view only once picked.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (picked) {
            super.dispatchDraw(canvas);
        }
    }
}

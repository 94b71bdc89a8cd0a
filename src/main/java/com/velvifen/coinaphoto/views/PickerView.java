/*
 * Inflates a layout holding a LoopView wheel and a Done button into itself, styles the wheel, and
 * forwards wheel changes and Done taps to one OnPickerListener. setItems loads a new list and puts
 * the wheel back at the first item. The listener can be set at any time; events before it is set
 * are dropped.
 */
package com.velvifen.coinaphoto.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvifen.coinaphoto.R;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.ArrayList;

/**
 * One wheel of items with a Done button, styled like DatePicker. Every wheel change reports the
 * item's index to the listener.
 */
public class PickerView extends LinearLayout {

    private LoopView loopView;
    private Button bDone;
    private OnPickerListener onPickerListener;

    private int textSize = 25;
    /**
     * Alpha 60 of 255, so items away from the centre show as faint white beside the solid white
     * centre item.
     */
    private int transparentWhite = Color.argb(60, 255, 255, 255);

    public interface OnPickerListener {
        void onItemSelected(int index);
        void onDoneButtonClicked();
    }

    public PickerView(Context context) {
        super(context);
        init(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With this as the root, the layout is attached to the PickerView and the returned view is
        // the PickerView itself, so findViewById searches its new children.
        View rootView = inflate(context, R.layout.picker_view, this);
        loopView = (LoopView) rootView.findViewById(R.id.loopView);
        bDone = (Button) rootView.findViewById(R.id.bDone);

        loopView.setTextSize(textSize);
        loopView.setCenterTextColor(Color.WHITE);
        loopView.setOuterTextColor(transparentWhite);
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (onPickerListener != null) {
                    onPickerListener.onItemSelected(index);
                }
            }
        });

        bDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPickerListener != null) {
                    onPickerListener.onDoneButtonClicked();
                }
            }
        });
    }

    public void setItems(ArrayList<String> items) {
        loopView.setItems(items);
        // The index later passed to onItemSelected is a position in this list, so callers need the
        // same list to map it back to an item.
        loopView.setInitPosition(0);
    }

    public void setOnPickerListener(OnPickerListener onPickerListener) {
        this.onPickerListener = onPickerListener;
    }
}

/*
 * A compound row that shows an icon, a label and a value for one duel statistic (won, lost or
 * rank) and reports clicks with that statistic's type. Every constructor inflates the layout and
 * caches the three child views. set() then picks the icon and label, fills the value and installs
 * the click handler.
 */
package com.velvifen.coinaphoto.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;

public class DuelsDataView extends LinearLayout {

    public enum Type {
        WON,
        LOST,
        RANK
    }

    private Context context;
    private View rootView;
    /**
     * Holds the type given to the last set() call; before any set() call it stays WON.
     */
    private Type type = Type.WON;
    private OnDataViewListener dataViewListener;
    public ImageView imageView;
    public TextView tvDataName;
    public TextView tvDataValue;


    public DuelsDataView(Context context) {
        super(context);
        init(context);
    }

    public DuelsDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DuelsDataView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        // With this view passed as root, the layout is attached to this view and the call returns
        // this view, so rootView is the whole row.
        rootView = inflate(context, R.layout.duels_data_view, this);

        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        tvDataName = (TextView) rootView.findViewById(R.id.tvDataName);
        tvDataValue = (TextView) rootView.findViewById(R.id.tvDataValue);
    }

    /**
     * Each call replaces the icon, label, value and click handler from earlier calls.
     */
    public void set(Type type, String value, final OnDataViewListener dataViewListener) {
        this.type = type;
        this.dataViewListener = dataViewListener;
        if (type == Type.WON) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.wins));
            this.tvDataName.setText(R.string.won);
        } else if (type == Type.LOST) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.losses));
            this.tvDataName.setText(R.string.lost);
        } else if (type == Type.RANK) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.rank));
            this.tvDataName.setText(R.string.rank);
        }

        this.tvDataValue.setText(value);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the type field at click time, so it reports the type passed to the most
                // recent set().
                dataViewListener.onDataClicked(DuelsDataView.this.type);
            }
        });
    }

    /**
     * Implemented by the host to react to a tap on the row.
     */
    public interface OnDataViewListener {
        void onDataClicked(Type type);
    }
}

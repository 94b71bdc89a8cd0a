/*
 * A summary panel that shows won, lost and rank figures in three DuelsDataView cells, with the
 * coin balance and optional quick-duel and begin-duel buttons. set() binds a DuelsInfo and sends
 * every click, from the data cells and from both buttons, to one OnDuelsListener. When the buttons
 * are shown, the top balance label is hidden; otherwise the button layout is hidden. init must run
 * before set, and each constructor does this.
 */
package com.velvifen.coinaphoto.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.DuelsInfo;

public class DuelsDataOverView extends LinearLayout {

    public interface OnDuelsListener {
        void onBeginDuelClicked();
        void onQuickDuelClicked();
        void onDataViewClicked(DuelsDataView.Type type);
    }

    private View rootView;
    private DuelsDataView dvWon;
    private DuelsDataView dvLost;
    private DuelsDataView dvRank;

    private Button bQuickDuel;
    private Button bBeginDuel;

    private TextView tvTokensAvailableTop;
    private TextView tvTokensAvailableBottom;

    private LinearLayout duelButtonsLayout;

    private Context context;
    private OnDuelsListener duelsListener;

    public DuelsDataOverView(Context context) {
        super(context);
        init(context);
    }

    public DuelsDataOverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DuelsDataOverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;

        rootView = inflate(context, R.layout.duels_data_over_view, this);

        dvWon =                     (DuelsDataView)                 rootView.findViewById(R.id.dvWon);
        dvLost =                    (DuelsDataView)                 rootView.findViewById(R.id.dvLost);
        dvRank =                    (DuelsDataView)                 rootView.findViewById(R.id.dvRank);

        duelButtonsLayout =                 (LinearLayout)          rootView.findViewById(R.id.duelButtonsLayout);
        bQuickDuel =                        (Button)                rootView.findViewById(R.id.bQuickDuel);
        bBeginDuel =                        (Button)                rootView.findViewById(R.id.bBeginDuel);
        tvTokensAvailableTop =              (TextView)              rootView.findViewById(R.id.tvTokensAvailableTop);
        tvTokensAvailableBottom =           (TextView)              rootView.findViewById(R.id.tvTokensAvailableBottom);
    }

    /**
     * duelsListener must be non-null, because the cell wrapper and both button handlers call it
     * without a check.
     */
    public void set(DuelsInfo info, boolean displayDuelButtons, final OnDuelsListener duelsListener) {
        this.duelsListener = duelsListener;

        // One wrapper passes each cell's click on with its Type, so a single callback covers won,
        // lost and rank.
        DuelsDataView.OnDataViewListener listener = new DuelsDataView.OnDataViewListener() {
            @Override
            public void onDataClicked(DuelsDataView.Type type) {
                duelsListener.onDataViewClicked(type);
            }
        };

        dvWon.set(DuelsDataView.Type.WON, info.getWon(), listener);
        dvLost.set(DuelsDataView.Type.LOST, info.getLost(), listener);
        dvRank.set(DuelsDataView.Type.RANK, info.getRank(), listener);

        // Visibility is only ever set to GONE here, so calling set again with the other flag does
        // not bring back what an earlier call hid.
        if (!displayDuelButtons) {
            duelButtonsLayout.setVisibility(GONE);
        } else {
            tvTokensAvailableTop.setVisibility(GONE);
        }

        bQuickDuel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                duelsListener.onQuickDuelClicked();
            }
        });

        bBeginDuel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                duelsListener.onBeginDuelClicked();
            }
        });

        // Both balance labels get the value, whichever of them is visible.
        tvTokensAvailableTop.setText(info.getCoinsBalance());
        tvTokensAvailableBottom.setText(info.getCoinsBalance());
    }
}

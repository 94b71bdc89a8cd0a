/*
 * Shows the user's won and lost duels in two tabs, using the same scheme as the duel list screen.
 * Each tab owns a DuelsAdapter, next-page counter, has-more flag and loading flag, while one
 * ListView and one footer spinner are shared. setWon or setLost stores the tab in type, binds its
 * adapter through set and loads page 1 when needed. Each adapter's onEndOfList pulls the next page
 * through loadDuels. Tapping a duel only opens its detail screen, and no result is read back.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.DuelsAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Duel;

import java.util.ArrayList;

public class MyDuelsRecordActivity extends DuelsActivity {
    /**
     * Starts on the Won tab. setAdapter shows the lost adapter for any value other than WON.
     */
    private int type = WON;

    private ListView duelList;
    private ProgressBar loadingSpinner;

    private RelativeLayout lost;
    private RelativeLayout won;

    private View lostIndicator;
    private View wonIndicator;

    private DuelsAdapter lostAdapter;
    private DuelsAdapter wonAdapter;

    private ArrayList<Duel> duels;

    /**
     * Tab ids used only inside this screen. The backend call is picked by method, getDuelsWon or
     * getDuelsLost, not by these values.
     */
    public static final int WON = 0;
    public static final int LOST = 1;

    /**
     * Next page for each tab. loadDuels sends these stored values to the backend.
     */
    private int lostPage = 1;
    private int wonPage = 1;

    private boolean hasMoreLost = true;
    private boolean hasMoreWon = true;

    private boolean isLoadingLost = false;
    private boolean isLoadingWon = false;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyDuelsRecordActivity.class);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_duels_record);

        duelList = (ListView)findViewById(R.id.duelList);

        lost = (RelativeLayout)findViewById(R.id.lost);
        won = (RelativeLayout)findViewById(R.id.won);

        lostIndicator = findViewById(R.id.lost_indicator);
        wonIndicator = findViewById(R.id.won_indicator);

        loadingSpinner = Utils.getLoadingSpinner(this);

        setup();
    }

    public void setup() {
        setupToolBar();
        setupTabButtons();

        // setup adapter
        lostAdapter = new DuelsAdapter(this, new ArrayList<Duel>(), new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onEndOfList(int duelCount) {
                // Each adapter asks for its own tab's stored page. loadDuels ignores the call
                // while that tab is loading or out of data.
                loadDuels(lostPage, LOST, lostAdapter);
            }

            @Override
            public void onDuelClicked(Duel duel) {
                MyDuelsRecordActivity.this.onDuelClicked(LOST, duel);
            }
        });

        wonAdapter = new DuelsAdapter(this, new ArrayList<Duel>(), new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onEndOfList(int duelCount) {
                loadDuels(wonPage, WON, wonAdapter);
            }

            @Override
            public void onDuelClicked(Duel duel) {
                MyDuelsRecordActivity.this.onDuelClicked(WON, duel);
            }
        });

        // Added once, so the footer stays in place across adapter swaps.
        duelList.addFooterView(loadingSpinner);

        loadingSpinner.setVisibility(View.GONE);

        // type starts as WON, so the first call opens the Won tab. Any other value opens no tab
        // and loads nothing.
        switch (type) {
            case WON:
                setWon();
                break;
            case LOST:
                setLost();
                break;
            default:
                break;
        }
    }

    private void setupToolBar() {
        addLeftCancelButton("Close");
        set("Stats");
    }

    public void setupTabButtons() {
        lost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLost();
            }
        });
        won.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWon();
            }
        });
    }

    private void setLost() {
        resetIndicators();
        lostIndicator.setVisibility(View.VISIBLE);
        type = LOST;
        set(LOST, lostPage, lostAdapter);
    }

    private void setWon() {
        resetIndicators();
        wonIndicator.setVisibility(View.VISIBLE);
        type = WON;
        set(WON, wonPage, wonAdapter);
    }

    private void resetIndicators() {
        lostIndicator.setVisibility(View.GONE);
        wonIndicator.setVisibility(View.GONE);
    }

    private void refresh(int type) {
        if (type == LOST) {
            lostPage = 1;
            hasMoreLost = true;

        } else if (type == WON) {
            wonPage = 1;
            hasMoreWon = true;
        }
    }

    /**
     * The page argument only decides whether the reply replaces the adapter's rows (page 1) or
     * extends them. The request itself uses the stored wonPage or lostPage. On a first visit both
     * are 1, so they agree.
     */
    private void loadDuels(final int page, final int type, final DuelsAdapter adapter) {
        if (canLoad(type)) {
            setIsLoading(type, true);

            // One callback serves both tabs. It captures type and adapter, so the reply lands on
            // the tab that asked, whichever tab is visible.
            Backend.DuelsCallback callback = new Backend.DuelsCallback() {
                @Override
                public void onSuccess(ArrayList<Duel> duels) {
                    if (MyDuelsRecordActivity.this != null && !MyDuelsRecordActivity.this.isFinishing()) {
                        if (page == 1) {
                            adapter.replaceData(duels);
                        } else {
                            adapter.addData(duels);
                        }

                        // An empty page ends paging for that tab, because canLoad then returns
                        // false.
                        if (duels.size() == 0) {
                            setHasMore(type, false);
                        }

                        // The tab's adapter stays set on the list, so the rows keep their scroll
                        // position and only the data changes.
                        incrementPage(type, page+1);
                        setIsLoading(type, false);
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(String error) {
                    if (MyDuelsRecordActivity.this != null && !MyDuelsRecordActivity.this.isFinishing()) {
                        setIsLoading(type, false);
                    }
                }
            };

            // Any type other than WON asks for lost duels.
            if (type == WON) {
                Backend.getDuelsWon(wonPage, callback);
            } else {
                Backend.getDuelsLost(lostPage, callback);
            }
        }
    }

    private void onDuelClicked(int type, Duel duel) {
        // Opens the detail screen without a request code, so no result comes back here and the
        // lists stay as loaded.
        DuelDetailActivity.start(this, "Stats", duel);
    }

    /**
     * Loads page 1 when the tab is empty or its stored page is still 1. Otherwise it only rebinds
     * and keeps the rows already fetched.
     */
    private void set(int type, int page, DuelsAdapter adapter) {
        setAdapter();
        if (adapter.getCount() == 0 || page == 1) {
            loadDuels(1, type, adapter);
        }
    }

    private void setAdapter() {
        DuelsAdapter adapter;

        if (type == WON){
            adapter = wonAdapter;
        } else {
            adapter = lostAdapter;
        }

        duelList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Any type other than LOST reads the won flags.
     */
    private boolean isLoading(int type) {
        return type == LOST ? isLoadingLost : isLoadingWon;
    }

    private boolean getHasMore(int type) {
        return type == LOST ? hasMoreLost : hasMoreWon;
    }

    /**
     * A type other than LOST or WON changes no flag but still toggles the shared spinner.
     */
    private void setIsLoading(int type, boolean isLoading) {
        if (type == LOST) {
            isLoadingLost = isLoading;

        } else if (type == WON) {
            isLoadingWon = isLoading;
        }

        loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void setHasMore(int type, boolean hasMore) {
        if (type == LOST) {
            hasMoreLost = hasMore;
        } else if (type == WON) {
            hasMoreWon = hasMore;
        }
    }

    private void incrementPage(int type, int toValue) {
        if (type == LOST) {
            lostPage = toValue;
        } else if (type == WON) {
            wonPage = toValue;
        }
    }

    private boolean canLoad(int type) {
        return getHasMore(type) && !isLoading(type);
    }
}

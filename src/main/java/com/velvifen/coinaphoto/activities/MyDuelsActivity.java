/*
 * Shows the user's duels in three tabs, each with its own DuelsAdapter, next-page counter,
 * has-more flag and loading flag, while all tabs share one ListView and one footer spinner. Tab
 * clicks call setActive, setPending or setSent, which mark the indicator, store the tab in type
 * and hand off to set. set binds that tab's adapter and loads page 1 when needed. Later pages come
 * through loadDuels when an adapter fires onEndOfList. Results from the duel detail screen move or
 * drop duels between the adapters without a reload.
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

public class MyDuelsActivity extends DuelsActivity {
    /**
     * Request code passed to the duel detail screen and matched in onActivityResult, so only that
     * screen's results are handled there.
     */
    private static final int DUEL_DETAIL_ACTIVITY_REQ_CODE = 7992;

    /**
     * Tab ids. loadDuels sends them to Backend.getMyDuels as the duel type, and the per-tab
     * helpers below treat any value other than ACTIVE or PENDING as SENT.
     */
    public static final int ACTIVE = 1;
    public static final int PENDING = 0;
    public static final int SENT = 2;

    /**
     * Tab whose adapter is on the list. setAdapter reads it, so the set* methods assign it before
     * calling set.
     */
    private int type = ACTIVE;

    private ListView duelList;
    private ProgressBar loadingSpinner;

    private RelativeLayout active;
    private RelativeLayout pending;
    private RelativeLayout sent;

    private View activeIndicator;
    private View pendingIndicator;
    private View sentIndicator;

    private DuelsAdapter activeAdapter;
    private DuelsAdapter pendingAdapter;
    private DuelsAdapter sentAdapter;

    private ArrayList<Duel> duels;

    /**
     * Next page to request for each tab. It starts at 1 and becomes the loaded page plus one after
     * each successful load, even an empty one.
     */
    private int activePage = 1;
    private int pendingPage = 1;
    private int sentPage = 1;

    /**
     * Cleared only when a page comes back empty, after which canLoad refuses further loads for
     * that tab.
     */
    private boolean hasMoreActive = true;
    private boolean hasMorePending = true;
    private boolean hasMoreSent = true;

    /**
     * Stops overlapping requests for the same tab while one is in flight. It is cleared on both
     * success and error.
     */
    private boolean isLoadingActive = false;
    private boolean isLoadingPending = false;
    private boolean isLoadingSent = false;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyDuelsActivity.class);
        activity.startActivity(intent);
        BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_duels);

        duelList = (ListView)findViewById(R.id.duelList);

        active = (RelativeLayout)findViewById(R.id.active);
        pending = (RelativeLayout)findViewById(R.id.pending);
        sent = (RelativeLayout)findViewById(R.id.sent);

        activeIndicator = findViewById(R.id.active_indicator);
        pendingIndicator = findViewById(R.id.pending_indicator);
        sentIndicator = findViewById(R.id.sent_indicator);

        // One spinner view serves as the list footer for every tab.
        loadingSpinner = Utils.getLoadingSpinner(this);

        // The views are looked up first because setup attaches listeners to them and binds the
        // first adapter.
        setup();
    }

    public void setup() {
        setupToolBar();
        setupTabButtons();

        // setup adapter
        activeAdapter = new DuelsAdapter(this, new ArrayList<Duel>(), new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onEndOfList(int duelCount) {
                // Each adapter asks for its own tab's stored page. loadDuels drops the call if
                // that tab has no more data or is already loading.
                loadDuels(activePage, ACTIVE, activeAdapter);
            }

            @Override
            public void onDuelClicked(Duel duel) {
                MyDuelsActivity.this.onDuelClicked(ACTIVE, duel);
            }
        });

        pendingAdapter = new DuelsAdapter(this, new ArrayList<Duel>(), new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onEndOfList(int duelCount) {
                loadDuels(pendingPage, PENDING, pendingAdapter);
            }

            @Override
            public void onDuelClicked(Duel duel) {
                MyDuelsActivity.this.onDuelClicked(PENDING, duel);
            }
        });

        sentAdapter = new DuelsAdapter(this, new ArrayList<Duel>(), new DuelsAdapter.OnDuelAdapterListener() {
            @Override
            public void onEndOfList(int duelCount) {
                loadDuels(sentPage, SENT, sentAdapter);
            }

            @Override
            public void onDuelClicked(Duel duel) {
                MyDuelsActivity.this.onDuelClicked(SENT, duel);
            }
        });

        // The footer is added once and stays across setAdapter swaps, so its visibility alone
        // shows or hides loading.
        duelList.addFooterView(loadingSpinner);

        loadingSpinner.setVisibility(View.GONE);

        // type starts as ACTIVE, so the first call opens the Active tab and loads its first page.
        // Any unknown value falls back to Sent.
        switch (type) {
            case ACTIVE:
                setActive();
                break;
            case PENDING:
                setPending();
                break;
            case SENT:
                setSent();
                break;
            default:
                setSent();
                break;
        }
    }

    private void setupToolBar() {
        addLeftCancelButton(getString(R.string.close_button));
        set(getString(R.string.my_duels));
    }

    public void setupTabButtons() {
        active.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActive();
            }
        });
        pending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPending();
            }
        });
        sent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSent();
            }
        });
    }

    private void setActive() {
        resetIndicators();
        activeIndicator.setVisibility(View.VISIBLE);
        type = ACTIVE;
        set(ACTIVE, activePage, activeAdapter);
    }


    private void setPending() {
        resetIndicators();
        pendingIndicator.setVisibility(View.VISIBLE);
        type = PENDING;
        set(PENDING, pendingPage, pendingAdapter);
    }

    private void setSent() {
        resetIndicators();
        sentIndicator.setVisibility(View.VISIBLE);
        type = SENT;
        set(SENT, sentPage, sentAdapter);
    }

    private void resetIndicators() {
        activeIndicator.setVisibility(View.GONE);
        pendingIndicator.setVisibility(View.GONE);
        sentIndicator.setVisibility(View.GONE);
    }

    private void refresh(int type) {
        if (type == ACTIVE) {
            activePage = 1;
            hasMoreActive = true;
        } else if (type == PENDING) {
            pendingPage = 1;
            hasMorePending = true;
        } else {
            sentPage = 1;
            hasMoreSent = true;
        }
    }

    /**
     * Fetches one page for a tab. Page 1 replaces the adapter's rows and later pages append, so a
     * reload from page 1 starts over instead of duplicating rows.
     */
    private void loadDuels(final int page, final int type, final DuelsAdapter adapter) {
        if (canLoad(type)) {
            setIsLoading(type, true);

            // The callback captures page, type and adapter, so a reply still updates the tab that
            // asked even if the user has switched tabs meanwhile.
            Backend.getMyDuels(page, type, new Backend.OnMyDuelsCallback() {
                @Override
                public void onSuccess(ArrayList<Duel> duels) {
                    // A reply that arrives after the screen has started finishing is dropped, and
                    // the loading flag is left as it was.
                    if (MyDuelsActivity.this != null && !MyDuelsActivity.this.isFinishing()) {
                        if (page == 1) {
                            adapter.replaceData(duels);
                        } else {
                            adapter.addData(duels);
                        }

                        if (duels.size() == 0) {
                            setHasMore(type, false);
                        }

                        // Example: a successful load of page 2 sets the stored page to 3, so the
                        // next onEndOfList asks for page 3.
                        incrementPage(type, page+1);
                        // The flag is cleared first so the set call below can start a load. set
                        // then rebinds the visible tab's adapter. Since page+1 is at least 2, set
                        // loads again only if the adapter is still empty, and an empty reply has
                        // already cleared has-more, so canLoad turns that reload away.
                        setIsLoading(type, false);
                        set(type, page+1, adapter);
                    }
                }

                @Override
                public void onError(String error) {
                    if (MyDuelsActivity.this != null && !MyDuelsActivity.this.isFinishing()) {
                        setIsLoading(type, false);
                    }
                }
            });
        }
    }

    /**
     * Every tab opens the same detail screen with the request code, so the outcome comes back
     * through onActivityResult.
     */
    private void onDuelClicked(int type, Duel duel) {
        DuelDetailActivity.start(this, getString(R.string.my_duels), duel, DUEL_DETAIL_ACTIVITY_REQ_CODE);
    }

    /**
     * Binds the visible tab's adapter, then loads page 1 when the tab has no rows or its stored
     * page is still 1. Example: if Active already shows pages 1 and 2 (stored page 3), returning
     * to it only rebinds.
     */
    private void set(int type, int page, DuelsAdapter adapter) {
        setAdapter();
        if (adapter.getCount() == 0 || page == 1) {
            loadDuels(1, type, adapter);
        }
    }

    /**
     * Picks the adapter from the type field rather than from a parameter, so it always shows the
     * tab the user last selected.
     */
    private void setAdapter() {
        DuelsAdapter adapter;

        if (type == ACTIVE) {
            adapter = activeAdapter;
        } else if (type == PENDING){
            adapter = pendingAdapter;
        } else {
            adapter = sentAdapter;
        }

        duelList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private boolean isLoading(int type) {
        return type == ACTIVE ? isLoadingActive : type == PENDING ? isLoadingPending : isLoadingSent;
    }

    private boolean getHasMore(int type) {
        return type == ACTIVE ? hasMoreActive : type == PENDING ? hasMorePending : hasMoreSent;
    }

    private void setIsLoading(int type, boolean isLoading) {
        if (type == ACTIVE) {
            isLoadingActive = isLoading;
        } else if (type == PENDING) {
            isLoadingPending = isLoading;
        } else {
            isLoadingSent = isLoading;
        }

        // The spinner is shared, so it shows the state of whichever tab's load last started or
        // ended.
        loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    private void setHasMore(int type, boolean hasMore) {
        if (type == ACTIVE) {
            hasMoreActive = hasMore;
        } else if (type == PENDING) {
            hasMorePending = hasMore;
        } else {
            hasMoreSent = hasMore;
        }
    }

    /**
     * Stores toValue as the tab's next page; it does not add to the current value.
     */
    private void incrementPage(int type, int toValue) {
        if (type == ACTIVE) {
            activePage = toValue;
        } else if (type == PENDING) {
            pendingPage = toValue;
        } else {
            sentPage = toValue;
        }
    }

    /**
     * A tab may load only while it still has more data and has no request of its own pending.
     */
    private boolean canLoad(int type) {
        return getHasMore(type) && !isLoading(type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the detail screen that carry a duel extra are handled. Any other
        // result code leaves every adapter unchanged.
        if (requestCode == DUEL_DETAIL_ACTIVITY_REQ_CODE && data != null && data.getSerializableExtra("duel") != null) {
            // A cancelled duel leaves the sent tab and a declined one the pending tab. An accepted
            // one moves from pending to the top of the active tab.
            Duel duel = (Duel) data.getSerializableExtra("duel");
            // result codes returned by the duel detail screen
            if (resultCode == DuelDetailActivity.RESULT_CANCELLED_DUEL) {
                sentAdapter.remove(duel);
                sentAdapter.notifyDataSetChanged();
            } else if (resultCode == DuelDetailActivity.RESULT_DECLINED_DUEL) {
                pendingAdapter.remove(duel);
                pendingAdapter.notifyDataSetChanged();
            } else if (resultCode == DuelDetailActivity.RESULT_ACCEPTED_DUEL) {
                pendingAdapter.remove(duel);
                pendingAdapter.notifyDataSetChanged();
                activeAdapter.addFirst(duel);
                activeAdapter.notifyDataSetChanged();
            }
        }
    }
}

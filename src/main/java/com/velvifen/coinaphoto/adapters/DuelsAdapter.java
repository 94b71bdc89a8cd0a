/*
 * Shows duels with one DuelView per row, reusing a recycled view by casting it back and binding it
 * again. The list is held by reference. addData, replaceData, addFirst and remove change it
 * without a redraw, while update replaces a duel with a matching id and calls notifyDataSetChanged
 * itself. Taps on a duel or either photo are all forwarded to the listener as a duel click, and
 * binding the last row signals the end of the list with its count.
 */
package com.velvifen.coinaphoto.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velvifen.coinaphoto.models.Duel;
import com.velvifen.coinaphoto.views.DuelView;

import java.util.ArrayList;

public class DuelsAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final Activity activity;
    private OnDuelAdapterListener adapterListener;
    private ArrayList<Duel> mDuels = new ArrayList<>();

    public DuelsAdapter(Activity activity, ArrayList<Duel> duels, OnDuelAdapterListener adapterListener) {
        this.activity = activity;
        this.adapterListener = adapterListener;
        mDuels = duels;
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addData(ArrayList<Duel> duels) {
        mDuels.addAll(duels);
    }

    public void replaceData(ArrayList<Duel> duels) {
        mDuels = duels;
    }

    /**
     * Inserting at index 0 shifts every existing duel down one position.
     */
    public void addFirst(Duel duel) {
        mDuels.add(0, duel);
    }

    /**
     * Removes only the first duel with the same id and then stops; with no match the list is
     * unchanged.
     */
    public void remove(Duel duelToRemove) {
        for (int i = 0; i < mDuels.size(); i++) {
            Duel checkingDuel = mDuels.get(i);

            if (checkingDuel.getId().equals(duelToRemove.getId())) {
                mDuels.remove(i);
                break;
            }
        }
    }

    public void update(Duel duelToUpdate) {
        // A null list, possible after replaceData(null), makes update do nothing.
        if (mDuels == null) {
            return;
        }
        for (int i = 0; i < mDuels.size(); i++) {
            Duel checkingDuel = mDuels.get(i);

            if (checkingDuel.getId().equals(duelToUpdate.getId())) {
                // The incoming object replaces the stored one, and only a matching id triggers the
                // redraw.
                mDuels.set(i, duelToUpdate);
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return mDuels == null ? 0 : mDuels.size();
    }

    @Override
    public Duel getItem(int position) {
        return mDuels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Duel duel = mDuels.get(position);
        final DuelView duelView;

        if (convertView==null) {
            duelView = new DuelView(activity);
        }
        else {
            // A recycled view is cast to DuelView, since this adapter creates no other row type.
            duelView = (DuelView) convertView;
        }

        // Duel and photo taps all report the duel captured for this position, and fullscreen taps
        // do nothing. The adapter listener is called here without a null check, so it must be
        // non-null when rows are tapped.
        duelView.set(duel, new DuelView.OnDuelViewListener() {
            @Override
            public void onDuelClicked(Duel duel) {
                adapterListener.onDuelClicked(duel);
            }

            @Override
            public void onChallengerPhotoClicked() {
                adapterListener.onDuelClicked(duel);
            }

            @Override
            public void onOpponentPhotoClicked() {
                adapterListener.onDuelClicked(duel);
            }

            @Override
            public void onFullscreenClicked() {

            }
        });

        // E.g. with 10 duels, binding position 9 calls onEndOfList(10).
        if(position == getCount() -1) {
            if(adapterListener != null) {
                adapterListener.onEndOfList(getCount());
            }
        }

        return duelView;
    }

    public interface OnDuelAdapterListener {
        void onDuelClicked(Duel duel);
        void onEndOfList(int numberOfItems);
    }
}

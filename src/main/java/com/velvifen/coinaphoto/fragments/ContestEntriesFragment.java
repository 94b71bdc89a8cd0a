/*
 * Shows one contest's entries as a grid that loads one page at a time. set() stores the slug,
 * clears photos saved under the "contest" key and requests the first page. Each page that parses
 * is saved through DAO, appended to the adapter and moves mPage on. Later pages start from the
 * adapter's onEndOfList callback, which checks mLoadingPhotos, the server's total and
 * mLastPhotoCount. set() must run after onViewCreated, because loading uses the spinner and the
 * count view created there.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.adapters.PhotoAdapter;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Photo;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestEntriesFragment extends Fragment implements PhotoAdapter.OnPhotoAdapterListener
{
    private TextView tvTitle, photoCount;
    private ImageButton bBack;
    private String mSlug;
    private PhotoAdapter photoAdapter;
    private GridViewWithHeaderAndFooter contestEntriesGrid;
    private ProgressBar loadingSpinner;

    /**
     * Next page to request. It starts at 1 and rises only after a page parses, so a page that
     * fails is requested again.
     */
    private int mPage = 1;
    /**
     * Photo count at which the last page load started. A load only starts once the count has grown
     * past this value, so repeated end-of-list calls at the same count do not fetch again. A failed
     * load resets it, so the page is requested again.
     */
    private int mLastPhotoCount = 0;
    /**
     * Large starting value, so the total check in onEndOfList passes until the first response
     * stores the real photoCount.
     */
    private int mPhotoTotalCount = 10000;
    /**
     * True while a request is in flight. onEndOfList starts no other load until a callback clears
     * it.
     */
    private boolean mLoadingPhotos = false;

    public static final String CONTEST_SLUG = "CONTEST_SLUG";

    public ContestEntriesFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.fragment_contest_entries, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        photoCount = (TextView) view.findViewById(R.id.contest_entries_count);
        contestEntriesGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.contest_entries);

        photoAdapter = new PhotoAdapter(getActivity(), new ArrayList<Photo>(), this);

        loadingSpinner = Utils.getLoadingSpinner(getActivity());
        loadingSpinner.setVisibility(View.GONE);
        contestEntriesGrid.addFooterView(loadingSpinner);


        contestEntriesGrid.setAdapter(photoAdapter);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Entries");

        bBack = (ImageButton) view.findViewById(R.id.bLeft);
        bBack.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.back));
        bBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * Entry point after view creation: a new slug starts again from the stored page state and
     * fetches one page.
     */
    public void set(String slug)
    {
        mSlug = slug;
        // Removes photos saved earlier under the "contest" key, the same key each page below is
        // saved under.
        DAO.deletePhotos("contest");

        loadContestEntries();
    }

    public void loadContestEntries()
    {
        // The flag is set before the request so that end-of-list calls arriving before the reply
        // are ignored.
        mLoadingPhotos = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        Backend.contestPhotos(mSlug, String.valueOf(mPage), new Backend.ContestPhotosCallback()
        {
            @Override
            public void onSuccess(JSONObject json)
            {
                // The callback can arrive after the fragment has left its activity, and then no
                // view is touched.
                if(getActivity() != null && json != null) {
                    try {
                        JSONArray photoData = json.getJSONArray("photos");
                        ArrayList<Photo> photos = DAO.savePhotos(photoData, "contest");

                        mPhotoTotalCount = json.getInt("photoCount");
                        photoCount.setText(String.valueOf(mPhotoTotalCount));

                        // Reached only after both the photos array and photoCount parse, so a
                        // JSONException leaves the page number unchanged.
                        mPage++;

                        photoAdapter.addData(photos);
                        photoAdapter.notifyDataSetChanged();
                    } catch (JSONException e)
                    {
                        mLastPhotoCount = 0;
                        ToastHelper.showErrorToast(getActivity(), e.getMessage());
                    }

                    // Runs after both success and a JSON failure, clearing the spinner and the
                    // loading flag in both cases.
                    loadingSpinner.setVisibility(View.GONE);
                    mLoadingPhotos = false;
                }
            }

            @Override
            public void onError(String error)
            {
                if(getActivity() != null) {
                    loadingSpinner.setVisibility(View.GONE);
                    ToastHelper.showErrorToast(getActivity(), error);

                    mLastPhotoCount = 0;
                    mLoadingPhotos = false;
                }
            }
        });
    }

    @Override
    public void onEndOfList(int photoCount)
    {
        // Example with a total of 45: onEndOfList(20) loads, and a second call at 20 is ignored.
        // At 40 the next page loads, and at 45 nothing loads because 45 < 45 is false.
        if(mLoadingPhotos == false && photoCount < mPhotoTotalCount && photoCount > mLastPhotoCount)
        {
            mLastPhotoCount = photoCount;

            loadContestEntries();
        }
    }
}

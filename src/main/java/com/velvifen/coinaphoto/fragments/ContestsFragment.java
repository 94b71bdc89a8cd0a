/*
 * Lists photo challenges and opens a chosen one. On view creation it shows the contests stored in
 * DAO. Only when DAO returns null or an empty list does it fetch them from Backend, replace the
 * stored contests and then read them back from DAO. The adapter calls back with a slug to open a
 * contest or its entries.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.Utils;
import com.velvifen.coinaphoto.activities.ContestActivity;
import com.velvifen.coinaphoto.activities.ContestEntriesActivity;
import com.velvifen.coinaphoto.adapters.ContestsAdapter;
import com.velvifen.coinaphoto.dao.DAO;
import com.velvifen.coinaphoto.helpers.ToastHelper;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Contest;

import java.util.ArrayList;

import org.json.JSONArray;

public class ContestsFragment extends Fragment implements ContestsAdapter.OnContestsAdapterListener
{
    private TextView tvTitle;
    private ImageButton bBack;
    private ContestsAdapter contestsAdapter;
    private ListView contestsList;

    public ContestsFragment()
    {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_contests, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        contestsList = (ListView) view.findViewById(R.id.contests_list);

        // The adapter starts empty and must exist before showCachedContests, which fills it.
        contestsAdapter = new ContestsAdapter(getActivity(), new ArrayList<Contest>(), this);
        contestsList.setAdapter(contestsAdapter);

        showCachedContests();

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("Photo Challenges");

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

        Utils.hideHeaderOnScroll(contestsList, view.findViewById(R.id.toolbar));
    }

    public void showCachedContests()
    {
        ArrayList<Contest> contests = DAO.getContests();

        // Null and empty both count as no cache and lead to the network fetch. Otherwise no fetch
        // happens here.
        if(contests != null && contests.size() > 0)
        {
            contestsAdapter.replaceData(contests);
            contestsAdapter.notifyDataSetChanged();
        }
        else
        {
            Backend.contests(new Backend.ContestsCallback()
            {
                @Override
                public void onSuccess(JSONArray contestsJson)
                {
                    if(getActivity() != null)
                    {
                        // Stored contests are deleted before the response is saved. The adapter is
                        // then filled from DAO, not from the JSON, so both paths show what DAO
                        // returns.
                        DAO.deleteContests();
                        DAO.saveContests(contestsJson);

                        ArrayList<Contest> contests = DAO.getContests();

                        contestsAdapter.replaceData(contests);
                        contestsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onError(String error)
                {
                    // The list stays empty and the error is shown.
                    if(getActivity() != null)
                    {
                        ToastHelper.showErrorToast(getActivity(), error);
                    }
                }
            });
        }
    }


    /**
     * Adapter callback: opens the contest screen for the tapped slug.
     */
    @Override
    public void viewContest(String slug)
    {
        ContestActivity.start(getActivity(), slug);
    }

    /**
     * Adapter callback: opens the entries screen for the tapped slug.
     */
    @Override
    public void viewEntries(String slug)
    {
        ContestEntriesActivity.start(getActivity(), slug);
    }
}

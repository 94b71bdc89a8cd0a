/*
 * Screen with a back-arrow toolbar that requests the user's groups from Backend once the view
 * exists and fills a ListView with them. A progress bar covers the request, and the list switches
 * to an empty-state text when there are no rows. On an error, a long toast shows over an empty
 * list.
 */
package com.velvifen.coinaphoto.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Group;

import java.util.ArrayList;

/**
 * Lists the groups the signed-in user belongs to: name, description, member count and whether the
 * user is the group's admin.
 */
public class GroupsFragment extends BaseFragment {

    private ListView groupsList;
    private ProgressBar progressBar;
    private TextView tvEmpty;

    @Override
    public View onCreateFragmentContentView() {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_groups, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideToolbarButtons();
        setToolbarLabelText(getString(R.string.groups_title));
        showToolbarBackButton();
        setToolbarBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        groupsList = (ListView) view.findViewById(R.id.groups_list);
        progressBar = (ProgressBar) view.findViewById(R.id.groups_progress);
        tvEmpty = (TextView) view.findViewById(R.id.groups_empty);
        // setEmptyView shows tvEmpty at once, because no adapter is set yet. Hiding it on the next
        // line keeps the empty text from appearing next to the progress bar before any result
        // arrives.
        groupsList.setEmptyView(tvEmpty);
        tvEmpty.setVisibility(View.GONE);

        load();
    }

    private void load() {
        // Shown before the request so it covers the whole wait. Both callbacks hide it again.
        progressBar.setVisibility(View.VISIBLE);
        Backend.getGroups(new Backend.GetGroupsCallback() {
            @Override
            public void onSuccess(ArrayList<Group> groups) {
                // The callback can arrive after the fragment has left its activity. Returning then
                // avoids touching views or a null activity.
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                // Once an adapter is set, the ListView chooses between rows and tvEmpty by itself,
                // so an empty result shows the empty text.
                groupsList.setAdapter(new GroupsListAdapter(groups));
            }

            @Override
            public void onError(String error) {
                if (getActivity() == null)
                    return;
                progressBar.setVisibility(View.GONE);
                // An empty adapter is set rather than none, so the ListView shows the empty text
                // under the error toast.
                groupsList.setAdapter(new GroupsListAdapter(new ArrayList<Group>()));
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private class GroupsListAdapter extends ArrayAdapter<Group> {

        GroupsListAdapter(ArrayList<Group> groups) {
            // The layout resource is 0 because getView always inflates item_group itself and never
            // uses ArrayAdapter's default row layout.
            super(getActivity(), 0, groups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_group, parent, false);
            }
            // getQuantityString picks the plural form by the member count and also formats that
            // count into it. For example, 1 gives the singular form and 3 gives the plural form
            // with 3.
            Group group = getItem(position);
            ((TextView) convertView.findViewById(R.id.group_name)).setText(group.getName());
            ((TextView) convertView.findViewById(R.id.group_description)).setText(group.getDescription());
            ((TextView) convertView.findViewById(R.id.group_members)).setText(
                    getResources().getQuantityString(R.plurals.group_members, group.getMembersCount(), group.getMembersCount()));
            // Set on every bind so a recycled row from an admin group does not keep the badge.
            convertView.findViewById(R.id.group_admin).setVisibility(group.isAdmin() ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}

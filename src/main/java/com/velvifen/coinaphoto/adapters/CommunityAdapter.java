/*
 * Abstract adapter base for lists of users that accept appended batches through add.
 */
package com.velvifen.coinaphoto.adapters;

import android.widget.BaseAdapter;

import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public abstract class CommunityAdapter extends BaseAdapter {

    public abstract void add(ArrayList<User> newItems);

}

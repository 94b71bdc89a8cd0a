/*
 * Lists transactions, each row showing the sender's and receiver's photos and names, the silver
 * amount, and a line built from the type and creation time. getView inflates a row once, keeps its
 * views in a ViewHolder on the tag, and binds every field on each call so a recycled row shows
 * only the current transaction.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Transaction;
import com.velvifen.coinaphoto.models.User;

import java.util.ArrayList;

public class TransactionsAdapter extends BaseAdapter {
    private final Context context;
    private LayoutInflater inflater;
    /**
     * Replaced by the constructor's list; getCount treats null as empty, but getItem and getView
     * index into the list directly.
     */
    private ArrayList<Transaction> transactions = new ArrayList<>();

    public TransactionsAdapter(Context context, ArrayList<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return transactions == null ? 0 : transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction transaction = transactions.get(position);
        ViewHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_transaction,parent,false);
            holder = new ViewHolder();
            holder.fromPhoto = (ImageView) convertView.findViewById(R.id.fromPhoto);
            holder.toPhoto = (ImageView) convertView.findViewById(R.id.toPhoto);
            holder.tvFromUser = (TextView) convertView.findViewById(R.id.tvFromUser);
            holder.tvToUser = (TextView) convertView.findViewById(R.id.tvToUser);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
            holder.tvToken = (TextView) convertView.findViewById(R.id.tvToken);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Both users must be non-null, since names and photo URLs are read from them without
        // checks.
        User fromUser = transaction.getFromUser();
        User toUser = transaction.getToUser();
        // Glide loads into the recycled ImageView, replacing any request still running for the
        // row's previous transaction; centerCrop fills the view.
        Glide.with(context).load(transaction.getFromUser().getPhotoUrl()).centerCrop().into(holder.fromPhoto);
        Glide.with(context).load(transaction.getToUser().getPhotoUrl()).centerCrop().into(holder.toPhoto);
        holder.tvFromUser.setText(fromUser.getFullName());
        holder.tvToUser.setText(toUser.getFullName());
        // The token column shows the silver amount as a plain number.
        holder.tvToken.setText(String.valueOf(transaction.getSilver()));
        // The description is the type, a colon and the creation time; a type of Purchase gives
        // "Purchase: " followed by getCreatedAt().
        holder.tvDescription.setText(transaction.getType()+": "+transaction.getCreatedAt());
        return convertView;
    }


    /**
     * Static, so holders keep no reference to the adapter.
     */
    private static class ViewHolder {
        ImageView fromPhoto;
        ImageView toPhoto;
        TextView tvFromUser;
        TextView tvToUser;
        TextView tvToken;
        TextView tvDescription;
    }
}

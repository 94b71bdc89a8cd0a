/*
 * Lists transactions between two dates. Each date button opens its own date picker, and the picked
 * date is shown on the button as dd-MM-yyyy. loadData sends the two button labels to
 * Backend.getTransactions; the callback rebuilds the list adapter from the result, or from an
 * empty list plus a toast on error. Loading runs once in onCreate and again on each Find press.
 */
package com.velvifen.coinaphoto.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.adapters.TransactionsAdapter;
import com.velvifen.coinaphoto.loaders.Backend;
import com.velvifen.coinaphoto.models.Transaction;
import com.velvifen.coinaphoto.models.User;
import com.velvifen.coinaphoto.views.DatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TransactionsActivity extends FragmentActivity {

  private User user;
  private Button bFind;
  private Button bFromDate;
  private Button bToDate;
  private ProgressBar progressBar;
  private ListView transactionsList;
  private TransactionsAdapter transactionsAdapter;

  /**
   * Backs the current adapter and is replaced by each response.
   */
  private ArrayList<Transaction> transactions;
  private TextView tvTitle;
  private ImageButton bLeft;

  /**
   * At most one of these pickers is visible at a time, because each date button hides both before
   * showing its own.
   */
  DatePicker fromDatePicker;
  DatePicker toDatePicker;

    /**
     * Starts TransactionsActivity for the given user
     */
    public static void start(Activity activity , User user) {
      Intent intent = new Intent(activity, TransactionsActivity.class);
      intent.putExtra("user",user);
      activity.startActivity(intent);
      BaseActivity.animationRightToLeft(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_transactions);

     // If no "user" extra is present, user stays null.
     if(getIntent()!=null){
       user = (User)getIntent().getSerializableExtra("user");
     }

      tvTitle = (TextView)findViewById(R.id.tvTitle);
      tvTitle.setText("Transactions");
      bLeft = (ImageButton)findViewById(R.id.bLeft);
      bLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.back));
      bLeft.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                onBackPressed();
        }
      });

      bFind = (Button)findViewById(R.id.bFind);
      bFind.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                loadData();
        }
      });


      bFromDate = (Button)findViewById(R.id.bFromDate);
      bToDate = (Button)findViewById(R.id.bToDate);

      progressBar = (ProgressBar)findViewById(R.id.progressBar);
      transactionsList = (ListView)findViewById(R.id.transactionsList);

      fromDatePicker = (DatePicker)findViewById(R.id.fromDatePicker);
      toDatePicker = (DatePicker)findViewById(R.id.toDatePicker);

      setupDatePickers();

      // This first load uses whatever text the date buttons hold from the layout, since no date
      // has been picked yet.
      loadData();
    }

    private void loadData(){

      // The dates are the button labels themselves. After a pick, a label reads like 05-03-2021,
      // formatted by the picker listeners below.
      String fromDate = bFromDate.getText().toString();
      String toDate   = bToDate.getText().toString();
      // Find stays disabled and the progress bar stays shown until a callback re-enables them, so
      // Find cannot start a second request while one is pending.
      bFind.setEnabled(false);
      progressBar.setVisibility(View.VISIBLE);

      Backend.getTransactions(fromDate,toDate, new Backend.OnTransactionsCallback() {
        @Override
        public void onSuccess(ArrayList<Transaction> result) {
          // Skips all UI changes if the response arrives while this screen is finishing.
          if(TransactionsActivity.this!=null && !TransactionsActivity.this.isFinishing()){

              bFind.setEnabled(true);
              progressBar.setVisibility(View.GONE);
              transactions = result;
              // A new adapter is built for each result instead of updating the old one.
              transactionsAdapter = new TransactionsAdapter(TransactionsActivity.this, transactions);
              transactionsList.setAdapter(transactionsAdapter);
              transactionsAdapter.notifyDataSetChanged();
          }
        }

        @Override
        public void onError(String message) {
          if(TransactionsActivity.this!=null && !TransactionsActivity.this.isFinishing()){

            bFind.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // On error the list is cleared, so results from an earlier search are not left on
            // screen next to the message.
            transactions = new ArrayList<>();
            transactionsAdapter = new TransactionsAdapter(TransactionsActivity.this, transactions);
            transactionsList.setAdapter(transactionsAdapter);
            transactionsAdapter.notifyDataSetChanged();

            Toast.makeText(TransactionsActivity.this, message, Toast.LENGTH_LONG).show();
          }
        }
      });

    }

    public void setupDatePickers() {


        /**
         * bFromDate click - displays fromDatePicker
         */
        bFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing both pickers first keeps only the picker for the pressed button open.
                hidePickers();
                fromDatePicker.setVisibility(View.VISIBLE);
            }
        });



        /**
         * bToDate click - displays toDatePicker
         */
        bToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePickers();
                toDatePicker.setVisibility(View.VISIBLE);
            }
        });


        toDatePicker.setOnDatePickerListener(new DatePicker.OnDatePickerListener() {

            @Override
            public void onDateSelected(Date date) {
                // Each selection rewrites the button label at once, so the next loadData uses it
                // even if Done is never pressed.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String newDate = sdf.format(date);
                bToDate.setText(newDate);
            }

            @Override
            public void onDoneButtonClicked() {
                  // Done only hides the picker; the date was already written in onDateSelected.
                  toDatePicker.setVisibility(View.GONE);
            }
        });

        fromDatePicker.setOnDatePickerListener(new DatePicker.OnDatePickerListener() {

            @Override
            public void onDateSelected(Date date) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                String newDate = sdf.format(date);
                bFromDate.setText(newDate);
            }

            @Override
            public void onDoneButtonClicked() {
                fromDatePicker.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Used by both date buttons before one picker is shown.
     */
    public void hidePickers(){
        toDatePicker.setVisibility(View.GONE);
        fromDatePicker.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseActivity.animationLeftToRight(this);
    }


}

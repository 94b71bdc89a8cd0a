/*
 * Builds a list of photo size rows, each with a spinner of token prices taken from a string-array
 * resource, and collects the chosen prices as form fields. Both constructors fill the size labels
 * and the resource-backed price list, and the second also seeds the Small, Medium and Large prices
 * from resolutions. Each bind of a row builds a new spinner adapter, restores the stored price as
 * the selection and attaches a listener that writes each new choice back into the matching price
 * field. getPrices reads those shared fields, so it returns whatever the spinners last reported.
 */
package com.velvifen.coinaphoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvifen.coinaphoto.R;
import com.velvifen.coinaphoto.models.Resolution;

import java.util.ArrayList;
import java.util.HashMap;

public class PricingAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;

    /**
     * Row labels in display order; each row uses its label both as text and to pick which price
     * field it reads and writes.
     */
    private ArrayList<String> sizes = new ArrayList<>();
    private ArrayList<Integer> setPrices = new ArrayList<>();
    private int smallPrice = 25;
    private int mediumPrice = 50;
    private int largePrice = 75;
    private int priceArrayId;
    /**
     * Entries of the priceArrayId resource, indexed by spinner position and parsed as whole token
     * amounts when a choice is made.
     */
    private String[] prices;

    /**
     * Callers of this constructor supply only size names, so every row starts at the default prices
     * 25, 50 or 75.
     */
    public PricingAdapter(Context context, ArrayList<String> sizes, int priceArrayId) {
        this.context = context;
        this.sizes = sizes;
        this.priceArrayId = priceArrayId;
        prices = context.getResources().getStringArray(priceArrayId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public PricingAdapter(Context context, int priceArrayId, ArrayList<Resolution> resolutions) {
        this.context = context;
        // Every resolution adds a row, but only the labels Small, Medium and Large replace a
        // default price; a non-numeric price makes Integer.valueOf throw NumberFormatException, so
        // construction fails.
        for (Resolution resolution : resolutions) {
            sizes.add(resolution.size);
            if (resolution.size.equals("Small")) {
                smallPrice = Integer.valueOf(resolution.price);
            } else if (resolution.size.equals("Medium")) {
                mediumPrice = Integer.valueOf(resolution.price);
            } else if(resolution.size.equals("Large")) {
                largePrice = Integer.valueOf(resolution.price);
            }
        }
        this.priceArrayId = priceArrayId;
        prices = context.getResources().getStringArray(priceArrayId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The form keys depend only on how many sizes there are, not which ones: one size sends small,
     * two add medium, three add large. Values come from the smallPrice, mediumPrice and largePrice
     * fields, which each row's spinner sets.
     */
    public HashMap<String, String> getPrices() {
        HashMap<String, String> prices = new HashMap<>();
        prices.put("cp_gallerybundle_galleryitem[price_small]", String.valueOf(smallPrice));
        if (sizes.size() > 1) {
            prices.put("cp_gallerybundle_galleryitem[price_medium]", String.valueOf(mediumPrice));
        }
        if (sizes.size() > 2) {
            prices.put("cp_gallerybundle_galleryitem[price_large]", String.valueOf(largePrice));
        }
        return prices;
    }

    @Override
    public int getCount() {
        // sizes is null only when the first constructor was given null.
        return sizes == null ? 0 : sizes.size();
    }

    @Override
    public Object getItem(int position) {
        return sizes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String size = sizes.get(position);
        ViewHolder holder = null;
        // A view is inflated and its holder stored as the tag only the first time; later binds
        // reuse the tagged holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_photo_size_price, parent, false);
            holder = new ViewHolder();
            holder.tvSize = (TextView) convertView.findViewById(R.id.tvSize);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.priceSpinner = (Spinner) convertView.findViewById(R.id.priceSpinner);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.set(size);
        return convertView;
    }

    private class ViewHolder {
        TextView tvSize;
        TextView tvPrice;
        Spinner priceSpinner;

        public void set(String size) {
            tvSize.setText(size);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                    priceArrayId, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            priceSpinner.setAdapter(adapter);
            // The listener is attached before the stored selection is restored below, so the
            // restored choice, once the spinner reports it, also sets tvPrice.
            priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    int tokens = Integer.valueOf(prices[position]);
                    // The shown price is the token amount divided by 5 with integer division, so
                    // 50 tokens shows 10 and 52 also shows 10.
                    int price = tokens / 5;
                    tvPrice.setText(String.valueOf(price));
                    if (size.equals("Medium")) {
                        mediumPrice = tokens;
                    } else if (size.equals("Large")) {
                        largePrice = tokens;
                    } else {
                        // Any label other than Medium or Large, unknown ones included, writes
                        // smallPrice, which matches the default case of the switch below.
                        smallPrice = tokens;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // A rebound row shows the price chosen so far, which starts at the stored one.
            switch (size) {
                case "Small":
                    priceSpinner.setSelection(getIndexForPrice(smallPrice));
                    break;
                case "Medium":
                    priceSpinner.setSelection(getIndexForPrice(mediumPrice));
                    break;
                case "Large":
                    priceSpinner.setSelection(getIndexForPrice(largePrice));
                    break;
                default:
                    priceSpinner.setSelection(getIndexForPrice(smallPrice));
                    break;
            }
        }

        /**
         * Maps a token amount to a spinner index, which holds only if the array entry at index i
         * is 5 × (i + 1) tokens: 25 gives index 4 and 75 gives index 14.
         */
        public int getIndexForPrice(int price) {
            return (price / 5) - 1;
        }
    }
}

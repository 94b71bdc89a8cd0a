/*
 * Keeps a string array and a parallel array of checked flags. The dialog opened by performClick
 * edits those flags in place through onClick, and every change rebuilds a one-entry summary
 * adapter that the Spinner displays. setItems resets the flags, so a selection made before it is
 * lost. The listener hears only when OK is pressed.
 */
package com.velvifen.coinaphoto.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A spinner whose tap opens a dialog of check boxes. It shows the checked items joined by commas.
 * With the none option, entry 0 is the prompt: it is shown while nothing is checked, and checking
 * it clears the others.
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnMultipleItemsSelectedListener {
        void selectedIndices(List<Integer> indices);
        void selectedStrings(List<String> strings);
    }

    private String[] items = new String[0];
    private boolean[] selection = new boolean[0];
    /**
     * When true, index 0 is the none entry; getSelectedIndices and setSelection skip it, so it is
     * never reported or set by name.
     */
    private boolean hasNone = false;
    private OnMultipleItemsSelectedListener listener;
    /**
     * Always holds exactly one string, the summary, so the Spinner's only row is that text.
     */
    private final ArrayAdapter<String> displayAdapter;

    public MultiSelectSpinner(Context context) {
        super(context);
        displayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(displayAdapter);
    }

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(displayAdapter);
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the items, so later changes to the caller's list need another setItems. Clears the
     * selection.
     */
    public void setItems(List<String> items) {
        this.items = items.toArray(new String[items.size()]);
        selection = new boolean[this.items.length];
        refreshDisplay();
    }

    public void hasNoneOption(boolean hasNone) {
        this.hasNone = hasNone;
        refreshDisplay();
    }

    public void setSelection(List<String> selected) {
        setSelection(selected.toArray(new String[selected.size()]));
    }

    public void setSelection(String[] selected) {
        // Names not among the items are ignored; with the none option index 0 stays false, so the
        // summary falls back to the prompt when nothing matches.
        Arrays.fill(selection, false);
        List<String> wanted = Arrays.asList(selected);
        for (int i = hasNone ? 1 : 0; i < items.length; i++) {
            selection[i] = wanted.contains(items[i]);
        }
        refreshDisplay();
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int i = hasNone ? 1 : 0; i < items.length; i++) {
            if (selection[i]) {
                indices.add(i);
            }
        }
        return indices;
    }

    public List<String> getSelectedStrings() {
        List<String> strings = new ArrayList<>();
        for (int i : getSelectedIndices()) {
            strings.add(items[i]);
        }
        return strings;
    }

    @Override
    public boolean performClick() {
        // Passing selection itself makes onClick's writes the dialog's checked state.
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, selection, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.selectedIndices(getSelectedIndices());
                            listener.selectedStrings(getSelectedStrings());
                        }
                    }
                })
                .show();
        // super.performClick is not called, so the Spinner's own dropdown of the summary never
        // opens.
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selection[which] = isChecked;
        if (hasNone && isChecked) {
            // The none option and the real items exclude each other.
            for (int i = 0; i < items.length; i++) {
                // Example with items [Any, Red, Blue] and the none option: checking Any (which 0)
                // clears Red and Blue, while checking Red (which 1) clears only Any; the matching
                // rows are unchecked in the dialog too.
                if ((which == 0) != (i == 0) && selection[i]) {
                    selection[i] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                }
            }
        }
        refreshDisplay();
    }

    private void refreshDisplay() {
        List<String> selected = getSelectedStrings();
        // Example: [Any, Red, Blue] with Red and Blue checked shows "Red, Blue"; with nothing
        // checked it shows "Any" under the none option, or an empty string without it.
        String text = "";
        if (!selected.isEmpty()) {
            text = android.text.TextUtils.join(", ", selected);
        } else if (hasNone && items.length > 0) {
            text = items[0];
        }
        displayAdapter.clear();
        displayAdapter.add(text);
        displayAdapter.notifyDataSetChanged();
    }
}

/*
 * A date picker built from three scrolling wheels, for day, month and year, plus two blank filler
 * wheels and a Done button. It opens on today's day and month and on the latest year, with years
 * running from minYear through the current year. A change on any wheel runs notifyDateChanged.
 * That method resolves the chosen indices through a lenient Calendar and moves the month and day
 * wheels to the resolved date. It then refills the day wheel for that month and passes the Date to
 * the optional listener.
 */
package com.velvifen.coinaphoto.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velvifen.coinaphoto.R;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DatePicker extends LinearLayout {

    /**
     * inflate with this as root returns this view itself, so rootView is the picker.
     */
    private View rootView;
    private LoopView daysLoopView;
    private LoopView monthsLoopView;
    private LoopView yearsLoopView;

    private List<String> months;
    private List<String> dayStrings;
    private List<String> yearStrings;

    private Button bDone;

    private OnDatePickerListener onDatePickerListener;
    /**
     * First year on the year wheel; a year index maps to minYear + index, so index 0 is 2000.
     */
    private int minYear = 2000;
    private int textSize = 25;
    /**
     * Zero-based wheel positions: day 1 is index 0, and January is month index 0, matching
     * Calendar.MONTH.
     */
    private int selectedDayIndex = 0;
    private int selectedMonthIndex = 0;
    private int selectedYearIndex = 0;

    /**
     * Colour for items away from the centre line: white at alpha 60 out of 255.
     */
    private int transparentWhite = Color.argb(60, 255, 255, 255);

    /**
     * onDoneButtonClicked fires from the Done button; onDateSelected fires after any wheel change
     * and carries the resolved date.
     */
    public interface OnDatePickerListener {
        void onDoneButtonClicked();
        void onDateSelected(Date newDate);
    }

    public DatePicker(Context context) {
        super(context);

        init(context);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        rootView = inflate(context, R.layout.date_picker, this);

        daysLoopView = (LoopView) rootView.findViewById(R.id.daysLoopView);
        monthsLoopView = (LoopView) rootView.findViewById(R.id.monthsLoopView);
        yearsLoopView = (LoopView) rootView.findViewById(R.id.yearsLoopView);
        bDone = (Button) rootView.findViewById(R.id.bDone);

        setup();
    }

    /**
     * Months and years are set up first, so their selected indices exist before the day wheel is
     * built from selectedMonthIndex.
     */
    private void setup() {
        setupMonths();
        setupYears();
        setupDaysFor(selectedMonthIndex);
        setupEmptyLoops();
        setupStyling();

        bDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDatePickerListener != null) {
                    onDatePickerListener.onDoneButtonClicked();
                }
            }
        });
    }

    /**
     * Sizes the day wheel for the given month of the current year and preselects today's day; for
     * example, month index 1 in a non-leap year gives 28 items, "1" to "28".
     */
    private void setupDaysFor(int monthIndex) {
        Calendar calendar = GregorianCalendar.getInstance();
        // Day indices are zero-based while the calendar's day of month starts at 1
        selectedDayIndex = calendar.get(Calendar.DATE) - 1;

        // Only the month changes, so getActualMaximum counts the days of that month in the current
        // year.
        calendar.set(Calendar.MONTH, monthIndex);

        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayStrings = new ArrayList<>();

        for(int i = 1; i < days + 1; i++) {
            dayStrings.add(String.valueOf(i));
        }

        daysLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Reads the position back from the wheel instead of using the callback's index.
                selectedDayIndex = daysLoopView.getSelectedItem();

                notifyDateChanged();
            }
        });

        daysLoopView.setTextSize(textSize);
        daysLoopView.setCenterTextColor(Color.WHITE);
        daysLoopView.setOuterTextColor(transparentWhite);
        daysLoopView.setItems(dayStrings);
        daysLoopView.setInitPosition(selectedDayIndex);
    }

    private void setupMonths() {
        Calendar calendar = GregorianCalendar.getInstance();
        selectedMonthIndex = calendar.get(Calendar.MONTH);

        DateFormatSymbols dfs = new DateFormatSymbols();
        // For the Gregorian calendar getMonths() may return 13 entries, the last one empty. Only
        // the twelve months go on the wheel, so it ends at December.
        months = new ArrayList<String>(Arrays.asList(dfs.getMonths()).subList(0, 12));

        monthsLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedMonthIndex = index;

                notifyDateChanged();
            }
        });

        monthsLoopView.setTextSize(textSize);
        monthsLoopView.setCenterTextColor(Color.WHITE);
        monthsLoopView.setOuterTextColor(transparentWhite);
        monthsLoopView.setItems(months);
        monthsLoopView.setInitPosition(selectedMonthIndex);
    }

    private void setupYears() {
        yearStrings = getYears();

        yearsLoopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                selectedYearIndex = index;

                notifyDateChanged();
            }
        });

        yearsLoopView.setTextSize(textSize);
        yearsLoopView.setCenterTextColor(Color.WHITE);
        yearsLoopView.setOuterTextColor(transparentWhite);
        yearsLoopView.setItems(yearStrings);

        // Starts on the last entry, the current year.
        selectedYearIndex = yearStrings.size() - 1;

        yearsLoopView.setInitPosition(selectedYearIndex);
    }

    /**
     * Each filler wheel gets a single blank item, so it shows no text.
     */
    private void setupEmptyLoops() {
        List<String> emptyList = new ArrayList<>();
        emptyList.add("");

        LoopView emptyLeftLoop = (LoopView) rootView.findViewById(R.id.emptyLeftLoop);
        LoopView emptyRightLoop = (LoopView) rootView.findViewById(R.id.emptyRightLoop);

        emptyLeftLoop.setItems(emptyList);
        emptyRightLoop.setItems(emptyList);
    }

    private void setupStyling() {
    }

    /**
     * Starts from now and overrides month, day and year. The lenient calendar rolls impossible
     * dates forward. Example: month index 1 with day index 30 in a non-leap year means 31
     * February, which becomes 3 March. The month wheel then moves to index 2 and the day wheel to
     * index 2. The day wheel is then refilled with the days of the resulting month and year.
     */
    private void notifyDateChanged() {
        // All three fields are set before getTime, so the calendar resolves them together; the
        // current time of day is kept.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.MONTH, selectedMonthIndex);
        calendar.set(Calendar.DATE, selectedDayIndex + 1);
        calendar.set(Calendar.YEAR, selectedYearIndex + minYear);

        Date newDate = calendar.getTime();

        // Indices are read back after resolving, so the stored state and the wheels follow any
        // rollover.
        selectedMonthIndex = calendar.get(Calendar.MONTH);
        monthsLoopView.setCurrentPosition(selectedMonthIndex);

        selectedDayIndex = calendar.get(Calendar.DATE) - 1;
        // dayStrings is the list the day wheel was given, so it is cleared and refilled in place
        // before setItems; after a move into a 30-day month it holds 30 entries.
        dayStrings.clear();
        for(int i = 1; i < calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + 1; i++) {
            dayStrings.add(String.valueOf(i));
        }
        daysLoopView.setItems(dayStrings);
        daysLoopView.setCurrentPosition(selectedDayIndex);

        // The date is reported only after both wheels are updated, and only if a listener is set.
        if (onDatePickerListener != null) {
            onDatePickerListener.onDateSelected(newDate);
        }
    }

    /**
     * Returns every year from minYear through the current year as strings in ascending order, so
     * the last index is the current year.
     */
    private ArrayList<String> getYears() {
        ArrayList<String> list = new ArrayList<>();

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(new Date());

        int maxYear = cal.get(Calendar.YEAR);

        for (int i = minYear; i < maxYear + 1; i++) {
            list.add(String.valueOf(i));
        }

        return list;
    }

    /**
     * May be set at any time; with no listener the picker still updates its wheels but reports
     * nothing.
     */
    public void setOnDatePickerListener(OnDatePickerListener onDatePickerListener) {
        this.onDatePickerListener = onDatePickerListener;
    }
}

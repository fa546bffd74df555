/*
 * A compound view that shows a date as year, month, day and time, and lets the user change it by
 * stepping or through dialogs. The field calendar holds the displayed time, which is the base time
 * plus hourOffset. Stepping and the dialogs first remove the offset, then change the base time
 * through the ChartData calculator or the picked values. They then call updateDisplay, which adds
 * the offset again, and report the change to the listener. A tap opens either a year number picker
 * or a date dialog that can lead into a time dialog. The dialogs are static, so all instances
 * share them, and opening one dismisses the previous dialog of the same kind.
 */
package com.meltetro.astronobel.view;

import app.core.FeatureFlags;
import app.dialog.DialogBuilder;
import charts.ChartData;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.meltetro.astronobel.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import app.core.Logger;

public class DatePicker extends LinearLayout {
   public static final LabelFormatter twoDigitFormatter = new TwoDigitFormatter();
   public static final LabelFormatter monthFormatter = new LabelFormatter() {
      // Uses the default locale when the class loads and gives an abbreviated month name such as
      // "Jan".
      private SimpleDateFormat f = new SimpleDateFormat("MMM");

      @Override
      public String format(long millis) {
         return f.format(new Date(millis));
      }
   };
   /**
    * Static, so opening a dialog from any instance first dismisses the one still open from an
    * earlier call.
    */
   static AlertDialog yearDialog;
   static DatePickerDialog datePickerDialog;
   static TimePickerDialog timePickerDialog;
   private Calendar calendar;
   /**
    * Hours added to the base time for display. The value may be fractional: 5.5 adds 330 minutes.
    */
   private float hourOffset;
   private TextView monthText;
   private TextView dayText;
   private VerticalTextView yearText;
   private VerticalTextView hourText;
   private ImageView previousButton;
   private ImageView nextButton;
   private OnValueChangedListener onValueChangedListener;
   /**
    * Year bounds for the number picker, read only when useNumberPicker is set.
    */
   private int rangeStart;
   private int rangeEnd;
   private ChartData timeCalculator;
   /**
    * When true, the date dialog reports as soon as a date is chosen, and no time dialog is built.
    */
   private boolean avoidChangeHoursMinutes;
   private boolean useNumberPicker;

   /**
    * The chain of constructors ends in LinearLayout's four-argument constructor, which exists from
    * API 21.
    */
   @TargetApi(21)
   public DatePicker(Context context, AttributeSet attrs) {
      this(context, attrs, R.attr.actionBarSplitStyle);
   }

   public DatePicker(Context context, AttributeSet attrs, int defStyle) {
      this(context, attrs, defStyle, 0);
   }

   public DatePicker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
      super(context, attrs, defStyle, defStyleRes);
      initViews();
   }

   public static final LabelFormatter getMonthFormatter() {
      return monthFormatter;
   }

   public static final LabelFormatter getTwoDigitFormatter() {
      return twoDigitFormatter;
   }

   /**
    * Reads the date straight from the dialog's picker. The time dialog follows only when hours and
    * minutes may change.
    */
   private static void onDateConfirmed(final Calendar calendar, final Calendar newCalendar, final boolean avoidChangeHoursMinutes, final OnValueChangedListener onValueChangedListener, DialogInterface dialog, int which) {
      datePickerDialog.getDatePicker().requestFocus();
      commitSelection(calendar, newCalendar, datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth(), !avoidChangeHoursMinutes, false, onValueChangedListener);
   }

   /**
    * Works like confirming a date, but never opens the time dialog and marks the hour as unknown.
    */
   private static void onUnknownHourClicked(final Calendar calendar, final Calendar newCalendar, final OnValueChangedListener onValueChangedListener, DialogInterface dialog, int which) {
      commitSelection(calendar, newCalendar, datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(), datePickerDialog.getDatePicker().getDayOfMonth(), false, true, onValueChangedListener);
   }

   /**
    * Only newCalendar is written; calendar is read only for the old value passed to the listener.
    * Example: choosing 10 May 1990 with unknownHour gives 10 May 1990 12:00 and unknownHour true.
    * When showTimePicker is set, the listener is not called here; onTimeSet in the time dialog
    * calls it instead.
    */
   private static void commitSelection(final Calendar calendar, final Calendar newCalendar, int year, int month, int day, boolean showTimePicker, boolean unknownHour, final OnValueChangedListener onValueChangedListener) {
      newCalendar.set(Calendar.YEAR, year);
      newCalendar.set(Calendar.MONTH, month);
      newCalendar.set(Calendar.DAY_OF_MONTH, day);
      if (unknownHour) {
         newCalendar.set(Calendar.HOUR_OF_DAY, 12);
         newCalendar.set(Calendar.MINUTE, 0);
      }

      // The date dialog closes before the time dialog opens or the listener runs.
      DialogBuilder.dismissSafely(datePickerDialog);
      if (showTimePicker) {
         DialogBuilder.dismissSafely(timePickerDialog);
         DialogBuilder.showSafely(timePickerDialog);
      } else {
         onValueChangedListener.onValueChanged(null, calendar.getTimeInMillis(), newCalendar.getTimeInMillis(), unknownHour);
      }
   }

   public static void showDatePicker(Context context, Calendar calendar, boolean avoidChangeHoursMinutes, OnValueChangedListener onValueChangedListener) {
      showDateAndTimePicker(context, calendar, avoidChangeHoursMinutes, false, onValueChangedListener);
   }

   public static void showDateAndTimePicker(Context context, final Calendar calendar, final boolean avoidChangeHoursMinutes, boolean unknownHourButton, final OnValueChangedListener onValueChangedListener) {
      Logger.info("DatePicker", "Show DatePicker dialog");
      DialogBuilder.dismissSafely(timePickerDialog);
      DialogBuilder.dismissSafely(datePickerDialog);
      // A copy, so the caller's calendar is left untouched and only the new millis are reported.
      Calendar newCalendar = Calendar.getInstance();
      newCalendar.setTimeInMillis(calendar.getTimeInMillis());
      if (!avoidChangeHoursMinutes) {
         // Built before the date dialog so that commitSelection can show it. It opens at the
         // calendar's hour and minute in 24-hour mode.
         timePickerDialog = new TimePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
               picker.requestFocus();
               final int y;
               final int m;

               // Hour and minute are read from the picker, not from the arguments. getHour and
               // getMinute exist from API 23; older versions use the older getters.
               if (Build.VERSION.SDK_INT >= 23) {
                  y = picker.getHour();
                  m = picker.getMinute();
               } else {
                  y = picker.getCurrentHour();
                  m = picker.getCurrentMinute();
               }
               newCalendar.set(Calendar.HOUR_OF_DAY, y);
               newCalendar.set(Calendar.MINUTE, m);
               DialogBuilder.dismissSafely(timePickerDialog);
               onValueChangedListener.onValueChanged(null, calendar.getTimeInMillis(), newCalendar.getTimeInMillis(), false);
            }
         }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
         timePickerDialog.setTitle(context.getString(R.string.choose_hour_title));
      }


      DialogInterface.OnClickListener onDateConfirmedListener = (dialog, which) -> onDateConfirmed(calendar, newCalendar, avoidChangeHoursMinutes, onValueChangedListener, dialog, which);

      // Both branches are followed by init below, which sets the date shown; the flag only chooses
      // the constructor.
      if (FeatureFlags.useDatePickerWithoutDate()) {
         datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT);
      } else {
         final Calendar now = Calendar.getInstance();
         datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, null, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
      }
      Calendar minCalendar = Calendar.getInstance();
      // earliest selectable date: January 1st of year 1
      minCalendar.set(1, Calendar.JANUARY, 1);
      datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
      // Starts on the caller's date. The null listener means the values are read only when a
      // button is pressed.
      datePickerDialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
      datePickerDialog.setTitle(context.getString(R.string.choose_date_title));

      if (unknownHourButton) {
         DialogInterface.OnClickListener unknownHourListener = (dialog, which) -> onUnknownHourClicked(calendar, newCalendar, onValueChangedListener, dialog, which);
         datePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.unknown_hour), unknownHourListener);
      } else {
         // Null text and a null listener remove the negative button when no unknown-hour choice is
         // offered.
         datePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, (CharSequence) null, (DialogInterface.OnClickListener) null);
      }
      // Cancel has no listener, so cancelling closes the dialog without calling
      // onValueChangedListener.
      datePickerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
      // The positive button uses the hour title because it normally leads on to the time dialog.
      datePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.choose_hour_title), onDateConfirmedListener);

      DialogBuilder.showSafely(datePickerDialog);
   }

   public static void showYearPicker(Context context, final int year, int minYear, int maxYear, final OnValueChangedListener onValueChangedListener) {
      DialogBuilder.dismissSafely(yearDialog);
      // The starting year is reported as oldDate and the chosen year as newDate. These are year
      // numbers, not millis. Cancel reports nothing.
      yearDialog = DialogBuilder.createNumberPickerDialog(context, context.getString(R.string.choose_year), minYear, maxYear, year, new DialogBuilder.NumberPickerCallback() {
         @Override
         public void onCancel() {
         }

         @Override
         public void onValueConfirmed(int value) {
            onValueChangedListener.onValueChanged(null, year, value, false);
         }
      });
      DialogBuilder.showSafely(yearDialog);
   }

   /**
    * Returns early without a calculator. Otherwise the offset is removed, the base time is stepped
    * by timeCalculator.shiftDate with longPress passed through, and updateDisplay adds the offset
    * again, so the offset survives the step. The listener gets the base time before and after the
    * step.
    */
   private void adjustDate(int offset, boolean longPress) {
      if (timeCalculator == null) {
         return;
      }
      final Calendar c = applyOffset(calendar.getTimeInMillis(), hourOffset);
      final long oldDate = c.getTimeInMillis();
      final long newDate = timeCalculator.shiftDate(oldDate, offset, longPress);
      c.setTimeInMillis(newDate);
      updateDisplay(c, hourOffset);
      if (onValueChangedListener != null) {
         onValueChangedListener.onValueChanged(this, oldDate, newDate, false);
      }
   }

   // Moves the time back by the given offset in hours.
   private static Calendar applyOffset(long date, float offset) {
      Calendar result = Calendar.getInstance();
      result.setTimeInMillis(date);
      // Hours become whole minutes, truncated toward zero: 1.25 moves back 75 minutes, and -2.5
      // moves forward 150 minutes.
      result.add(Calendar.MINUTE, -(int) (offset * 60));
      return result;
   }

   private void initViews() {
      // Inflates into this view itself, so the child views exist before the lookups below.
      inflate(getContext(), R.layout.component_date_picker, this);
      monthText = findViewById(R.id.date_picker_month);
      dayText = findViewById(R.id.date_picker_day);
      yearText = findViewById(R.id.date_picker_year);
      hourText = findViewById(R.id.date_picker_hour);
      // Both labels read from bottom to top.
      yearText.setTopDown(false);
      hourText.setTopDown(false);
      previousButton = findViewById(R.id.date_picker_previous);
      nextButton = findViewById(R.id.date_picker_next);

      // A tap on the view opens the dialog that fits the current mode; the children set below
      // handle their own taps.
      setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            showPicker();
         }
      });

      OnClickListener previousListener = new OnClickListener() {
         @Override
         public void onClick(View v) {
            adjustDate(-1, false);
         }
      };
      OnClickListener nextListener = new OnClickListener() {
         @Override
         public void onClick(View v) {
            adjustDate(1, false);
         }
      };
      // The year label steps back and the hour label steps forward, the same as the arrow buttons.
      previousButton.setOnClickListener(previousListener);
      yearText.setOnClickListener(previousListener);
      nextButton.setOnClickListener(nextListener);
      hourText.setOnClickListener(nextListener);

      OnLongClickListener previousLongListener = new OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no ordinary click follows it.
            adjustDate(-1, true);
            return true;
         }
      };
      OnLongClickListener nextLongListener = new OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            adjustDate(1, true);
            return true;
         }
      };
      previousButton.setOnLongClickListener(previousLongListener);
      yearText.setOnLongClickListener(previousLongListener);
      nextButton.setOnLongClickListener(nextLongListener);
      hourText.setOnLongClickListener(nextLongListener);
   }

   private void showPicker() {
      // Does nothing without a calculator, in line with the arrows being hidden in that case.
      if (timeCalculator == null) {
         return;
      }
      if (useNumberPicker) {
         // calendar holds the displayed time, so this is the year with the offset already applied.
         final int y = (int) timeCalculator.getYear(calendar);
         showYearPicker(getContext(), y, rangeStart, rangeEnd, new OnValueChangedListener() {
            @Override
            public void onValueChanged(DatePicker picker, long oldDate, long newDate, boolean unknownHour) {
               final long origDate = calendar.getTimeInMillis();
               // The new year is set on the base time, and updateDisplay then adds the offset back
               // for display.
               final Calendar c = applyOffset(origDate, hourOffset);
               timeCalculator.setYear(c, (int) newDate);
               updateDisplay(c, hourOffset);
               if (onValueChangedListener != null) {
                  onValueChangedListener.onValueChanged(DatePicker.this, origDate, c.getTimeInMillis(), false);
               }
            }
         });
         return;
      }
      showDatePicker(getContext(), calendar, avoidChangeHoursMinutes, new OnValueChangedListener() {
         @Override
         public void onValueChanged(DatePicker picker, long oldDate, long newDate, boolean unknownHour) {
            // The picked millis go through shiftDate with a zero step. Removing the offset here
            // and adding it back in updateDisplay leaves the displayed time equal to that result,
            // while the listener gets the base time.
            final Calendar c = applyOffset(timeCalculator.shiftDate(newDate, 0, false), hourOffset);

            updateDisplay(c, hourOffset);
            if (onValueChangedListener != null) {
               onValueChangedListener.onValueChanged(DatePicker.this, oldDate, c.getTimeInMillis(), unknownHour);
            }
         }
      });
   }

   public void updateDisplay(Calendar date, float offset) {
      // Copies the value into a fresh Calendar, so later changes to the caller's object do not
      // reach this view. Example: 10:00 with offset 2 is stored and shown as 12:00; with offset
      // -0.5 it is shown as 09:30.
      this.calendar = Calendar.getInstance();
      this.hourOffset = offset;
      this.calendar.setTimeInMillis(date.getTimeInMillis());
      this.calendar.add(Calendar.MINUTE, (int) (offset * 60));
      final Date d = calendar.getTime();

      yearText.setText(String.valueOf(calendar.get(Calendar.YEAR)));
      monthText.setText(getMonthFormatter().format(calendar.getTimeInMillis()));
      // Day 7 is shown as "07".
      dayText.setText(getTwoDigitFormatter().format(calendar.get(Calendar.DAY_OF_MONTH)));
      // Uses the short time style of the default locale.
      hourText.setText(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(d));
   }

   public void setAvoidChangeHoursMinutes(boolean avoidChangeHoursMinutes) {
      this.avoidChangeHoursMinutes = avoidChangeHoursMinutes;
   }

   public void setHourText(String s) {
      hourText.setText(s);
   }

   /**
    * Underlines the day while a listener is set and removes the underline when the listener is
    * cleared; other paint flags are kept.
    */
   public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
      this.onValueChangedListener = onValueChangedListener;
      if (onValueChangedListener != null) {
         dayText.setPaintFlags(dayText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      } else {
         dayText.setPaintFlags(dayText.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
      }
   }

   public void setRangeEnd(int rangeEnd) {
      this.rangeEnd = rangeEnd;
   }

   public void setRangeStart(int rangeStart) {
      this.rangeStart = rangeStart;
   }

   /**
    * The arrows are shown only while a calculator is set; without one, adjustDate and showPicker
    * return early.
    */
   public void setTimeCalculator(ChartData timeCalculator) {
      this.timeCalculator = timeCalculator;
      if (timeCalculator == null) {
         previousButton.setVisibility(View.GONE);
         nextButton.setVisibility(View.GONE);
      } else {
         previousButton.setVisibility(View.VISIBLE);
         nextButton.setVisibility(View.VISIBLE);
      }
   }

   public void setUseNumberPicker(boolean value) {
      useNumberPicker = value;
   }

   public interface LabelFormatter {
      String format(long date);
   }

   public interface OnValueChangedListener {
      void onValueChanged(DatePicker datePicker, long oldDate, long newDate, boolean unknownHour);
   }

   /**
    * Formats a number with at least two digits, padding with zeros: 5 gives "05" and 123 stays
    * "123". The Formatter writes into the shared builder b, so format empties b first and returns
    * the builder's text through f.toString(). Each instance keeps mutable state between calls.
    */
   private static class TwoDigitFormatter implements LabelFormatter {
      final StringBuilder b = new StringBuilder();
      final Object args[] = new Object[1];
      Formatter f;
      char zeroDigit;

      public TwoDigitFormatter() {
         Locale locale = Locale.getDefault();
         f = createFormatter(locale);
         zeroDigit = getZeroDigit(locale);
      }

      public static char getZeroDigit(final Locale locale) {
         return '0';
      }

      @Override
      public String format(long date) {
         Locale locale = Locale.getDefault();
         // The formatter is rebuilt only when the zero digit for the current locale differs from
         // the one stored.
         if (zeroDigit != getZeroDigit(locale)) {
            f = createFormatter(locale);
            zeroDigit = getZeroDigit(locale);
         }
         args[0] = date;
         b.delete(0, b.length());
         f.format("%02d", args);
         return f.toString();
      }

      private Formatter createFormatter(Locale locale) {
         return new Formatter(b, locale);
      }
   }

}

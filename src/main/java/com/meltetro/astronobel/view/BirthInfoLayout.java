package com.meltetro.astronobel.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvezo.model.BirthInfo;
import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.R;

import java.util.Calendar;

import charts.ChartData;

import app.core.AppEnv;

/**
 * A widget based on a LinearLayout that allows to given the user the ability to edit birth date, hour and city of birth
 */
public class BirthInfoLayout extends LinearLayout {

  public interface CityChangeListener {
    void onCityChanged(CityInfo info, String name);
  }

  /**
   * Interface to respond to birth information changes
   */
  public interface BirthInfoChangeListener {
    /**
     * When birth date or city is changed
     *
     * @param info      The birth data entered by the user
     * @param eventName The text given by the city picker on a city change, null on a date change
     */
    void onBirthInfoChanged(BirthInfo info, String eventName);
  }

  public interface OffsetChangeListener {
    void onOffsetChanged(float offset, String accuracy);
  }

  public BirthInfoChangeListener changeListener;
  public BirthInfo birthInfo;
  public DatePicker datePicker;
  public TextView nameView;
  public TextView cityView;
  public TextView latLonView;
  /**
   * Static, so every instance shares one picker and each new layout replaces it in initViews.
   */
  public static CityPickerDialog cityPicker;

  public CityChangeListener cityListener = new CityChangeListener() {
    @Override
    public void onCityChanged(CityInfo cityInfo, String accuracy) {
      birthInfo.setCity(cityInfo);
      if (changeListener != null) {
        changeListener.onBirthInfoChanged(birthInfo, accuracy);
      }
    }
  };

  public DatePicker.OnValueChangedListener dateListener = new DatePicker.OnValueChangedListener() {
    @Override
    public void onValueChanged(DatePicker picker, long prevDate, long currentDate, boolean manual) {
      // The picker value is taken as epoch millis and stored on the birth info as its GMT date.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(currentDate);
      birthInfo.setGMTDate(calendar);
      if (changeListener != null) {
        changeListener.onBirthInfoChanged(birthInfo, null);
      }
    }
  };

  /**
   * Constructor that defines the way the views are set and instantiate the city picker
   */
  @TargetApi(21)
  public BirthInfoLayout(Context context, AttributeSet attrs) {
    // Passes a fixed theme attribute as the default style, so XML inflation always uses it.
    this(context, attrs, R.attr.actionBarSplitStyle);
  }

  public BirthInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public BirthInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initViews();
  }

  /**
   * The date and city listeners are attached only later, in bind, once a listener is given.
   */
  public final void initViews() {
    inflate(getContext(), R.layout.component_birth_info, this);
    datePicker = findViewById(R.id.birth_info_date);
    nameView=findViewById(R.id.birth_info_name);
    cityView = findViewById(R.id.birth_info_city);
    latLonView = findViewById(R.id.birth_info_latlongmt);

    View.OnClickListener cityClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Without a change listener the view is read-only, so taps on the city texts do nothing.
        if (changeListener == null) return;
        openCityPicker(getContext(), birthInfo.getCity(), birthInfo.getGMTDate(), birthInfo.getName(), cityListener);
      }
    };
    cityView.setOnClickListener(cityClickListener);
    latLonView.setOnClickListener(cityClickListener);
    cityPicker = new CityPickerDialog();
  }

  /**
   * Binds to the view all the information of birth
   *
   * @param birthInfo   The initial birth data, when null the view is hidden
   * @param timeAsker   The time calculator handed to the date picker
   * @param changeListener When set, this instance becames the listener for changes on the birth information and
   *                    the city texts are underlined
   */
  public void bind(BirthInfo birthInfo, ChartData timeAsker, BirthInfoChangeListener changeListener) {
    // Stored before the null check, so getBirthInfo returns null once the view is hidden.
    this.birthInfo = birthInfo;
    // Controlling of hide the view
		if (birthInfo == null) {
			setVisibility(GONE);
      return;
    }
    CityInfo city = birthInfo.getCity();
		setVisibility(VISIBLE);
    // A missing city uses a GMT offset of 0 both here and in the lat/lon text below.
    datePicker.updateDisplay(birthInfo.getGMTDate(), city == null ? 0 : city.getGmt());
    datePicker.setTimeCalculator(timeAsker);
    // Overrides the displayed hour only; the stored date keeps its value.
    if (BirthInfo.isUnknown12Time(birthInfo)) {
      datePicker.setHourText(getContext().getString(R.string.unknown_hour));
    }
    AppEnv appEnv = AppEnv.getInstance();
		nameView.setText(birthInfo.getName());
    cityView.setText(city != null && city.getName() != null ? city.getName() : appEnv.getStringResource("unknown_location"));
    latLonView.setText(String
            .format(getContext().getString(R.string.lat_lon_gmt_text), city != null ? city.getGmt() : 0));
    // Called on every bind, so a null listener removes the date listener and underline left by an
    // earlier bind.
    setOnBirtInfoChangeListener(changeListener);
  }

  public void setRange(int yearStart, int yearEnd) {
    datePicker.setRangeStart(yearStart);
    datePicker.setRangeEnd(yearEnd);
  }

  /**
   * @return The actual birth information under this widget
   */
  public BirthInfo getBirthInfo() {
    return birthInfo;
  }

  /**
   * The underline shows the user which texts open the city picker.
   */
  private void setOnBirtInfoChangeListener(BirthInfoChangeListener listener) {
    changeListener = listener;
    datePicker.setOnValueChangedListener(changeListener == null ? null : dateListener);
    if (listener != null) {
      cityView.setPaintFlags(cityView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      latLonView.setPaintFlags(latLonView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    } else {
      cityView.setPaintFlags(cityView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
      latLonView.setPaintFlags(latLonView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }
  }

  public static void openCityPicker(Context context, CityInfo city, Calendar gmtDate, String name,
      CityChangeListener listener) {
    // With a null listener the picker is never shown.
    if (listener != null) {
      cityPicker.showCityPicker(context, city, gmtDate, name, listener);
    }
  }

  public void setAvoidChangeHoursMinutes(boolean value) {
    datePicker.setAvoidChangeHoursMinutes(value);
  }

  public void setUseNumberPicker(boolean value) {
    datePicker.setUseNumberPicker(value);
  }
}

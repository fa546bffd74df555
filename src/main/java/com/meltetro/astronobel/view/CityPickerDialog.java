/*
 * Shows a dialog where the user picks a city and sees, or types, its GMT offset for a given date,
 * then reports the choice through a CityChangeListener. showCityPicker inflates the layout, links
 * the embedded picker to cityPickedListener and builds the dialog. Each pick stores the city and
 * starts an asynchronous offset query; the result arrives in gmtQueryCallback, which fills the
 * offset field. The confirm button reads that field back into the city and hands the city to the
 * caller. The fields describe one open dialog and are overwritten by every showCityPicker call.
 */
package com.meltetro.astronobel.view;

import app.dialog.DialogBuilder;
import app.diagram.CityInfoUtilities;
import app.core.AppEnv;
import app.core.Logger;
import app.core.UiUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorvezo.model.CityInfo;
import com.meltetro.astronobel.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CityPickerDialog {
   private final String TAG = "CityPickerDialog";
   private EditText gmtEdit;
   private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
   private CityPickerView cityPicker;
   private TextView gmtDateText;
   private Calendar calendar;
   /**
    * Starts as an empty CityInfo and is replaced by each pick; the confirm handler writes the
    * offset into whichever object is current.
    */
   private CityInfo city = new CityInfo();
   private BirthInfoLayout.CityChangeListener birthCallback;
   private AlertDialog dialog;
   private android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
         Logger.info(TAG, "gmtQueryListener");
         final String gmt = gmtEdit.getText().toString();
         // Blank or whitespace-only text becomes "0". Any other text is stored as typed and
         // untrimmed, so " 3" stays " 3".
         city.setGmt(gmt.trim().length() == 0 ? "0" : gmt);
         // Without a city name the caller gets the city plus an error message, and dismissSafely
         // is not called here.
         if (city.getName() != null && !city.getName().isEmpty()) {
            DialogBuilder.dismissSafely(dialog);
            birthCallback.onCityChanged(city, null);
         } else {
            // user haven't picked a city
            birthCallback.onCityChanged(city, cityPicker.getContext().getString(R.string.cannot_find_place));
         }
      }
   };
   private BirthInfoLayout.OffsetChangeListener gmtQueryCallback = new BirthInfoLayout.OffsetChangeListener() {
      @Override
      public void onOffsetChanged(float gmt, String error) {
         Logger.info(TAG, "gmtQueryListener");
         // The offset is stored even when the query failed, so the city carries the same value the
         // field shows.
         city.setGmt(gmt);
         if (error != null) {
            try {
               // The error text is treated as a resource name. If the lookup throws, the raw text
               // is kept and still wrapped in the gmt_query_error format.
               error = AppEnv.getInstance().getStringResource(error);
            } catch (Exception e) {
               // keep the untranslated message
            }
            error = String.format(cityPicker.getContext().getString(R.string.gmt_query_error), (error));
         }
         UiUtils.setTextIfChanged(gmtEdit, String.valueOf(gmt));
         // The field stays editable only after a failed query, so the user can type the offset by
         // hand; a successful result locks it.
         gmtEdit.setEnabled(error != null);
         cityPicker.showErrorMessage(error);
      }
   };
   private BirthInfoLayout.CityChangeListener cityPickedListener = (newCity, error) -> onCityPicked(newCity, error);

   private void onCityPicked(CityInfo newCity, String error) {
      Logger.info(TAG, "onCityPicked: newCity: " + newCity + " lat: " + (newCity == null ? null : newCity.getLatitudeString()) + " lon: " + (newCity == null ? null : newCity.getLongitudeString()));
      city = newCity;
      // The offset depends on the date, so the calendar saved by showCityPicker is passed along.
      // The result comes back through gmtQueryCallback.
      CityInfoUtilities.queryGmtAsync(newCity, calendar, gmtQueryCallback);
      gmtEdit.setEnabled(true);
   }

   private void initDialog(View contents, String title) {
      Logger.info(TAG, "initDialog");
      final Context context = contents.getContext();
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setView(contents);
      builder.setPositiveButton(String.format(context.getString(R.string.choose_city_use), title), confirmListener);
      builder.setOnCancelListener((dialogInterface) -> dismissDialog(dialogInterface));
      // Dismisses any dialog left from an earlier call before the field is overwritten, so only
      // one dialog from this object is open.
      DialogBuilder.dismissSafely(dialog);
      dialog = builder.create();
      dialog.setTitle(String.format(context.getString(R.string.choose_city_title), title));
   }

   public void showCityPicker(Context context, CityInfo oldCity, Calendar calendar, String title, final BirthInfoLayout.CityChangeListener birthCallback) {
      Logger.info(TAG, "showCityPicker");
      this.birthCallback = birthCallback;
      // Saved before the picker is initialised, because a pick runs onCityPicked, which reads this
      // calendar.
      this.calendar = calendar;

      View contents = LayoutInflater.from(context).inflate(R.layout.city_picker_dialog, null);
      gmtDateText = contents.findViewById(R.id.new_person_gmt_date);
      gmtDateText.setText(String.format(contents.getContext().getString(R.string.choose_city_gmt), dateFormat.format(calendar.getTime())));
      gmtEdit = contents.findViewById(R.id.new_person_gmt);
      // Disabled until a city is picked.
      gmtEdit.setEnabled(false);

      cityPicker = contents.findViewById(R.id.dialogCityPickerView);
      cityPicker.initCityPicker(oldCity, cityPickedListener);
      initDialog(contents, title);
      DialogBuilder.dismissSafely(dialog);
      DialogBuilder.showSafely(dialog);
   }

   private static void dismissDialog(DialogInterface dialogInterface) {
      DialogBuilder.dismissSafely(dialogInterface);
   }
}

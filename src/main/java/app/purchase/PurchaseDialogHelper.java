/*
 * Keeps at most one purchase dialog open through a shared static field. Each show call first
 * dismisses the current dialog, then builds a new one with DialogBuilder and stores it so a later
 * call can close it.
 */
package app.purchase;

import app.dialog.DialogBuilder;
import app.dialog.DialogListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import java.util.List;

import app.core.AppEnv;
import app.core.Logger;

public class PurchaseDialogHelper {
  public static Dialog dialog;

  public static void showResultDialog(Context context, int code) {
    Logger.info("PurchaseDialogHelper", "Showing result dialog for code " + code);

    dismissDialog();
    String message;
    AppEnv appEnv = AppEnv.getInstance();
    try {
      // The message key is built from the code, so 101 gives purchase_error_101; if that lookup
      // throws, the purchase_error_5 text is used instead.
      message = appEnv.getStringResource("purchase_error_" + code);
    } catch (Exception e) {
      message = appEnv.getStringResource("purchase_error_5");
    }
    DialogBuilder dialogBuilder = new DialogBuilder(context);
    dialogBuilder.setTitle(appEnv.getStringResource("purchase_error_title"));
    dialogBuilder.setMessage(message);
    dialogBuilder.setPositiveText(appEnv.getStringResource("purchase_error_ok"));
    // Stored in the shared field so the next show or dismissDialog call closes this dialog.
    dialog = dialogBuilder.buildDialog(null);
    DialogBuilder.showSafely(dialog);
  }

  public static void showChoiceDialog(Activity activity,
                                      String title,
                                      List<String> choices,
                                      DialogListener dialogListener) {
    dismissDialog();
    DialogBuilder dialogBuilder = new DialogBuilder(activity);
    AppEnv appEnv = AppEnv.getInstance();
    dialogBuilder.setTitle(title);
    dialogBuilder.setChoiceItems(choices);
    // Besides picking a choice, the only button offered is the negative one, labelled from
    // purchase_dialog_later.
    dialogBuilder.setNegativeText(appEnv.getStringResource("purchase_dialog_later"));
    dialog = dialogBuilder.buildDialog(dialogListener);
    DialogBuilder.showSafely(dialog);
  }

  public static void dismissDialog() {
    DialogBuilder.dismissSafely(dialog);
  }
}

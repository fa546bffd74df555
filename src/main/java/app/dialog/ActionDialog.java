/*
 * Shows a dialog offering up to three actions on a file: view it, open its parent folder, or share
 * it. create fills the fields and buildDialog adds each button only when some activity can handle
 * that button's intent. A button click starts the matching intent, marks the action completed and
 * dismisses the dialog. When the feature flag allows it, dismissal reports the completed flag to
 * resultCallback, so the caller learns whether any action was launched.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.core.FeatureFlags;
import app.core.FileUtils.FileHandle;
import app.core.UiUtils;

import res.AppConstants;

public class ActionDialog {

  public Context context;

  public FileHandle shareRequest;

  /**
   * Stays false when the dialog is closed without pressing a button, so the result callback then
   * receives false.
   */
  public boolean completed = false;

  public ResultCallback resultCallback;

  /**
   * Registered only when FeatureFlags.isDismissListenerEnabled() returns true; otherwise
   * resultCallback is never invoked by this class.
   */
  public DialogInterface.OnDismissListener dismissListener = (dialog) -> resultCallback.onResult(completed);

  /**
   * Each intent is built again at click time from the same file handle that buildDialog used to
   * decide which buttons to show. Any other value returns without starting an activity or
   * dismissing.
   */
  public DialogInterface.OnClickListener clickListener = (DialogInterface dialog, int which) -> {
    Intent intent;
    switch (which) {
      case DialogInterface.BUTTON_POSITIVE:
        intent = UiUtils.createViewFileIntent(context, shareRequest);
        completed = true;
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        intent = UiUtils.createFolderIntent(context, shareRequest.getParent(context));
        completed = true;
        break;
      case DialogInterface.BUTTON_NEUTRAL:
        intent = UiUtils.createShareFileIntent(context, shareRequest);
        completed = true;
        break;
      default:
        return;
    }
    context.startActivity(intent);
    DialogBuilder.dismissSafely(dialog);
  };

  public interface ResultCallback {
    void onResult(boolean complete);
  }

  /**
   * Fields are assigned directly, and buildDialog needs context and shareRequest set before it
   * runs.
   */
  public static ActionDialog create(Context context, FileHandle shareRequest,
                                    ResultCallback resultCallback) {
    ActionDialog actionDialog = new ActionDialog();
    actionDialog.context = context;
    actionDialog.shareRequest = shareRequest;
    actionDialog.resultCallback = resultCallback;
    return actionDialog;
  }

  public AlertDialog buildDialog() {
    String fileName = shareRequest.getName();
    AlertDialog.Builder builder = new AlertDialog.Builder(context);

    builder.setTitle(context.getString(AppConstants.DIALOG_TITLE))
        .setMessage(String.format(context.getString(AppConstants.DIALOG_MESSAGE), fileName));
    if (FeatureFlags.isDismissListenerEnabled()) {
      builder.setOnDismissListener(dismissListener);
    }
    // Each check builds the same intent the click listener will later start, so a button appears
    // only if its action can actually open.
    if (UiUtils.canHandleIntent(context, UiUtils.createViewFileIntent(context, shareRequest))) {
      builder.setPositiveButton(AppConstants.POSITIVE_BUTTON, clickListener);
    }
    if (UiUtils.canHandleIntent(context, UiUtils.createFolderIntent(context, shareRequest.getParent(context)))) {
      builder.setNegativeButton(AppConstants.NEGATIVE_BUTTON, clickListener);
    }
    if (UiUtils.canHandleIntent(context, UiUtils.createShareFileIntent(context, shareRequest))) {
      builder.setNeutralButton(AppConstants.NEUTRAL_BUTTON, clickListener);
    }
    return builder.create();
  }
}

/*
 * Builds AlertDialogs from fields set beforehand: title, message, a single-choice list, up to
 * three buttons and an optional inflated layout with EditText fields. buildDialog wires one click
 * listener for list items and all buttons. That listener reads the fields, refuses to continue
 * when a required one is blank, and then calls the matching DialogListener method. inputValues
 * keeps the last values confirmed with the positive button, and a later buildDialog on the same
 * builder prefills the fields from them. Static helpers create number-picker, progress, input and
 * message dialogs, and showSafely and dismissSafely swallow any failure.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import res.AppConstants;
import res.LayoutIds;
import res.ViewIds;

public class DialogBuilder {

  public Context context;

  public List<String> choiceItems;

  public CharSequence message;

  public String title;

  public List<Integer> editTextIds;

  public String neutralText;

  public String negativeText;

  public String positiveText;

  /**
   * Matched to editTextIds by index; a field with no entry, or with a null or false entry, may be
   * left blank.
   */
  public List<Boolean> requiredFlags;

  /**
   * Also matched by index, prefilling fields on build and replaced on each positive click.
   */
  public List<String> inputValues;

  public boolean cancelable = true;

  /**
   * Zero, the default, means no custom view is inflated and no fields are read.
   */
  public int layoutRes;

  public interface NumberPickerCallback {
    void onValueConfirmed(int value);

    void onCancel();
  }

  public DialogBuilder(Context context) {
    this.context = context;
  }

  /**
   * The dialog is returned but not shown. The range text is filled with the bounds, e.g. min 1 and
   * max 12 are formatted into RANGE_MESSAGE. Cancelling calls onCancel and OK passes the picker's
   * current value.
   */
  public static AlertDialog createNumberPickerDialog(Context context,
                                                     String title,
                                                     int minValue,
                                                     int maxValue,
                                                     int initValue,
                                                     NumberPickerCallback callback) {
    View root = LayoutInflater.from(context).inflate(LayoutIds.NUMBER_PICKER_DIALOG, null, false);
    NumberPicker numberPicker = root.findViewById(ViewIds.NUMBER_PICKER);
    numberPicker.setMinValue(minValue);
    numberPicker.setMaxValue(maxValue);
    // Without this the wheel would roll from max back to min, e.g. from 12 to 1.
    numberPicker.setWrapSelectorWheel(false);
    numberPicker.setValue(initValue);
    TextView textRange = root.findViewById(ViewIds.RANGE_TEXT);
    textRange.setText(String.format(context.getString(AppConstants.RANGE_MESSAGE), minValue, maxValue));

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setView(root);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        callback.onCancel();
      }
    });
    builder.setPositiveButton(context.getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            int value = numberPicker.getValue();
            callback.onValueConfirmed(value);
          }
        });
    return builder.create();
  }

  public static ProgressDialog createProgressDialog(Context context, String message, boolean cancelable) {
    ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(message);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setCancelable(cancelable);
    // A null format hides the numeric progress count, leaving only the bar and message.
    progressDialog.setProgressNumberFormat(null);
    return progressDialog;
  }

  /**
   * Null is ignored and any throwable from dismiss is swallowed, so callers can dismiss without
   * checking state.
   */
  public static void dismissSafely(DialogInterface dialog) {
    if (dialog == null) {
      return;
    }
    try {
      dialog.dismiss();
    } catch (Throwable t) {
    }
  }

  /**
   * One required EditText is configured. The message view is looked up only after showing, because
   * an AlertDialog's content views are created when it is first shown.
   */
  public static AlertDialog showInputDialog(Context context, DialogListener callback,
                                            String title, String message, String positiveText) {
    DialogBuilder builder = new DialogBuilder(context);
    builder.setLayoutRes(LayoutIds.INPUT_DIALOG);
    builder.setTitle(title);
    builder.setEditTextIds(Collections.singletonList(ViewIds.INPUT_EDIT_TEXT));
    builder.setRequiredFlags(Collections.singletonList(true));
    builder.setPositiveText(positiveText);
    AlertDialog dialog = builder.buildDialog(callback);
    DialogBuilder.showSafely(dialog);
    ((TextView) dialog.findViewById(ViewIds.MESSAGE_TEXT)).setText(message);
    return dialog;
  }

  /**
   * Any throwable from show is swallowed, so the caller gets no signal that the dialog did not
   * appear.
   */
  public static void showSafely(Dialog dialog) {
    try {
      dialog.show();
    } catch (Throwable t) {
    }
  }

  public static AlertDialog showMessageDialog(Context context, DialogListener callback,
                                              String title, CharSequence message, String positiveText,
                                              String negativeText) {
    DialogBuilder builder = new DialogBuilder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setPositiveText(positiveText);
    builder.setNegativeText(negativeText);
    AlertDialog dialog = builder.buildDialog(callback);
    showSafely(dialog);
    return dialog;
  }

  public AlertDialog buildDialog(DialogListener listener) {
    View inputView = null;
    EditText firstEditText = null;
    if (layoutRes != 0) {
      inputView = LayoutInflater.from(context).inflate(layoutRes, null);
      if (editTextIds != null) {
        // prefill with previously entered values
        for (int i = 0; i < editTextIds.size(); i++) {
          // A missing EditText or a missing or short inputValues list raises an exception that is
          // swallowed, leaving that field empty.
          EditText currentEditText = inputView.findViewById(editTextIds.get(i));
          try {
            currentEditText.setText(inputValues.get(i));
          } catch (Exception ex) {
          }
        }
        // The first listed field receives focus and the keyboard when the dialog is built.
        firstEditText = inputView.findViewById(editTextIds.get(0));
      }
    }

    // Copied into an effectively final variable so the anonymous listener below can capture it.
    final View inputView2 = inputView;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // pick up click from choice items
        if (choiceItems != null && which >= 0 && listener != null) {
          listener.onChoiceSelected(which, choiceItems);
        }
        // collect input values, rejecting empty required fields
        List<String> values = new ArrayList<>();
        if (inputView2 != null) {
          for (int i = 0; i < editTextIds.size(); i++) {
            EditText currentEditText = inputView2.findViewById(editTextIds.get(i));
            String text = currentEditText.getText().toString();
            // Whitespace counts as empty, e.g. "  " in a field flagged true shows a toast and
            // returns before any callback or dismiss, keeping the dialog open.
            if (text.trim().equals("")
                && requiredFlags != null && i < requiredFlags.size() && Boolean.TRUE.equals(requiredFlags.get(i))) {
              Toast.makeText(context, AppConstants.EMPTY_FIELD_MESSAGE, Toast.LENGTH_SHORT).show();
              return;
            }
            values.add(text);
          }
        }
        // pick up click from buttons
        switch (which) {
          case DialogInterface.BUTTON_NEUTRAL:
            if (listener != null) {
              listener.onNeutral(values);
            }
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            if (listener != null) {
              listener.onNO(values);
            }
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // Only the positive button stores the values for prefilling; neutral and negative
            // results are not kept.
            inputValues = values;
            if (listener != null) {
              listener.onOK(values);
            }
            break;
          default:
        }
        // Reached by list item selections as well as buttons, so choosing an item also closes the
        // dialog.
        DialogBuilder.dismissSafely(dialog);
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(cancelable);
    if (message != null) {
      builder.setMessage(message);
    }
    if (title != null) {
      builder.setTitle(title);
    }
    if (choiceItems != null) {
      CharSequence[] items = new CharSequence[choiceItems.size()];
      // -1 leaves no item checked at first.
      final int checkedItem = -1;
      builder.setSingleChoiceItems(choiceItems.toArray(items), checkedItem, clickListener);
    }
    if (positiveText != null) {
      builder.setPositiveButton(positiveText, clickListener);
    }
    if (negativeText != null) {
      builder.setNegativeButton(negativeText, clickListener);
    }
    if (neutralText != null) {
      builder.setNeutralButton(neutralText, clickListener);
    }
    if (inputView != null) {
      builder.setView(inputView);
    }
    // Back press or touch outside reports onDismissed; button presses never reach this listener.
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (listener != null) {
          listener.onDismissed();
        }
      }
    });
    AlertDialog dialog = builder.create();
    if (inputView != null && positiveText != null) {
      // AlertDialog buttons dismiss on their own; routing the positive one through the listener
      // keeps the dialog open when it returns early for an empty required field.
      dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
          .setOnClickListener(v -> clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)));
    }
    if (firstEditText != null) {
      firstEditText.selectAll();
      firstEditText.requestFocus();
      // Asks for the soft keyboard to be visible as soon as the window appears, matching the
      // focused first field.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    return dialog;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  public void setChoiceItems(List<String> choiceItems) {
    this.choiceItems = choiceItems;
  }

  public void setLayoutRes(int layoutRes) {
    this.layoutRes = layoutRes;
  }

  public void setMessage(CharSequence message) {
    this.message = message;
  }

  /**
   * The resource is resolved at once with the builder's context; the other Res setters work the
   * same way.
   */
  public void setTitleRes(int stringRes) {
    setTitle(context.getString(stringRes));
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setEditTextIds(List<Integer> editTextIds) {
    this.editTextIds = editTextIds;
  }

  public void setNeutralTextRes(int stringRes) {
    setNeutralText(context.getString(stringRes));
  }

  public void setNeutralText(String neutralText) {
    this.neutralText = neutralText;
  }

  public void setNegativeTextRes(int negativeTextRes) {
    setNegativeText(context.getString(negativeTextRes));
  }

  public void setNegativeText(String negativeText) {
    this.negativeText = negativeText;
  }

  public void setPositiveTextRes(int positiveTextRes) {
    setPositiveText(context.getString(positiveTextRes));
  }

  public void setPositiveText(String positiveText) {
    this.positiveText = positiveText;
  }

  public void setRequiredFlags(List<Boolean> requiredFlags) {
    this.requiredFlags = requiredFlags;
  }
}

/*
 * Callbacks for DialogBuilder dialogs: button presses with collected field values, list item
 * selections and cancellation.
 */
package app.dialog;

import java.util.List;

public interface DialogListener {

    void onOK(List<String> selectedValues);

    void onNeutral(List<String> selectedValues);

    void onNO(List<String> values);

    void onDismissed();

    void onChoiceSelected(int which, List<String> choiceItems);
}

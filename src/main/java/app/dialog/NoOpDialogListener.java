/*
 * Implements every DialogListener callback as an empty method, so it can be passed where no
 * reaction is needed or extended to override just a few.
 */
package app.dialog;

import java.util.List;

public class NoOpDialogListener implements DialogListener {

  @Override
  public void onOK(List<String> values) {

  }

  @Override
  public void onNeutral(List<String> values) {

  }

  @Override
  public void onNO(List<String> values) {

  }

  @Override
  public void onDismissed() {

  }

  @Override
  public void onChoiceSelected(int which, List<String> choiceItems) {

  }
}

/*
 * Reacts to a manager's purchase report for one product: it consumes the product if it is owned,
 * shows an error if it awaits acknowledgement, and otherwise offers the subscribe dialog. Concrete
 * subclasses supply getProductId, onPurchaseConsumed and onPurchaseFailed.
 */
package app.purchase;

import android.app.Activity;

import java.util.List;

import app.core.Logger;

public abstract class DefaultPurchaseListener implements PurchaseListener {
  public Activity activity;

  public DefaultPurchaseListener(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onPurchasesReady(
          PurchasesManager purchasesManager, List<String> toConsume, List<String> toAcknowledge) {
    String productId = getProductId();
    // Checks run in this order, so a product in both lists is consumed. Each action is posted
    // through runOnUiThread so it runs on the activity's UI thread.
    if (toConsume.contains(productId)) {
      Logger.info("DefaultPurchaseListener", "Consuming purchase for: " + toConsume);
      activity.runOnUiThread(() -> consumePurchase(purchasesManager, productId));
    } else if (toAcknowledge.contains(productId)) {
      Logger.info("DefaultPurchaseListener", "Pending acknowledgement: " + toAcknowledge);
      activity.runOnUiThread(() -> acknowledgePurchase(purchasesManager));
    } else {
      Logger.info("DefaultPurchaseListener", "Show purchase dialog");
      activity.runOnUiThread(() -> {
        showPurchaseDialog(purchasesManager, productId);
      });
    }
  }

  private void consumePurchase(PurchasesManager purchaseManager, String productId) {
    purchaseManager.consume(activity, this, productId);
  }

  private void acknowledgePurchase(PurchasesManager purchaseManager) {
    // Acknowledgement is done inside PurchasesManager.processPurchases; here only the result
    // dialog for code 101 is shown.
    purchaseManager.showBillingError(activity);
  }

  private void showPurchaseDialog(PurchasesManager purchaseManager, String productId) {
    // A timeout of 0 means the last-shown throttle in showSubscribeDialog does not hold the dialog
    // back.
    purchaseManager.showSubscribeDialog(activity, this, productId, 0);
  }

  @Override
  public void onPurchaseDelayed() {
    Logger.info("DefaultPurchaseListener", "Purchase delayed");
  }

  public Activity getActivity() {
    return activity;
  }
}

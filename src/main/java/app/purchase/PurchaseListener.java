/*
 * Callback contract between PurchasesManager and code that waits for one product's purchase
 * outcome.
 */
package app.purchase;

import java.util.Date;
import java.util.List;

public interface PurchaseListener {
  String getProductId();
  void onPurchasesReady(PurchasesManager purchasesManager, List<String> toConsume, List<String> toAcknowledge);
  void onPurchaseConsumed(String productId, Date purchaseDate);
  void onPurchaseFailed(String productId);
  void onPurchaseDelayed();
}

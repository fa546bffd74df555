/*
 * Wraps the Play Billing client for one product type, with one shared instance for subscriptions
 * and one for in-app products. initialize connects, then queryProductDetails, onProductsLoaded,
 * queryPurchases and processPurchases run as a callback chain. That chain fills productDetailsMap
 * and purchasesMap, sets state to INITIALIZED and hands off to handlePurchases. Unacknowledged
 * purchases are acknowledged and then queried again. Purchases from a launched billing flow come
 * back through PurchasesUpdatedHandler into the same processing. Subscription status is also
 * cached in Prefs under per-day keys from SubscriptionKeys, which isSubscribed and revalidate
 * read.
 */
package app.purchase;

import app.dialog.NoOpDialogListener;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AppEnv;
import app.core.Logger;
import app.core.Prefs;
import app.core.SubscriptionKeys;

public class PurchasesManager {
  /**
   * Each instance keeps its own maps, state and billing client, so subscription and in-app results
   * are held apart.
   */
  public static PurchasesManager subsManager = new PurchasesManager(BillingClient.ProductType.SUBS);
  public static PurchasesManager inAppManager = new PurchasesManager(BillingClient.ProductType.INAPP);

  public enum PurchaseState {
    NON_INITIALIZED,
    INITIALIZING,
    INITIALIZED
  }

  public String productType;
  /**
   * Keyed by product id; filled in onProductsLoaded and read to build dialog choices and to list
   * the ids that revalidate reloads.
   */
  public Map<String, ProductDetails> productDetailsMap = new HashMap<>();
  /**
   * Keyed by product id and holding only purchased, acknowledged purchases; a purchase that covers
   * several products is stored under each of its ids.
   */
  public Map<String, Purchase> purchasesMap = new HashMap<>();
  /**
   * Guards initialize against overlapping or repeated runs; failures and disconnects reset it to
   * NON_INITIALIZED so a later call can retry.
   */
  public PurchaseState state = PurchaseState.NON_INITIALIZED;
  public BillingClient billingClient;

  /**
   * Receives purchase updates from the billing client, such as those from launchBillingFlow. It
   * feeds them through processPurchases with the listener that launchBillingFlow last set, which
   * is null until then.
   */
  public class PurchasesUpdatedHandler implements PurchasesUpdatedListener {
    public PurchaseListener listener;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> list) {
      Logger.info("PurchasesManager", "Purchases updated " + list);
      processPurchases(list, listener);
    }

    public void setListener(PurchaseListener listener) {
      this.listener = listener;
    }
  }

  /**
   * Holds the last response code from setup or loading, or -1 after a disconnect. 0
   * (BillingResponseCode.OK) also stands for no recorded error, which refreshPurchases treats as
   * nothing to show.
   */
  public int errorCode = 0;
  public List<PurchasesChangedListener> listeners = new ArrayList<>();
  public PurchasesUpdatedHandler purchasesUpdatedHandler =
          new PurchasesUpdatedHandler();

  public PurchasesManager(String productType) {
    this.productType = productType;
  }

  public static PurchasesManager getInAppManager() {
    return inAppManager;
  }

  public static PurchasesManager getSubsManager() {
    return subsManager;
  }

  public void addListener(PurchasesChangedListener purchasesChangedListener) {
    // Adding the same listener twice has no effect, so it is notified once per change.
    if (!listeners.contains(purchasesChangedListener)) {
      listeners.add(purchasesChangedListener);
    }
  }

  public boolean removeListener(PurchasesChangedListener purchasesChangedListener) {
    return listeners.remove(purchasesChangedListener);
  }

  public void consume(Context context, PurchaseListener purchaseListener, String productId) {
    Purchase purchase = purchasesMap.get(productId);
    // Subscriptions are not consumed through the billing client; the purchase is just dropped from
    // the map and reported with its purchase time.
    if (productType.equals(BillingClient.ProductType.SUBS)) {
      purchasesMap.remove(productId);
      purchaseListener.onPurchaseConsumed(productId, new Date(purchase.getPurchaseTime()));
    } else {
      // In-app items are consumed asynchronously, and the result arrives in onConsumed.
      ConsumeParams a = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
      billingClient.consumeAsync(a, (billingResult, s) -> onConsumed(productId,
              purchaseListener, context, billingResult, s));
    }
  }

  private void onConsumed(String productId, PurchaseListener purchaseListener, Context context,
                          BillingResult billingResult, String s) {
    // Closes any open purchase dialog first, whether consumption succeeded or not.
    PurchaseDialogHelper.dismissDialog();
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      purchasesMap.remove(productId);
      // No purchase date is passed on this path, unlike the subscription path in consume.
      purchaseListener.onPurchaseConsumed(productId, null);
    } else {
      PurchaseDialogHelper.showResultDialog(context, billingResult.getResponseCode());
      purchaseListener.onPurchaseFailed(productId);
    }
  }

  public void initialize(Context context, List<String> products) {
    // Only a non-empty list in state NON_INITIALIZED proceeds; null or empty input, a run in
    // progress or a finished run return early.
    if (products == null || products.size() == 0) {
      Logger.info("PurchasesManager", "No products were sent for validation.");
      return;
    }
    if (state == PurchaseState.INITIALIZING) {
      Logger.info("PurchasesManager", "Purchases still loading.");
      return;
    }
    if (state == PurchaseState.INITIALIZED) {
      Logger.info("PurchasesManager", "Already initialized.");
      return;
    }
    // Set before connecting so a second call during setup is turned away.
    state = PurchaseState.INITIALIZING;
    // A new client is built on each full initialization, and purchasesUpdatedHandler receives its
    // purchase updates.
    billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedHandler)
            .enablePendingPurchases().build();

    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Logger.info("PurchasesManager", "Billing setup finished");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          // Continues the chain; state stays INITIALIZING until a later step sets it.
          queryProductDetails(products);
        } else {
          Logger.info("PurchasesManager", "Could not validate purchases; error " + billingResult.getResponseCode());
          state = PurchaseState.NON_INITIALIZED;
          errorCode = billingResult.getResponseCode();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        Logger.info("PurchasesManager", "Billing setup disconnected");
        // Resets state so the next initialize call reconnects; -1 marks the disconnect in
        // errorCode.
        state = PurchaseState.NON_INITIALIZED;
        errorCode = -1;
      }
    });
  }

  public final synchronized void queryProductDetails(List<String> productList) {
    QueryProductDetailsParams productDetailsRequest =
            QueryProductDetailsParams.newBuilder().setProductList(buildProductParams(productList)).build();

    // Cleared before the asynchronous query, so lookups see an empty map until onProductsLoaded
    // refills it.
    productDetailsMap.clear();
    billingClient.queryProductDetailsAsync(productDetailsRequest,
            (billingResult, list) -> onProductsLoaded(billingResult, list));
  }

  /**
   * Every id gets this manager's product type, so one query covers a single type.
   */
  public final List<QueryProductDetailsParams.Product> buildProductParams(List<String> products) {
    final List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

    for (final String id : products) {
      productList.add(QueryProductDetailsParams.Product.newBuilder()
              .setProductId(id)
              .setProductType(productType)
              .build());
    }
    return productList;
  }

  private void onProductsLoaded(BillingResult billingResult, List<ProductDetails> list) {
    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
      state = PurchaseState.NON_INITIALIZED;
      errorCode = billingResult.getResponseCode();
      return;
    }
    // A successful query that returns no products counts as a failure with ITEM_UNAVAILABLE, and
    // state goes back to NON_INITIALIZED.
    if (list == null || list.size() == 0) {
      state = PurchaseState.NON_INITIALIZED;
      errorCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
      return;
    }
    Logger.info("PurchasesManager", "Loading products map for " + productType);
    for (ProductDetails product : list) {
      productDetailsMap.put(product.getProductId(), product);
    }
    // No listener is passed here, so the startup pass only records purchases, writes flags and
    // notifies changed-listeners.
    queryPurchases(null);
  }

  /**
   * The given listener, possibly null, is carried through processPurchases to onPurchasesReady.
   */
  public final void queryPurchases(PurchaseListener purchaseListener) {
    Logger.info("PurchasesManager", "Querying purchases for " + productType);
    QueryPurchasesParams params =
            QueryPurchasesParams.newBuilder().setProductType(productType).build();
    billingClient.queryPurchasesAsync(params,
            (billingResult, purchases) -> {
              onPurchasesQueried(purchaseListener, billingResult, purchases);
            });
  }

  private void onPurchasesQueried(
          PurchaseListener purchaseListener, BillingResult billingResult, List<Purchase> purchases) {
    processPurchases(purchases, purchaseListener);
  }

  public final void processPurchases(List<Purchase> purchases, PurchaseListener purchaseListener) {
    Logger.info("PurchasesManager", "Loading purchases map for " + productType);
    // The map is rebuilt from scratch on every pass, so purchases missing from the new list
    // disappear from it.
    purchasesMap.clear();

    if (purchases != null) {
      for (final Purchase purchase : purchases) {
        // Pending purchases and any other non-purchased states are skipped.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          List<String> products = purchase.getProducts();
          if (purchase.isAcknowledged()) {
            for (String product : products) {
              purchasesMap.put(product, purchase);
            }
          } else {
            // Processing stops at the first unacknowledged purchase without setting state.
            // onAcknowledged then queries again and the whole list is processed anew, so two
            // unacknowledged purchases take three passes.
            acknowledge(purchase.getPurchaseToken(), purchaseListener);
            return;
          }
        }
      }
    }
    Logger.info("PurchasesManager", "Successfully initialized " + productType +
            ". Products " + productDetailsMap.size()
            + ". Purchases " + purchasesMap.size());
    // Reached only when no purchase needed acknowledging in this pass.
    state = PurchaseState.INITIALIZED;
    errorCode = BillingClient.BillingResponseCode.OK;
    handlePurchases(purchasesMap.values(), purchaseListener);
  }

  public final void acknowledge(String purchaseToken, PurchaseListener purchaseListener) {
    Logger.info("PurchasesManager", "Acknowledging purchase " + purchaseToken);
    AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
            billingResult -> onAcknowledged(purchaseListener, billingResult));
  }

  private void onAcknowledged(PurchaseListener purchaseListener, BillingResult billingResult) {
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      Logger.info("PurchasesManager", "OK Ack purchase " + billingResult.getDebugMessage());
      queryPurchases(purchaseListener);
    } else {
      // On failure nothing is queried again, so the chain ends and state is left unchanged.
      Logger.info("PurchasesManager", "Error Ack purchase " + billingResult.getResponseCode());
    }
  }

  public final void handlePurchases(
          Collection<Purchase> purchases, PurchaseListener purchaseListener) {
    // Sorts product ids by acknowledgement: acknowledged ones go to toConsume, the rest to
    // toAcknowledge. A purchase that covers products a and b sits in purchasesMap under both ids,
    // so passing purchasesMap.values() adds a and b twice each.
    List<String> toConsume = new ArrayList<>();
    List<String> toAcknowledge = new ArrayList<>();
    for (Purchase purchase : purchases) {
      List<String> products = purchase.getProducts();
      for (String id : products) {
        if (purchase.isAcknowledged()) {
          toConsume.add(id);
          // For subscriptions, marks the product as subscribed today and tomorrow and stores its
          // purchase time. It also marks today as validated, which makes revalidate skip today.
          if (productType.equals(BillingClient.ProductType.SUBS)) {
            String flagKey = SubscriptionKeys.today();
            saveSubscriptionFlag(id, flagKey);
            saveSubscriptionFlag(id, SubscriptionKeys.tomorrow());
            saveLastPurchased(id, purchase.getPurchaseTime());
            markValidated(flagKey);
          }
        } else {
          toAcknowledge.add(id);
        }
      }
    }
    // Changed-listeners are told first, then the optional purchase listener receives both lists.
    notifyListeners();
    if (purchaseListener != null) {
      purchaseListener.onPurchasesReady(this, toConsume, toAcknowledge);
    }
  }

  public void notifyListeners() {
    // Iterates over a copy so a listener may add or remove listeners inside onChanged.
    List<PurchasesChangedListener> list = new ArrayList<>(listeners);
    for (PurchasesChangedListener listener : list) {
      listener.onChanged();
    }
  }

  public void showSubscribeDialog(Activity activity,
                                  PurchaseListener purchaseListener,
                                  String productId,
                                  int timeoutMinutes) {
    PurchaseDialogHelper.dismissDialog();
    String dialogTitle = getDialogTitle(productId);

    // Subscriptions yield one choice per offer; in-app products yield a single choice.
    List<String> choices = getDescriptionsFor(productId);
    if (choices.size() == 0) {
      Logger.info("PurchasesManager", "No products configured for " + productId);
      return;
    }

    long timestamp = Prefs.getInstance().getLong("purchases.subscribe.lastShown", 0);
    // Minutes since the dialog was last declined or dismissed; with no stored time the default 0
    // gives a very large value. With timeoutMinutes 30 and a last showing 12 minutes ago, 12 < 30
    // and the dialog is skipped. With timeoutMinutes 0 it is skipped only if the stored time is in
    // the future.
    long lastShown = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - timestamp);
    if (lastShown < timeoutMinutes) {
      Logger.info("PurchasesManager", "Skip showing subscribe dialog; already shown some mins ago: "
              + lastShown);
      return;
    }
    PurchaseDialogHelper.showChoiceDialog(activity, dialogTitle, choices, new NoOpDialogListener() {
      @Override
      public void onDismissed() {
        onNO(null);
      }

      @Override
      public void onNO(List<String> list) {
        Logger.debug("PurchasesManager", "Setting last asked.");
        Prefs.getInstance().putLong("purchases.subscribe.lastShown", System.currentTimeMillis());
        purchaseListener.onPurchaseDelayed();
      }

      @Override
      public void onChoiceSelected(int index, List<String> list) {
        PurchaseDialogHelper.dismissDialog();
        // The chosen text is mapped back to its product, and its position in the list serves as
        // the offer index, matching the per-offer order built by getDescriptions.
        ProductDetails productDetails = findProductDetails(list.get(index));
        launchBillingFlow(activity, purchaseListener, productDetails, index);
      }
    });
  }

  /**
   * Returns the first product whose descriptions contain the text, in HashMap iteration order, or
   * null when none match.
   */
  public final ProductDetails findProductDetails(String item) {
    for (Map.Entry<String, ProductDetails> entry : productDetailsMap.entrySet()) {
      if (getDescriptions(entry.getValue()).contains(item)) {
        return entry.getValue();
      }
    }
    return null;
  }


  public final List<String> getDescriptionsFor(String productId) {
    List<String> result = new ArrayList<>();
    ProductDetails productDetails = productDetailsMap.get(productId);
    if (productDetails != null) {
      result.addAll(getDescriptions(productDetails));
    }
    return result;
  }

  public final List<String> getDescriptions(ProductDetails details) {
    List<String> result = new ArrayList<>();
    if (productType.equals(BillingClient.ProductType.SUBS)) {
      AppEnv appEnv = AppEnv.getInstance();
      List<ProductDetails.SubscriptionOfferDetails> offerDetails =
              details.getSubscriptionOfferDetails();
      // Each description is the price, then the string resource keyed by the billing period (an
      // ISO 8601 duration such as P1M).
      for (ProductDetails.SubscriptionOfferDetails offerDetail : offerDetails) {
        // Only the first pricing phase of each offer is shown.
        ProductDetails.PricingPhase pricePhase =
                offerDetail.getPricingPhases().getPricingPhaseList().get(0);

        String tag = pricePhase.getBillingPeriod();
        String description = appEnv.getStringResource(tag);
        description = pricePhase.getFormattedPrice() + ": " + description;
        result.add(description);
      }
    } else if (productType.equals(BillingClient.ProductType.INAPP)) {
      // In-app products get one entry: the formatted one-time price, then the product name.
      result.add(details.getOneTimePurchaseOfferDetails().getFormattedPrice() + ": " + details.getName());
    }

    return result;
  }

  public final String getDialogTitle(String productId) {
    String title;
    if (productType.equals(BillingClient.ProductType.SUBS)) {
      // Subscriptions use the product's own title; in-app products use a shared string resource.
      title = productDetailsMap.get(productId).getTitle();
    } else {
      title = AppEnv.getInstance().getStringResource("purchase_dialog_title");
    }
    return title;
  }

  public final void launchBillingFlow(Activity activity, PurchaseListener purchaseListener,
                                      ProductDetails productDetails, int offerIndex) {
    Logger.info("PurchasesManager", "Launching billing flow for " + productType);
    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);
    if (productType.equals(BillingClient.ProductType.SUBS)) {
      // Subscriptions need the token of the chosen offer
      productDetailsParamsBuilder.setOfferToken(
              productDetails.getSubscriptionOfferDetails().get(offerIndex).getOfferToken());
    }
    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
            Collections.singletonList(productDetailsParamsBuilder.build());


    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();

    // Set before launching so the purchase update from this flow reaches this listener through
    // PurchasesUpdatedHandler.
    purchasesUpdatedHandler.setListener(purchaseListener);
    billingClient.launchBillingFlow(activity, billingFlowParams);
  }

  public boolean isSubscribed(String productId) {
    // Without a client, even a flag stored for today is ignored.
    if (billingClient == null) {
      return false;
    }
    if (!productType.equals(BillingClient.ProductType.SUBS)) {
      return false;
    }
    String flagKey = SubscriptionKeys.today();

    // A flag saved under today's key answers without looking at purchases; otherwise a matching
    // purchase sets that flag for later calls.
    if (isSubscriptionFlagSet(productId, flagKey)) {
      return true;
    }

    for (Purchase purchase : purchasesMap.values()) {
      Logger.debug("PurchasesManager", "Testing " + purchase.getPurchaseToken());
      List<String> products = purchase.getProducts();
      if (products.contains(productId)) {
        Logger.info("PurchasesManager", "Product " + productId + " purchased on " + purchase.getPurchaseTime());
        saveSubscriptionFlag(productId, flagKey);
        return true;
      }
    }
    return false;
  }

  public final boolean isSubscriptionFlagSet(String productId, String tag) {
    // Flags are stored as booleans under keys of the form subscriptions.<productId>.<tag>.
    return Prefs.getInstance().getBoolean("subscriptions." + productId + "." + tag, false);
  }

  public final void saveSubscriptionFlag(String productId, String tag) {
    Prefs.getInstance().putBoolean("subscriptions." + productId + "." + tag, true);
  }

  public void showBillingError(Context context) {
    PurchaseDialogHelper.showResultDialog(context, 101);
  }

  public Date getLastPurchaseDate(String productId) {
    long lastPurchased = getLastPurchasedTime(productId);
    // A stored 0 is the default for a time never saved, so it yields null rather than the epoch
    // date.
    if (lastPurchased == 0) {
      return null;
    }
    Date result = new Date(lastPurchased);
    return result;
  }

  public final long getLastPurchasedTime(String productId) {
    return Prefs.getInstance().getLong("subscriptions." + productId + ".lastPurchased", 0);
  }

  public final void saveLastPurchased(String productId, long milliseconds) {
    Prefs.getInstance().putLong("subscriptions." + productId + ".lastPurchased", milliseconds);
  }

  /**
   * Re-runs the initialization once for the current subscription key.
   */
  public void revalidate(Context context) {
    String tag = SubscriptionKeys.today();
    // Before the products are known there is nothing to revalidate, and today's turn is kept.
    if (isValidated(tag) || productDetailsMap.isEmpty()) {
      return;
    }
    // Today's turn is used up before initialize runs, so a failed retry is not repeated until the
    // key changes.
    markValidated(tag);
    // State is reset so the guards in initialize let it run again, reusing the product ids already
    // loaded.
    state = PurchaseState.NON_INITIALIZED;
    initialize(context, new ArrayList<>(productDetailsMap.keySet()));
  }

  public final void markValidated(String tag) {
    Prefs.getInstance().putBoolean("subscriptions.validated." + tag, true);
  }

  public final boolean isValidated(String tag) {
    return Prefs.getInstance().getBoolean("subscriptions.validated." + tag, false);
  }

  public void refreshPurchases(DefaultPurchaseListener purchaseListener) {
    // Before initialization finishes, an error dialog appears only if a non-zero code was
    // recorded, so a run that never started stays silent.
    if (state != PurchaseState.INITIALIZED) {
      Logger.info("PurchasesManager", "Purchases not initialized.");
      if (errorCode != 0) {
        PurchaseDialogHelper.showResultDialog(purchaseListener.getActivity(), errorCode);
      }
    } else if (productDetailsMap.size() == 0) {
      PurchaseDialogHelper.showResultDialog(purchaseListener.getActivity(),
              BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
    } else {
      // Reuses the cached purchases without querying the billing client again.
      handlePurchases(purchasesMap.values(), purchaseListener);
    }
  }
}

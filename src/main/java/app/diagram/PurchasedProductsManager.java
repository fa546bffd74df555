/*
 * Keeps a process-wide map of product entitlements keyed by product name. It is loaded lazily,
 * stored as encoded JSON in preferences, and merged from sync results. Readers and writers call
 * ensureLoaded first, which fills the map from the stored JSON or, when none is stored, seeds it
 * from PDF file names plus default quota entries. Writers then call saveProducts to store the
 * whole map again. syncInBackground runs syncProducts on the background executor, and its callback
 * reaches mergeProducts through syncListener.
 */
package app.diagram;

import com.meltetro.astronobel.service.client.astronobelservice.model.UserProduct;

import sync.PurchasedProductsSynchronizer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.core.BackgroundExecutor;
import app.core.FileUtils.FileHandle;
import app.core.Logger;
import app.core.Prefs;
import app.storage.FileStorage;
import remote.model.RemoteJsonModel;
import codec.JsonCodec;

public class PurchasedProductsManager {

  /**
   * Null until ensureLoaded runs. Assignment is guarded by lock, but later put calls are not
   * synchronized.
   */
  public static Map<String, UserProduct> products;
  public static final Object lock = new Object();

  public static final PurchasedProductsSynchronizer.ProductSyncCallback syncListener = (keepList, delList) -> {
     mergeProducts(keepList, delList);
  };

  /**
   * A product missing from the map falls back to a boolean preference under the same name,
   * defaulting to false.
   */
  public static boolean isPurchased(String product) {
    ensureLoaded();
    UserProduct userProduct = products.get(product);
    if (userProduct == null) {
      return Prefs.getInstance().getBoolean(product, false);
    } else {
      return true;
    }
  }

  public static int getChatCredits() {
    ensureLoaded();
    UserProduct credits = products.get("new.chat.credit");
    // Without an entry, 10 credits are reported, the same default ensureLoaded seeds from
    // preferences. The quantity is cast to int.
    return credits == null ? 10 : (int) credits.getQuantity();
  }

  public static int getFreeChartsLimit() {
    ensureLoaded();
    UserProduct limitItem = products.get("free.charts.limit");
    return limitItem == null ? 3 : (int)limitItem.getQuantity();
  }

  /**
   * Returns null when nothing is stored, which tells ensureLoaded to rebuild the map from files
   * and defaults.
   */
  public static Map<String, UserProduct> loadProducts() {
    // retrieve products from preferences

    String productsInfo = Prefs.getInstance().getString("purchased.products", null);
    if (productsInfo == null) {
      return null;
    }

    Map<String, UserProduct> map;
    map = (Map<String, UserProduct>) RemoteJsonModel.parseJson(JsonCodec.decode(productsInfo, "PurchasedProductsManager"));
    return map;
  }

  /**
   * Treats the "paid.until" quantity as a yyyymmdd number. Today is built as YEAR × 10000 + (MONTH
   * + 1) × 100 + DAY, where MONTH is zero-based, and the comparison is inclusive. The seeded value
   * 0 therefore never counts as subscribed.
   */
  public static boolean isSubscribed() {
    ensureLoaded();
    UserProduct item = products.get("paid.until");
    if(item == null) return false;
    Calendar now = Calendar.getInstance();
    long today = now.get(Calendar.YEAR) * 10000L + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
    return today <= item.getQuantity();
  }

  /**
   * Items from del are put first and then keep, so for a shared name the keep item wins. Both
   * lists end up stored and the map is saved. products must already be loaded.
   */
  public static void mergeProducts(List keep, List del) {
    List list = new ArrayList<>(del);
    list.addAll(keep);
    for(UserProduct item: (List<UserProduct>) list) {
      products.put(item.getName(), item);
    }
    saveProducts(products);
  }

  public static void onProductsSynced(List allItems, List keys) {
      syncListener.onProductsReady(allItems, keys);
  }

  public static void syncProducts() {
      ensureLoaded();
      PurchasedProductsSynchronizer.startSync(products, PurchasedProductsManager::onProductsSynced);
  }

  /**
   * A null map stores a null string. Encoding or storage errors are only logged, so the in-memory
   * map can differ from what is saved.
   */
  public static void saveProducts(Map<String, UserProduct> products) {
    try {
      String info = products == null ? null : JsonCodec.encode(RemoteJsonModel.toJson(products), "PurchasedProductsManager");
      Prefs.getInstance().putString("purchased.products", info);
    } catch (Exception ex) {
      Logger.error("PurchasedProductsManager", "Error setting products info. " + ex.getMessage());
    }
  }

  public static void setChatCredits(int count, long now) {
    putProduct("new.chat.credit", count, now);
  }

  public static void setFreeChartsLimit(int limit) {
    grantProduct("free.charts.limit", limit);
  }

  public static void grantProduct(String productInfo, int number) {
    putProduct(productInfo, number,  System.currentTimeMillis());
  }

  /**
   * Replaces any existing entry with a new one for the name, then saves the whole map.
   */
  public static void putProduct(String productInfo, int number, long now) {
    ensureLoaded();
    products.put(productInfo, new UserProduct(productInfo, number, now));
    saveProducts(products);
  }

  public static void syncInBackground() {
    BackgroundExecutor.getExecutor().submit(PurchasedProductsManager::syncProducts);
  }

  /**
   * When storage is missing it logs and returns without loading, so products keeps its previous
   * value.
   */
  public static void ensureLoaded() {
    if (FileStorage.getInstance() == null) {
      Logger.error("PurchasedProductsManager", "Could not load charts cache, storage is null");
      return;
    }

    // Double-checked so that only one thread builds the map; the inner check stops a second thread
    // from rebuilding after it waits on lock.
    if (products == null) {
      synchronized (lock) {
        if (products == null) {
          Map<String, UserProduct> fms = new TreeMap<>();
          Map<String, UserProduct> cache = loadProducts();
          if (cache != null) {
            products = cache;
            return;
          }
          String timer = Logger.startTimer("PurchasedProductsManager", "Initializing files cache");
          // Each .pdf file entry is recorded as owned, with quantity 1 and time 0.
          for (FileHandle file : FileStorage.getInstance().listEntries(".*.pdf")) {
            String name = file.getName();
            fms.put(name, new UserProduct(name, 1L, 0L));
          }
          products = fms;

          // Quotas are seeded from the older preferences, with defaults of 3 free charts and 10
          // chat credits. "paid.until" starts at 0.
          int limit = Prefs.getInstance().getInt("free.charts.limit", 3);
          products.put("free.charts.limit", new UserProduct("free.charts.limit", limit, 0L));

          int credits = Prefs.getInstance().getInt("new.chat.credit", 10);
          products.put("new.chat.credit", new UserProduct("new.chat.credit", credits, 0L));

          products.put("paid.until", new UserProduct("paid.until", 0L, 0L));
          Logger.logElapsed(timer);
        }
      }
    }
  }
}

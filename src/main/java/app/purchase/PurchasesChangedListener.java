package app.purchase;

/**
 * Told when the purchases a manager holds have changed.
 */
public interface PurchasesChangedListener {
    /**
     * Takes no arguments, so a listener must read the new purchases from the manager itself.
     */
    void onChanged();
}

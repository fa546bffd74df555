package app.provider

/** Supplies a value. */
interface Provider<V> {
    /**
     * Implementations decide whether each call returns a new value or the same one.
     */
    fun get(): V
}

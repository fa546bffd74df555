package app.bindings

/** A value that can be watched and read. */
interface Observable<V> {
    /**
     * Returns the value as it is at the time of the call.
     */
    fun get(): V
}

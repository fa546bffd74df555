package app.bindings

import app.provider.Provider

/** Source of a value that can be read through [get]. */
interface ValueSource<V> : Observable<V>, Provider<V> {
    /**
     * Redeclared here so Observable and Provider share one implementation.
     */
    override fun get(): V
}

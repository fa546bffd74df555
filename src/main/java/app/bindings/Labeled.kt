package app.bindings

/** Identifiable with a human-readable label. */
interface Labeled<T> : Identifiable {
    /**
     * Label is for display, while identity comes from Identifiable.
     */
    val label: String
}

package app.bindings

/** Something with an identity of its own. */
interface Identifiable

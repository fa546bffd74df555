package app.bindings

/** Produces results of type [R]. */
interface Energies<R>

package app.bindings

import app.selection.Selectable

/** Combines [Energies] and [Selectable] for the same result type. */
interface ResultHolder<R> : Energies<R>, Selectable<R>

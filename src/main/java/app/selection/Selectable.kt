package app.selection

/** Something that can be chosen among results of type [R]. */
interface Selectable<R>

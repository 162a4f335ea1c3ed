package markers

/** Marks an activity of the premium library. */
interface ActivityMarker

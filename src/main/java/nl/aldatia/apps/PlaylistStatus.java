/*
 * The constants fall into load, expansion and save groups, each with in-progress, done and error
 * states; loading and expansion also have a cancelled state.
 */
package nl.aldatia.apps;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers persist it by
 * name, so that a screen can read it without binding to them.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

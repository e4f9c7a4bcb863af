/*
 * Records the stage a playlist's load, expansion or save has reached. There is one constant for
 * each stage and each outcome: fresh, stale, not found, error and cancelled.
 */
package unnamed;

/**
 * Where a playlist manager's last load, expansion or save stands. The name is stored in the
 * manager's preferences and sent with its ERROR broadcast, so a constant must never be renamed.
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

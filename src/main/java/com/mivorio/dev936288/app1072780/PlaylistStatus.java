/*
 * The stages of a playlist manager's load, expand and save jobs, each with its own error and
 * cancelled states.
 */
package com.mivorio.dev936288.app1072780;

/**
 * Where a playlist manager's last job stands. Stored and broadcast by name(), read back with valueOf().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

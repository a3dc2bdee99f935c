/*
 * Groups the states of a playlist manager's load, expand and save stages, plus UNKNOWN.
 */
package com.talrora;

/**
 * What a playlist manager last did or is doing, as stored in its shared preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

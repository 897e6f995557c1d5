/*
 * The values group into load, expand and save phases, each with running, success, failure or
 * cancelled outcomes.
 */
package com.dalmetix.guided.mp3;

/**
 * Status of a playlist manager's last operation, kept in its shared preferences by name.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}

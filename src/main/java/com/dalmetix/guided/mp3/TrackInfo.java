/*
 * Plain holder of three tag strings. Fields left unset are null and are copied as they are.
 */
package com.dalmetix.guided.mp3;

/**
 * Tags of a track.
 */
final class TrackInfo
{
	String artist;
	String album;
	String year;
}

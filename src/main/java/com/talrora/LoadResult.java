/*
 * Holds the four metadata strings; any of them is null when the stream did not provide it.
 */
package com.talrora;

/**
 * The info of the track a stream is playing.
 */
public class LoadResult
{
	public String artist;
	public String title;
	public String album;
	public String genre;

	public LoadResult(String artist, String title, String album, String genre)
	{
		this.artist = artist;
		this.title = title;
		this.album = album;
		this.genre = genre;
	}
}

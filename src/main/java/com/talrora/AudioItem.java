/*
 * Holds one playlist entry as four public strings that PlaylistLoader stores under matching JSON
 * keys.
 */
package com.talrora;

/**
 * One station (track) of a playlist.
 */
public class AudioItem
{
	public String url;
	public String title;
	public String description;
	public String type;

	public AudioItem(String url, String title, String description, String type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}

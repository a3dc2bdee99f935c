package com.talrora;

/**
 * A station resolved into its playable stream.
 */
public class LoadResult2
{
	public String url;

	public LoadResult2(String url)
	{
		this.url = url;
	}
}

/*
 * Carries the resolved url that playStream sends to AudioService and that showInfo later uses to
 * load track info.
 */
package com.talrora;

/**
 * A station resolved into its playable stream.
 */
public class StreamLoadResult
{
	public String url;

	public StreamLoadResult(String url)
	{
		this.url = url;
	}
}

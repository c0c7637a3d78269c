package com.sytatec.pvnsdk;

import android.graphics.Bitmap;

/**
 *	Interface for the descriptor
 */
public interface VideoDescriptor {

	/**
	 * @return The title of the video or an empty string if it's unknown; never null.
	 */
	public String getTitle();
	
	/**
	 * @return The description of the video or an empty string if it's unknown; never null.
	 */
	public String getDescription();
	
	/**
	 * @return The author's name of the video or an empty string if it's unknown; never null.
	 */
	public String getAuthorName();
	
	/**
	 * @return The absolute filesystem path of the file if it's local or an empty string if it's unknown; never null.
	 */
	public String getLocalUri();
	
	
	/**
	 * @return The video duration in milliseconds or 0 if unknown 
	 */
	public long getDurationMillis();

	/**
	 * @return The discovered date of the video or -1 if unknown 
	 */
	public long getDiscoveredEpoch();

	
	/**
	 * @return A thumbnail for the video or null if unknown
	 */
	public Bitmap getThumbnail();
}

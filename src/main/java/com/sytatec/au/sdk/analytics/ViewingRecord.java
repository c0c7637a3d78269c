/*
 * Holds one viewing of a video: the video descriptor and the start offset, both fixed at
 * construction, plus an end offset set later through setWatchEndMs. equals and hashCode compare
 * all three fields, and a null video equals only another null video.
 */
package com.sytatec.au.sdk.analytics;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

public class ViewingRecord{

	private final UnifiedVideoDescriptor mVideo;
	private final int mWatchStartMs;
	/**
	 * Stays 0 until setWatchEndMs is called. Because hashCode and equals read it, changing it
	 * changes the record's hash and which records it equals.
	 */
	private int mWatchEndMs;
	
	
	public ViewingRecord(final UnifiedVideoDescriptor video, final int watchStartMs)
	{
		this.mVideo = video;
		this.mWatchStartMs = watchStartMs;
		
	}
	public int getWatchEndMs() {
		return mWatchEndMs;
	}
	public void setWatchEndMs(int watchEndMs) {
		this.mWatchEndMs = watchEndMs;
	}	
	public UnifiedVideoDescriptor getVideo() {
		return mVideo;
	}
	public int getWatchStartMs() {
		return mWatchStartMs;
	}
	
	@Override
	public String toString() {
		return "ViewingRecord [mVideo=" + mVideo + ", mWatchStartMs="
				+ mWatchStartMs + ", mWatchEndMs=" + mWatchEndMs + "]";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mVideo == null) ? 0 : mVideo.hashCode());
		result = prime * result + mWatchEndMs;
		result = prime * result + mWatchStartMs;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ViewingRecord other = (ViewingRecord) obj;
		if (mVideo == null) {
			if (other.mVideo != null)
				return false;
		} else if (!mVideo.equals(other.mVideo))
			return false;
		if (mWatchEndMs != other.mWatchEndMs)
			return false;
		if (mWatchStartMs != other.mWatchStartMs)
			return false;
		return true;
	}	
	
}

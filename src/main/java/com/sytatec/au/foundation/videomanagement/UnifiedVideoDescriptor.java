/*
 * Declares the contract for a video record on top of the SDK's VideoDescriptor and Encodable:
 * publish and lifetime times, thumbnails, local file and download state, scoring and viewing
 * progress, and a prefetch state code.
 */
package com.sytatec.au.foundation.videomanagement;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.pvnsdk.VideoDescriptor;

import java.io.File;
import java.util.List;

public interface UnifiedVideoDescriptor extends VideoDescriptor, Encodable {

    /**
     * Prefetch state codes run from 0, unknown, to 3, progress.
     */
    public static final int PREFETCH_STATUS_PROGRESS = 3;
    public static final int PREFETCH_STATUS_FAILED = 2;
    public static final int PREFETCH_STATUS_DOWNLOADED = 1;
    public static final int PREFETCH_STATUS_UNKNOWN = 0;

    /**
     * Indicates whether an associated video exists.
     * @return true if it exists, false otherwise
     */
    public boolean hasAssociatedVideo();

    /**
     * Get the time when it was published.
     */
    public long getTimePublished();

    /**
     * Get the time when it was published, in milliseconds.
     */
    public long getTimePublishedMS();

    public List<Thumbnail> getThumbnails();

    /**
     * Thumbnail.getThumbnailFile strips colons from this id when naming cached thumbnail files.
     */
    public String getVideo_id();

    public void setDuration(long duration);

    public String getMediaUrl();

    public void setLocalUri(String localUri);

    public File getVideoFile();

    public long getEmbargoEpoch();

    public long getExpiryEpoch();

    /**
     * Re-declared from a supertype, as the override annotation shows.
     */
    @Override
    public long getDiscoveredEpoch();

    public boolean hasBeenDiscarded();

    public long getDownloadId();

    public void setDownloadId(long downloadId);

    public long getTimeLastSeen();

    public long getConversionId();

    /**
     * Takes a boxed Long, although getConversionId returns a primitive long.
     */
    public void setConversionId(Long conversionId);

    public int getLocalId();

    public List<Integer> getSourceIds();

    public boolean isValid();

    public double getScoreBolognese();

    public int getDurationSeconds();

    public int getPercentageWatched();

    public String getCategoryId();

    public int getPrefetchStatus();

}

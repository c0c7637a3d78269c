/*
 * Holds one thumbnail's URL and pixel size, compares thumbnails by all three, and maps a video's
 * thumbnail to a file path in the app's external cache. getThumbnailFile builds that path from
 * getThumbDir, the video id, the thumbnail's size and its extension, so each size of each video
 * gets its own file.
 */
package com.sytatec.au.foundation.videomanagement;

import android.content.Context;
import android.net.Uri;

import com.sytatec.au.foundation.service.ServiceBroker;

import java.util.List;

public class Thumbnail {
    public static final String LABEL = "label";
    public static final String URL = "url";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String VIDEO_ID = "video_id";
    private String mUrl;
    private int mHeight;
    private int mWidth;
    private static final String THUMB_DIRECTORY = "/Incoming-media/thumbnails/";

    public Thumbnail(String url, int height, int width) {
        mUrl = url;
        mHeight = height;
        mWidth = width;
    }

    public Thumbnail() {

    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    /**
     * Width and height are joined with no separator, so 120 by 90 gives "opaque_12090".
     */
    public String getLabel() {
        return "opaque_" + mWidth + mHeight;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    /**
     * Combines height, URL and width, the same fields equals compares, so equal thumbnails hash
     * equally; a null URL contributes 0.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + mHeight;
        result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
        result = prime * result + mWidth;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        Thumbnail other = (Thumbnail) obj;
        if (mHeight != other.mHeight) return false;
        if (mUrl == null) {
            if (other.mUrl != null) return false;
        } else if (!mUrl.equals(other.mUrl)) return false;
        if (mWidth != other.mWidth) return false;
        return true;
    }

    @Override
    public String toString() {
        return "Thumbnail [url=" + mUrl +
                ", height=" + mHeight +
                ", width=" + mWidth + "]";
    }

    /**
     * Returns null when the thumbnail has no URL. For a URL ending in img.large.jpg, width 120,
     * height 90 and video id "ab:cd", the name is "abcd_120_90.large.jpg", since the suffix starts
     * at the first dot and colons are stripped.
     */
    public static String getThumbnailFile(UnifiedVideoDescriptor video, Thumbnail thumbnail) {
        if (thumbnail.getUrl() == null) {
            return null;
        }

        Uri thumbUri = Uri.parse(thumbnail.getUrl());
        List<String> pathSegments = thumbUri.getPathSegments();
        // A URL with no path segments gives index -1 here, and the lookup throws.
        String imageFileName = pathSegments.get(pathSegments.size() - 1);
        String suffix = "";
        int suffixIndex = imageFileName.indexOf(".");
        if (suffixIndex >= 0) {
            suffix = imageFileName.substring(suffixIndex);
        }
        String thumbnailCacheDir = getThumbDir();
        StringBuilder path = new StringBuilder(thumbnailCacheDir);
        path.append(video.getVideo_id().replaceAll(":", ""));
        path.append("_");
        path.append(thumbnail.getWidth());
        path.append("_");
        path.append(thumbnail.getHeight());
        path.append(suffix);
        return path.toString();
    }

    /**
     * Resolves the external cache directory through the application context held by ServiceBroker;
     * the returned path ends in a slash, so file names can be appended directly.
     */
    public static String getThumbDir() {
        Context context = ServiceBroker.getInstance().getApplicationContext();
        return context.getExternalCacheDir().getAbsolutePath() + THUMB_DIRECTORY;
    }
}

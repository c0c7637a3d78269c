/*
 * Maps rows of the app's video database to VideoEntity objects and back. The static query methods
 * build one SELECT over the video table joined with the thumbnail, recommendation and
 * recommendation_feedback tables, get the data service through ServiceBroker, and turn each cursor
 * row into an entity with buildVideoFromCursor. Its fixed column positions must match the order in
 * getVideosSelect. Entities go back to storage through getInsertContentValues or
 * getUpdateContentValues, and encode and updateFrom carry a subset of their state. Helpers pick a
 * thumbnail by width, derive video ids from incoming URLs, and check that a downloaded video's
 * files exist.
 */
package com.sytatec.au.foundation.videomanagement;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.prefetch.scraper.IncomingMediaVideoScraper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction around the video record that exists in the video database. This
 * class is intended to be responsible for doing all of the conversion between
 * the object and the underlying database.
 * <P>
 * Note that querying operates on a join of the video table, recommendation
 * table, and recommendation_feedback table. The COLUMN_* static int fields
 * define the column indices.
 */
public class VideoEntity implements UnifiedVideoDescriptor {

    /**
     * Whole seconds, set only through setDuration, which also rebuilds the mm:ss text in
     * durationString so the two stay in step.
     */
    private int durationSeconds = 0;

    /**
     * Kept at most 100 by setPercentageWatched; values below 0 are stored as given.
     */
    private int percentageWatched = 0;
    /**
     * True only when the has_been_seen column equals 1; hasBeenDiscarded returns this flag and
     * encode carries it under KEY_HAS_BEEN_SEEN.
     */
    private boolean mHasBeenSeen = false;

    /**
     * Loaded from the v.score column, which is the column SCORE_ALFREDO names. New rows from
     * getInsertContentValues start at 3.0, the same as scoreBolognese.
     */
    private double scoreAlfredo = 0;
    private double scoreBolognese = 0;
    /**
     * Comma-separated stem text; getStemsSet splits it on commas without trimming.
     */
    private String stems = null;
    /**
     * JSON object text keyed by stem, decoded on each call to getStemsToTags and stored back as
     * given.
     */
    private String stemsToTags;
    private String title;
    private int nbViews = 0;
    private String description;
    private String authorName = null;
    private String mVideo_id;
    private String mediaUrl;
    private long mDownloadId;
    /**
     * Seconds since the epoch, read from the same published column that fills published;
     * getTimePublishedMS scales it to milliseconds.
     */
    private Long timePublishedSeconds = 0L;
    private int nb_source_names = 0;
    private String mLocalUri;
    /**
     * Read from the embargo_epoch column and written back by getUpdateContentValues under the same
     * name.
     */
    private long mEmbargoEpoch;
    private long mExpiryEpoch;
    /**
     * Loaded from the push_recommendation_created_epoch column and exposed as getDiscoveredEpoch,
     * not as a created getter.
     */
    private long mCreatedEpoch;
    private boolean queue_forced = false;
    /**
     * Parsed from the stem_scores text by setStemScore; null when that text is null or shorter
     * than two characters.
     */
    private double[] stemScore;
    private String mPurchaseText;
    private String mPurchaseTargetUrl;
    private boolean mHasAssociatedVideo;
    /**
     * Both constructors start this as an empty list, and getBestThumbnail sorts this same list in
     * place by width.
     */
    private List<Thumbnail> mThumbnails;
    private long mTimeLastSeen = 0;
    /**
     * Read straight from the prefetch_status column; isValid checks the local files only when it
     * equals PREFETCH_STATUS_DOWNLOADED.
     */
    private int mPrefetchStatus = 0;

    private long published;
    private String user_id;
    private String tags;
    private int plays;
    private int likes;
    private String stemScores = null;
    /**
     * -1 means the insert values leave the _deleted column out, so the row takes whatever the
     * table supplies for it.
     */
    private int _delete = -1;
    /**
     * -1 means the insert values leave has_been_seen out; any other value is written as given.
     */
    private int hasBeenSeen = -1;
    private long discovered;
    private int prefetchable;
    private boolean isQueueForced = false;

    /**
     * Starts as the video id's hash code in the one-argument constructor and is replaced by the
     * stored local_id when built from a cursor; setLocalId and getUpdateContentValues both refuse
     * 0.
     */
    private int mLocalId;
    private long mConversionId;

    /**
     * Held as given; getSourceIds wraps it in an unmodifiable view and getUpdateContentValues
     * joins it with SOURCE_ID_DELIMITER.
     */
    private List<Integer> mSourceIds;

    /**
     * Read from v.channel, index 32, and written back to the channel column when non-null.
     */
    private String mCategoryId;

    /**
     * The join in getUpdateContentValues and the split in buildVideoFromCursorInt both use this
     * delimiter, so the list [3, 17] is stored as "3, 17" and reads back as the same list.
     */
    private static final String SOURCE_ID_DELIMITER = ", ";
    private static final String KEY_SCORE_BOLOGNESE = "score_bolognese";
    private static final String KEY_SCORE_ALFREDO = "score_alfredo";
    private static final String KEY_DURATION_SECONDS = "duration_seconds";

    /**
     * Serves both as the encode key and as the video column name that getVideosSelect reads at
     * index 46.
     */
    public static final String KEY_LOCAL_URI = "local_uri";
    public static final String KEY_DOWNLOAD_ID = "download_id";

    private static final String KEY_LOCAL_ID = "local_id";
    private static final String KEY_CONVERSION_ID = "conversion_id";
    private static final String KEY_TIME_LAST_SEEN = "time_last_seen";
    private static final String KEY_PREFETCH_STATUS = "prefetch_status";
    private static final String KEY_HAS_BEEN_SEEN = "has_been_seen";
    private static final String KEY_EXPIRY_EPOCH = "expiry_epoch";
    private static final String KEY_EMBARGO_EPOCH = "embargo_epoch";
    private static final String KEY_CREATED_EPOCH = "created_epoch";

    private static final String COLUMN_NAME_HAS_ASSOCIATED_VIDEO = "has_associated_video";

    private static final String COLUMN_NAME_EMBARGO_EPOCH = "embargo_epoch";

    private static final String COLUMN_NAME_EXPIRY_EPOCH = "expiry_epoch";

    /**
     * The column behind mCreatedEpoch; its name differs from KEY_CREATED_EPOCH, which is used only
     * as the encode key.
     */
    private static final String COLUMN_NAME_CREATED_EPOCH = "push_recommendation_created_epoch";

    private static final String COLUMN_NAME_SOURCE_IDS = "source_ids";

    public static final String PREFETCH_STATUS = "prefetch_status";

    private static final String COLUMN_PURCHASE_TEXT = "purchase_text";
    private static final String COLUMN_PURCHASE_TARGET_URL = "purchase_target_url";

    private static final String STEM_SCORES_VERSION = "stem_scores_version";
    private static final String CHANNEL = "channel";
    private static final String AUTHOR_PIC = "author_pic";
    private static final String AUTHOR_NAME = "author_name";
    public static final String BACK_OFF = "back_off";
    public static final String PERCENTAGE_WATCHED = "percentage_watched";
    public static final String RATE = "rate";
    public static final String _DELETED = "_deleted";
    public static final String HAS_BEEN_SEEN = "has_been_seen";
    public static final String TIME_LAST_SEEN = "time_last_seen";
    private static final String TAGS = "tags";
    private static final String STEM_SCORES = "stem_scores";
    public static final String NB_FAILED_FETCH = "nb_failed_fetch";
    public static final String QUEUE_FORCED = "queue_forced";

    /**
     * Names the v.score_bolognese column, which the select reads at index 13.
     */
    public static final String SCORE_BOLOGNESE = "score_bolognese";

    private static final String TAG = VideoEntity.class.getName();

    /**
     * Counts the video rows whose percentage_watched is not null, without excluding deleted rows.
     * It returns 0 when the service gives no cursor or the cursor has no first row, and the
     * finally block closes any cursor it got.
     */
    public static int getNbVideosWatchedOnly() {
        String query;
        query = "select count(video_id) from video where " + VideoEntity.PERCENTAGE_WATCHED + " is not null;";

        Cursor cursor = null;
        try {
            cursor = ((DataService) ServiceBroker.getInstance().getService(
                    "com.sytatec.au.database.DataServiceSDK")).query(query);

            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Prefixes the alias of the paged video subquery, so "embargo_epoch" becomes
     * "v.embargo_epoch"; the name is inserted as given, without quoting.
     */
    public static String buildVideoTableQueryFragment(String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("v.");
        sb.append(columnName);
        return sb.toString();
    }

    /**
     * The paging happens before this filter. With limit 10, the query takes the first 10
     * non-deleted videos and then keeps those with a percentage watched, so fewer than 10 can come
     * back even when more watched videos exist.
     */
    public static HashMap<String, VideoEntity> getVideosWatchedOnly(int limit) {

        String whereClause = "where " + VideoEntity.PERCENTAGE_WATCHED + " is not null ";

        return getVideos(0, limit, whereClause);

    }

    /**
     * Grab the non-deleted videos of the given page, optionally restricted to
     * the given video ids.
     * 
     * @param newVideosToScore
     *            the video ids to restrict to, or null for no restriction
     * @return the videos found, keyed by video id
     */
    public static synchronized HashMap<String, VideoEntity> getVideos(int offset, int limit, List<String> newVideosToScore) {

        // With the ids ["a", "b"] the clause becomes "where v._deleted is 0  and ( v.video_id is
        // 'a' or v.video_id is 'b') ".
        String whereClause = "where v._deleted is 0 " + prepareWithVideoIds(newVideosToScore);

        return getVideos(offset, limit, whereClause);
    }

    /**
     * Turns the id list into an extra condition that is appended after the deleted filter in
     * getVideos.
     */
    private static String prepareWithVideoIds(List<String> newVideosToScore) {
        // and ( video_id is 'youtube:sdf' or video_id is 'facebook:fsdf' )
        if (newVideosToScore == null) {
            // Null means no restriction, so nothing is appended.
            return "";
        }
        // An empty list matches no video.
        if (newVideosToScore.isEmpty()) {
            return " and 0 ";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" and (");
        // Each id becomes one "v.video_id is '...'" test inside the parentheses. For ["a", "x'y"]
        // the result is " and ( v.video_id is 'a' or v.video_id is 'x''y') ".
        for (int i = 0; i < newVideosToScore.size(); i++) {
            sb.append(" v.video_id is");
            sb.append(" '");
            // Escape quotes so the id stays inside the SQL string literal
            sb.append(String.valueOf(newVideosToScore.get(i)).replace("'", "''"));
            sb.append("'");
            // Puts " or" only between tests, so the last test is followed directly by the closing
            // parenthesis.
            if (i + 1 != newVideosToScore.size()) {
                sb.append(" or");
            }

        }
        sb.append(") ");
        return sb.toString();
    }

    /**
     * 
     * @param whereClause
     *            the whereClause of the SQL query, starting with the term
     *            "where"
     * @return the videos found, keyed by video id
     */
    public static HashMap<String, VideoEntity> getVideos(int offset, int limit, String whereClause) {
        // Keyed by video id, so the several joined rows of one video collapse into one entry.
        HashMap<String, VideoEntity> videos = new HashMap<String, VideoEntity>();

        String select = VideoEntity.getVideosSelect();

        // The subquery applies the _deleted filter, limit and offset to the video table before the
        // joins and before whereClause. The page therefore counts videos rather than joined rows,
        // and whereClause can only drop videos from that page. Each matching thumbnail and
        // recommendation row adds another joined row for the same video.
        String query = select
                + "from (select * from video where _deleted is 0 limit " + limit + " offset " + offset + ") as v "
                + "left outer join thumbnail as t "
                + "on v.video_id = t.video_id "
                + "left outer join recommendation as r on r.video_id = v.video_id "
                + "left outer join recommendation_feedback as rf on rf.recommendation_id = r.recommendation_id "
                + whereClause + "; ";


        Cursor cursor = null;
        try {
            cursor = ((DataService) ServiceBroker.getInstance().getService(
                    "com.sytatec.au.database.DataServiceSDK")).query(query);

            // Every row builds a fresh entity, and put replaces any earlier one with the same id.
            // Because each build collects thumbnails by scanning the whole cursor, the entry that
            // is kept has the thumbnails of all that video's rows.
            while (cursor != null && cursor.moveToNext()) {
                String current_video_id = cursor.getString(COLUMN_VIDEO_ID);
                videos.put(current_video_id, buildVideoFromCursor(current_video_id, cursor));
            }
            // The whole map goes through toString, so this runs only when debug logging is on.
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.d(TAG, "videos found " + videos);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return videos;
    }

    /**
     * Build a URI from which to launch an Intent to purchase this video. The
     * user id and video id are appended as query parameters.
     * 
     * @param userId
     *            unique Incoming user id
     * @return the Uri from which to launch this purchase URL
     */

    public static Uri buildPurchaseTargetUri(VideoEntity video, String userId) throws IllegalArgumentException {
        // Premium means a non-empty purchase text. A video with a target URL but no text is
        // rejected here.
        if (!video.isPremiumContent()) {
            throw new IllegalArgumentException("Requested the purchase target URL for a video that"
                    + " is not premium content");
        }

        // The stored target URL is parsed as given and is not checked.
        Uri uri = Uri.parse(video.getPurhaseTargetUrl());

        Uri.Builder builder = uri.buildUpon();

        // buildUpon keeps any query parameters already in the target URL, and these two are
        // appended after them; Uri.Builder encodes the values, so the colon in a video id such as
        // "youtube:abc" is escaped.
        builder.appendQueryParameter(PURCHASE_QUERY_KEY_USER_ID, userId);
        builder.appendQueryParameter(PURCHASE_QUERY_KEY_VIDEO_ID, video.getVideo_id());
        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimePublished() {
        // Unboxes the Long field, which starts at 0 and is set from the published column.
        return timePublishedSeconds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimePublishedMS() {
        // The Long is unboxed and multiplied in long arithmetic; 1500 seconds gives 1500000
        // milliseconds.
        return timePublishedSeconds * 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Checks if the video represents premium content, i.e. it has a purchase
     * text.
     * 
     * @return true if the video is premium
     */
    public boolean isPremiumContent() {
        // Both null and empty purchase text count as not premium, and buildPurchaseTargetUri
        // relies on this test.
        return mPurchaseText != null && !mPurchaseText.isEmpty();
    }

    /**
     * Get the informational content used to describe this content as premium.
     * 
     * @return the text used to describe the premium content
     */
    public String getPurchaseText() {
        return mPurchaseText;
    }

    /**
     * Set the internal variable used to define the purchase text
     * 
     * @param text
     *            the text used in marketing
     */
    public void setPurchaseText(String text) {
        mPurchaseText = text;
    }

    /**
     * Returns the same field as getPurchaseTargetUrl.
     */
    public String getPurhaseTargetUrl() {
        return mPurchaseTargetUrl;
    }

    public void setPurchaseTargetUrl(String url) {
        mPurchaseTargetUrl = url;
    }

    @Override
    public boolean hasAssociatedVideo() {
        return mHasAssociatedVideo;
    }

    public void setHasAssociatedVideo(boolean hasAssociatedVideo) {
        mHasAssociatedVideo = hasAssociatedVideo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getVideo_id() {
        return mVideo_id;
    }

    public void setMediaUrl(String url) {
        mediaUrl = url;
    }

    @Override
    public List<Thumbnail> getThumbnails() {
        return mThumbnails;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getMediaUrl() {
        return mediaUrl;
    }

    private String durationString;

    public String getDuration() {
        return durationString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setDuration(long durationSeconds) {
        // The long argument is narrowed to int before it is stored.
        this.durationSeconds = (int) durationSeconds;

        // Minutes are not capped at two digits. For 125 seconds, minutes is 2 and secondes is 5,
        // giving "02:05"; 6000 seconds gives "100:00".
        int minutes = (int) (durationSeconds / 60);
        int secondes = (int) (durationSeconds % 60);

        // Each part gets a leading zero only below 10, so 9 seconds gives "00:09".
        durationString = (minutes < 10 ? "0" : "") + minutes + ":" + (secondes < 10 ? "0" : "") + secondes;
    }

    @Override
    public final int getDurationSeconds() {
        return durationSeconds;
    }

    @Override
    public final long getDurationMillis() {
        // Converts the stored whole seconds, so 90 seconds gives 90000 milliseconds.
        return getDurationSeconds() * 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthorName() {
        return authorName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }

    public String getStems() {
        return stems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bitmap getThumbnail() {
        Bitmap result = null;

        // Asks for the narrowest thumbnail at least 300 wide, or the widest one if none is that
        // wide; the 200 height is passed but the selection looks only at width.
        Thumbnail thumbnail = getBestThumbnail(this, 300, 200);
        // A video without thumbnails has none to show or fetch.
        if (thumbnail == null) {
            return null;
        }
        String thumbnailFile = Thumbnail.getThumbnailFile(this, thumbnail);

        // Decodes the cached file when it exists. Otherwise it asks the download service to fetch
        // the thumbnail and returns null, so callers get null until a later call finds the file on
        // disk.
        if (new File(thumbnailFile).exists()) {
            try {
                result = BitmapFactory.decodeFile(thumbnailFile);
            } catch (Error e /* java.lang.OutOfMemoryError */) {
                LogIncoming.e(TAG, "Unable to decode thumbnail: " + thumbnailFile + " " + e.getMessage());
                // Fall through
            }

        }
        else {
            PushVideoDownloadService downloadService = (PushVideoDownloadService) ServiceBroker.getInstance()
                    .getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");

            downloadService.fetchThumbForVideo(this);
        }

        return result;
    }

    /**
     * @param authorName
     *            the authorName to set
     */
    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    /**
     * @param value
     *            the number of views to set
     */
    private void setNbViews(int value) {
        nbViews = value;
    }

    /**
     * @param likes
     *            the likes to set
     */
    public void setLikes(int likes) {
        this.likes = likes;
    }

    /**
     * @param thumbnails
     *            the thumbnails to set
     */
    public void setThumbnails(List<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param scoreAlfredo
     *            the scoreAlfredo to set
     */
    private void setScoreAlfredo(double scoreAlfredo) {
        this.scoreAlfredo = scoreAlfredo;
    }

    private void setScoreBolognese(double scoreBolognese) {
        this.scoreBolognese = scoreBolognese;
    }

    private void setQueue_forced(boolean queue_forced) {
        this.queue_forced = queue_forced;
    }

    private void setHas_been_seen(boolean has_been_seen) {
        mHasBeenSeen = has_been_seen;
    }

    public void setStems(String stems) {
        this.stems = stems;
    }

    public void setStemsToTags(String stemsToTags) {
        this.stemsToTags = stemsToTags;
    }

    private void setStemScore(String stemScore) {
        // Needs at least two characters; null, empty or one-character text clears the scores to
        // null.
        if (stemScore != null && stemScore.length() > 1) {
            try {
                // "0.5,1.2" gives [0.5, 1.2]. The array is sized before parsing, so if one piece
                // fails, the warning is logged and the array keeps the values parsed before it,
                // with zeros after.
                String[] values = stemScore.split(",");
                this.stemScore = new double[values.length];
                for (int i = 0; i < values.length; i++)
                    this.stemScore[i] = Double.valueOf(values[i]);
            } catch (Exception e) {
                LogIncoming.w(TAG, "", e);
            }
        } else {
            this.stemScore = null;
        }

    }

    /**
     * @param timepublished
     *            the publication time to set, in seconds
     */
    private void setTimepublished(long timepublished) {
        timePublishedSeconds = timepublished;
    }

    /**
     * @param timeLastSeen
     *            the timeLastSeen to set
     */
    public void setTimeLastSeen(long timeLastSeen) {
        mTimeLastSeen = timeLastSeen;
    }

    /**
     * @param percentageWatched
     *            the percentageWatched to set, capped at 100
     */
    public void setPercentageWatched(int percentageWatched) {
        // 150 is stored as 100; values up to 100, including negative ones, are stored unchanged.
        if (percentageWatched > 100) {
            this.percentageWatched = 100;
        } else {
            this.percentageWatched = percentageWatched;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTimeLastSeen() {
        return mTimeLastSeen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPrefetchStatus() {
        return mPrefetchStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasBeenDiscarded() {
        // Reports the has_been_seen flag read from the database or restored by updateFrom.
        return mHasBeenSeen;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPercentageWatched() {

        return percentageWatched;
    }

    public int getNbViews() {
        return nbViews;
    }

    /**
     * Builds a new set on each call. "a,b,a" gives {a, b}; pieces are not trimmed, so "a, b" gives
     * "a" and " b"; null or empty stems give an empty set.
     */
    public Set<String> getStemsSet() {
        Set<String> output = new HashSet<String>();
        if (stems != null && stems.length() != 0) {
            if (!stems.contains(",")) {
                output.add(stems);
            } else {
                String[] values = stems.split(",");
                if (values != null && values.length != 0)
                    for (String v : values) {
                        output.add(v);
                    }
            }
        }
        return output;
    }

    public boolean isQueue_forced() {
        return queue_forced;
    }

    /**
     * Returns null when stemsToTags is null or is not valid JSON; otherwise it returns a new map
     * on each call.
     */
    public HashMap<String, String> getStemsToTags() {
        if (stemsToTags != null) {
            HashMap<String, String> stemsToTagsUncompressed = new HashMap<String, String>();
            JSONObject stemsToTagsJSON = null;
            try {
                stemsToTagsJSON = new JSONObject(stemsToTags);
                // names() and toJSONArray(names()) follow the same key order, so index i pairs
                // each stem with its own value.
                JSONArray stems = stemsToTagsJSON.names();
                JSONArray tags = stemsToTagsJSON.toJSONArray(stemsToTagsJSON.names());
                for (int i = 0; i < tags.length(); i++) {
                    // Each value's text loses its first two and last two characters. A value that
                    // is the one-element array ["rock"] prints as ["rock"] and becomes rock.
                    stemsToTagsUncompressed.put(stems.getString(i),
                            (String) (tags.getString(i).subSequence(2, tags.getString(i).length() - 2)));
                }
                return stemsToTagsUncompressed;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public int getNb_source_names() {
        return nb_source_names;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocalUri(String localFileUri) {
        mLocalUri = localFileUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalUri() {
        return mLocalUri;
    }

    public void setEmbargoEpoch(long embargoEpoch) {
        mEmbargoEpoch = embargoEpoch;

    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    public long getEmbargoEpoch() {
        return mEmbargoEpoch;
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    public long getExpiryEpoch() {
        return mExpiryEpoch;
    }

    public void setExpiryEpoch(long expiryEpoch) {
        mExpiryEpoch = expiryEpoch;

    }

    public void setCreatedEpoch(long createdEpoch) {
        mCreatedEpoch = createdEpoch;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getDiscoveredEpoch() {
        return mCreatedEpoch;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the video id, as equals does; it is 31 plus the id's hash, or
        // 31 when the id is null.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mVideo_id == null) ? 0 : mVideo_id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass never equals a plain VideoEntity
        // with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        VideoEntity other = (VideoEntity) obj;
        // Two entities with null ids count as equal; otherwise only the video id is compared.
        if (mVideo_id == null) {
            if (other.mVideo_id != null) {
                return false;
            }
        } else if (!mVideo_id.equals(other.mVideo_id)) {
            return false;
        }
        return true;
    }

    /**
     * Orders thumbnails by ascending width and returns 0 on equal widths, so Collections.sort,
     * which is stable, keeps equal-width thumbnails in their original order.
     */
    private static class ThumbnailSizeComparator implements Comparator<Thumbnail> {

        @Override
        public int compare(Thumbnail lhs, Thumbnail rhs) {
            if (lhs.getWidth() == rhs.getWidth()) {
                return 0; // Equal
            }
            return lhs.getWidth() < rhs.getWidth() ? -1 : 1; // Ascending by width
        }

    }

    /**
     * Get the Thumbnail with the nearest match to the desired width.
     * <P>
     * Thumbnails are checked from narrowest to widest and the first one at
     * least as wide as requested is returned. If none is wide enough, then the
     * largest available thumbnail will be provided.
     * 
     * @param desiredWidth
     *            the width of the content that will be displayed
     * @param desiredHeight
     *            the height of the content that will be display
     * @return the best matched image provided by the server.
     */
    public static Thumbnail getBestThumbnail(UnifiedVideoDescriptor video, int desiredWidth, int desiredHeight) {

        // A null video gives null, and so does a video whose thumbnail list is empty, because the
        // loop never runs.
        if (video == null) {
            return null;
        }

        List<Thumbnail> thumbnails = video.getThumbnails();

        // Sorts the video's own list rather than a copy, so everyone who later reads getThumbnails
        // sees it ordered by width.
        Collections.sort(thumbnails, new ThumbnailSizeComparator());

        Thumbnail bestFit = null;
        // Each visited thumbnail becomes the candidate, so the loop stops at the first one wide
        // enough or ends on the widest. With widths 120, 320 and 640, a request for 300 gives 320
        // and a request for 1000 gives 640.
        for (Thumbnail thumbnail : thumbnails) {
            bestFit = thumbnail;
            if (thumbnail.getWidth() >= desiredWidth) {
                break;
            }
        }

        return bestFit;
    }

    /**
     * Reads the three thumbnail columns of the cursor's current row; the Thumbnail constructor
     * takes height before width.
     */
    private static Thumbnail loadThumbnail(Cursor cursor) {
        String thumbnailUrl = cursor.getString(COLUMN_THUMBNAIL_URL);
        int width = cursor.getInt(COLUMN_THUMBNAIL_WIDTH);
        int height = cursor.getInt(COLUMN_THUMBNAIL_HEIGHT);
        return new Thumbnail(thumbnailUrl, height, width);
    }

    /**
     * Collect the thumbnails of every row of the cursor that belongs to the
     * given video, then restore the cursor to the given position.
     */
    public static List<Thumbnail> loadThumbnails(Cursor cursor, int position, String videoId) {
        List<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
        // Starts from the first row because the joined rows of one video can sit anywhere in the
        // result. The cursor must have at least one row.
        cursor.moveToFirst();
        if (videoId.equals(cursor.getString(COLUMN_VIDEO_ID))) {
            thumbnails.add(loadThumbnail(cursor));
        }
        while (cursor.moveToNext()) {
            if (videoId.equals(cursor.getString(COLUMN_VIDEO_ID))) {
                thumbnails.add(loadThumbnail(cursor));
            }
        }
        // Restoring the position lets buildVideoFromCursorInt read the rest of its own row, and
        // lets the moveToNext loop in getVideos carry on from where it was.
        cursor.moveToPosition(position);
        return thumbnails;
    }

    @Override
    public EncodedMap<String, Object> encode() {
        // Only these fields are encoded. Description, stems, thumbnails, purchase data, source ids
        // and others are left out, so updateFrom restores only part of an entity.
        EncodedMap<String, Object> payload = new EncodedMap<String, Object>();
        payload.put(VIDEO_ID, mVideo_id);
        payload.put(TITLE, title);
        payload.put(KEY_LOCAL_URI, mLocalUri);
        payload.put(KEY_DOWNLOAD_ID, mDownloadId);

        payload.put(KEY_DURATION_SECONDS, durationSeconds);
        payload.put(KEY_SCORE_ALFREDO, scoreAlfredo);
        payload.put(KEY_SCORE_BOLOGNESE, scoreBolognese);

        payload.put(KEY_LOCAL_ID, mLocalId);
        payload.put(KEY_CONVERSION_ID, mConversionId);

        payload.put(KEY_CREATED_EPOCH, mCreatedEpoch);
        payload.put(KEY_EMBARGO_EPOCH, mEmbargoEpoch);
        payload.put(KEY_EXPIRY_EPOCH, mExpiryEpoch);

        payload.put(KEY_HAS_BEEN_SEEN, mHasBeenSeen);
        payload.put(KEY_PREFETCH_STATUS, mPrefetchStatus);
        payload.put(KEY_TIME_LAST_SEEN, mTimeLastSeen);

        return payload;
    }

    @Override
    public void updateFrom(Map<String, Object> data) {
        // Every key that encode writes must be present: the Integer, Double and Boolean casts
        // throw if a value is missing or of another type. Long values go through
        // EncodingUtils.readLong instead.
        mVideo_id = (String) data.get(VIDEO_ID);
        title = (String) data.get(TITLE);
        mLocalUri = (String) data.get(KEY_LOCAL_URI);
        mDownloadId = EncodingUtils.readLong(data, KEY_DOWNLOAD_ID);

        durationSeconds = ((Integer) data.get(KEY_DURATION_SECONDS)).intValue();
        scoreAlfredo = ((Double) data.get(KEY_SCORE_ALFREDO)).doubleValue();
        scoreBolognese = ((Double) data.get(KEY_SCORE_BOLOGNESE)).doubleValue();

        mLocalId = ((Integer) data.get(KEY_LOCAL_ID)).intValue();
        mConversionId = EncodingUtils.readLong(data, KEY_CONVERSION_ID);

        mCreatedEpoch = EncodingUtils.readLong(data, KEY_CREATED_EPOCH);
        mEmbargoEpoch = EncodingUtils.readLong(data, KEY_EMBARGO_EPOCH);
        mExpiryEpoch = EncodingUtils.readLong(data, KEY_EXPIRY_EPOCH);

        mHasBeenSeen = ((Boolean) data.get(KEY_HAS_BEEN_SEEN)).booleanValue();
        mPrefetchStatus = ((Integer) data.get(KEY_PREFETCH_STATUS)).intValue();
        mTimeLastSeen = EncodingUtils.readLong(data, KEY_TIME_LAST_SEEN);
    }

    @Override
    public String toString() {
        // Lists only identity, download and epoch fields, not scores or content text.
        return "Video_Cache1SDK [video_id=" + mVideo_id + ", title=" + title + ", last watched=" + mTimeLastSeen + ", mLocalUri="
                + mLocalUri + ", mDownloadId=" + mDownloadId + ", mEmbargoEpoch=" + mEmbargoEpoch + ", mExpiryEpoch=" + mExpiryEpoch
                + ", local id = " + mLocalId + ", conversion id = " + mConversionId + "]";
    }

    @Override
    public long getDownloadId() {
        return mDownloadId;
    }

    @Override
    public void setDownloadId(long downloadId) {
        mDownloadId = downloadId;
    }

    /**
     * This leaves the thumbnails empty and the local id 0. updateFrom or the setters must fill them
     * in before getUpdateContentValues, which rejects a local id of 0.
     */
    public VideoEntity() {
        mThumbnails = new ArrayList<Thumbnail>();
    }

    public VideoEntity(String new_video_id) {
        mVideo_id = new_video_id;
        // The local id starts as the id's hash code. A null id throws here, and an id whose hash
        // code is 0 makes getUpdateContentValues throw later unless setLocalId replaces it.
        mLocalId = mVideo_id.hashCode();
        mThumbnails = new ArrayList<Thumbnail>();
    }

    public void setPublished(long published) {
        this.published = published;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public long getPublished() {
        return published;
    }

    public String getPurchaseTargetUrl() {
        return mPurchaseTargetUrl;
    }

    public String getAuthor_id() {
        return author_id;
    }

    public String getAuthorPic() {
        return authorPic;
    }

    public String getStemsTotags() {
        return stemsToTags;
    }

    private String author_id;
    private String authorPic;
    private int favorites;
    private int comments;
    private static final int COLUMN_VIDEO_ID = 0;
    private static final int COLUMN_AUTHOR = 1;
    private static final int COLUMN_TITLE = 2;
    private static final int COLUMN_DESCRIPTION = 3;
    private static final int COLUMN_PLAYS = 4;
    private static final int COLUMN_LIKES = 5;
    private static final int COLUMN_STEMS = 7;
    private static final int COLUMN_STEMSTOTAGS = 8;
    private static final int COLUMN_PUBLISHED = 10;
    private static final int COLUMN_URL_STREAM = 11;

    public static final String SCORE_ALFREDO = "score";

    private static final int COLUMN_SCORE_ALFREDO = 12;
    private static final int COLUMN_SCORE_BOLOGNESE = 13;
    private static final int COLUMN_HAS_BEEN_SEEN = 14;
    private static final int COLUMN_PREFETCH_STATUS = 15;
    private static final int COLUMN_PERCENTAGE_PREVIOUSLY_WATCHED = 16;

    private static final int COLUMN_VIDEO_DURATION = 29;

    private static final int COLUMN_CHANNEL = 32;

    private static final int COLUMN_STEM_SCORES = 34;

    private static final int COLUMN_QUEUE_FORCED = 35;
    private static final int COLUMN_TIME_LAST_SEEN = 36;

    private static final int COLUMN_VIDEO_PURCHASE_TEXT = 39;

    private static final int COLUMN_VIDEO_PURCHASE_TARGET = 40;

    /**
     * True if the video has an associated video
     */
    private static final int COLUMN_HAS_ASSOCIATED_VIDEO = 41;

    /**
     * Optional epoch until which the video may not be played.
     */
    private static final int COLUMN_EMBARGO_EPOCH = 42;

    /**
     * Optional epoch after which time the video may not be played.
     */
    private static final int COLUMN_EXPIRY_EPOCH = 43;

    /**
     * Column indicating when the video was discovered.
     */
    private static final int COLUMN_CREATED_EPOCH = 44;

    /**
     * Column indicating the id of all sources that are mapped to this video.
     */
    private static final int COLUMN_SOURCE_IDS = 45;

    /**
     * Column indicating the URI of the local content of the downloaded video.
     */
    private static final int COLUMN_LOCAL_URI = 46;

    /**
     * Column indicating the download id associated with the downloaded video.
     */
    private static final int COLUMN_DOWNLOAD_ID = 47;

    /**
     * The local ID, which is the hash code for the Video ID
     */
    private static final int COLUMN_LOCAL_ID = 48;

    /**
     * The conversion ID of the video
     */
    private static final int COLUMN_CONVERSION_ID = 49;


    private static final int COLUMN_THUMBNAIL_URL = 50;
    private static final int COLUMN_THUMBNAIL_WIDTH = 51;
    private static final int COLUMN_THUMBNAIL_HEIGHT = 52;
    private static final int COLUMN_USER_ID = 53;
    private static final int COLUMN_DISCOVERED = 54;
    private static final int COLUMN_COMMENTS = 55;
    private static final int COLUMN_FAVORITES = 56;
    private static final int COLUMN_STEM_SCORES_VERSION = 57;

    /**
     * Constant defining the query token for indicating the user's Incoming
     * identifier
     */
    static final String PURCHASE_QUERY_KEY_USER_ID = "user_id";

    /**
     * Constant defining the query token for indicating the video identifier
     * that is being purchased
     */
    static final String PURCHASE_QUERY_KEY_VIDEO_ID = "video_id";

    public static final String PREFETCHABLE = "prefetchable";

    /**
     * Fills the column values shared by update and insert; getInsertContentValues passes in its
     * own values, and a null argument starts an empty set.
     */
    private ContentValues getUpdateContentValues(ContentValues videoValues) {
        if (videoValues == null) {
            videoValues = new ContentValues();
        }

        // Fields guarded by a null check are left out when null, so an update keeps what is
        // stored; unguarded fields such as likes, plays and the epochs are always written, even
        // when 0.
        if (authorName != null) {
            videoValues.put(AUTHOR, authorName);
        }

        // A non-null channel field, put further down, replaces this category id under the same
        // key.
        if (mCategoryId != null) {
            videoValues.put(CHANNEL, mCategoryId);
        }

        videoValues.put(COMMENTS, comments);

        if (getDescription() != null) {
            videoValues.put(DESCRIPTION, getDescription());
        }

        videoValues.put(DISCOVERED, Long.valueOf(discovered));

        videoValues.put(DURATION, getDurationSeconds());

        videoValues.put(FAVORITES, favorites);

        videoValues.put(LIKES, likes);
        videoValues.put(PLAYS, plays);
        videoValues.put(PUBLISHED, getPublished());
        videoValues.put(TITLE, getTitle());
        // The stream URL is written here even when null; the guarded put further down writes the
        // same value.
        videoValues.put(URL_STREAM, mediaUrl);
        videoValues.put(USER_ID, user_id);

        if (getStems() != null) {
            videoValues.put(STEMS, getStems());
        }
        if (getStemsTotags() != null) {
            videoValues.put(STEMSTOTAGS, getStemsTotags());
        }
        if (stemScores != null) {
            videoValues.put(STEM_SCORES, stemScores);
        }
        if (tags != null) {
            videoValues.put(TAGS, tags);
        }

        if (mediaUrl != null) {
            videoValues.put(URL_STREAM, mediaUrl);
        }

        if (getAuthorName() != null) {
            videoValues.put(AUTHOR_NAME, getAuthorName());
        }

        if (getAuthorPic() != null) {
            videoValues.put(AUTHOR_PIC, getAuthorPic());
        }

        if (getPurchaseText() != null) {
            videoValues.put(VideoEntity.COLUMN_PURCHASE_TEXT, getPurchaseText());
        }

        if (getPurchaseTargetUrl() != null) {
            videoValues.put(VideoEntity.COLUMN_PURCHASE_TARGET_URL, getPurchaseTargetUrl());
        }

        // Stored as a Boolean; buildVideoFromCursorInt reads it back as an int and treats anything
        // above 0 as true.
        videoValues.put(VideoEntity.COLUMN_NAME_HAS_ASSOCIATED_VIDEO,
                Boolean.valueOf(hasAssociatedVideo()));

        if (channel != null) {
            videoValues.put(CHANNEL, channel);
        }

        // Written as the int field, which defaults to 0 and is otherwise loaded from the
        // stem_scores_version column.
        videoValues.put(STEM_SCORES_VERSION, stemScoresVersion);

        videoValues.put(COLUMN_NAME_EMBARGO_EPOCH, getEmbargoEpoch());

        videoValues.put(COLUMN_NAME_EXPIRY_EPOCH, getExpiryEpoch());

        // Uses the push_recommendation_created_epoch column, which is also read back at index 44.
        videoValues.put(COLUMN_NAME_CREATED_EPOCH, getDiscoveredEpoch());

        if (getSourceIds() != null) {
            // [3, 17] becomes "3, 17"; null source ids leave the column out, and an empty list
            // writes empty text.
            String sourceIds = TextUtils.join(SOURCE_ID_DELIMITER, getSourceIds());
            videoValues.put(COLUMN_NAME_SOURCE_IDS, sourceIds);
        }

        // This check comes after the other values are put, so when getInsertContentValues passed
        // its values in, they are already filled when the exception is thrown.
        if (mLocalId == 0) {
            throw new IllegalStateException("local id must not be 0");
        }
        videoValues.put(LOCAL_ID, mLocalId);
        videoValues.put(CONVERSION_ID, mConversionId);

        return videoValues;
    }

    /**
     * The video id and the insert-only columns are put first, then getUpdateContentValues adds the
     * shared columns and applies the local id check.
     */
    public ContentValues getInsertContentValues() {
        ContentValues videoValues = new ContentValues();
        String videoId = getVideo_id();
        videoValues.put(VIDEO_ID, videoId);
        // -1 leaves _deleted out of the insert values; any other value is written as given.
        if (_delete != -1) {
            videoValues.put(_DELETED, _delete);
        }
        if (hasBeenSeen != -1) {
            videoValues.put(HAS_BEEN_SEEN, hasBeenSeen);
        }
        // Stored as 1 or 0 because buildVideoFromCursorInt treats only 1 as forced.
        videoValues.put(QUEUE_FORCED, isQueueForced ? 1 : 0);
        videoValues.put(PREFETCHABLE, prefetchable);
        // Every new video starts with both scores at 3.0; SCORE_ALFREDO names the "score" column.
        videoValues.put(SCORE_ALFREDO, 3.0);
        videoValues.put(SCORE_BOLOGNESE, 3.0);

        return getUpdateContentValues(videoValues);
    }

    /**
     * Counts every video row, deleted or not. Any exception is logged and 0 is returned, and the
     * finally block closes the cursor.
     */
    public static int countVideos() {
        Cursor cursor = null;
        int count = 0;
        try {
            String query = "select count(video_id) from video;";
            cursor = ((DataService) ServiceBroker.getInstance().getService("com.sytatec.au.database.DataServiceSDK"))
                    .query(query);
            if (cursor != null && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            LogIncoming.e(TAG, "", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    private static final String STEMSTOTAGS = "stemstotags";
    private static final String URL_STREAM = "url_stream";
    private static final String PUBLISHED = "published";
    private static final String DISCOVERED = "discovered";

    private static final String STEMS = "stems";
    private static final String COMMENTS = "comments";
    private static final String LIKES = "likes";
    private static final String FAVORITES = "favorites";
    private static final String PLAYS = "plays";
    private static final String DESCRIPTION = "description";
    private static final String TITLE = "title";
    private static final String DURATION = "duration";
    private static final String AUTHOR = "author";
    private static final String USER_ID = "user_id";

    private static final String VIDEO_ID = "video_id";

    private static final String LOCAL_ID = "local_id";
    private static final String CONVERSION_ID = "conversion_id";

    private String channel;
    private int stemScoresVersion;

    /**
     * Update form with no insert-only columns, so the video id, _deleted, scores and queue_forced
     * are left as stored.
     */
    public ContentValues getUpdateContentValues() {
        return getUpdateContentValues(null);
    }

    /**
     * Builds the SELECT list shared by every video query. The order of these columns is the
     * contract behind the COLUMN_* indices. Inserting, removing or reordering one shifts every
     * index after it, so the constants must change in step.
     */
    public static String getVideosSelect() {
        // The trailing numbers mark column positions that the COLUMN_* constants use.
        // buildVideoTableQueryFragment adds the "v." prefix, so purchase_text becomes
        // v.purchase_text at 39. v.score at 12 is the column SCORE_ALFREDO names.
        return "select "
                + "v.video_id, "// 0
                + "v.author, "//
                + "v.title, "//
                + "v.description, "//
                + "v.plays, "//
                + "v.likes, "//
                + "v.tags, "//
                + "v.stems, "//
                + "v.stemstotags, "//
                + "v.dislikes, "//
                + "v.published, "// 10
                + "v.url_stream, "//
                + "v.score, "//
                + "v.score_bolognese, "//
                + "v.has_been_seen, "//
                + "v.prefetch_status, "// 15
                + "v.percentage_watched,"//
                + "r.source_name" + ","//
                + "r.author_pic" + ","//
                + "r.recommendation_id" + ","//
                + "r.message" + ","// 20
                + "r.author_name" + ","//
                + "r.published" + ", "//
                + "r.author_alias" + ","//
                + "r.author" + ","//
                + "rf.author" + ","// 25
                + "rf.published" + ","//
                + "rf.comment" + ", "//
                + "rf.author_pic" + ", "//
                + "v.duration, "//
                + "v.has_shared" + ", "// 30
                + "v.rate,"//
                + "v.channel, "//
                + "r.channel, "//
                + "v.stem_scores,"//
                + "v.queue_forced, "// 35
                + "v.time_last_seen, "//
                + "v.weight,"//
                + "v.downloaded_with_policy, "//

                // URI for premium content
                + buildVideoTableQueryFragment(VideoEntity.COLUMN_PURCHASE_TEXT) + ", "// 39
                + buildVideoTableQueryFragment(VideoEntity.COLUMN_PURCHASE_TARGET_URL) + ", "// 40

                + buildVideoTableQueryFragment(VideoEntity.COLUMN_NAME_HAS_ASSOCIATED_VIDEO) + ", "// 41
                + buildVideoTableQueryFragment(VideoEntity.COLUMN_NAME_EMBARGO_EPOCH) + ", "// 42
                + buildVideoTableQueryFragment(VideoEntity.COLUMN_NAME_EXPIRY_EPOCH) + ", "// 43
                + buildVideoTableQueryFragment(VideoEntity.COLUMN_NAME_CREATED_EPOCH) + ", "// 44
                + buildVideoTableQueryFragment(VideoEntity.COLUMN_NAME_SOURCE_IDS) + ", "// 45
                + buildVideoTableQueryFragment(VideoEntity.KEY_LOCAL_URI) + ", "// 46
                + buildVideoTableQueryFragment(VideoEntity.KEY_DOWNLOAD_ID) + ", "// 47
                + buildVideoTableQueryFragment(VideoEntity.KEY_LOCAL_ID) + ", "// 48
                + buildVideoTableQueryFragment(VideoEntity.KEY_CONVERSION_ID) + ", "// 49
                + "t.url, "// 50
                + "t.width, "// 51
                + "t.height, "// 52
                + "v.user_id, v.discovered, v.comments, v.favorites, v.stem_scores_version ";// 53-57
    }

    /**
     * Uses the given id both for the entity and for matching thumbnail rows, rather than reading
     * column 0.
     */
    public static VideoEntity buildVideoFromCursor(String videoID, Cursor cursor) {
        VideoEntity video = new VideoEntity(videoID);
        buildVideoFromCursorInt(videoID, cursor, video);

        return video;
    }

    /**
     * Reads the id from column 0 of the current row and then builds the same way as the other
     * overload.
     */
    public static VideoEntity buildVideoFromCursor(Cursor cursor) {
        String videoId = cursor.getString(VideoEntity.COLUMN_VIDEO_ID);
        VideoEntity video = new VideoEntity(videoId);
        buildVideoFromCursorInt(videoId, cursor, video);

        return video;
    }


    /**
     * Every read uses a fixed COLUMN_* index, so the cursor must come from a query that starts
     * with getVideosSelect and be placed on one row.
     */
    private static void buildVideoFromCursorInt(String videoID, Cursor cursor, VideoEntity video) {
        video.setAuthorName(cursor.getString(VideoEntity.COLUMN_AUTHOR));

        video.setTitle(cursor.getString(VideoEntity.COLUMN_TITLE));
        // Written directly to the field because the class has no setter for the prefetch status.
        video.mPrefetchStatus = cursor.getInt(COLUMN_PREFETCH_STATUS);
        // Only 1 counts as seen; 0 and every other value give false.
        video.setHas_been_seen(cursor.getInt(VideoEntity.COLUMN_HAS_BEEN_SEEN) == 1);

        video.setDescription(cursor.getString(VideoEntity.COLUMN_DESCRIPTION));
        video.setNbViews(cursor.getInt(VideoEntity.COLUMN_PLAYS));
        // Saving writes plays, published, user_id, discovered, comments, favorites and
        // stem_scores_version from these fields, so they are read back as stored.
        video.plays = cursor.getInt(VideoEntity.COLUMN_PLAYS);
        // The published column fills both published, which saving writes back, and
        // timePublishedSeconds, which the getters report.
        video.setPublished(cursor.getLong(VideoEntity.COLUMN_PUBLISHED));
        video.setUser_id(cursor.getString(VideoEntity.COLUMN_USER_ID));
        video.discovered = cursor.getLong(VideoEntity.COLUMN_DISCOVERED);
        video.comments = cursor.getInt(VideoEntity.COLUMN_COMMENTS);
        video.favorites = cursor.getInt(VideoEntity.COLUMN_FAVORITES);
        video.stemScoresVersion = cursor.getInt(VideoEntity.COLUMN_STEM_SCORES_VERSION);

        video.setStemsToTags(cursor.getString(VideoEntity.COLUMN_STEMSTOTAGS));

        video.setMediaUrl(cursor.getString(VideoEntity.COLUMN_URL_STREAM));

        video.setScoreAlfredo(cursor.getDouble(VideoEntity.COLUMN_SCORE_ALFREDO));

        video.setScoreBolognese(cursor.getDouble(VideoEntity.COLUMN_SCORE_BOLOGNESE));

        video.setStems(cursor.getString(VideoEntity.COLUMN_STEMS));

        video.setLikes(cursor.getInt(VideoEntity.COLUMN_LIKES));

        video.setTimepublished(cursor.getLong(VideoEntity.COLUMN_PUBLISHED));

        video.setStemScore(cursor.getString(VideoEntity.COLUMN_STEM_SCORES));

        video.setQueue_forced(cursor.getInt(VideoEntity.COLUMN_QUEUE_FORCED) == 1);

        video.setPercentageWatched(cursor.getInt(VideoEntity.COLUMN_PERCENTAGE_PREVIOUSLY_WATCHED));

        // Also rebuilds the mm:ss text from the stored duration.
        video.setDuration(cursor.getInt(VideoEntity.COLUMN_VIDEO_DURATION));

        // Reads v.channel at index 32, not r.channel at 33.
        video.setCategoryId(cursor.getString(VideoEntity.COLUMN_CHANNEL));

        video.setPurchaseText(cursor.getString(VideoEntity.COLUMN_VIDEO_PURCHASE_TEXT));

        video.setPurchaseTargetUrl(cursor.getString(VideoEntity.COLUMN_VIDEO_PURCHASE_TARGET));

        // Force conversion to Boolean
        video.setHasAssociatedVideo(cursor.getInt(VideoEntity.COLUMN_HAS_ASSOCIATED_VIDEO) > 0);

        video.setEmbargoEpoch(cursor.getLong(VideoEntity.COLUMN_EMBARGO_EPOCH));

        video.setExpiryEpoch(cursor.getLong(VideoEntity.COLUMN_EXPIRY_EPOCH));

        video.setCreatedEpoch(cursor.getLong(VideoEntity.COLUMN_CREATED_EPOCH));

        // Filled only when the column is non-null; otherwise the list is dropped and the source
        // ids stay as they were.
        List<Integer> sourceIds = new ArrayList<Integer>();
        String sourceIdsString = cursor.getString(VideoEntity.COLUMN_SOURCE_IDS);

        if (sourceIdsString != null) {
            // Each piece must parse as an integer, or Integer.valueOf throws and the whole build
            // fails. For example, "3, 17" becomes [3, 17], and "" (an empty list as stored) becomes
            // []. A NULL column leaves the source ids null, not an empty list.
            for (String sourceId : TextUtils.split(sourceIdsString, SOURCE_ID_DELIMITER)) {
                sourceIds.add(Integer.valueOf(sourceId));
            }

            video.setSourceIds(sourceIds);
        }

        video.setLocalUri(cursor.getString(VideoEntity.COLUMN_LOCAL_URI));
        video.setDownloadId(cursor.getLong(VideoEntity.COLUMN_DOWNLOAD_ID));
        // setLocalId throws on 0, so a row whose local_id reads as 0 fails the whole build;
        // otherwise it replaces the hash-based id set by the constructor.
        video.setLocalId(cursor.getInt(VideoEntity.COLUMN_LOCAL_ID));
        video.setConversionId(cursor.getLong(VideoEntity.COLUMN_CONVERSION_ID));

        // Thumbnails are gathered before the last-seen time is read; this order works only because
        // loadThumbnails puts the cursor back on this row.
        video.setThumbnails(loadThumbnails(cursor, cursor.getPosition(), videoID));

        video.setTimeLastSeen(cursor.getLong(VideoEntity.COLUMN_TIME_LAST_SEEN));
    }

    @Override
    public boolean isValid() {
        // Collects every failure reason in msg before logging, so one call reports all missing
        // pieces at once.
        boolean isValid = true;
        StringBuilder msg = new StringBuilder();
        // Only the downloaded status is checked against the local files. Every other status counts
        // as valid. All failures are gathered into one warning, not reported separately.
        switch (mPrefetchStatus) {
            case PREFETCH_STATUS_DOWNLOADED:
                if (mLocalUri == null) {
                    msg.append("Invalid video state: location of downloaded video missing");
                    isValid = false;
                }

                // Uses the same 300 by 200 request as getThumbnail, so it checks the thumbnail
                // that getThumbnail would load.
                Thumbnail thumbnail = VideoEntity.getBestThumbnail(this, 300, 200);

                if (thumbnail == null) {
                    msg.append("Invalid video state: thumbnail location of downloaded video missing");
                    isValid = false;
                }

                // getVideoFile is null when no local URI is set, which fails this check too.
                File videoFile = getVideoFile();
                if (videoFile == null || !videoFile.exists()) {
                    msg.append("Invalid video state: downloaded video file does not exist: " + videoFile);
                    isValid = false;
                }

                File thumbFile = new File(Thumbnail.getThumbnailFile(this, thumbnail));
                if (!thumbFile.exists()) {
                    msg.append("Invalid video state: downloaded thumbnail does not exist: " + thumbFile);
                    isValid = false;
                }
                break;

            default:
                break;
        }

        if (!isValid) {
            LogIncoming.w(TAG, "Invalid video state: " + msg.toString());
        }

        return isValid;
    }

    /**
     * Tests the markers in a fixed order, and the first match wins. A URL that contains no known
     * marker gives null.
     */
    public static String getSourceMarkerIncomingIntent(String url) {
        if (url.contains("/youtube/")) {
            return "/youtube/";
        }
        if (url.contains("/custom/")) {
            return "/custom/";
        }
        if (url.contains("/facebook/")) {
            return "/facebook/";
        }
        if (url.contains("/vimeo/")) {
            return "/vimeo/";
        }
        if (url.contains("/dailymotion/")) {
            return "/dailymotion/";
        }
        if (url.contains("/instagram/")) {
            return "/instagram/";
        } else {
            return null;
        }
    }

    public static String extractId(String url) {
        // From here on, the url returned by decodeUrl is the one matched and cut, not the argument
        // as given.
        url = IncomingMediaVideoScraper.decodeUrl(url);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(IncomingMediaVideoScraper.TAG, "url:" + url);
        }
        // Both the marker and the id prefix must be found; if either lookup fails, null is
        // returned before any substring work.
        if (getSourceAsVideoID(url) == null || getSourceMarkerIncomingIntent(url) == null) {
            return null;
        }
        String video_id = null;

        String marker = getSourceMarkerIncomingIntent(url);
        String source = getSourceAsVideoID(url);

        // For a decoded URL ending in "/youtube/abc123?x=1", start points just past "/youtube/",
        // end is the '?', and the id becomes "youtube:abc123".
        int start = url.indexOf(marker) + marker.length();
        int end;
        // The id runs up to the first '?' in the URL, or to the end when there is none.
        if (url.contains("?")) {
            end = url.indexOf("?");
        } else {
            end = url.length();
        }
        video_id = source + url.substring(start, end);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(IncomingMediaVideoScraper.TAG, "video_id found:" + video_id);
        }
        return video_id;
    }

    /**
     * Checks the same markers in the same order as getSourceMarkerIncomingIntent and returns the
     * prefix that starts the video id.
     */
    public static String getSourceAsVideoID(String url) {
        if (url.contains("/youtube/")) {
            return "youtube:";
        }
        if (url.contains("/custom/")) {
            return "custom:";
        }
        if (url.contains("/facebook/")) {
            return "custom:";
        }
        if (url.contains("/vimeo/")) {
            return "vimeo:";
        }
        if (url.contains("/dailymotion/")) {
            return "dailymotion:";
        }
        if (url.contains("/instagram/")) {
            return "instagram:";
        }
        return null;
    }

    /**
     * Drops the colon after the source prefix, so "vimeo:123" becomes "vimeo123". The contains
     * tests look at the whole id in the order listed, and replace removes every occurrence of the
     * prefix. An id that matches no source throws IllegalArgumentException.
     */
    public static String convertVideoIdToName(String video_id) {
        if (video_id.contains("youtube")) {
            return (video_id.replace("youtube:", "youtube"));
        } else if (video_id.contains("custom")) {
            return (video_id.replace("custom:", "custom"));
        } else if (video_id.contains("facebook")) {
            return (video_id.replace("facebook:", "facebook"));
        } else if (video_id.contains("vimeo")) {
            return (video_id.replace("vimeo:", "vimeo"));
        } else if (video_id.contains("dailymotion")) {
            return (video_id.replace("dailymotion:", "dailymotion"));
        } else if (video_id.contains("instagram")) {
            return (video_id.replace("instagram:", "instagram"));
        } else if (video_id.contains("ooyala")) {
            return (video_id.replace("ooyala:", "ooyala"));
        } else if (video_id.contains("fake")) {
            return (video_id.replace("fake:", "fake"));
        } else {
            throw new IllegalArgumentException("No mapping for video id to name: " + video_id);
        }
    }

    @Override
    public long getConversionId() {
        return mConversionId;
    }

    @Override
    public void setConversionId(Long conversionId) {
        // The Long is unboxed into the long field, so a null argument throws NullPointerException.
        mConversionId = conversionId;
    }

    /**
     * Rejects 0 because getUpdateContentValues refuses to save an entity whose local id is 0.
     */
    private void setLocalId(int localId) {
        if (localId == 0) {
            throw new IllegalArgumentException("Local id must not be 0");
        }
        mLocalId = localId;
    }

    @Override
    public int getLocalId() {
        return mLocalId;
    }

    public void setSourceIds(List<Integer> sourceIds) {
        mSourceIds = sourceIds;
    }

    @Override
    public List<Integer> getSourceIds() {
        // Null stays null. Otherwise callers get a read-only view over the list passed to
        // setSourceIds, not a copy.
        if (mSourceIds == null) {
            return null;
        }
        return Collections.unmodifiableList(mSourceIds);
    }

    @Override
    public double getScoreBolognese() {
        return scoreBolognese;
    }

    @Override
    public File getVideoFile() {
        // No local URI means no downloaded file, and isValid treats a null here as missing.
        if (mLocalUri == null) {
            return null;
        }

        // The file path is the scheme-specific part of the local URI, meaning everything after the
        // scheme and its colon.
        return new File(Uri.parse(mLocalUri).getSchemeSpecificPart());
    }

    /**
     * The parameter is stored as the category id that getUpdateContentValues writes to the channel
     * column.
     */
    public void setCategoryId(String channel) {
        mCategoryId = channel;
    }


    @Override
    public String getCategoryId() {
        return mCategoryId;
    }
}

/*
 * Wraps one writable SQLite handle, opened in the constructor through DataServiceSQLiteOpenHelper,
 * and offers video-catalog operations plus generic table helpers over it. Most writes share one
 * shape: beginTransaction, the changes, setTransactionSuccessful, then endTransaction in finally.
 * As a result, an SQLException rolls back that batch and is logged rather than thrown. Videos move
 * through prefetch statuses via the update methods. Deleting a video removes it with its
 * thumbnails, scores and recommendations and records its id in videos_deleted, which the bulk
 * insert checks so that it skips those ids unless forced. Of the service lifecycle hooks, only
 * purge does anything, and it empties the video table.
 */
package com.sytatec.au.foundation.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.scoring.Algorithm;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataService implements IncomingServiceInterface {

	/**
	 * Zero, the same value persistVideosScore writes when a video has no entry for an algorithm.
	 */
	public static final double NOT_SCORED = 0;
	private static final String TAG = DataService.class.getName();
	private SQLiteOpenHelper mSqliteOpenHelper;
	/**
	 * The single writable handle that every query and write in this class goes through; it is set
	 * once by instantiateDB.
	 */
	private SQLiteDatabase mDbw;
	/**
	 * Table names used in SQL built by concatenation, so they must match the schema created by the
	 * open helper.
	 */
	private static final String VIDEO = "video";
	private static final String THUMBNAIL = "thumbnail";
	private static final String RECOMMENDATION = "recommendation";
	private static final String FRIEND = "friend";
	private static final String SCORE = "score";
	private static final String VIDEOS_DELETED = "videos_deleted";

	public DataService() {
		instantiateSqlHelper();

		// Passing true skips write-ahead logging, so a DataService built this way never enables
		// it.
		instantiateDB(true);
	}

	private void instantiateDB(boolean fast) {
		// Opens the database, creating or upgrading it through the helper if needed, before any
		// other method touches mDbw.
		mDbw = mSqliteOpenHelper.getWritableDatabase();

		printDbState();
		// write-ahead logging is only enabled outside of the fast mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& !fast) {
			mDbw.enableWriteAheadLogging();
		}
	}

	private void printDbState() {
	}

	private void instantiateSqlHelper() {
		mSqliteOpenHelper = new DataServiceSQLiteOpenHelper(ServiceBroker
				.getInstance().getApplicationContext());
	}

	@SuppressLint("NewApi")
	private void beginTransaction(SQLiteDatabase dbw) {
		// API 11 and later get a non-exclusive (immediate) transaction, which lets readers proceed
		// while this one writes; older versions fall back to an exclusive one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			dbw.beginTransactionNonExclusive();
		} else {
			dbw.beginTransaction();
		}
	}

	/**
	 * Returns null instead of throwing when the SQL fails, so callers must null-check and close
	 * the cursor themselves.
	 */
	public synchronized Cursor query(String query) {
		try {
			return mDbw.rawQuery(query, null);
		} catch (SQLException e) {
			LogIncoming.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Same as query(String) but binds selectionArgs to the ? placeholders, so values need no
	 * quoting.
	 */
	private synchronized Cursor query(String query, String[] selectionArgs) {
		try {
			return mDbw.rawQuery(query, selectionArgs);
		} catch (SQLException e) {
			LogIncoming.e(TAG, "", e);
			return null;
		}
	}

	/**
	 * Inserts the given videos in the DB, or updates the ones already present.
	 * 
	 * @param vids
	 *            a {@link List} of {@link VideoEntity}.
	 * @param forceAdd
	 *            A {@link Boolean}.
	 * @return the number of new videos inserted in the DB.
	 */
	public int insertNewVideoInDatabase(List<VideoEntity> vids, boolean forceAdd) {
		// The count covers only successful inserts; rows that already existed and were updated
		// instead are not counted.
		printDbState();
		int nbNewVideo = 0;

		if (vids == null) {
			return nbNewVideo;
		}

		// All videos and thumbnails in the list are written in one transaction, so an SQLException
		// escaping the loop rolls back every row from this call.
		beginTransaction(mDbw);
		Cursor cursor = null;
		try {
			for (VideoEntity vid : vids) {
				// insert or actually update and force add
				if (forceAdd
						|| !checkIfVideoHasAlreadyBeenDeleted(mDbw,
								cursor, vid.getVideo_id())) {

					ContentValues videoValues;
					try {
						// creates the row into "Video"
						videoValues = vid.getInsertContentValues();
						// insertOrThrow fails on a constraint conflict, such as an existing
						// video_id; the catch below turns that case into an update of the existing
						// row.
						long result = mDbw.insertOrThrow(VIDEO, null,
								videoValues);
						nbNewVideo++;
						if (LogIncoming.SHOW_DEBUG) {
							LogIncoming.d(TAG,
									"Inserted video " + vid + "in DB at row:"
											+ result);
						}
					} catch (Exception e) {
						videoValues = vid.getUpdateContentValues();
						long result = mDbw.update(VIDEO, videoValues,
								"video_id=?",
								new String[]{vid.getVideo_id()});
						if (LogIncoming.SHOW_DEBUG) {
							LogIncoming.d(TAG,
									"Updated video " + vid + "in DB at row:"
											+ result);
						}
					}

					// thumbnails
					List<Thumbnail> thumbnails = vid.getThumbnails();
					// Thumbnails follow the same insert-then-update pattern, but the fallback
					// update only touches this video's rows whose label is 'deprecated'.
					if (thumbnails.size() != 0) {
						for (Thumbnail thu : thumbnails) {

							ContentValues thumbnailValues = new ContentValues();
							thumbnailValues.put("label",
									thu.getLabel());
							thumbnailValues.put("height",
									thu.getHeight());
							thumbnailValues.put("width",
									thu.getWidth());
							thumbnailValues.put("url",
									thu.getUrl());
							thumbnailValues.put("video_id", vid.getVideo_id());

							try {
								mDbw.insertOrThrow(THUMBNAIL, null,
										thumbnailValues);
							} catch (Exception e) {
								// SQLite does not support "on duplicate
								// key
								// update" so instead try to insert and if it
								// fails, update
								mDbw.update(
										THUMBNAIL,
										thumbnailValues,
										"video_id" + "=?"
												+ " and "
												+ "label"
												+ " ='" + "deprecated"
												+ "'", new String[]{vid.getVideo_id()});
							}
						}
					}

					// Lets another thread waiting on the database run between videos; the work
					// done so far is committed first, so a long list does not block others.
					mDbw.yieldIfContendedSafely();
				} else {
					if (LogIncoming.SHOW_DEBUG)
						LogIncoming.i(TAG, "VIDEO DELETED PREVIOUSLY "
								+ vid.getVideo_id());
				}
			}

			// success persist the state in the db
			mDbw.setTransactionSuccessful();
		} catch (SQLException e) {
			LogIncoming.w(TAG, "", e);
			return nbNewVideo;
		} finally {
			mDbw.endTransaction();
			// The cursor variable is never assigned in this method
			// (checkIfVideoHasAlreadyBeenDeleted opens and closes its own), so this close does
			// nothing on the paths shown.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return nbNewVideo;
	}

	/**
	 * Runs without its own transaction, so inside a caller's transaction it commits or rolls back
	 * with the caller.
	 */
	private void deleteEverythingAboutVideo(String video_id) {
		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "deleteEverythingAbout:" + video_id);
		}

		Cursor cursor = null;
		try {
			// find the recommendation id
			cursor = mDbw
					.rawQuery(
							"select r.recommendation_id from "
									+ VIDEO
									+ " as v join "
									+ RECOMMENDATION
									+ " as r on r.video_id = v.video_id where v.video_id = ?;",
							new String[]{video_id});
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					String recommendation_id = cursor.getString(0);
					// Friend rows that reference a recommendation are removed before the
					// recommendation row they point to.
					mDbw.delete(FRIEND, "recommendation_id=?",
							new String[]{recommendation_id});

					mDbw.delete(RECOMMENDATION, "recommendation_id=?",
							new String[]{recommendation_id});
				}
			}

			mDbw.delete(SCORE, "video_id=?", new String[]{video_id});
			mDbw.delete(THUMBNAIL, "video_id=?", new String[]{video_id});
			mDbw.delete(VIDEO, "video_id=?", new String[]{video_id});

		} catch (Exception e) {
			LogIncoming.w(TAG, "Could not delete everyhting about " + video_id,
					e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "deleteEverythingAbout:" + video_id + " done");
		}
	}

	/**
	 * Opens and closes its own cursor; assigning the parameter does not change the caller's
	 * variable, because Java passes the reference by value.
	 */
	private boolean checkIfVideoHasAlreadyBeenDeleted(SQLiteDatabase db,
			Cursor cursor, String video_id) {
		boolean videoAlreadyDeleted = false;
		try {
			cursor = db.rawQuery("select " + "video_id"
					+ " from " + VIDEOS_DELETED + " where "
					+ "video_id" + " = ?;", new String[]{video_id});

			// Any matching row counts; on an SQLException the method reports false, so the video
			// is treated as not deleted.
			if (cursor.getCount() != 0) {
				videoAlreadyDeleted = true;
			}
		} catch (SQLException e) {
			LogIncoming.w(TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return videoAlreadyDeleted;
	}

	/**
	 * Records the id as a tombstone so the bulk insert skips it; insert returns -1 instead of
	 * throwing on a conflict, so a duplicate tombstone is not an error.
	 */
	private void insertVideoDeleted(String video_id) {
		try {
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(TAG, "insertVideoDeleted:" + video_id);
			}
			ContentValues values = new ContentValues();
			values.put("video_id", video_id);
			mDbw.insert(VIDEOS_DELETED, null, values);

			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(TAG, "insertVideoDeleted:" + video_id + " done");
			}
		} catch (Exception e) {
			LogIncoming.w(TAG, "", e);
		}
	}

	/**
	 * Queues the work on QueueWritable and returns at once; the status and counters are written
	 * when that Runnable runs.
	 */
	public void videoDowloadedFailed(final String video_id,
			final long backOff, final boolean incrementFailedCounterInDatabase) {
		QueueWritable.AddElement(new Runnable() {
			@Override
			public void run() {
				beginTransaction(mDbw);
				Cursor cursor = null;
				try {

					ContentValues values = new ContentValues();
					values.put("prefetch_status", UnifiedVideoDescriptor.PREFETCH_STATUS_FAILED);
					// -1 means "leave back_off as it is"; any other value, for example 30000, is
					// stored as given.
					if (backOff != -1) {
						values.put("back_off", backOff);
					}
					mDbw.update(VIDEO, values, "video_id=?",
							new String[]{video_id});
					// nb_failed_fetch is read and bumped, for example 2 to 3, only when
					// incrementFailedCounterInDatabase is true. The read and write share one
					// transaction, so no other writer can slip in between.
					if (incrementFailedCounterInDatabase) {
						cursor = mDbw
								.rawQuery(
										"select video_id, nb_failed_fetch from "
												+ VIDEO + " where video_id = ?; ",
										new String[]{video_id});

						// When no row matches the id, nothing is incremented, but the FAILED
						// status update above still commits with zero rows changed.
						if ((cursor != null) && cursor.moveToFirst()) {
							// only one expected
							int nb_failed = cursor
									.getInt(cursor
											.getColumnIndex("nb_failed_fetch"));

							nb_failed++;

							if (LogIncoming.SHOW_DEBUG) {
								LogIncoming.d(TAG, "FAILED AGAIN:" + nb_failed);
							}

							values = new ContentValues();

							values.put("nb_failed_fetch",
									nb_failed);

							mDbw.update(VIDEO, values, "video_id=?",
									new String[]{video_id});
						}
					}
					mDbw.setTransactionSuccessful();
				} catch (SQLException e) {
					LogIncoming.w(TAG, "", e);
				} finally {
					mDbw.endTransaction();
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		});
	}

	/**
	 * The descriptor must be a VideoEntity, because of the cast; rows whose _deleted is not 0 are
	 * left unchanged.
	 */
	public void saveVideo(UnifiedVideoDescriptor video) {
		beginTransaction(mDbw);

		ContentValues values = ((VideoEntity) video).getUpdateContentValues();

		try {
			mDbw.update(VIDEO, values, "video_id=?"
					+ " and _deleted is 0", new String[]{video.getVideo_id()});

			// success persist the state in the db
			mDbw.setTransactionSuccessful();
		} catch (SQLException e) {
			LogIncoming.w(TAG, "Failed to save video in DB", e);
		} finally {
			mDbw.endTransaction();
		}
	}

	private void setVideosAsDownloaded(
			List<UnifiedVideoDescriptor> videoToMarkAsDownloaded) {

		updateVideoPrefetchStatus(videoToMarkAsDownloaded, UnifiedVideoDescriptor.PREFETCH_STATUS_DOWNLOADED);
	}

	/**
	 * One transaction covers the whole list; each valid video gets the new status, its local_uri
	 * and its download_id, and only if its row is not marked _deleted.
	 */
	private void updateVideoPrefetchStatus(List<UnifiedVideoDescriptor> videoToMarkAsDownloaded,
			int newStatus) {
		beginTransaction(mDbw);

		try {
			for (UnifiedVideoDescriptor video : videoToMarkAsDownloaded) {

				// Safety check. Only valid videos to be saved.
				if (video.isValid()) {
					ContentValues values = new ContentValues();
					values.put("prefetch_status",
							newStatus);
					values.put("local_uri",
							video.getLocalUri());
					values.put("download_id",
							video.getDownloadId());

					mDbw.update(VIDEO, values, "video_id=?"
							+ " and _deleted is 0", new String[]{video.getVideo_id()});

				} else {
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.e(
								TAG,
								"Video state is invalid while updating download status. Deleting. "
										+ video);
					}
					// Invalid videos are removed through deleteVideo within this same transaction,
					// which also records the id in videos_deleted and posts a VIDEO_DELETED event.
					deleteVideo(video.getVideo_id());
				}
			}

			mDbw.setTransactionSuccessful();
		} catch (SQLException e) {
			LogIncoming.w(TAG, "", e);
		} finally {
			mDbw.endTransaction();
		}

	}

	/**
	 * Wraps one video in a list so it shares the batch path and its validity check.
	 */
	public void setVideoAsDownloaded(UnifiedVideoDescriptor video) {
		List<UnifiedVideoDescriptor> videos = new ArrayList<UnifiedVideoDescriptor>();
		videos.add(video);
		setVideosAsDownloaded(videos);
	}

	public void setVideoDownloadAsInProgress(UnifiedVideoDescriptor video) {
		List<UnifiedVideoDescriptor> videos = new ArrayList<UnifiedVideoDescriptor>();
		videos.add(video);
		updateVideoPrefetchStatus(videos, UnifiedVideoDescriptor.PREFETCH_STATUS_PROGRESS);
	}

	/**
	 * Clears only the video table; thumbnails, scores, recommendations and tombstones stay.
	 */
	private void deleteVideoTables() {

		beginTransaction(mDbw);

		try {
			mDbw.delete(VIDEO, null, null);
			mDbw.setTransactionSuccessful();
		} catch (SQLException e) {
			LogIncoming.e(TAG, "Failure while deleting all data from video tables", e);
		} finally {
			mDbw.endTransaction();
		}

	}

	/**
	 * Maps success to COMPLETE or FAILED and passes the video, as looked up here, to the prefetch
	 * download service fetched from ServiceBroker by name.
	 */
	public void reportVideoDownloadStop(boolean success, String videoId) {
		UnifiedVideoDescriptor video = getVideo(videoId);
		// A missing video is only logged; execution continues with video null.
		if (video == null) {
			LogIncoming.e(TAG, "Can't find video " + videoId);
		}

		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.d(TAG, "video_id:" + videoId + ",success:" + success);
		}

		PushVideoDownloadService downloadService = (PushVideoDownloadService) ServiceBroker
				.getInstance().getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
		SensationBuilder.ISDK_VIDEO_DOWNLOAD.DOWNLOAD_RESULT result = success
				? SensationBuilder.ISDK_VIDEO_DOWNLOAD.DOWNLOAD_RESULT.ISDK_DOWNLOAD_RESULT_COMPLETE
				: SensationBuilder.ISDK_VIDEO_DOWNLOAD.DOWNLOAD_RESULT.ISDK_DOWNLOAD_RESULT_FAILED;
		downloadService.completeSensation40(video, result);
	}

	@Override
	public void configure() {

	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		// Returns no service information.
		return null;
	}

	@Override
	public void purge() {
		deleteVideoTables();
	}

	/**
	 * Order matters: the rows are removed first, then the tombstone is written, then listeners are
	 * told through the event manager, with the id as payload. A null id does nothing but the debug
	 * log.
	 */
	public void deleteVideo(String video_id) {

		if (video_id != null) {
			deleteEverythingAboutVideo(video_id);
			insertVideoDeleted(video_id);

			EventManager eventMgr = ServiceBroker.getInstance()
					.getEventManager();
			eventMgr.postEvent(HttpRestClient.ServiceDownload.SERVICE_DOWNLOAD, HttpRestClient.ServiceDownload.VIDEO_DELETED, video_id);
		}

		if (LogIncoming.SHOW_DEBUG)
			LogIncoming.i(TAG, "Removed video from the DB: " + video_id);

	}

	/**
	 * The clause is written against alias v, so it only works with the select that
	 * VideoEntity.getVideos builds. It reads " where v.has_been_seen is 1 and v.prefetch_status is
	 * " followed by the downloaded status value.
	 */
	public Map<String, ? extends UnifiedVideoDescriptor> getWatchedVideos() {

		StringBuilder whereClause = new StringBuilder(" where ");
		whereClause.append("v").append(".").append("has_been_seen").append(" is 1");
		whereClause.append(" and ");
		whereClause.append("v.").append("prefetch_status").append(" is ").append(UnifiedVideoDescriptor.PREFETCH_STATUS_DOWNLOADED);

		return VideoEntity.getVideos(0, Integer.MAX_VALUE,
				whereClause.toString());
	}

	/**
	 * Same as getWatchedVideos but with has_been_seen 0: downloaded videos the user has not seen
	 * yet.
	 */
	public Map<String, ? extends UnifiedVideoDescriptor> getUnwatchedVideos() {

		StringBuilder whereClause = new StringBuilder(" where ");
		whereClause.append("v").append(".").append("has_been_seen").append(" is 0");
		whereClause.append(" and ");
		whereClause.append("v.").append("prefetch_status").append(" is ").append(UnifiedVideoDescriptor.PREFETCH_STATUS_DOWNLOADED);
		return VideoEntity.getVideos(0, Integer.MAX_VALUE,
				whereClause.toString());
	}

	/**
	 * Picks videos whose prefetch status is still unknown, that is, not yet queued, in progress,
	 * downloaded or failed.
	 */
	public Map<String, ? extends UnifiedVideoDescriptor> getVideosToDownload() {

		StringBuilder whereClause = new StringBuilder(" where ");
		whereClause.append("v").append(".").append("prefetch_status").append(" is ").append(UnifiedVideoDescriptor.PREFETCH_STATUS_UNKNOWN);

		return VideoEntity.getVideos(0, Integer.MAX_VALUE,
				whereClause.toString());
	}
	
	/**
	 * Downloaded videos regardless of has_been_seen, which makes it the union of the watched and
	 * unwatched queries.
	 */
	public Map<String, ? extends UnifiedVideoDescriptor> getAllDownloadedVideos() {

		StringBuilder whereClause = new StringBuilder(" where ");
		whereClause.append("v").append(".").append("prefetch_status").append(" is ").append(UnifiedVideoDescriptor.PREFETCH_STATUS_DOWNLOADED);

		return VideoEntity.getVideos(0, Integer.MAX_VALUE, whereClause.toString());
	}

	/**
	 * Writes time_last_seen only when hasSeenVideo is true, so marking a video unseen keeps its
	 * previous timestamp. Each call resets queue_forced to 0 and overwrites percentage_watched.
	 */
	public void hasSeenVideoDatabase(String video_id, long timeSeen, boolean hasSeenVideo,
			int percentageWatched) {

		beginTransaction(mDbw);

		try {

			ContentValues values = new ContentValues();
			values.put("has_been_seen",
		            hasSeenVideo ? 1 : 0);

			if (hasSeenVideo) {
				values.put("time_last_seen", timeSeen);
			}

			values.put("queue_forced", 0);
			values.put("percentage_watched", percentageWatched);
			mDbw.update(VIDEO,
		            values,
		            "video_id" + "=?",
		            new String[]{video_id});

			mDbw.setTransactionSuccessful();
		} catch (SQLException e) {
			LogIncoming.w(TAG, "", e);
		} finally {
			mDbw.endTransaction();
		}

	}

	public int countVideos() {

		int videoCount = 0;

		Cursor cursor = null;

		try {

			// count(video_id) counts every row with a non-null id, including rows whose _deleted
			// is not 0.
			String query = "select count(" + "video_id"
					+ ") from " + VIDEO + ";";

			cursor = query(query);

			// A failed query yields a null cursor, and the method then returns 0.
			if (cursor != null) {
				if (cursor.moveToNext()) {
					videoCount = cursor.getInt(0);
				}
			}

		} catch (Exception e) {
			LogIncoming.e(TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return videoCount;
	}

	/**
	 * Returns null when the id is absent, the row is marked _deleted, or the query fails.
	 */
	public UnifiedVideoDescriptor getVideo(String video_id) {

		VideoEntity video = null;

		// filter out deleted videos
		String whereClause = "where v.video_id = ? "
				+ "and v._deleted is 0";

		String selectClause = VideoEntity.getVideosSelect();
		// Left outer joins keep a video that has no thumbnails or recommendations. A video can
		// produce several rows, one per thumbnail and recommendation pair, and the builder
		// receives the cursor on its first row.
		String query = selectClause + "from " + VIDEO + " as v "
				// add thumbnails
				+ "left outer join " + THUMBNAIL + " as t "
				+ "on v.video_id = t.video_id "
				+ "left outer join " + RECOMMENDATION + " as r on r.video_id = v.video_id "
				+ "left outer join recommendation_feedback as rf "
				+ "on rf.recommendation_id = r.recommendation_id " + whereClause
				+ ";";

		Cursor cursor = null;
		try {
			cursor = query(query, new String[]{video_id});

			if ((cursor != null) && cursor.moveToFirst()) {
				video = VideoEntity.buildVideoFromCursor(video_id, cursor);

				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.v(TAG, "result query on " + query);
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return video;
	}

	/**
	 * Calls beginTransactionNonExclusive directly, with no API-level fallback. Failures, including
	 * constraint conflicts, are logged and not thrown, and nothing reports whether the row was
	 * added.
	 */
	public void insertContentValues(String tableName, ContentValues contentValues) {
		mDbw.beginTransactionNonExclusive();

		//don't check for existing rows
		try {
			long rowID = mDbw.insertOrThrow(tableName, null, contentValues);
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(TAG, "Successfully inserted row " + rowID + " in table " + tableName);
			}
			mDbw.setTransactionSuccessful();

		} catch (Exception e) {
			LogIncoming.e(TAG, "Failed insert for table " + tableName, e);
		} finally {
			mDbw.endTransaction();
		}
	}

	/**
	 * Wrapper for the {@link SQLiteDatabase#update(String, ContentValues, String, String[])}
	 * method.
	 *
	 * @param tableName - Name of the table
	 * @param contentValues - ContentValues containing the new row values
	 * @param columnName - The column name on which the selection is based
	 * @param selection - The values that columnName is matched against
	 * 
	 * @see {@link SQLiteDatabase#update(String, ContentValues, String, String[])}
	 */
	public void updateByColumnSelection(String tableName, ContentValues contentValues, String columnName, 
			String selection) {
		mDbw.beginTransactionNonExclusive();
		try {

			// Builds "columnName = ?" and binds selection, so for columnName "video_id" and
			// selection "abc" only rows whose video_id equals "abc" change.
			int numOfRows = mDbw.update(tableName, contentValues, columnName + " = ?",
					new String[]{selection});
			
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(TAG, "Successfully updated " + numOfRows + " rows in " + tableName 
						+ "-->" + columnName + " = " + selection);
			}
			
			mDbw.setTransactionSuccessful();
		} catch (Exception e) {
			LogIncoming.e(TAG, "Failed insert for table " + tableName, e);

		} finally {
			mDbw.endTransaction();
		}
	}

	/**
	 * A null column list returns all columns. The cursor is null after an SQLException, and
	 * otherwise the caller must close it.
	 */
	public synchronized Cursor queryAllColumns(String tableName, String where, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = mDbw.query(tableName, null, where, selectionArgs, null, null, null);
		} catch (SQLException e) {
			LogIncoming.e(TAG, "", e);
		} 
		return cursor;
	}
	
	public Cursor queryForNonNullRows(String tableName, String columnName) {
		// For example, columnName "url" gives the filter "url IS NOT NULL" with no arguments.
		return queryAllColumns(tableName, columnName + " IS NOT NULL", null);
	}

	public Cursor queryByColumn(String tableName, String columnName, String selectionArg) {
		return queryAllColumns(tableName, columnName + " = ?", new String[]{selectionArg});
	}
	
	/**
	 * Removes every row but keeps the table and its schema.
	 */
	public void deleteTable(String tableName) {
		beginTransaction(mDbw);
		try {
			mDbw.delete(tableName, null, null);
			
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(TAG, "Successfully deleted table " + tableName);
			}
			
			mDbw.setTransactionSuccessful();
		} catch (SQLException e) {
			LogIncoming.e(TAG, "Failure while deleting all data from video tables", e);
		} finally {
			mDbw.endTransaction();
		}
	}

	public UnifiedVideoDescriptor getVideoWithLocalId(Integer localId) {

		VideoEntity video = null;

		// filter out deleted videos
		String whereClause = "where v.local_id = '"
				+ localId + "' " + "and v._deleted is 0";

		String selectClause = VideoEntity.getVideosSelect();
		String query = selectClause + "from " + VIDEO + " as v "
				// add thumbnails
				+ "left outer join " + THUMBNAIL + " as t "
				+ "on v.video_id = t.video_id "
				+ "left outer join " + RECOMMENDATION + " as r on r.video_id = v.video_id "
				+ "left outer join recommendation_feedback as rf "
				+ "on rf.recommendation_id = r.recommendation_id " + whereClause
				+ ";";

		Cursor cursor = null;
		try {
			cursor = query(query);

			if ((cursor != null) && cursor.moveToFirst()) {
				// Unlike getVideo, this calls the builder without an id, so the id comes from the
				// cursor.
				video = VideoEntity.buildVideoFromCursor(cursor);

				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.v(TAG, "result query on " + query);
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return video;
	}

	/**
	 * No transaction and no catch: an SQLException reaches the caller, and the delete commits on
	 * its own unless a caller's transaction is open.
	 */
	public void deleteByColumnSelection(String tableName, String columnName, String selection) {
		mDbw.delete(tableName, columnName + " = ?", new String[]{selection});
	}

	public void deleteTableNonNullEntries(String tableName, String columnName) {
		// delete returns the number of rows removed, which is used only for the debug log.
		int deletedCount = mDbw.delete(tableName, columnName + " IS NOT NULL", null);
		if (LogIncoming.SHOW_DEBUG) {
			LogIncoming.i(TAG, "Deleted " + deletedCount + " rows from " + tableName +
					" where " + columnName + " was NOT NULL");
		}

	}

	public void incSSIDCount(String ssid, int place) {

		beginTransaction(mDbw);

		try {
			
			// The insert creates a row with cnt 0 when none exists, and the update then raises cnt
			// by one. A first sighting ends at 1. When a constraint conflict makes the insert be
			// ignored, an existing count of 4 becomes 5.
			String sqlInsert = "INSERT OR IGNORE INTO bssid_obs (ssid, place, cnt) VALUES (?, "
					+ place + ", 0);";

			String sqlUpdate = "UPDATE bssid_obs  SET cnt = cnt + 1"
					+ " WHERE ssid = ? AND place=" + place
					+ ";";

			// Both statements run in one transaction, so the new row and its first increment
			// commit together.
			mDbw.execSQL(sqlInsert, new Object[]{ssid});
			mDbw.execSQL(sqlUpdate, new Object[]{ssid});

			mDbw.setTransactionSuccessful();

		} catch (SQLException e) {
			LogIncoming.w(TAG, "incSSIDCount", e);
		} finally {
			mDbw.endTransaction();

		}

	}

	
	// return the most observed SSID for a specific place.
	public String getTopSSID(int place) {

		
		String ssid = null;
		Cursor cursor = null;
		try {
			
			// Sorting by cnt descending with LIMIT 1 returns the single most counted ssid for the
			// place. It returns null when the place has no rows or the query fails.
			String query = "select ssid" + " from " + "bssid_obs"
					+ " where place =" + place
					+ " ORDER BY cnt DESC LIMIT 1";

			cursor = mDbw.rawQuery(query, null);

			if ((cursor != null) && cursor.moveToNext()) {
				ssid = cursor.getString(0);

			}

		} catch (Exception e) {
			LogIncoming.e(TAG, "", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ssid;

	}

	/**
	 * Returns false for null or empty input or on an SQLException, and true once the transaction
	 * commits.
	 */
	public boolean persistVideosScore(Map<String, HashMap<Enum<Algorithm.AlgoResult>, Double>> scores) {

		if (scores == null || scores.size() == 0) {
			return false;
		}

		Map<Enum<Algorithm.AlgoResult>, Double> scoresVideo = null;
		double scoreAlfredo = 0;
		double scoreBolognese = 0;
		String query = null;

		beginTransaction(mDbw);
		try {

			for (String video_id : scores.keySet()) {

				scoreAlfredo = 0;
				scoreBolognese = 0;
				scoresVideo = scores.get(video_id);

				// A missing algorithm result is stored as 0. For example, a map holding only
				// ALFREDO 0.8 sets score to 0.8 and score_bolognese to 0.0.
				if (scoresVideo.containsKey(Algorithm.AlgoResult.ALFREDO)) {
					scoreAlfredo = scoresVideo.get(Algorithm.AlgoResult.ALFREDO);
				}

				if (scoresVideo.containsKey(Algorithm.AlgoResult.BOLOGNESE)) {
					scoreBolognese = scoresVideo.get(Algorithm.AlgoResult.BOLOGNESE);
				}

				// The doubles are concatenated as text, while the video_id is bound as a
				// parameter.
				query = "update " + VIDEO + " set " + "score"
						+ "=" + scoreAlfredo + ", "
						+ "score_bolognese" + "=" + scoreBolognese
						+ " where " + "video_id" + "=?;";

				mDbw.execSQL(query, new Object[]{video_id});

				// Lets waiting threads in between videos, as the bulk insert does.
				mDbw.yieldIfContendedSafely();

			}

			// success persist the state in the db
			mDbw.setTransactionSuccessful();

		} catch (SQLException e) {
			LogIncoming.w(TAG, "", e);
			return false;
		} finally {
			mDbw.endTransaction();
			if (scores != null) {
				// Empties the caller's map on every path past the empty check, whether or not the
				// writes committed.
				scores.clear();
			}
		}
		return true;
	}

}

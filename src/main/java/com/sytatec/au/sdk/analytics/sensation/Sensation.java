/*
 * Models one analytics event row in the sensation table. An object is built from end data alone,
 * from a start with a recording identifier, or from a database cursor. Columns are read by enum
 * ordinal, so the SensationTableColumn order must match the table's column order; validateCursor
 * checks the column count and, when debug logging is on, each column name. buildContentValues
 * turns the object back into a row, serializing both data maps and leaving out unset fields: null
 * maps, a null identifier and non-positive times. The id is never written.
 */
package com.sytatec.au.sdk.analytics.sensation;

import android.content.ContentValues;
import android.database.Cursor;

import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Map;

import org.json.JSONException;

class Sensation
{

    // Event Type field within sensation
    static final String SENSOR_KEY_EVENT_TYPE = "event_type";

    // Set of columns for table storing sensations
    enum SensationTableColumn
    {
	/**
	 * Declaration order matters: ordinal() serves as the cursor column index in the Cursor
	 * constructor and validateCursor.
	 */
	ID("_id"),
	EVENT_TYPE("event_type"),
	RECORDING_IDENTIFIER("recording_identifier"),
	START_DATA("start_data"),
	END_DATA("end_data"),
	START_TIME("start_time"),
	END_TIME("end_time");

	private String mColumnName;

	private SensationTableColumn(String columnName)
	{
	    this.mColumnName = columnName;
	}

	String getColumnName()
	{
	    return this.mColumnName;
	}
    }

    private long mId;
    private final int mEventType;
    private String mRecordingIdentifier;
    private EncodedMap<String, Object> mStartData;
    private EncodedMap<String, Object> mEndData;
    private long mStartTime;
    private long mEndTime;




    /**
     * Records an event that has no start. The event type is also copied into the end data under
     * event_type, so this end map is never empty and buildContentValues accepts it.
     */
    Sensation(int eventType, Map<String, ?> endData, long endTime)
    {
	// These asserts check only when assertions are enabled in the runtime; otherwise the arguments
	// pass unchecked.
	assert endData != null;
	assert endTime > 0;
	assert eventType > 0;

	mEventType = eventType;
	mEndData = new EncodedMap<String, Object>(endData);
	mEndData.put(SENSOR_KEY_EVENT_TYPE, eventType);
	mEndTime = endTime;
    }

    /**
     * Opens an event with a start. End data stays null and end time stays 0 until setEndData and
     * setEndTime are called, and buildContentValues leaves both out while they are unset.
     */
    Sensation(int eventType, String recordingIdentifier, Map<String, ? extends Object> startData, long startTime)
    {
	assert startData != null;
	assert startTime > 0;
	assert eventType > 0;
	assert recordingIdentifier != null;

	mEventType = eventType;
	mRecordingIdentifier = recordingIdentifier;
	mStartData = new EncodedMap<String, Object>(startData);
	mStartTime = startTime;
    }

    public Sensation(Cursor cursor) throws Exception
    {
	validateCursor(cursor);
	mId = cursor.getLong(SensationTableColumn.ID.ordinal());
	mEventType = cursor.getInt(SensationTableColumn.EVENT_TYPE.ordinal());
	mRecordingIdentifier = cursor.getString(SensationTableColumn.RECORDING_IDENTIFIER.ordinal());
	mStartData = getMap(cursor, SensationTableColumn.START_DATA.ordinal());
	mEndData = getMap(cursor, SensationTableColumn.END_DATA.ordinal());
	mStartTime = cursor.getLong(SensationTableColumn.START_TIME.ordinal());
	mEndTime = cursor.getLong(SensationTableColumn.END_TIME.ordinal());
    }

    private EncodedMap<String, Object> getMap(Cursor cursor, int column) throws Exception
    {
	String serializedData = cursor.getString(column);
	// A null column yields a null map rather than an empty one, which buildContentValues then
	// omits again.
	if (serializedData == null) return null;
	return new EncodedMap<String, Object>(EncodingUtils.<String, Object>deserializeMap(serializedData, null));
    }

    // Do a basic sanity check on a cursor used to reconstruct this class
    private void validateCursor(Cursor cursor)
    {
	assert cursor != null;
	assert cursor.getColumnCount() == SensationTableColumn.values().length : "DB column/enum mismatch";

	if (LogIncoming.SHOW_DEBUG)
	{
	    for (SensationTableColumn column : SensationTableColumn.values())
	    {
		String cursorColumn = cursor.getColumnName(column.ordinal());
		assert column.getColumnName().equals(cursorColumn) : "DB column/enum mismatch  for" + column.getColumnName();
	    }
	}
    }

    public ContentValues buildContentValues() throws JSONException
    {
	ContentValues contentValues = new ContentValues();
	contentValues.put(SensationTableColumn.EVENT_TYPE.getColumnName(), Integer.valueOf(mEventType));
	if (mStartData != null)
	{
	    contentValues.put(SensationTableColumn.START_DATA.getColumnName(), EncodingUtils.serialize(mStartData));
	}

	if (mEndData != null)
	{
	    // Empty end data is rejected only at write time, for example after setEndData with an
	    // empty map.
	    if (mEndData.isEmpty()) throw new IllegalArgumentException("Sensation end data must not be empty");
	    contentValues.put(SensationTableColumn.END_DATA.getColumnName(), EncodingUtils.serialize(mEndData));
	}

	// A time of zero or below counts as unset, so that column is left out of the row.
	if (mStartTime > 0) contentValues.put(SensationTableColumn.START_TIME.getColumnName(), Long.valueOf(mStartTime));
	if (mEndTime > 0) contentValues.put(SensationTableColumn.END_TIME.getColumnName(), Long.valueOf(mEndTime));
	if (mRecordingIdentifier != null)
	{
	    contentValues.put(SensationTableColumn.RECORDING_IDENTIFIER.getColumnName(), mRecordingIdentifier);
	}

	return contentValues;
    }

    /**
     * Only the Cursor constructor fills mId; objects built by the other constructors return 0.
     */
    long getId()
    {
	return mId;
    }

    public int getEventType()
    {
	return mEventType;
    }

    public String getRecordingIdentifier()
    {
	return mRecordingIdentifier;
    }

    public EncodedMap<String, Object> getStartData()
    {
	return mStartData;
    }

    public EncodedMap<String, Object> getEndData()
    {
	return mEndData;
    }

    public long getStartTime()
    {
	return mStartTime;
    }

    public long getEndTime()
    {
	return mEndTime;
    }

    public void setEndData(Map<String, ? extends Object> endData)
    {
	// Unlike the end-data constructor, this does not add event_type to the new map.
	mEndData = new EncodedMap<String, Object>(endData);
    }

    public void setEndTime(long endTime)
    {
	mEndTime = endTime;
    }

    @Override
    public String toString()
    {
	return "NewSensation [mEventType=" + mEventType + ", mRecordingIdentifier=" + mRecordingIdentifier + ", mStartData=" + mStartData
		+ ", mEndData=" + mEndData + ", mStartTime=" + mStartTime + ", mEndTime=" + mEndTime + "]";
    }
}

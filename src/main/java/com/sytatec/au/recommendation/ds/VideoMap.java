/*
 * A video's features held as a HashMap from the Key enum to untyped values, with typed getters and
 * a lenient numeric conversion. Key pairs each constant with a numeric id and an external name.
 * Video keys have ids below 1000 and recommendation keys have ids from 1000. Lookups by id or by
 * name fall back to UNKNOWN.
 */
package com.sytatec.au.recommendation.ds;

import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.Set;

public class VideoMap extends HashMap<VideoMap.Key, Object> {

    public enum Key {
        UNKNOWN(-1, "unknown"),
        NONE(0, "none"),

        // Video keys
        // 0-999
        VID_ID(1, "vid_id"),
        VID_AUTHOR(2, "vid_author"),
        VID_DURATION(3, "vid_duration"),
        VID_STEMS(4, "vid_stems"),
        VID_TIME_LAST_SEEN(5, "vid_time_last_seen"),
        VID_TOPIC_PROBABILITIES(6, "topic_probabilities"),
        VID_HAS_SHARED(7, "com.sytatec.au.videomanagement.Video.HAS_SHARED"),
        VID_DURATION_WATCHED(8, "com.sytatec.au.database.Table.VIDEO.duration_watched"),
        VID_RATE(9, "VIDEO.RATE"),
        VID_FIRST_REC_PUBLISHED(10, "first_rec_published"),
        VID_LIKES(11, "likes"),
        VID_COMMENTS(12, "comments"),
        VID_NB_RECS(13, "nb_recs"),
        VID_BINNED(14, "binned"),
        VID_LIKED(15, "liked"),
        VID_CHANNEL(16, "channel"),
        VID_PERCENTAGE_WATCHED(17, "PERCENTAGE_WATCHED"),
        VID_LATEST_REC_PUBLISHED(18, "latest_rec_published"),
        VID_IS_TOP(19, "queue_forced"),
        VID_WEIGHT(20, "weight"),
        VID_PREFETCHED(21, "prefetch_status"),

        // Recommendation keys
        // 1000-1999
        REC_COMMENTS(1002, "comments"),
        REC_AUTHOR(1003, "rec_author"),
        REC_LIKES(1004, "rec_likes"),
        REC_SOURCE_NAME(1005, "rec_source_name"),
        REC_CHANNEL(1006, "rec_channel"),
        REC_AGGEREGATION_KEY(1007, "rec_aggregation_key");

        private final int id;
        private final String name;

        private Key(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Scans all constants in turn; an id that no constant carries, such as 1001, returns
         * UNKNOWN rather than null.
         */
        public static Key get(int id) {
            for (Key key : Key.values()) {
                if (key.id == id) {
                    return key;
                }
            }
            return UNKNOWN;
        }

        /**
         * Maps keys to their external names in order; a null array throws when its length is read,
         * unlike fromStringArray.
         */
        public static String[] toStringArray(Key[] keys) {
            String[] stringArray = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                stringArray[i] = keys[i].getName();
            }
            return stringArray;
        }

        /**
         * A null array returns null. Each name, including null or unmatched ones, is resolved by
         * get(String), so unmatched entries become UNKNOWN.
         */
        public static Key[] fromStringArray(String[] keys) {
            Key[] keyArray = null;
            if (keys != null) {
                keyArray = new Key[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    keyArray[i] = Key.get(keys[i]);
                }
            }
            return keyArray;
        }

        /**
         * Names are compared case-insensitively, and the first match in declaration order wins:
         * "comments" resolves to VID_COMMENTS, never REC_COMMENTS, which shares that name.
         */
        public static Key get(String name) {
            if (name != null) {
                for (Key key : Key.values()) {
                    if (key.name.toLowerCase().equals(name.toLowerCase())) {
                        return key;
                    }
                }
            }
            return UNKNOWN;
        }

    }

    private static final long serialVersionUID = 1L;

    public String getString(Key key) {
        return (String) get(key);
    }

    public String[] getStringArray(Key key) {
        return (String[]) get(key);
    }

    public Set<String> getStringSet(Key key) {
        return (Set<String>) get(key);
    }

    /**
     * Unboxes the stored value: an absent key throws NullPointerException, and an Integer or Long
     * throws ClassCastException; getAsDouble converts these instead.
     */
    public double getDouble(VideoMap.Key key) {
        return (Double) get(key);
    }

    public double[] getDoubleArray(VideoMap.Key key) {
        return (double[]) get(key);
    }

    public boolean getBoolean(VideoMap.Key key, boolean aDefault) {
        // The default applies only when the key is absent; a key mapped to null is still unboxed
        // and throws.
        return containsKey(key) ? (Boolean) get(key) : aDefault;
    }

    public boolean getBoolean(VideoMap.Key key) {
        return getBoolean(key, false);
    }

    public int getInteger(VideoMap.Key key) {
        return (Integer) get(key);
    }

    public long getLong(VideoMap.Key key) {
        return (Long) get(key);
    }

    /**
     * Converts Boolean to 1.0 or 0.0 and widens Integer, Long and Double. A missing value or any
     * other type, a Float for example, is logged and yields 0.0, which looks the same as a stored
     * zero.
     */
    public double getAsDouble(VideoMap.Key key) {
        double result = 0.0;
        Object obj = get(key);
        if (obj == null) {
            LogIncoming.e(VideoMap.class.getName(), "Missing data: " + key.getName());
        } else if (obj instanceof Boolean) {
            result = ((boolean) obj) ? 1.0 : 0.0;
        } else if (obj instanceof Integer) {
            result = (int) obj;
        } else if (obj instanceof Long) {
            result = (long) obj;
        } else if (obj instanceof Double) {
            result = (Double) obj;
        } else {
            LogIncoming.e(VideoMap.class.getName(), "Unsupported type: " + obj.getClass().getName());
        }
        return result;
    }
}

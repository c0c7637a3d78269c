/*
 * A user profile held as a HashMap from the Key enum to untyped values. Each getter only casts
 * what is stored, so a missing key returns null and a value of another type throws
 * ClassCastException.
 */
package com.sytatec.au.recommendation.ds;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class User extends HashMap<User.Key, Object> {

    public enum Key {
        ID,
        NAME,
        GENDER,
        BIRTHDAY,
        VIDEOS,
        SEARCHES
    }

    public enum Gender {
        UNKNOWN,
        FEMALE,
        MALE
    }

    private static final long serialVersionUID = 1L;

    public String getString(Key key) {
        return (String) get(key);
    }

    public Gender getGender(Key key) {
        return (Gender) get(key);
    }

    public Date getDate(Key key) {
        return (Date) get(key);
    }

    /**
     * The generic cast is unchecked: element types surface only when entries are read.
     */
    public Map<String, Integer> getStringIntegerMap(Key key) {
        return (Map<String, Integer>) get(key);
    }

    public List<VideoMap> getVideoList(Key key) {
        return (List<VideoMap>) get(key);
    }

}

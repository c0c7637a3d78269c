/*
 * Lets any Encodable travel inside an Android Parcel as one JSON string. writeToParcel encodes the
 * payload, adds its class name under a reserved key and serializes the map. The Parcel
 * constructor, reached through CREATOR, parses that JSON, loads the named class, instantiates it
 * and lets it update itself from the map. Both ends must therefore agree on the key and on the
 * class being loadable.
 */
package com.sytatec.au.foundation.encodable;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Map;

import org.json.JSONException;

/**
 * This class provides an adapter to be used when passing a payload that implements
 * the {@link Encodable} interface to the Android Intent system
 *
 * @param <T> the type of the payload to encode/decode
 */
public class EncodableParcelable<T extends Encodable> implements Parcelable {

    public EncodableParcelable(T pData) {
        mData = pData;
        JsonFactory factory = new JsonFactory();
        mMapper = new ObjectMapper(factory);
    }

    /**
     * Raw-typed creator that Android looks up by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public EncodableParcelable createFromParcel(Parcel in) {
            return new EncodableParcelable(in);
        }

        public EncodableParcelable[] newArray(int size) {
            return new EncodableParcelable[size];
        }
    };

    @SuppressWarnings("unchecked")
    private EncodableParcelable(Parcel in) {
        JsonFactory factory = new JsonFactory();
        mMapper = new ObjectMapper(factory);
        TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {};
        String className = "unknown";
        try {
            Map<String, Object> o = mMapper.readValue(in.readString(), typeRef);

            // The stored class name drives reflection, so the string written by writeToParcel
            // decides the type rebuilt here.
            className = (String) o.get(CLASS_KEY);
            // Loads the class without initializing it, and asSubclass rejects any class that does
            // not implement Encodable.
            Class<? extends Encodable> type = Class.forName(className, false, EncodableParcelable.class.getClassLoader())
                    .asSubclass(Encodable.class);
            // Needs an accessible no-argument constructor. Any failure here or earlier is caught
            // below and leaves mData null.
            T decoded = (T) type.newInstance();
            decoded.updateFrom(o);
            mData = decoded;
        } catch (Exception e) {
            LogIncoming.e(className, "Failed read parcel data", e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pOut, int pFlags) {
        // The class name is put into the map returned by encode, so a payload field with the same
        // key would be overwritten.
        EncodedMap<String, Object> payload = mData.encode();
        payload.put(CLASS_KEY, mData.getClass().getName());
        try {
            // Serializes through EncodingUtils' shared mapper; mMapper is only used on the reading
            // side.
            String value = EncodingUtils.serialize(payload);
            pOut.writeString(value);
        } catch (JSONException e) {
            LogIncoming.e(mData.getClass().getName(), "Failed to write Encodable to JSON", e);
            // A null string keeps the parcel aligned for the reader, which then logs the failure.
            pOut.writeString(null);
        }
    }

    public T getData() {
        return mData;
    }

    private T mData;

    private static final String CLASS_KEY = "__class";

    private ObjectMapper mMapper;

    @Override
    public String toString() {
        return "EncodableParcelable [mData=" + mData + "]";
    }
}

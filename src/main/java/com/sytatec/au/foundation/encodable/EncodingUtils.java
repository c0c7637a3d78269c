package com.sytatec.au.foundation.encodable;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytatec.au.foundation.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Utilities class that provides helper methods when encoding/decoding
 */
public class EncodingUtils {

    /**
     * Throws if the key is absent or its value is not a Number. Accepts Integer or Long, since
     * Jackson parses small JSON integers as Integer.
     */
    public static long readLong(Map<String, Object> data, String key) {
        Number number = (Number) data.get(key);
        return number.longValue();
    }

    /**
     * Serializes an {@link Encodable} payload as a JSON string
     *
     * @param response the payload to serialize
     * @return the resulting JSON string
     * @throws JSONException if an error occurs during the parsing of the string
     */

    public static String serialize(Encodable response) throws JSONException {
        EncodedMap<String, Object> payload = response.encode();
        return serialize(payload);
    }

    /**
     * Configured once in the static block. Afterwards it is only used to read and write, which
     * Jackson allows from several threads.
     */
    private static ObjectMapper sMapper;

    static {
        JsonFactory factory = new JsonFactory();
        sMapper = new ObjectMapper(factory);
    }

    /**
     * Serializes an {@link EncodedMap} payload as a JSON string
     *
     * @param payload the payload to serialize
     * @return the resulting JSON string
     * @throws JSONException if an error occurs during the parsing of the string
     */
    public static String serialize(EncodedMap<String, ?> payload) throws JSONException {
        try {
            // EncodedMap carries @JsonSerialize, so this goes through EncodedMapJsonSerializer.
            return sMapper.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // Rethrown with the message only. The original exception is not attached as a cause.
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * @param serializedData a JSON formatted UTF-8 string
     * @param type           The type for which the objectMapper will create the object with the content of serializedData
     * @return the instantiated object
     */
    public static Encodable deserialize(String serializedData, Class<? extends Encodable> type) throws IOException, JsonParseException,
            JsonMappingException, InstantiationException, IllegalAccessException {
        // A null type keeps nested values as plain maps and lists.
        Map<String, Object> o = EncodingUtils.deserializeMap(serializedData, null);
        // type needs an accessible no-arg constructor.
        Encodable decoded = type.newInstance();
        decoded.updateFrom(o);
        return decoded;
    }

    /**
     * @param serializedData a JSON formatted UTF-8 string
     * @param type           optional type to deserialize each value of the map ! if null then nothing is done
     * @return the instantiated object
     */
    public static Map<String, Object> deserializeMap(String serializedData, Class<? extends Encodable> type) throws IOException, JsonParseException,
            JsonMappingException, InstantiationException, IllegalAccessException {
        TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
        };

        Map<String, Object> o = sMapper.readValue(serializedData, typeRef);

        if (type != null) {
            // Every top-level value must be a JSON object. For example, {"a":{..},"b":{..}}
            // becomes a and b mapped to filled instances of type. Replacing values of existing
            // keys is not a structural change, so calling put while iterating keySet is allowed.
            for (String key : o.keySet()) {
                Encodable decoded = type.newInstance();
                decoded.updateFrom((Map<String, Object>) o.get(key));
                o.put(key, decoded);
            }
        }
        return o;
    }

    /**
     * @param serializedData a JSON formatted UTF-8 string
     * @param type           The type for which the objectMapper will create the object with the content of serializedData

     * @return the instantiated object
     */
    @SuppressWarnings("unchecked")
    public static Encodable deserialize(InputStream serializedData, Class<? extends Encodable> type) throws IOException, JsonParseException,
            JsonMappingException, InstantiationException, IllegalAccessException {
        TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
        };

        Map<String, Object> o = sMapper.readValue(serializedData, typeRef);

        Encodable decoded = type.newInstance();
        decoded.updateFrom(o);
        return decoded;
    }

    public static boolean getBool(Map<String, Object> data, String key) {
        // An absent key gives false. A present value must be a non-null Boolean.
        return data.containsKey(key) ? ((Boolean) data.get(key)).booleanValue() : false;
    }

    public static Pair<Long, Long> getPair(Map<String, Object> data, String key) {
        // A pair is a two-element JSON array, as putPair writes it. For example, [3, 7] gives (3L,
        // 7L). An absent key returns null.
        List<Number> pair = (List) data.get(key);

        if (pair == null) {
            return null;
        }

        long first = pair.get(0).longValue();
        long second = pair.get(1).longValue();

        return new Pair<>(first, second);
    }

    public static void putPair(Pair<?, ?> pair, Map<String, Object> data, String key) {
        // A null pair leaves the map unchanged, including any old value under key.
        if (pair != null) {
            List<Object> pairData = new ArrayList<>();
            // Elements are stored as they are. getPair reads them back only if both are Numbers.
            pairData.add(pair.first);
            pairData.add(pair.second);
            data.put(key, pairData);
        }
    }

}

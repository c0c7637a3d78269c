/*
 * Writes an EncodedMap as a JSON object by walking its entries and choosing a writer by each
 * value's runtime type. Nested EncodedMaps, plain maps and Encodables each recurse into
 * writeFields, producing nested objects. Any type outside the supported set throws
 * IllegalArgumentException partway through, leaving the generator mid-object.
 */
package com.sytatec.au.foundation.encodable;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class EncodedMapJsonSerializer extends JsonSerializer<EncodedMap<String, Object>> {

    @Override
    public void serialize(EncodedMap<String, Object> payloadMap, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        writeFields(payloadMap, jsonGenerator);
        jsonGenerator.writeEndObject();
    }

    private void writeFields(EncodedMap<String, Object> payloadMap, JsonGenerator jsonGenerator) throws IOException, JsonGenerationException {
        // Entries whose value is null are omitted entirely rather than written as JSON null.
        for (String key : payloadMap.keySet()) {
            Object value = payloadMap.get(key);
            if (value != null) {
                if (value instanceof String) {
                    jsonGenerator.writeStringField(key, (String) value);
                    continue;
                }
                if (value instanceof RawString) {
                    // This will write the string as is, as the value of the key.
                    // There is no check on the content of the string, so it
                    // should be a valid JSON content
                    jsonGenerator.writeFieldName(key);
                    // The string goes into the output untouched, so {"a":1} appears as a nested
                    // object, not as a quoted string.
                    jsonGenerator.writeRawValue(((RawString) value).getString());
                    continue;
                }
                if (value instanceof Integer) {
                    jsonGenerator.writeNumberField(key, (Integer) value);
                    continue;
                }
                if (value instanceof Long) {
                    jsonGenerator.writeNumberField(key, (Long) value);
                    continue;
                }
                if (value instanceof Double) {
                    jsonGenerator.writeNumberField(key, (Double) value);
                    continue;
                }
                if (value instanceof Boolean) {
                    jsonGenerator.writeBooleanField(key, (Boolean) value);
                    continue;
                }
                // Must come before the Map check: EncodedMap is a HashMap, and this branch
                // recurses without copying it.
                if (value instanceof EncodedMap) {
                    jsonGenerator.writeObjectFieldStart(key);
                    writeFields((EncodedMap) value, jsonGenerator);
                    jsonGenerator.writeEndObject();
                    continue;
                }
                // The first element decides how the whole list is written, and later elements are
                // cast to that kind. An empty list writes [].
                if (value instanceof List) {
                    jsonGenerator.writeArrayFieldStart(key);
                    List<?> list = (List<?>) value;
                    if (!list.isEmpty()) {
                        if (list.get(0) instanceof Number) {
                            List<Number> vlist = (List<Number>) value;
                            for (Number i : vlist) {
                                // Float and Double keep fractions, so 1.5f writes 1.5; any other
                                // Number goes through longValue, so Integer 5 writes 5.
                                if (i instanceof Double || i instanceof Float) {
                                    jsonGenerator.writeNumber(i.doubleValue());
                                } else {
                                    jsonGenerator.writeNumber(i.longValue());
                                }
                            }
                        } else if (list.get(0) instanceof String) {
                            List<String> vlist = (List<String>) value;
                            for (String i : vlist) {
                                jsonGenerator.writeString(i);
                            }
                        } else {
                            // Lists of nested maps or Encodables are rejected here even though
                            // those types are accepted as direct values.
                            throw new IllegalArgumentException("Unsupported list type: " + list.get(0).getClass().getName());
                        }
                    }
                    jsonGenerator.writeEndArray();
                    continue;
                }
                if (value instanceof Map) {
                    jsonGenerator.writeObjectFieldStart(key);
                    // TODO: Hack. Needs to write a fully generic serializer here instead of this workaround.
                    Map<String, Object> map = (Map<String, Object>) value;
                    // Copies the plain map into an EncodedMap only so writeFields can recurse into
                    // it; each value is then checked by the same rules.
                    EncodedMap<String, Object> encodable = new EncodedMap<>(map);
                    writeFields(encodable, jsonGenerator);
                    jsonGenerator.writeEndObject();
                    continue;
                }
                if (value instanceof Encodable) {
                    jsonGenerator.writeObjectFieldStart(key);
                    // TODO: Hack. Needs to write a fully generic serializer here instead of this workaround.
                    EncodedMap<String, Object> map = ((Encodable) value).encode();
                    writeFields(map, jsonGenerator);
                    jsonGenerator.writeEndObject();
                    continue;
                }
                // Types with no branch fail, including a Float or Short stored directly as a
                // value, since only Integer, Long and Double are matched.
                throw new IllegalArgumentException("Serialization of type " + value.getClass().getName() + " is not supported");
            }
        }
    }
}

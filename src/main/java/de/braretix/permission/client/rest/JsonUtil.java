package de.braretix.permission.client.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Streams;

import java.util.Objects;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers for reading loosely typed JSON responses where a field may be absent, null, a
 * scalar or an array.
 */
public final class JsonUtil
{
    private JsonUtil()
    {
    }

    /**
     * Converts a JSON array (or just a single value) to a stream of strings. If
     * some values in the array are not strings, they are converted with
     * <code>valueToString(JsonNode)</code>.
     *
     * The node may also be missing (if the response does not contain the
     * element) or null (if the element is present but is the JSON null value).
     *
     * @param data
     *            the array or single value to convert
     * @return a stream of strings: Empty if element is <code>null</code>, one
     *         element if it is a scalar and more elements if it is an array.
     */
    public static Stream<String> stringArrayLikeAsStream(@Nullable final JsonNode data)
    {
        // Nested arrays, objects and JSON nulls inside the array map to null and are dropped here,
        // so the stream may hold fewer entries than the array.
        return arrayLikeAsStream(data).map(JsonUtil::valueToString).filter(Objects::nonNull);
    }

    /**
     * Convert a JSON value node to string by using its string representation.
     *
     * @param data
     *            the JSON value
     * @return the string, but {@code null} if {@code data} is not a value node
     *         (e.g. an array) or is a JSON null value
     */
    @Nullable
    public static String valueToString(@Nullable final JsonNode data)
    {
        // Arrays and objects are not value nodes, so nested structures give null instead of their
        // text form.
        if ((data == null) || !data.isValueNode() || data.isNull())
        {
            return null;
        }
        // Numbers and booleans come back as their text, so a JSON 5 and "5" both give "5".
        return data.asText();
    }

    /**
     * Converts a JSON array (or just a single value) to a stream of element
     * JsonNodes.
     *
     * The node may also be missing (if the response does not contain the
     * element) or null (if the element is present but is the JSON null value).
     *
     * @param data
     *            the array or single value to convert
     * @return a stream of elements: Empty if element is <code>null</code>, one
     *         element if it is a scalar and more elements if it is an array.
     */
    public static Stream<JsonNode> arrayLikeAsStream(@Nullable final JsonNode data)
    {
        if (data == null)
        {
            return Stream.of();
        }
        // A JSON null node is not an array, so it falls through and becomes a one-element stream;
        // string callers then filter it out.
        if (data.isArray())
        {
            return Streams.stream(data);
        }
        return Stream.of(data);
    }
}

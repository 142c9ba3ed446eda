/*
 * Checks how JsonUtil.stringArrayLikeAsStream reads a node: a missing field (null from get) and a
 * JSON null give no strings, a scalar gives its text, and an array gives its scalar elements.
 */
package de.braretix.permission.client.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class JsonUtilTest
{
    @Test
    void stringArrayLikeAsStreamReadsMissingNullScalarAndArray()
            throws Exception
    {
        final JsonNode node= new ObjectMapper()
                .readTree("{\"null\":null,\"scalar\":5,\"array\":[\"a\",[\"b\"],{\"c\":1},null,true]}");
        assertEquals(List.of(), JsonUtil.stringArrayLikeAsStream(node.get("missing")).toList());
        assertEquals(List.of(), JsonUtil.stringArrayLikeAsStream(node.get("null")).toList());
        assertEquals(List.of("5"), JsonUtil.stringArrayLikeAsStream(node.get("scalar")).toList());
        // The nested array, the object and the null inside the array are dropped, while true
        // becomes the text "true".
        assertEquals(List.of("a", "true"), JsonUtil.stringArrayLikeAsStream(node.get("array")).toList());
    }
}

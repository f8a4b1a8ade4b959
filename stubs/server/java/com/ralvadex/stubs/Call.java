/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * One request as a handler sees it: its fields, the signed-in user, and the answer it builds.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A decoded request: form fields from the query or body plus the {@code {field}} path segments,
 * and, for SESSION requests, the caller's e-mail. Handlers answer through {@link #answer()}.
 */
final class Call {
    final String method;
    final String path;
    final Map<String, String> fields;
    private final ObjectNode answer = StubServer.JSON.createObjectNode();
    /** Bytes to send as they are instead of the JSON answer (file streams). */
    byte[] rawBody;
    /** The signed-in user (lower case) for SESSION requests, else null. */
    String user;
    /** The token id of the session the request was signed with. */
    String tokenId;

    Call(String method, String path, Map<String, String> fields) {
        this.method = method;
        this.path = path;
        this.fields = fields;
    }

    ObjectNode answer() {
        return answer;
    }

    boolean has(String name) {
        String value = fields.get(name);
        return value != null && !value.trim().isEmpty();
    }

    /** The trimmed field, or null when absent or blank. */
    String get(String name) {
        return has(name) ? fields.get(name).trim() : null;
    }

    String require(String name, ApiError error) {
        String value = get(name);
        if (value == null) {
            throw error;
        }
        return value;
    }

    /** A lower-case e-mail field; fails with the error when absent or not an e-mail address. */
    String email(String name, ApiError error) {
        String value = get(name);
        if (value == null || !isEmail(value)) {
            throw error;
        }
        return value.toLowerCase(Locale.ROOT);
    }

    long getLong(String name, long defaultValue) {
        String value = get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw ApiError.INVALID_REQUEST;
        }
    }

    boolean getBoolean(String name) {
        String value = get(name);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** A field that carries JSON text (lists, maps and nested models), or null when absent. */
    JsonNode json(String name, ApiError error) {
        String value = get(name);
        if (value == null) {
            return null;
        }
        try {
            return StubServer.JSON.readTree(value);
        } catch (Exception e) {
            throw error;
        }
    }

    /** A JSON list of strings, as sent for key_ids or guests; empty when absent. */
    List<String> stringList(String name, ApiError error) {
        List<String> list = new ArrayList<>();
        JsonNode node = json(name, error);
        if (node == null) {
            return list;
        }
        if (!node.isArray()) {
            throw error;
        }
        for (JsonNode item : node) {
            list.add(item.asText());
        }
        return list;
    }

    static boolean isEmail(String value) {
        return value != null && value.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    }

    static ArrayNode array() {
        return StubServer.JSON.createArrayNode();
    }
}

/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * Licences, stored verbatim, and the key requests (solicitations) and replies between two users.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvadex.stubs.StubServer.Auth;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Licence, solicitation and reply endpoints under {@code /licenses}.
 */
final class LicenseService {
    private final StubServer server;
    private final Map<String, ObjectNode> licenses = new LinkedHashMap<>();
    private final Map<String, ObjectNode> solicitations = new LinkedHashMap<>();
    private final Map<String, ObjectNode> replies = new LinkedHashMap<>();

    LicenseService(StubServer server) {
        this.server = server;
        server.route("POST", "/licenses", Auth.SESSION, this::upload);
        server.route("GET", "/licenses", Auth.SESSION, this::query);
        server.route("POST", "/licenses/solicitations", Auth.SESSION, this::solicit);
        server.route("GET", "/licenses/solicitations", Auth.SESSION, c -> queryParties(c, solicitations, "solicitation_id"));
        server.route("POST", "/licenses/replies", Auth.SESSION, this::reply);
        server.route("GET", "/licenses/replies", Auth.SESSION, c -> queryParties(c, replies, "reply_id"));
    }

    List<JsonNode> all() {
        List<JsonNode> copies = new ArrayList<>();
        for (ObjectNode info : licenses.values()) {
            copies.add(info.deepCopy());
        }
        return copies;
    }

    private static String lower(String text) {
        return text == null ? null : text.trim().toLowerCase(Locale.ROOT);
    }

    /** A LicenseInfo sent as JSON; it must name its resource and recipient, and the caller as creator. */
    private static ObjectNode licenseInfo(JsonNode node, String creator) {
        if (node == null || !node.isObject() || !node.hasNonNull("resource_id") || !node.hasNonNull("recipient")
                || !node.hasNonNull("data")) {
            throw ApiError.INVALID_LICENSE;
        }
        if (node.hasNonNull("creator") && !creator.equalsIgnoreCase(node.get("creator").asText())) {
            throw ApiError.INVALID_CREATOR;
        }
        return (ObjectNode) node.deepCopy();
    }

    /** Stores a licence as it was sent, under its own license_id, or a new one when it has none or it is taken. */
    private String store(ObjectNode info) {
        String own = info.path("license_id").asText("");
        String id = own.isEmpty() || licenses.containsKey(own) ? StubCrypto.timeUuid() : own;
        info.put("license_id", id);
        licenses.put(id, info);
        return id;
    }

    private void upload(Call c) {
        JsonNode list = c.json("licenses", ApiError.INVALID_LICENSE);
        if (list == null || !list.isArray() || list.size() == 0) {
            throw ApiError.INVALID_LICENSE;
        }
        List<ObjectNode> checked = new ArrayList<>();
        for (JsonNode node : list) {
            checked.add(licenseInfo(node, c.user));
        }
        ArrayNode ids = c.answer().putArray("license_ids");
        for (ObjectNode info : checked) {
            ids.add(store(info));
        }
    }

    /** The licences of a resource that the caller created or received, optionally for one creator or recipient. */
    private void query(Call c) {
        String type = c.require("resource_type", ApiError.INVALID_REQUEST);
        String resourceId = c.require("resource_id", ApiError.INVALID_REQUEST);
        String creator = lower(c.get("creator"));
        String recipient = lower(c.get("recipient"));
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode info : licenses.values()) {
            String licCreator = lower(info.path("creator").asText());
            String licRecipient = lower(info.path("recipient").asText());
            if (resourceId.equals(info.path("resource_id").asText()) && type.equalsIgnoreCase(info.path("resource_type").asText())
                    && (creator == null || creator.equals(licCreator)) && (recipient == null || recipient.equals(licRecipient))
                    && (c.user.equals(licCreator) || c.user.equals(licRecipient))) {
                list.add(info);
            }
        }
        StubServer.page(c, list, "license_id");
    }

    private void solicit(Call c) {
        String approver = c.email("approver", ApiError.INVALID_REQUEST);
        if (server.accounts.user(approver) == null) {
            throw ApiError.USER_NOT_FOUND;
        }
        JsonNode license = c.json("license", ApiError.INVALID_LICENSE);
        if (license == null || !license.isObject()) {
            throw ApiError.INVALID_LICENSE;
        }
        String resourceName = license.hasNonNull("resource_name") ? license.get("resource_name").asText()
                : license.path("data").path("resourceName").asText(null);
        ObjectNode solicitation = StubServer.JSON.createObjectNode().put("solicitation_id", StubCrypto.timeUuid())
                .put("solicitor", c.user).put("approver", approver).put("sent_at", System.currentTimeMillis())
                .put("license", c.get("license"))
                .put("resource_type", c.has("resource_type") ? c.get("resource_type") : license.path("resource_type").asText(null))
                .put("resource_id", c.has("resource_id") ? c.get("resource_id") : license.path("resource_id").asText(null))
                .put("resource_name", resourceName).put("access_rights", c.get("access_rights"));
        solicitations.put(solicitation.get("solicitation_id").asText(), solicitation);
        c.answer().put("solicitation_id", solicitation.get("solicitation_id").asText()).put("resource_name", resourceName);
    }

    /** The approver's answer; an accepted one carries the solicitor's new licence, which becomes queryable. */
    private void reply(Call c) {
        ObjectNode solicitation = solicitations.get(lower(c.require("solicitation_id", ApiError.INVALID_REQUEST)));
        if (solicitation == null) {
            throw ApiError.SOLICITATION_NOT_FOUND;
        }
        String solicitor = solicitation.path("solicitor").asText();
        if (!c.user.equals(solicitation.path("approver").asText())) {
            throw ApiError.PERMISSION_DENIED;
        }
        String result = c.require("result", ApiError.INVALID_REPLY).toLowerCase(Locale.ROOT);
        if (!"accepted".equals(result) && !"rejected".equals(result)) {
            throw ApiError.INVALID_REPLY;
        }
        ObjectNode reply = StubServer.JSON.createObjectNode().put("reply_id", StubCrypto.timeUuid()).put("result", result);
        for (String field : new String[] {"solicitation_id", "solicitor", "approver"}) {
            reply.set(field, solicitation.get(field));
        }
        reply.put("sent_at", System.currentTimeMillis());
        for (String field : new String[] {"resource_type", "resource_id", "resource_name", "access_rights"}) {
            reply.set(field, solicitation.get(field));
        }
        if ("accepted".equals(result)) {
            ObjectNode license = licenseInfo(c.json("license", ApiError.INVALID_LICENSE), c.user);
            if (!solicitor.equalsIgnoreCase(license.path("recipient").asText())) {
                throw ApiError.INVALID_LICENSE;
            }
            reply.put("license", c.get("license")).put("license_id", store(license));
            c.answer().put("license_id", reply.get("license_id").asText());
        }
        replies.put(reply.get("reply_id").asText(), reply);
        c.answer().put("reply_id", reply.get("reply_id").asText());
    }

    /** Solicitations or replies the caller takes part in, optionally for one solicitor or approver. */
    private void queryParties(Call c, Map<String, ObjectNode> items, String cursorField) {
        String solicitor = lower(c.get("solicitor"));
        String approver = lower(c.get("approver"));
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode item : items.values()) {
            String itemSolicitor = item.path("solicitor").asText();
            String itemApprover = item.path("approver").asText();
            if ((solicitor == null || solicitor.equals(itemSolicitor)) && (approver == null || approver.equals(itemApprover))
                    && (c.user.equals(itemSolicitor) || c.user.equals(itemApprover))) {
                list.add(item);
            }
        }
        StubServer.page(c, list, cursorField);
    }
}

/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * Groups, their members, and each group's chat messages, pushed to the members' devices.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvadex.stubs.AccountService.User;
import com.ralvadex.stubs.StubServer.Auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Group, member and chat endpoints.
 */
final class GroupService {

    static final class Group {
        final String id = StubCrypto.timeUuid();
        final long createdAt = System.currentTimeMillis();
        String type;
        String owner;
        String name;
        String avatar;
        String description;
        String parentId;
        String createdBy;
        long modifiedAt = createdAt;
        String modifiedBy;
        /** Members by e-mail, with role "admin" or "member" and when they were last changed. */
        final Map<String, String> members = new TreeMap<>();
        final Map<String, Long> memberModifiedAt = new HashMap<>();
        final List<ObjectNode> messages = new ArrayList<>();
        final Map<String, String> userStatus = new HashMap<>();

        void touch(String user) {
            modifiedAt = System.currentTimeMillis();
            modifiedBy = user;
        }
    }

    private final StubServer server;
    private final Map<String, Group> groups = new LinkedHashMap<>();

    GroupService(StubServer server) {
        this.server = server;
        server.route("POST", "/groups", Auth.SESSION, this::create);
        server.route("GET", "/groups", Auth.SESSION, this::query);
        server.route("PUT", "/groups/{group_id}", Auth.SESSION, this::update);
        server.route("POST", "/groups/{group_id}/members", Auth.SESSION, this::addMembers);
        server.route("GET", "/groups/{group_id}/members", Auth.SESSION, this::queryMembers);
        server.route("POST", "/chat/{group_id}", Auth.SESSION, this::send);
        server.route("GET", "/chat/{group_id}", Auth.SESSION, this::queryMessages);
        server.route("GET", "/chat/{group_id}/status", Auth.SESSION, this::status);
        server.route("PUT", "/chat/{group_id}/status", Auth.SESSION, this::updateStatus);
    }

    String createGroup(String type, String owner, String name, String avatar, String creator, Map<String, String> members) {
        Group group = new Group();
        group.type = type;
        group.owner = owner;
        group.name = name;
        group.avatar = avatar;
        group.createdBy = creator;
        group.modifiedBy = creator;
        members.forEach((email, role) -> setMember(group, email.toLowerCase(Locale.ROOT), role));
        group.members.putIfAbsent(creator, "admin");
        groups.put(group.id, group);
        return group.id;
    }

    /** The group, when the user is one of its members. */
    Group requireMember(String groupId, String user) {
        Group group = find(groupId);
        if (!group.members.containsKey(user)) {
            throw ApiError.PERMISSION_DENIED;
        }
        return group;
    }

    List<String> groupIdsOf(String user) {
        List<String> ids = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.members.containsKey(user)) {
                ids.add(group.id);
            }
        }
        return ids;
    }

    private Group find(String groupId) {
        Group group = groupId == null ? null : groups.get(groupId.toLowerCase(Locale.ROOT));
        if (group == null) {
            throw ApiError.GROUP_NOT_FOUND;
        }
        return group;
    }

    private Group requireAdmin(String groupId, String user) {
        Group group = requireMember(groupId, user);
        if (!"admin".equals(group.members.get(user))) {
            throw ApiError.PERMISSION_DENIED;
        }
        return group;
    }

    /** Members may see their groups; users of an account may see its company groups. */
    private boolean visible(Group group, String user) {
        User caller = server.accounts.user(user);
        return group.members.containsKey(user) || ("account".equals(group.type) && group.owner.equals(caller.account));
    }

    private static void setMember(Group group, String email, String role) {
        if (!Call.isEmail(email) || !("member".equals(role) || "admin".equals(role))) {
            throw ApiError.INVALID_GROUP_MEMBERS;
        }
        group.members.put(email, role);
        group.memberModifiedAt.put(email, System.currentTimeMillis());
    }

    /** A personal group of the caller, or a company group of the caller's account (admins only). */
    private void create(Call c) {
        String type = c.require("group_type", ApiError.INVALID_GROUP_TYPE).toLowerCase(Locale.ROOT);
        String name = c.require("group_name", ApiError.INVALID_REQUEST);
        String owner = c.has("group_owner") ? c.get("group_owner").toLowerCase(Locale.ROOT) : c.user;
        if ("personal".equals(type)) {
            if (!owner.equals(c.user)) {
                throw ApiError.INVALID_GROUP_OWNER;
            }
        } else if ("account".equals(type)) {
            User caller = server.accounts.user(c.user);
            if (!owner.equals(caller.account) || "default".equals(owner) || "member".equals(caller.role)) {
                throw ApiError.PERMISSION_DENIED;
            }
        } else {
            throw ApiError.INVALID_GROUP_TYPE;
        }
        String id = createGroup(type, owner, name, c.get("avatar"), c.user, Collections.emptyMap());
        Group group = groups.get(id);
        group.description = c.get("description");
        if (c.has("parent_id")) {
            group.parentId = find(c.get("parent_id")).id;
        }
        c.answer().put("group_id", id);
    }

    private ObjectNode info(Group group, String user) {
        ObjectNode node = StubServer.JSON.createObjectNode().put("group_id", group.id).put("group_type", group.type)
                .put("group_owner", group.owner).put("group_name", group.name).put("created_at", group.createdAt)
                .put("created_by", group.createdBy).put("last_modified_at", group.modifiedAt)
                .put("last_modified_by", group.modifiedBy);
        if (group.members.containsKey(user)) {
            node.put("role", group.members.get(user));
        }
        if (group.avatar != null) {
            node.put("avatar", group.avatar);
        }
        if (group.description != null) {
            node.put("description", group.description);
        }
        if (group.parentId != null) {
            node.put("parent_group_id", group.parentId).put("parent_group_name", groups.get(group.parentId).name);
        }
        ObjectNode subGroups = node.putObject("sub_groups");
        for (Group sub : groups.values()) {
            if (group.id.equals(sub.parentId)) {
                subGroups.put(sub.id, sub.name);
            }
        }
        return node;
    }

    /** The caller's groups, or with group_type/group_owner the company groups of an account. */
    private void query(Call c) {
        String type = c.get("group_type");
        String owner = c.get("group_owner");
        List<ObjectNode> list = new ArrayList<>();
        for (Group group : groups.values()) {
            if ((type == null || type.equalsIgnoreCase(group.type)) && (owner == null || owner.equalsIgnoreCase(group.owner))
                    && (group.members.containsKey(c.user) || (type != null && visible(group, c.user)))) {
                list.add(info(group, c.user));
            }
        }
        StubServer.page(c, list, "group_id");
    }

    private void update(Call c) {
        Group group = requireAdmin(c.get("group_id"), c.user);
        if (c.has("group_name")) {
            group.name = c.get("group_name");
        }
        if (c.has("avatar")) {
            group.avatar = c.get("avatar");
        }
        if (c.has("group_description")) {
            group.description = c.get("group_description");
        }
        if (c.has("parent_group_id")) {
            group.parentId = find(c.get("parent_group_id")).id;
        }
        group.touch(c.user);
    }

    private void addMembers(Call c) {
        Group group = requireAdmin(c.get("group_id"), c.user);
        JsonNode members = c.json("members", ApiError.INVALID_GROUP_MEMBERS);
        if (members == null || !members.isObject() || members.size() == 0) {
            throw ApiError.INVALID_GROUP_MEMBERS;
        }
        Iterator<Map.Entry<String, JsonNode>> entries = members.fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> entry = entries.next();
            setMember(group, entry.getKey().trim().toLowerCase(Locale.ROOT), entry.getValue().asText().toLowerCase(Locale.ROOT));
        }
        group.touch(c.user);
    }

    private void queryMembers(Call c) {
        Group group = find(c.get("group_id"));
        if (!visible(group, c.user)) {
            throw ApiError.PERMISSION_DENIED;
        }
        List<ObjectNode> list = new ArrayList<>();
        group.members.forEach((email, role) -> {
            User user = server.accounts.user(email);
            list.add(StubServer.JSON.createObjectNode().put("group_id", group.id).put("group_name", group.name)
                    .put("email", email).put("role", role).put("name", user != null && user.name != null ? user.name : email)
                    .put("last_modified_at", group.memberModifiedAt.getOrDefault(email, group.createdAt))
                    .put("last_modified_by", group.createdBy));
        });
        StubServer.page(c, list, "email");
    }

    /** Stores the messages (a resent client_msg_id is kept once) and pushes each to the members. */
    private void send(Call c) {
        Group group = requireMember(c.get("group_id"), c.user);
        JsonNode messages = c.json("messages", ApiError.INVALID_REQUEST);
        if (messages == null || !messages.isArray() || messages.size() == 0) {
            throw ApiError.INVALID_REQUEST;
        }
        ArrayNode statuses = c.answer().putArray("statuses");
        for (JsonNode message : messages) {
            String clientId = firstText(message, "msg_id", "messageId", "client_msg_id");
            String keyId = firstText(message, "key_id", "keyId");
            JsonNode data = message.get("data");
            if (data == null || data.isNull()) {
                throw ApiError.INVALID_REQUEST;
            }
            if (clientId == null || findByClientId(group, clientId, c.user) == null) {
                ObjectNode stored = StubServer.JSON.createObjectNode().put("msg_id", StubCrypto.timeUuid())
                        .put("client_msg_id", clientId).put("group_id", group.id).put("group_type", group.type)
                        .put("msg_type", "user").put("sender", c.user).put("key_id", keyId)
                        .put("data", data.isTextual() ? data.asText() : data.toString())
                        .put("timestamp", System.currentTimeMillis());
                stored.putArray("delivered_to").add(c.user);
                stored.putArray("read_by").add(c.user);
                group.messages.add(stored);
                pushToMembers(group, stored);
            }
            statuses.add(0);
        }
        c.answer().put("sent", statuses.size());
    }

    private static String firstText(JsonNode node, String... names) {
        for (String name : names) {
            if (node.hasNonNull(name) && !node.get(name).asText().isEmpty()) {
                return node.get(name).asText();
            }
        }
        return null;
    }

    private static ObjectNode findByClientId(Group group, String clientId, String sender) {
        for (ObjectNode message : group.messages) {
            if (clientId.equals(message.path("client_msg_id").asText()) && sender.equals(message.path("sender").asText())) {
                return message;
            }
        }
        return null;
    }

    /**
     * The FCM data of a new message, its text fields as ChatMessageInfo.fromMap reads them, to
     * every member's devices: the sender's too, so that their other devices fetch it.
     */
    private void pushToMembers(Group group, ObjectNode message) {
        Map<String, String> data = new LinkedHashMap<>();
        message.fields().forEachRemaining(field -> {
            if (field.getValue().isValueNode() && !field.getValue().isNull()) {
                data.put(field.getKey(), field.getValue().asText());
            }
        });
        for (String member : group.members.keySet()) {
            server.accounts.push(member, data);
        }
    }

    /** Messages newer than {@code bound} (a msg_id), newest first; they count as delivered to the caller. */
    private void queryMessages(Call c) {
        Group group = requireMember(c.get("group_id"), c.user);
        String bound = c.get("bound");
        List<ObjectNode> newer = new ArrayList<>();
        for (ObjectNode message : group.messages) {
            if (bound != null && bound.equalsIgnoreCase(message.path("msg_id").asText())) {
                newer.clear();
            } else {
                newer.add(0, message);
            }
        }
        StubServer.page(c, newer, "msg_id");
        for (JsonNode message : c.answer().withArray("list")) {
            mark((ObjectNode) message, "delivered_to", c.user);
        }
    }

    private static void mark(ObjectNode message, String list, String user) {
        for (JsonNode entry : message.withArray(list)) {
            if (entry.asText().equals(user)) {
                return;
            }
        }
        message.withArray(list).add(user);
    }

    private void status(Call c) {
        Group group = requireMember(c.get("group_id"), c.user);
        int unread = 0;
        for (ObjectNode message : group.messages) {
            boolean read = false;
            for (JsonNode reader : message.withArray("read_by")) {
                read |= reader.asText().equals(c.user);
            }
            unread += read ? 0 : 1;
        }
        c.answer().put("new_messages", unread);
        if (group.userStatus.containsKey(c.user)) {
            c.answer().put("user_status", group.userStatus.get(c.user));
        }
    }

    private void updateStatus(Call c) {
        Group group = requireMember(c.get("group_id"), c.user);
        List<String> read = c.stringList("read_msg_ids", ApiError.INVALID_REQUEST);
        if (read.isEmpty() && !c.has("user_status")) {
            throw ApiError.INVALID_REQUEST;
        }
        for (ObjectNode message : group.messages) {
            if (read.contains(message.path("msg_id").asText())) {
                mark(message, "delivered_to", c.user);
                mark(message, "read_by", c.user);
            }
        }
        if (c.has("user_status")) {
            group.userStatus.put(c.user, c.get("user_status"));
        }
    }
}

/*
 * Part of the stand-in for the app's REST web service, used by tests and the start command.
 * Uploaded files in slices, their access keys, and the stream codes of shared links.
 */
package com.ralvadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvadex.stubs.StubServer.Auth;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * File endpoints under {@code /files}. The service never reads the content: slices and access
 * keys are encrypted by the app.
 */
final class FileService {

    private static final class StoredFile {
        final String id = StubCrypto.timeUuid();
        final long createdAt = System.currentTimeMillis();
        String owner;
        String name;
        long size;
        long numSlices;
        String digestType;
        String digest;
        boolean committed;
        Long lastSliceAt;
        final Map<Long, byte[]> slices = new TreeMap<>();
        final List<ObjectNode> accessKeys = new ArrayList<>();
        final Set<String> streamCodes = new HashSet<>();
    }

    private final StubServer server;
    private final Map<String, StoredFile> files = new HashMap<>();

    FileService(StubServer server) {
        this.server = server;
        server.route("POST", "/files", Auth.SESSION, this::create);
        server.route("PUT", "/files/{file_id}", Auth.SESSION, this::modify);
        server.route("POST", "/files/{file_id}/slices/{slice}", Auth.SESSION, this::uploadSlice);
        server.route("GET", "/files/{file_id}/slices/{slice}", Auth.SESSION, this::getSlice);
        server.route("GET", "/files/{file_id}/code", Auth.SESSION, this::streamCode);
        server.route("POST", "/files/{file_id}/pull", Auth.SESSION, this::pull);
        server.route("GET", "/files/{file_id}/access_keys", Auth.SESSION,
                c -> StubServer.page(c, readable(c).accessKeys, "key_id"));
        server.route("GET", "/files/{file_id}/stream/{stream_code}/{file_name}/{resource_key_protected}", Auth.NONE, this::stream);
    }

    private StoredFile find(Call c) {
        String id = c.get("file_id");
        StoredFile file = id == null ? null : files.get(id.toLowerCase(Locale.ROOT));
        if (file == null) {
            throw ApiError.FILE_NOT_FOUND;
        }
        return file;
    }

    private StoredFile owned(Call c) {
        StoredFile file = find(c);
        if (!file.owner.equals(c.user)) {
            throw ApiError.PERMISSION_DENIED;
        }
        return file;
    }

    /** The file, when the caller owns it or is a member of a group one of its access keys names. */
    private StoredFile readable(Call c) {
        StoredFile file = find(c);
        if (file.owner.equals(c.user)) {
            return file;
        }
        List<String> groups = server.groups.groupIdsOf(c.user);
        for (ObjectNode key : file.accessKeys) {
            if ("group".equalsIgnoreCase(key.path("resource_type").asText()) && groups.contains(key.path("resource_id").asText())) {
                return file;
            }
        }
        throw ApiError.PERMISSION_DENIED;
    }

    private static byte[] data(Call c) {
        byte[] data = StubCrypto.fromBase64(c.require("data", ApiError.INVALID_REQUEST));
        if (data == null) {
            throw ApiError.INVALID_REQUEST;
        }
        return data;
    }

    /** Creates a file; a single slice sent along as {@code data} commits it at once. */
    private void create(Call c) {
        StoredFile file = new StoredFile();
        file.owner = c.user;
        file.name = c.require("file_name", ApiError.INVALID_REQUEST);
        file.size = c.getLong("file_size", 0);
        file.numSlices = c.getLong("num_slices", 1);
        file.digestType = c.get("original_digest_type");
        file.digest = c.get("original_digest");
        if (file.numSlices < 1) {
            throw ApiError.INVALID_FILE_SLICE_COUNT;
        }
        JsonNode accessKey = c.json("access_key", ApiError.INVALID_REQUEST);
        if (accessKey != null) {
            if (!accessKey.isObject()) {
                throw ApiError.INVALID_REQUEST;
            }
            file.accessKeys.add(((ObjectNode) accessKey.deepCopy()).put("file_id", file.id)
                    .put("created_at", System.currentTimeMillis()).put("created_by", c.user));
        }
        if (c.has("data")) {
            if (file.numSlices != 1) {
                throw ApiError.INVALID_FILE_SLICE_COUNT;
            }
            file.slices.put(0L, data(c));
            file.lastSliceAt = System.currentTimeMillis();
            file.committed = true;
        }
        files.put(file.id, file);
        c.answer().put("file_id", file.id);
    }

    private void uploadSlice(Call c) {
        StoredFile file = owned(c);
        long slice = c.getLong("slice", -1);
        if (file.committed) {
            throw ApiError.FILE_COMMITTED;
        }
        if (slice < 0 || slice >= file.numSlices) {
            throw ApiError.INVALID_FILE_SLICE;
        }
        file.slices.put(slice, data(c));
        file.lastSliceAt = System.currentTimeMillis();
    }

    private void modify(Call c) {
        StoredFile file = owned(c);
        if (c.has("file_name")) {
            file.name = c.get("file_name");
        }
        if (c.has("original_digest")) {
            file.digestType = c.get("original_digest_type");
            file.digest = c.get("original_digest");
        }
        if (c.getBoolean("commit")) {
            if (file.slices.size() != file.numSlices) {
                throw ApiError.INVALID_FILE_SLICE_COUNT;
            }
            file.committed = true;
        }
    }

    private void streamCode(Call c) {
        StoredFile file = owned(c);
        if (!file.committed) {
            throw ApiError.FILE_NOT_COMMITTED;
        }
        String code = StubCrypto.base64(StubCrypto.randomBytes(24)).replace('+', '-').replace('/', '_');
        file.streamCodes.add(code);
        c.answer().put("stream_code", code);
    }

    private void pull(Call c) {
        StoredFile file = readable(c);
        if (!file.owner.equalsIgnoreCase(c.get("from_user"))) {
            throw ApiError.FILE_NOT_FOUND;
        }
        ObjectNode info = c.answer().putObject("info").put("file_id", file.id).put("name", file.name)
                .put("status", file.committed ? "committed" : "created").put("file_size", file.size)
                .put("num_slices", file.numSlices).put("created_at", file.createdAt).put("created_by", file.owner);
        if (file.lastSliceAt != null) {
            info.put("last_slice_uploaded_at", file.lastSliceAt);
        }
        if (file.digest != null) {
            info.putObject("original_digest").put(file.digestType != null ? file.digestType : "SHA256", file.digest);
        }
    }

    private void getSlice(Call c) {
        StoredFile file = readable(c);
        long slice = c.getLong("slice", -1);
        if (!file.committed) {
            throw ApiError.FILE_NOT_COMMITTED;
        }
        byte[] data = file.slices.get(slice);
        if (data == null) {
            throw ApiError.FILE_SLICE_NOT_FOUND;
        }
        c.answer().put("slice", slice).put("num_slices", file.numSlices).put("data", StubCrypto.base64(data));
    }

    /** A shared link: the whole file, to anyone holding one of its stream codes. */
    private void stream(Call c) {
        StoredFile file = find(c);
        if (!file.streamCodes.contains(c.get("stream_code"))) {
            throw ApiError.INVALID_ACCESS_CODE;
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        file.slices.values().forEach(content::writeBytes);
        c.rawBody = content.toByteArray();
    }
}

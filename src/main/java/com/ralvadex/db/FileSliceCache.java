/*
 * Splits an input stream into 512 KiB slices, optionally encrypts each one with a freshly
 * generated key, and stores them in the per-user file cache under keys built from the file's local
 * id and slice index. The bulk save first persists the file metadata. If a resource key is given,
 * it then wraps the fresh key with that resource key and stores the result as a file access key.
 * After that it reads, hashes and caches each slice in order, and finally saves the metadata again
 * with the digest of the plaintext. Load and exists rebuild the same key to find a slice, and both
 * require a session first.
 */
package com.ralvadex.db;

import android.content.Context;
import android.util.Log;

import com.ralvadex.crypto.CipherFactory;
import com.ralvadex.crypto.Hash;
import com.ralvadex.crypto.KeyGen;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.FileAccessKey;
import com.ralvadex.db.tables.FileMetadata;
import com.ralvadex.db.tables.ResourceKey;
import com.ralvadex.enumeration.UserFileStatus;
import com.ralvadex.service.model.InputInfo;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.LocalError;
import com.ralvadex.ws.client.ex.ServiceException;
import com.ralvadex.ws.client.model.common.UserCredential;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import javax.validation.constraints.NotNull;

public class FileSliceCache {
    public static String getSliceCacheKey(String id, long sliceIndex) {
        if (TextUtil.isEmpty(id) || sliceIndex < 0) {
            throw new IllegalArgumentException("Invalid ID or slice index for slice cache key.");
        }
        return "file://" + id + "/" + sliceIndex;
    }

    /**
     * The slice index is handed to CipherFactory.get together with the algorithm. Any failure is
     * logged and rethrown as a ServiceException carrying CLIENT_ENCRYPTION_ERROR.
     */
    public static byte[] encryptSlice(String algorithm, byte[] keyData, long sliceIndex, byte[] data) {
        try {
            return CipherFactory.get(algorithm, sliceIndex).encrypt(data).withKey(keyData).asBytes();
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to encrypt slice.", e);
            throw new ServiceException(LocalError.CLIENT_ENCRYPTION_ERROR, e);
        }
    }

    /**
     * Metadata must be saved before any slice, because slice cache keys are derived from its local
     * id. The digest is known only after every slice is read, which is why the metadata is saved a
     * second time at the end.
     */
    public static FileMetadata save(Context context, InputInfo input_info, ResourceKey resource_key) throws Exception {
        //TODO Consider passing in the user
        String user = UserCredential.load(context).user.get();
        KeyGen key_gen = KeyGen.aes256();
        byte[] key_data = key_gen.asBytes();
        // Slices are 512 KiB each.
        long num_slices = (input_info.size + 524288L - 1) / 524288L;
        Hash digest = Hash.sha256();
        // First, create the file metadata.
        String local_id = UUID.randomUUID().toString();

        FileMetadata file_metadata = new FileMetadata();
        file_metadata.localId.set(local_id);

        Log.d(LogUtil.getTag(),"In FileSliceCache save info.name " + input_info.name);
        file_metadata.fileName.set(input_info.name);
        file_metadata.createdAt.set(System.currentTimeMillis());
        file_metadata.createdBy.set(user);
        file_metadata.fileSize.set(input_info.size);
        file_metadata.numSlices.set(num_slices);
        file_metadata.status.set(UserFileStatus.PENDING_UPLOAD.toString());
        // The null check on resource_key that sets this flag is the same one that decides whether
        // an access key is created and whether each slice is encrypted.
        file_metadata.isEncrypted.set(resource_key != null);

        if (!QueryHelper.save(context, file_metadata)) {
            Log.w(LogUtil.getTag(), "Failed to save new file metadata.");
            throw new ServiceException(LocalError.CLIENT_EXCEPTION);
        }
        Log.d(LogUtil.getTag(), "File metadata created.");

        // Create the access key if needed.
        if (resource_key != null) {
            // Need to encrypt the new key with the existing resource key, and store it in the db.
            String encrypted_key_data = CipherFactory.get(resource_key.keyType.get())
                    .encrypt(key_data)
                    .withKey(resource_key.data.asBytes())
                    .asBase64();
            // The fresh key is encrypted with the resource key's own cipher and key bytes and
            // stored as base64. It is linked to the file by the same local id and copies the
            // resource key's id, expiry and resource type and id.
            FileAccessKey file_access_key = new FileAccessKey();
            file_access_key.localId.set(local_id);
            file_access_key.keyId.set(resource_key.keyId);
            file_access_key.createdAt.set(System.currentTimeMillis());
            file_access_key.createdBy.set(user);
            file_access_key.expiresAt.set(resource_key.expiresAt);
            file_access_key.data.set(encrypted_key_data);
            file_access_key.resourceType.set(resource_key.resourceType);
            file_access_key.resourceId.set(resource_key.resourceId);

            if (!QueryHelper.save(context, file_access_key)) {
                Log.w(LogUtil.getTag(), "Failed to save file access key.");
                throw new ServiceException(LocalError.CLIENT_EXCEPTION);
            }
            Log.d(LogUtil.getTag(), "File access key saved.");
            // Attaching the access key here means the metadata returned to the caller already
            // carries it.
            file_metadata.setAccessKey(file_access_key);
        }

        long file_size = input_info.size;
        Log.d(LogUtil.getTag(),"Caching file of size: " + file_size + ", num_slices: " + num_slices);
        // Need to cache all the slices.
        for (long i=0; i<num_slices; i++) {
            // Cache the slices.
            long offset = i * 524288L;
            // For the final slice this remainder is smaller than a full slice. With a size of
            // 1,200,000, slice 2 starts at 1,048,576 and gets 151,424 bytes.
            long slice_size = file_size - offset;
            if (slice_size > 524288L) {
                slice_size = 524288L;
            }
            Log.d(LogUtil.getTag()," ** offset: " + offset);
            Log.d(LogUtil.getTag()," ** slice_size: " + slice_size);
            byte[] plaintext_bytes = StreamUtil.readAsBytes(input_info.stream, slice_size);
            // A short read is only logged: the shorter array is still hashed, encrypted and cached
            // as this slice.
            if (plaintext_bytes.length != slice_size) {
                // Log the error, but continue.
                Log.w(LogUtil.getTag(),"Inconsistent read: " + plaintext_bytes.length);
            }

            // Update the digest with the plaintext bytes.
            // TODO: Can this be streaming?
            digest.putBytes(plaintext_bytes);

            // The digest is taken over plaintext bytes, so the stored hash describes the original
            // file, not the cached ciphertext.
            byte[] bytes = plaintext_bytes;
            // Encrypt if access key exists.
            if (resource_key != null) {
                bytes = encryptSlice(key_gen.algorithm(), key_data, i, plaintext_bytes);
            }

            // Save the slice in cache.
            FileSliceCache.save(context, user, file_metadata, i, bytes);
        }

        // Update file metadata with original hash.
        Map<String, String> digest_map = Collections.singletonMap(digest.algorithm(),
                digest.hash().asBase64());
        file_metadata.originalDigest.set(digest_map);
        // Re-saving the same object records the digest as a single-entry map keyed by the hash
        // algorithm's name.
        if (!QueryHelper.save(context, file_metadata)) {
            Log.w(LogUtil.getTag(), "Failed to update file metadata with hash.");
            throw new ServiceException(LocalError.CLIENT_EXCEPTION);
        }
        Log.d(LogUtil.getTag(), "File metadata updated with hash.");

        return file_metadata;
    }

    // TODO: Handle user caching.
    public static void save(Context context, String user, FileMetadata metadata, long slice_index, @NotNull byte[] slice) {
        // The user is passed in rather than read from the stored credential. A cache write failure
        // becomes CLIENT_IO_EXCEPTION.
        String cache_key = getSliceCacheKey(metadata.localId.get(), slice_index);
        if (!TransactionCache.putDataInFileCache(context, user, cache_key, slice)) {
            Log.w(LogUtil.getTag(), "Failed to save data in cache.");
            throw new ServiceException(LocalError.CLIENT_IO_EXCEPTION);
        }
    }

    /**
     * Reads the slice under the currently logged-in user, throwing CLIENT_NO_SESSION before any
     * lookup if there is no session. The key must match the one used by save, so the metadata's
     * local id has to be unchanged.
     */
    public static byte[] load(Context context, FileMetadata metadata, long slice_index) {
        UserCredential credential = UserCredential.load(context);
        if (!credential.hasSession()) {
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }
        Log.d(LogUtil.getTag(),"In FileSliceCache md localId " + metadata.localId.get());
        String cache_key = getSliceCacheKey(metadata.localId.get(), slice_index);
        Log.d(LogUtil.getTag(),"In FileSliceCache cacheKey " + cache_key);
        byte[] bytes = TransactionCache.getDataInFileCache(context, credential.user.get(), cache_key);
        Log.d(LogUtil.getTag(),"In FileSliceCache bytes " + bytes);
        return bytes;
    }

    /**
     * Uses the same session check and key derivation as load, but only asks the cache whether an
     * entry is present.
     */
    public static boolean exists(Context context, FileMetadata metadata, long slice_index) {
        UserCredential credential = UserCredential.load(context);
        credential.user.get();
        if (!credential.hasSession()) {
            throw new ServiceException(LocalError.CLIENT_NO_SESSION);
        }
        String cache_key = getSliceCacheKey(metadata.localId.get(), slice_index);
        return TransactionCache.exists(context, credential.user.get(), cache_key);
    }
}

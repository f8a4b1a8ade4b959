/*
 * Stand-in for the Box Android SDK (com.box:box-android-sdk), a sign-in and storage service that
 * cannot be had here. It has only the members this app calls and uses no network: sign-in takes
 * the login set in BoxSession.USER_LOGIN, and files and folders live in memory in this process.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Date;

/**
 * File requests of a session, on the store kept by BoxApiFolder. A request does its work when
 * sent.
 */
public class BoxApiFile {

    /**
     * A request built by this class or BoxApiFolder.
     */
    public interface Request<T> {
        T send() throws BoxException;
    }

    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    /**
     * Writes the file's content to outputStream and leaves it open. The content type is guessed
     * from the file name.
     */
    public Request<BoxDownload> getDownloadRequest(final OutputStream outputStream, final String id) {
        return () -> {
            BoxItem file;
            byte[] content;
            synchronized (BoxApiFolder.items) {
                BoxApiFolder.signedInUser(session);
                file = BoxApiFolder.find(id, "file");
                content = BoxApiFolder.contents.get(id);
            }
            try {
                outputStream.write(content);
                outputStream.flush();
            } catch (IOException e) {
                throw new BoxException("Failed to write the download.", e);
            }
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            return new BoxDownload(contentType == null ? "application/octet-stream" : contentType, content.length);
        };
    }

    /**
     * Stores the stream as a new file. The name is checked before the stream is read, so after a
     * 409 the stream is still unread.
     */
    public Request<BoxFile> getUploadRequest(final InputStream inputStream, final String name, final String parentId) {
        return () -> {
            synchronized (BoxApiFolder.items) {
                BoxUser user = BoxApiFolder.signedInUser(session);
                BoxApiFolder.find(parentId, "folder");
                BoxApiFolder.checkName(parentId, name);
                byte[] content = readAll(inputStream);
                Date now = new Date();
                BoxFile file = new BoxFile(BoxApiFolder.nextId(), name, (long) content.length, now, now, user);
                BoxApiFolder.put(file, parentId);
                BoxApiFolder.contents.put(file.getId(), content);
                return file;
            }
        };
    }

    /**
     * Replaces the content of an existing file, keeping its id, name and folder.
     */
    public Request<BoxFile> getUploadNewVersionRequest(final InputStream inputStream, final String id) {
        return () -> {
            synchronized (BoxApiFolder.items) {
                BoxApiFolder.signedInUser(session);
                BoxItem old = BoxApiFolder.find(id, "file");
                byte[] content = readAll(inputStream);
                BoxFile file = new BoxFile(id, old.getName(), (long) content.length, old.getCreatedAt(), new Date(), old.getOwnedBy());
                BoxApiFolder.put(file, BoxApiFolder.parentIds.get(id));
                BoxApiFolder.contents.put(id, content);
                return file;
            }
        };
    }

    public Request<Void> getDeleteRequest(final String id) {
        return () -> {
            synchronized (BoxApiFolder.items) {
                BoxApiFolder.signedInUser(session);
                BoxApiFolder.find(id, "file");
                BoxApiFolder.remove(id);
                return null;
            }
        };
    }

    private static byte[] readAll(InputStream inputStream) throws BoxException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new BoxException("Failed to read the upload.", e);
        }
    }
}

/*
 * Keeps the current user's database rows in sync with the files stored in the app's "Cloak"
 * document folders. doWork gathers the regular files at the top level of the two folder locations,
 * deletes rows whose paths are gone or repeated, then calls readFile on each file. readFile
 * creates or updates one row per path. Files ending in .clk are parsed for metadata, recipients
 * and an embedded preview image, while other files use file system data and, for images, the file
 * itself as preview. writeThumbnail and isThumbFileType decide whether and where a scaled
 * thumbnail is written.
 */
package com.ralvadex.service.module;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvadex.cloak.ClkDataBlock;
import com.ralvadex.cloak.ClkFile;
import com.ralvadex.cloak.ClkMetadata;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.crypto.License;
import com.ralvadex.db.query.CloakFiles;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.service.BaseService;
import com.ralvadex.service.model.ListCloakFilesInput;
import com.ralvadex.service.model.ListCloakFilesOutput;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.ImageUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.common.Model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ListCloakFilesProcessor extends ServiceProcessor {
    public ListCloakFilesProcessor(BaseService context) {
        super(context, ListCloakFilesInput.class, ListCloakFilesOutput.class);
    }

    /**
     * Returns only regular files directly inside path, skipping subfolders. listFiles yields null
     * when path isn't a readable directory, and that becomes an empty list.
     */
    private List<File> listFiles(File path) {
        File[] files = Optional.ofNullable(path.listFiles()).orElse(new File[0]);
        List<File> results = new ArrayList<File>(files.length);
        for (File file : files) {
            if (file.isFile()) results.add(file);
        }
        return results;
    }

    @Override
    public ServiceError doWork(final Intent intent, Model model, Model result) throws Exception {
        String user = getCurrentUser();
        Set<File> files = new HashSet<File>();

        // Get all file paths in the given directories.
        File mainCloakDocDir = FileUtil.getDocDir(getContext(), "Cloak", true);
        files.addAll(listFiles(mainCloakDocDir));
        // The second location is listed only when its path differs from the first; the HashSet
        // would also drop File objects with equal paths.
        File extraCloakDocDir = FileUtil.getDocDir(getContext(), "Cloak", false);
        if (!extraCloakDocDir.getAbsolutePath().equals(mainCloakDocDir.getAbsolutePath())) {
            files.addAll(listFiles(extraCloakDocDir));
        }

        // Paths are held as absolute strings so they can be matched against the database rows.
        Set<String> availableFilePaths = new HashSet<String>();
        for (File file : files) {
            availableFilePaths.add(file.getAbsolutePath());
        }

        // Iterate through file paths from database and clear old entries.
        Set<String> cachedFilePaths = new HashSet<String>();
        List<CloakFile> cachedFiles = CloakFiles.list(getContext(), user);
        List<CloakFile> obsoleteCloakFiles = new ArrayList<CloakFile>();
        if (cachedFiles != null) {
            for (CloakFile file : cachedFiles) {
                // A row with no path becomes the empty string, which never matches an absolute
                // path, so that row is deleted.
                String path = file.path.orElse("");

                // Filter out the unavailable files and any duplicate entries.
                if (availableFilePaths.contains(path) && !cachedFilePaths.contains(path)) {
                    cachedFilePaths.add(path);
                } else {
                    obsoleteCloakFiles.add(file);
                }
            }
        }
        for (CloakFile file : obsoleteCloakFiles) {
            CloakFiles.delete(getContext(), file);
        }

        // Read all available files and update their database entries.
        for (File file : files) {
            // forceThumbnailOverwrite is false here, so existing non-empty thumbnails are reused.
            readFile(getContext(), user, file, false);
        }

        return ServiceError.OK;
    }

    /**
     * Creates or updates the row for one file or, for a directory, for every file beneath it. The
     * row is keyed by user and getPath, and its size is refreshed every time. Being public and
     * static, it can be called for a single file without running doWork.
     */
    public static void readFile(Context context, String user, File file,
            boolean forceThumbnailOverwrite) {
        Log.d(LogUtil.getTag(), "Reading file for " + user + ", at " + file.getAbsolutePath());
        if (!file.exists()) {
            // The file no longer exists in file system, do nothing.
            Log.w(LogUtil.getTag(), "File no longer exists: " + file.getAbsolutePath());
            return;
        }
        if (file.isDirectory()) {
            // Iterate through children
            Log.d(LogUtil.getTag(), "Reading directory recursively.");
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    readFile(context, user, child, forceThumbnailOverwrite);
                }
            }
            return;
        }

        String path = file.getPath();
        String name = file.getName();
        Log.d(LogUtil.getTag(), "Processing file: " + name);
        // An existing row is updated in place, so fields not set below keep their previous values.
        CloakFile cloakFile = CloakFiles.find(context, user, path).orElse(new CloakFile());
        cloakFile.user.set(user);
        cloakFile.path.set(path);
        cloakFile.size.set(file.length());
        
        
        
        // Locale.ENGLISH keeps the lower-casing independent of the device locale, so a name like
        // FILE.CLK also matches.
        if (name.toLowerCase(Locale.ENGLISH).endsWith(".clk")) {
            Log.d(LogUtil.getTag(), "file is a cloak file: " + path);
            try {
                ClkFile reader = new ClkFile().read(path);
                ClkMetadata meta = reader.getMetadata();
                List<License> licenses = reader.getLicenses();
                Set<String> users = new HashSet<String>();
                // A Set collapses several licenses for the same recipient into one entry.
                for (License license : licenses) {
                    users.add(license.getRecipientUsername());
                }
                List<ClkDataBlock> previewBlocks = reader.getPreviewBlocks();
                cloakFile.isCloakFile.set(true);
                cloakFile.documentId.set(meta.id);
                cloakFile.recipients.set(users);
                cloakFile.originalName.set(meta.name);
                cloakFile.createdAt.set(meta.createdAt);
                cloakFile.owner.set(meta.creator);
                // The check uses the document's original name, not the .clk path, and takes the
                // last preview block when there are several.
                if (isThumbFileType(meta.name.get()) && !previewBlocks.isEmpty()) {
                    ClkDataBlock block = ListUtil.lastOf(previewBlocks);
                    InputStream is = new FileInputStream(file);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Move file cursor to the correct position
                    long toSkip = block.getDataOffset();
                    long skipped = StreamUtil.skip(is, toSkip);
                    // Unless skip reports a positive count, the block is not read and the preview
                    // keeps its earlier value.
                    if (skipped > 0) {
                        // Read a block of data at the given offset and length
                        StreamUtil.pipe(is, baos, block.getLength());
                        baos.flush();
                        String thumbPath = writeThumbnail(context, path, baos.toByteArray(), forceThumbnailOverwrite);
                        cloakFile.preview.set(thumbPath);
                    }
                    ResourceUtil.tryClose(is);
                }
            } catch (Exception e) {
                Log.w(LogUtil.getTag(), "File : " + name + ", could not be parsed | reason : ", e);
            }
        } else {
            Log.d(LogUtil.getTag(), "file is non-cloak file: " + path);
            cloakFile.isCloakFile.set(false);
            // Non-cloak files use their modification time as the creation time.
            cloakFile.createdAt.set(file.lastModified());
            cloakFile.originalName.set(name);

            String thumbPath =
                    writeThumbnail(context, path, null, forceThumbnailOverwrite);
            if (TextUtil.isEmpty(thumbPath)) {
                Log.w(LogUtil.getTag(), "Failed to write thumbnail.");
            } else {
                cloakFile.preview.set(thumbPath);
            }
        }
        Log.d(LogUtil.getTag(), "Has file: " + JsonUtil.toJsonString(cloakFile));
        QueryHelper.save(context, cloakFile);
    }

    /**
     * Returns the path of a usable thumbnail, or null. With blockData the image comes from those
     * bytes; without it, the file at path must itself be an image type. An existing non-empty
     * thumbnail is returned as is unless overwrite is set.
     */
    private static String writeThumbnail(Context context, String path,
            byte[] blockData, boolean overwrite) {
        if (blockData == null && !isThumbFileType(path)) {
            Log.i(LogUtil.getTag(), "File thumbnail is not supported for: " + path);
            return null;
        }
        String thumbnailPath = FileUtil.getThumbsPath(context, path);
        if (TextUtil.isEmpty(thumbnailPath)) {
            return null;
        }
        try {
            File thumbnail = new File(thumbnailPath);
            // createNewFile returns false for an existing file; a zero length on such a file still
            // triggers a rewrite.
            boolean justCreated = thumbnail.createNewFile();
            if (justCreated || thumbnail.length() <= 0 || overwrite) {
                InputStream is;
                if (blockData == null) {
                    is = new ImageUtil.FlushedInputStream(path);
                } else {
                    is = new ImageUtil.FlushedInputStream(blockData);
                }
                OutputStream os = new FileOutputStream(new File(thumbnailPath));
                // Scales into 300 by 300 bounds. If scaling fails, null is returned and the file
                // may stay empty, to be rewritten on a later run by the length check.
                if (ImageUtil.scale(is, os, 300, 300)) {
                    return thumbnailPath;
                } else {
                    Log.w(LogUtil.getTag(), "Failed to scale image.");
                }
            } else {
                Log.i(LogUtil.getTag(), "Non-empty file already exists: " + thumbnailPath);
                return thumbnailPath;
            }
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Failed to write thumbnail.", e);
        }
        return null;
    }

    /**
     * Matches the extension FileUtil derives from path against five dotted lowercase image
     * extensions; a null or empty path gives false.
     */
    private static boolean isThumbFileType(String path) {
        boolean thumbSupported = false;
        if (TextUtil.isEmpty(path)) {
            return false;
        }
        String ext = FileUtil.getExtensionName(path);
        if (TextUtil.equal(".jpg", ext)
                || TextUtil.equal(".jpeg", ext)
                || TextUtil.equal(".png", ext)
                || TextUtil.equal(".gif", ext)
                || TextUtil.equal(".bmp", ext)) {
            thumbSupported = true;
        }
        if (thumbSupported) {
            Log.d(LogUtil.getTag(), "Thumbnail supported for file: " + path);
        } else {
            Log.d(LogUtil.getTag(), "Thumbnail NOT supported for file: " + path);
        }
        return thumbSupported;
    }
}

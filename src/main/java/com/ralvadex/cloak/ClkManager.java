/*
 * Builds and opens cloaked .clk containers. A fluent builder collects the source and target (path,
 * content URI, directory or stream), the creator, recipients, guests and key providers. cloak()
 * encrypts the original under a fresh symmetric document key and writes it with one license per
 * recipient, while uncloak() reads a container, recovers that key from the current user's license
 * and decrypts the data block. The two FileInfo records and the key, docCert and licenses fields
 * are shared across calls, so addRecipients() and createCloakWebLicenses() reuse buildLicenses()
 * and buildGuestLicenses() after setting the key by other means. Static helpers call backend
 * services for usage, quota, license upload and guest invitations, and launch the in-app review
 * flow.
 */
package com.ralvadex.cloak;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.ralvadex.compat.function.Function1;
import com.ralvadex.compat.function.Function2;
import com.ralvadex.compat.function.Supplier;
import com.ralvadex.crypto.AesCipher;
import com.ralvadex.crypto.CertType;
import com.ralvadex.crypto.Certificate;
import com.ralvadex.crypto.CloakFileKeyType;
import com.ralvadex.crypto.CryptoKey;
import com.ralvadex.crypto.CryptoKeyType;
import com.ralvadex.crypto.Hash;
import com.ralvadex.crypto.KeyGen;
import com.ralvadex.crypto.License;
import com.ralvadex.crypto.LicenseHelper;
import com.ralvadex.crypto.ResourceKeyType;
import com.ralvadex.crypto.Signer;
import com.ralvadex.enumeration.SvcUsageType;
import com.ralvadex.service.BaseOperations;
import com.ralvadex.service.module.CloakFileProcessor;
import com.ralvadex.service.module.ServiceProcessor;
import com.ralvadex.service.module.UncloakFileProcessor;
import com.ralvadex.ui.StatusMessageHelper;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.FileUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.PhoneUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.SettingsManager;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.util.Tuple2;
import com.ralvadex.ws.client.api.ApiClient;
import com.ralvadex.ws.client.api.ApiManager;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.model.analytics.CreateSvcUsageRequest;
import com.ralvadex.ws.client.model.analytics.CreateSvcUsageResponse;
import com.ralvadex.ws.client.model.analytics.GetCloakSvcUsageRequest;
import com.ralvadex.ws.client.model.analytics.GetCloakSvcUsageResponse;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.license.LicenseInfo;
import com.ralvadex.ws.client.model.license.UploadLicenseRequest;
import com.ralvadex.ws.client.model.license.UploadLicenseResponse;
import com.ralvadex.ws.client.model.reg.InviteGuestRequest;
import com.google.android.gms.common.util.IOUtils;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"TryFinallyCanBeTryWithResources"})
public class ClkManager {

    // Tag passed to KeyGen.generateCert when cloak() creates the symmetric document certificate.
    public static final String CLK_FILE_AES_KEY_TAG = "clkfile";
    // Licenses of the current container. cloak() fills it from buildLicenses(), and
    // getDocKey(ClkFile) replaces it with the licenses read from the file. buildLicenses() and
    // buildGuestLicenses() consult it to skip users who already hold a valid license. On a fresh
    // instance it is empty, so nobody is skipped.
    private List<License> licenses = new LinkedList<>();

    // Plaintext side of the operation: the input for cloak() and the output for uncloak().
    private FileInfo originalInfo = new FileInfo();
    // Container side of the operation: the output for cloak() and the input for uncloak() and
    // addRecipients().
    private FileInfo clkInfo = new FileInfo();

    private String creator;
    private Certificate creatorCert;
    // Called as (username, certificate id or null) to get that user's certificate. It finds the
    // recipient's private certificate and the license signer when unlocking.
    private Function2<String, String, Certificate> certProvider;
    // Given a file id, returns licenses from elsewhere. It is consulted only when the licenses at
    // hand yield no usable one.
    private Function1<String, List<License>> licenseProvider;
    // Usernames that receive guest licenses. The list is held by reference, and
    // buildGuestLicenses() removes entries from it.
    private List<String> guestUsers;

    // Username to certificate of the license recipients. buildLicenses() adds the creator to it
    // and removes users who already hold a valid license, so it changes across calls.
    private Map<String, Certificate> recipients = new HashMap<>();
    private Context context;
    // When true, a partly written output that is addressed by path is deleted if writing fails.
    // Outputs addressed only by URI are left as they are.
    private boolean deleteOutputOnFailure = true;
    // Set by checkCloakLimits() when the backend reports a positive cloak count.
    private Boolean showAppRate = false;

    // Written as the metadata id and as the resource id of every license. The constructor sets a
    // random UUID, and withFileId() replaces it only with a non-empty value.
    private String fileId;
    // Optional preview content, handed unchanged to ClkFile.withPreviewData together with
    // previewLength.
    private InputStream preview;
    private long previewLength;
    // Symmetric certificate wrapping the document key. cloak() generates it, getDocKey recovers it
    // for non-RSA licenses, and addRecipients or createCloakWebLicenses rebuild it from raw key
    // bytes. Its JSON form is the license payload for non-RSA recipients and for guests.
    private Certificate docCert;
    // Key type and Base64 key text, used only by createCloakWebLicenses().
    private String docKeyType;
    private String docKey;
    // Raw encoded bytes of the document key. RSA and X509 licenses carry these bytes directly, and
    // the cipher streams encrypt and decrypt with them.
    private byte[] key;

    // The context serves the content resolver, settings, key generation and certificate key
    // contexts. Each instance starts with its own random file id.
    public ClkManager(Context context) {
        this.context = context;
        this.fileId = UUID.randomUUID().toString();
    }

    // Sets deleteOutputOnFailure, which both cloak() and uncloak() read in their failure handling.
    public ClkManager deleteOutputOnFailure(boolean deleteOnFailure) {
        this.deleteOutputOnFailure = deleteOnFailure;

        return this;
    }

    // The creator and its certificate are both required by cloak(). The certificate signs and
    // locks every license built here.
    public ClkManager withCreator(String creator, Certificate creatorCert) {
        this.creator = creator;
        this.creatorCert = creatorCert;

        return this;
    }

    public ClkManager withCertProvider(Function2<String, String, Certificate> certProvider) {
        this.certProvider = certProvider;

        return this;
    }

    public ClkManager withLicenseProvider(Function1<String, List<License>> licenseProvider) {
        this.licenseProvider = licenseProvider;

        return this;
    }

    public String getOriginalFilePath() {
        return originalInfo.path;
    }

    // A null or blank path is ignored, keeping earlier values. Otherwise the trimmed path is
    // stored and fileName is set from its basename, so a later withOriginalFileName() overrides
    // that name.
    public ClkManager withOriginalFilePath(String originalFilePath) {
        if (TextUtil.isEmpty(originalFilePath)) { return this; }

        originalInfo.path = originalFilePath.trim();
        originalInfo.fileName = FileUtil.basename(originalInfo.path);

        return this;
    }

    public Uri getOriginalFileUri() {
        return originalInfo.uri;
    }

    // When both a path and a URI are set, setupInputStream and createOutputStreamOrThrow use the
    // path.
    public ClkManager withOriginalFileUri(Uri originalFileUri) {
        originalInfo.uri = originalFileUri;

        return this;
    }

    // Keeps any stream that already reports available bytes.
    private void setupInputStream(FileInfo info)
            throws IOException {
        setupInputStream(info, false);
    }

    // Opens info.inputStream from a path or a URI and fills info.length and, for URIs,
    // info.fileName. A stream that still reports available bytes is kept, unless overwrite is set,
    // in which case it is closed and reopened. uncloak() relies on that to restart the container
    // at byte 0. When nothing can be opened from a URI, inputStream stays null and the caller's
    // null check rejects it.
    private void setupInputStream(FileInfo info, boolean overwrite)
            throws IOException {
        // A stream reporting zero available bytes counts as absent and is replaced below without
        // being closed here.
        if (StreamUtil.available(info.inputStream) > 0) {
            if (!overwrite) {
                Log.d(LogUtil.getTag(), "Already has input stream.");
                return;
            } else {
                Log.d(LogUtil.getTag(), "Resetting input stream.");
                ResourceUtil.tryClose(info.inputStream);
                info.inputStream = null;
            }
        }

        Log.d(LogUtil.getTag(), "info.path: " + info.path);
        Log.d(LogUtil.getTag(), "info.uri: " + info.uri);

        if (info.path == null && info.uri != null && info.uri.getScheme().startsWith("file")) {
            info.path = info.uri.getPath();
            Log.d(LogUtil.getTag(), "Got path from file:// uri: " + info.path);
        }

        if (info.path != null) {
            // getInputFile throws unless the path is a readable, non-empty regular file.
            File file = getInputFile(info.path);
            info.inputStream = new BufferedInputStream(new FileInputStream(file));
            // For cloak() with AESXTS, this length becomes the length of the encrypted data block.
            info.length = file.length();
            Log.d(LogUtil.getTag(), "Setup input stream from path: " + info.path);
            return;
        } else if (info.uri != null) {
            InputStream stream = context.getContentResolver().openInputStream(info.uri);
            // The query supplies the OpenableColumns display name and size for the content URI.
            Cursor cursor = context.getContentResolver().query(info.uri, null, null, null, null);
            // Both the stream and a first cursor row are required. Otherwise the stream is closed
            // and info.inputStream stays null.
            if (stream != null && cursor != null && cursor.moveToFirst()) {
                try {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    info.length = cursor.getLong(sizeIndex);
                    // A name from the URI is used only when no file name was set, and it is passed
                    // through FileUtil.removeExtension first.
                    if (TextUtil.isEmpty(info.fileName)) {
                        String displayName = cursor.getString(nameIndex);
                        info.fileName = FileUtil.removeExtension(displayName);
                    }
                    info.inputStream = new BufferedInputStream(stream);
                    Log.d(LogUtil.getTag(), "Has input stream from URI: " + info.uri);
                } finally {
                    // Only the cursor is closed. The opened stream stays in info.inputStream for
                    // the caller.
                    ResourceUtil.tryClose(cursor);
                }
            } else {
                ResourceUtil.tryClose(stream);
            }

            if (info.inputStream == null) {
                Log.w(LogUtil.getTag(), "Failed to setup input stream from URI: " + info.uri);
            }
        }
    }

    // Resolves where output goes. An existing path is kept and only fills a missing fileName, and
    // a URI on its own is used as it is. Without either, a dir plus fileName gets a new file from
    // FileUtil.createNewFile, whose absolute path is stored. Any other combination throws
    // IllegalArgumentException.
    private void setupOutputPath(FileInfo info)
            throws IOException {
        Log.d(LogUtil.getTag(), "Setting up output path from" +
                " path=" + info.path +
                ", uri=" + info.uri +
                ", dir=" + info.dir);

        if (info.path != null) {
            if (info.fileName == null) {
                info.fileName = FileUtil.basename(info.path);
            }
        } else if (info.uri == null && info.dir != null && info.fileName != null) {
            // The file name is split into base and extension, which FileUtil.createNewFile takes
            // separately together with the directory.
            String baseName = FileUtil.removeExtension(info.fileName);
            String ext = FileUtil.getExtensionName(info.fileName);
            File file = FileUtil.createNewFile(info.dir, baseName, ext);
            info.path = file.getAbsolutePath();
        }

        if (info.path == null && info.uri == null) {
            throw new IllegalArgumentException("Unable to set up output path for info: " + JsonUtil.toJsonString(info));
        }
    }

    // Returns an already-open output stream if there is one.
    private OutputStream createOutputStreamOrThrow(FileInfo info)
            throws IOException {
        return createOutputStreamOrThrow(info, false);
    }

    // Opens and caches info.outputStream, preferring the path over the URI. FileOutputStream
    // replaces an existing file's content. With overwrite, any cached stream is closed first. When
    // neither source yields a stream, including a resolver that returns null, it throws
    // IOException.
    private OutputStream createOutputStreamOrThrow(FileInfo info, boolean overwrite)
            throws IOException {
        if (info.outputStream != null) {
            if (!overwrite) {
                return info.outputStream;
            } else {
                ResourceUtil.tryClose(info.outputStream);
                info.outputStream = null;
            }
        }

        if (info.path != null) {
            Log.d(LogUtil.getTag(), "Creating output stream from path: " + info.path);
            info.outputStream = new FileOutputStream(info.path);
        } else if (info.uri != null) {
            Log.d(LogUtil.getTag(), "Creating output stream from uri: " + info.uri);
            info.outputStream = context.getContentResolver().openOutputStream(info.uri);
        } else {
            Log.w(LogUtil.getTag(), "No path or uri present. Unable to create output stream.");
        }

        if (info.outputStream != null) {
            return info.outputStream;
        } else {
            throw new IOException("Failed to create output stream.");
        }
    }


    // All four checks must pass, so a missing, unreadable, directory or zero-length path ends in
    // IOException.
    private File getInputFile(String path)
            throws IOException {
        File file = new File(path);
        Log.d(LogUtil.getTag(), "file exists? " + file.exists());
        Log.d(LogUtil.getTag(), "file canRead? " + file.canRead());
        Log.d(LogUtil.getTag(), "file isFile? " + file.isFile());
        Log.d(LogUtil.getTag(), "file length? " + file.length());
        if (file.exists() && file.canRead() && file.isFile() && file.length() > 0) {
            return file;
        }

        throw new IOException("Cannot read input path: " + path);
    }

    // A null or empty array is ignored. Otherwise the whole array becomes the input stream, with
    // its full length.
    public ClkManager withOriginalData(byte[] originalData) {
        if (originalData != null && originalData.length > 0) {
            InputStream stream = new ByteArrayInputStream(originalData);
            withOriginalInputStream(stream, originalData.length);
        }
        return this;
    }

    // A stream is accepted only with a positive length; any other call changes nothing.
    // setupInputStream keeps this stream while it reports available bytes.
    public ClkManager withOriginalInputStream(InputStream inputStream, long length) {
        if (inputStream != null && length > 0) {
            originalInfo.inputStream = inputStream;
            originalInfo.length = length;
        }
        return this;
    }

    // Sets the same field as withFileName(), so the last call wins. In cloak() it is the name
    // stored in the metadata; in uncloak() it is the output name.
    public ClkManager withOriginalFileName(String originalFileName) {
        originalInfo.fileName = originalFileName;
        return this;
    }

    public String getOriginalFileName() {
        return originalInfo.fileName;
    }

    // Used by setupOutputPath in uncloak() when the output has neither a path nor a URI.
    public ClkManager withOriginalDirectory(String originalDirectoryPath) {
        Log.d(LogUtil.getTag(), "Original Directory: " + originalDirectoryPath);
        originalInfo.dir = originalDirectoryPath;

        return this;
    }

    public String getOriginalDirectory() {
        return originalInfo.dir;
    }

    public ClkManager withClkFilePath(String clkFilePath) {
        clkInfo.path = clkFilePath;
        if (clkFilePath != null) {
            clkInfo.fileName = FileUtil.basename(clkFilePath);
            try {
                clkInfo.uri = Uri.fromFile(new File(clkFilePath));
            } catch (Exception ignore) {
            }
        }

        return this;
    }

    public String getClkFilePath() {
        return clkInfo.path;
    }

    // For file-scheme URIs the path and name are filled too, so the file branches of the stream
    // helpers apply. Other schemes set only the URI.
    public ClkManager withClkFileUri(Uri clkFileUri) {
        this.clkInfo.uri = clkFileUri;
        if (clkFileUri != null && clkFileUri.getScheme().startsWith("file")) {
            this.clkInfo.path = clkFileUri.getPath();
            clkInfo.fileName = FileUtil.basename(this.clkInfo.path);
        }

        return this;
    }

    public Uri getClkFileUri() {
        return clkInfo.uri;
    }

    // Used by setupOutputPath in cloak() when the container has neither a path nor a URI.
    public ClkManager withClkFileDirectory(String clkFileDirectoryPath) {
        clkInfo.dir = clkFileDirectoryPath;
        return this;
    }

    public String getClkFileDirectory() {
        return clkInfo.dir;
    }

    // Appends ".clk" unless the name already ends with it. For example "notes" becomes "notes.clk"
    // and "notes.clk" stays unchanged. The check is case-sensitive, so "notes.CLK" becomes
    // "notes.CLK.clk".
    public ClkManager withClkFileName(String clkFileName) {
        if (clkFileName != null && !clkFileName.endsWith(".clk")) {
            clkFileName += ".clk";
        }
        clkInfo.fileName = clkFileName;

        return this;
    }

    public String getClkFileName() {
        return clkInfo.fileName;
    }

    public ClkManager withFileId(String fileId) {
        if(!TextUtil.isEmpty(fileId)) {
            this.fileId = fileId;
        }
        return this;
    }

    public String getFileId() {
        return fileId;
    }

    // A repeated id replaces the earlier certificate for that recipient.
    public ClkManager withRecipient(String recipientId, Certificate recipientCer) {
        recipients.put(recipientId, recipientCer);
        return this;
    }

    public ClkManager withGuestUsers(List<String> guests) {
        this.guestUsers = guests;
        return this;
    }

    // Merges into the existing map, replacing certificates for ids already present. HashMap.putAll
    // throws NullPointerException on a null map.
    public ClkManager withRecipients(Map<String, Certificate> recipients) {
        this.recipients.putAll(recipients);
        return this;
    }

    public ClkManager withPreview(InputStream previewInputStream, long previewLength) {
        this.preview = previewInputStream;
        this.previewLength = previewLength;
        return this;
    }

    public ClkManager withFileName(String fileName) {
        this.originalInfo.fileName = fileName;
        return this;
    }

    public ClkManager withDocKeyType(String docKeyType) {
        this.docKeyType = docKeyType;
        return this;
    }

    public ClkManager withDocKey(String docKey) {
        this.docKey = docKey;
        return this;
    }

    // Steps run in this order: open the input, resolve the output, validate, generate a fresh
    // document certificate, build the metadata and licenses, wrap the encrypted data, then write.
    // Progress is reported as 30, 40, 45, 60 and 80 out of 100. It requires an input stream, a
    // creator name and a creator certificate.
    public ClkManager cloak(final CloakFileProcessor ps)
            throws IOException {
        // Both sides are resolved before the parameter checks, so a container with no path, URI or
        // dir plus name fails here first with IllegalArgumentException.
        setupInputStream(this.originalInfo);
        setupOutputPath(this.clkInfo);

        if (this.originalInfo.inputStream == null) {
            throw new RuntimeException("Input not available for cloaking.");
        } else if (TextUtil.isEmpty(this.creator) || this.creatorCert == null) {
            throw new RuntimeException("Not enough parameters for cloaking.");
        }
        // Each cloak() call generates its own certificate, so every container gets a separate key.
        // A failed generation throws RuntimeException.
        this.docCert = KeyGen.generateCert(
                this.context,
                CertType.SYMMETRIC,
                CLK_FILE_AES_KEY_TAG).orElseThrow(new Supplier<RuntimeException>() {
            @Override
            public RuntimeException get() {
                return new RuntimeException("Unable to generate doc cert.");
            }
        });
        this.key = this.docCert.getKey().getSymmetricKey().getEncoded();
        ps.sendStatusUpdate(ServiceError.OK, 100L, 30L, null);

        ClkMetadata meta = new ClkMetadata();
        meta.id.set(this.fileId);
        meta.name.set(this.originalInfo.fileName);
        meta.createdAt.set(new Date());
        meta.creator.set(this.creator);

        // The cipher chosen in settings is recorded in the metadata, and uncloak() picks its
        // decryption branch by comparing that value.
        CloakFileKeyType cloakFileKeyType = SettingsManager.getCloakFileKeyType(this.context);
        meta.cipher.set(cloakFileKeyType);

        // Recipient licenses replace this.licenses. On a fresh instance nobody is skipped, and the
        // creator is added as a recipient.
        this.licenses = buildLicenses();
        ps.sendStatusUpdate(ServiceError.OK, 100L, 40L, null);

        // buildGuestLicenses sees the recipient licenses just built, so a guest whose username
        // matches a recipient gets no guest license.
        this.licenses.addAll(buildGuestLicenses());
        ps.sendStatusUpdate(ServiceError.OK, 100L, 45L, null);

        Log.d(LogUtil.getTag(), "Creating clkFile from original: " + this.originalInfo);
        ClkFile file = new ClkFile();

        // AESXTS encrypts lazily through CloakedInputStream, using the plaintext length as the
        // block length. AESCBC first reads and encrypts the whole input in memory. A key type
        // matching neither branch adds no data.
        if (cloakFileKeyType == CloakFileKeyType.AESXTS) {
            file.withEncryptedData(
                    new CloakedInputStream(this.originalInfo.inputStream, this.key),
                    this.originalInfo.length)
                    .withMetadata(meta)
                    .withLicenses(this.licenses)
                    .withPreviewData(this.preview, this.previewLength);
        } else if (cloakFileKeyType == CloakFileKeyType.AESCBC) {
            // Returns null when reading or encryption fails.
            AesCbcEncWrapper aesCbcWrapper = encryptToInputStream(this.originalInfo.inputStream, this.key);
            file.withEncryptedData(
                    aesCbcWrapper.getTempFileInputStream(),
                    aesCbcWrapper.getLength())
                    .withMetadata(meta)
                    .withLicenses(getLicenses())
                    .withPreviewData(this.preview, this.previewLength);
        }
        ps.sendStatusUpdate(ServiceError.OK, 100L, 60L, null);

        // On any exception while opening or writing, a path-based output is deleted when
        // deleteOutputOnFailure is set, then the exception is rethrown. The container object is
        // closed in every case.
        try {
            OutputStream outputStream = createOutputStreamOrThrow(this.clkInfo);
            long bytesWritten = file.write(outputStream);
            Log.d(LogUtil.getTag(), "Written " + bytesWritten + " bytes to " + this.clkInfo.getUriOrPath());
            outputStream.close();
        } catch (Exception e) {
            if (this.deleteOutputOnFailure && this.clkInfo.path != null) {
                File file2 = new File(this.clkInfo.path);
                if (file2.exists() && !file2.delete()) {
                    Log.w(LogUtil.getTag(), "Failed to delete after failure to cloak: " + this.clkInfo.path);
                }
            }
            throw e;
        } finally {
            file.close();
        }
        ps.sendStatusUpdate(ServiceError.OK, 100L, 80L, null);

        return this;
    }

    // Reads the entire stream into memory, encrypts it with AES-CBC under key, and wraps the
    // ciphertext with its length. Memory use therefore grows with the input size. Any exception is
    // logged and the method returns null.
    private AesCbcEncWrapper encryptToInputStream(InputStream inputFileStream, byte[] key){
        InputStream encInputStream = null;
        try {
            byte[] byteArray = IOUtils.toByteArray(inputFileStream);
            Log.d(LogUtil.getTag(), "encryptToInputStream byteArray length: " + byteArray.length);
            byte[] encDataBytes = AesCipher.cbc()
                    .encrypt(byteArray)
                    .withKey(key)
                    .asBytes();
            encInputStream = new ByteArrayInputStream(encDataBytes);
            // The ciphertext length, not the plaintext length, is recorded as the data block
            // length.
            long encLength = encDataBytes.length;
            Log.d(LogUtil.getTag(), "encryptToInputStream encLength" + encLength);
            Log.d(LogUtil.getTag(), "encryptToInputStream encInputStream" + encInputStream);
            return new AesCbcEncWrapper(encLength, encInputStream);
        } catch (IOException ioe) {
            Log.e(LogUtil.getTag(), "Failed to write temp file: " + ioe);
        } catch (Exception e) {
            Log.e(LogUtil.getTag(), "Failed to encrypt inputstream using aes cbc: " + e);
        }
        return null;
    }

    // Builds one license per entry of recipients, locked for that certificate and carrying the
    // creator's identity. Users who already hold a valid license in this.licenses are removed from
    // the map first. One failure wraps into IOException and abandons the whole list.
    private List<License> buildLicenses() throws IOException {
        List<License> builtLicenses = new LinkedList<>();

        // For example, creator "alice" missing from the map is added with creatorCert, so she can
        // open her own file. If the caller already mapped "alice" to another certificate, that
        // entry stays.
        if (this.creator != null && this.creatorCert != null && !this.recipients.containsKey(creator)) {
            this.recipients.put(this.creator, this.creatorCert);
        }

        License lic;
        Iterator iterator = licenses.iterator();

        // recipients that already hold a valid license are skipped
        while (iterator.hasNext()) {
            lic = (License)iterator.next();
            if (lic != null && lic.isValid()) {
                Log.d(LogUtil.getTag(), "In buildLicenses bf remove lic " + lic.getRecipientUsername());
                recipients.remove(lic.getRecipientUsername());
            }
        }

        Log.d(LogUtil.getTag(), "In buildLicenses bf loop recipients " + recipients.size());

        // HashMap iteration order is unspecified, so the order of the licenses is not fixed.
        for (String recipientUsername: recipients.keySet()) {
            Certificate cert = recipients.get(recipientUsername);
            try {
                // Both certificates get the context before their keys are read or used for
                // locking.
                this.creatorCert.setKeyContext(this.context);
                cert.setKeyContext(this.context);

                Log.d(LogUtil.getTag(), "creatorCert cryptoKeyType: " + this.creatorCert.getKey().getKeyType());
                Log.d(LogUtil.getTag(), "creatorCert has encodedKey: " + (this.creatorCert.getKey().getEncodedKey() != null));
                Log.d(LogUtil.getTag(), "creatorCert: " + JsonUtil.toJsonString(this.creatorCert));
                Log.d(LogUtil.getTag(), "recipientCert: " + JsonUtil.toJsonString(cert));
                LicenseHelper licenseHelper = new LicenseHelper()
                        .withCertificate(cert)
                        .withCreatorCert(this.creatorCert)
                        .withCreator(this.creatorCert.getId())
                        .withCreatorUsername(this.creator)
                        .withRecipient(cert.getId())
                        .withRecipientUsername(recipientUsername)
                        .withResourceId(this.fileId)
                        .withResourceName(this.originalInfo.fileName);
                // RSA and X509 recipients receive the raw key bytes. Other certificate types
                // receive the document certificate as JSON, with the creator certificate's
                // passphrase supplied. getDocKey reverses this with unlock() or
                // unlockAs(Certificate.class).
                if (cert.getCertType() == CertType.RSA || cert.getCertType() == CertType.X509) {
                    licenseHelper = licenseHelper.withData(this.key);
                } else {
                    licenseHelper = licenseHelper.withPassphrase(this.creatorCert.getPassphrase());
                    licenseHelper = licenseHelper.withData(JsonUtil.toJson(this.docCert));
                }
                lic = licenseHelper.lock();
                Log.d(LogUtil.getTag(), "buildLicenses lock lic " + JsonUtil.toJsonString(lic));
                builtLicenses.add(lic);
            } catch (Exception e) {
                throw new IOException("Failed to create license.", e);
            }
        }
        return builtLicenses;
    }

    // Builds a guest license for each name in guestUsers, with no recipient certificate, carrying
    // the document certificate as JSON and locked with lockForGuest using the context. A null
    // guest list yields an empty list. Any failure wraps into IOException.
    private List<License> buildGuestLicenses() throws IOException{
        List<License> builtLicenses = new LinkedList<>();
        if (this.guestUsers == null) {
            return builtLicenses;
        }

        // Serialized once and shared as the payload of every guest license.
        byte[] data = JsonUtil.toJson(this.docCert);
        Iterator iterator = licenses.iterator();
        License tmpLcse =  null;
        // guests that already hold a valid license are skipped
        while (iterator.hasNext()) {
            tmpLcse = (License)iterator.next();
            if (tmpLcse != null && tmpLcse.isValid()) {
                guestUsers.remove(tmpLcse.getRecipientUsername());
            }
        }

        for (String guestUserName : this.guestUsers) {
            try {
                License lic = new LicenseHelper()
                        .withCertificate(null)
                        .withCreatorCert(this.creatorCert)
                        .withCreator(this.creatorCert.getId())
                        .withCreatorUsername(this.creator)
                        .withData(data)
                        .withRecipient(null)
                        .withRecipientUsername(guestUserName)
                        .withResourceId(this.fileId)
                        .withResourceName(this.originalInfo.fileName)
                        .lockForGuest(this.context);
                builtLicenses.add(lic);
            } catch (Exception e) {
                throw new IOException("Failed to create guest license.", e);
            }
        }

        return builtLicenses;
    }

    // Reads the container headers, recovers the key, checks the data block, closes the container
    // object, then picks the output name and path. It reopens the container from byte 0, skips to
    // the data offset and decrypts according to the cipher in the metadata. Progress is reported
    // as 30, 40, 50, 60 and 75. It requires a readable container and a certificate provider.
    public ClkManager uncloak(final UncloakFileProcessor ps)
            throws IOException {
        setupInputStream(this.clkInfo);

        if (this.clkInfo.inputStream == null) {
            throw new RuntimeException("Unable to setup input for uncloaking.");
        } else if (certProvider == null) {
            throw new RuntimeException("Certificate provider cannot be null for uncloaking.");
        }

        Log.d(LogUtil.getTag(), "Uncloak to: " + this.originalInfo.getUriOrPath());
        Log.d(LogUtil.getTag(), "bf sendStatusUpdate " + ps);
        ps.sendStatusUpdate(ServiceError.OK, 100L, 30L, ps.fileName);
        Log.d(LogUtil.getTag(), "af sendStatusUpdate " + ps);

        ClkFile file = new ClkFile();
        // Reading the headers consumes the stream, which is why the container is reopened below
        // before seeking to the data.
        file.read(clkInfo.inputStream);
        ps.sendStatusUpdate(ServiceError.OK, 100L, 40L, ps.fileName);

        Log.d(LogUtil.getTag(), "bf getDocKey");
        // Throws LicenseNotFoundException when the current user has no usable license.
        byte[] key = getDocKey(file);
        Log.d(LogUtil.getTag(), "af getDocKey " + key.length);
        ps.sendStatusUpdate(ServiceError.OK, 100L, 50L, ps.fileName);

        ClkDataBlock encDataBlk = file.getEncryptedBlock();
        // A missing or zero-length block means there is nothing to decrypt.
        if (encDataBlk == null || encDataBlk.getLength() <= 0) {
            throw new RuntimeException("No encrypted data found in clk file.");
        }

        file.close();
        Log.v(LogUtil.getTag(), "Has data block: " + JsonUtil.toJsonString(encDataBlk));
        ps.sendStatusUpdate(ServiceError.OK, 100L, 60L, ps.fileName);

        // The stored name is used only when the caller set none. toFileName keeps its last path
        // segment, so "docs/report.pdf" becomes "report.pdf", and an empty name, "." or ".." gives
        // null.
        if (TextUtil.isEmpty(originalInfo.fileName)) {
            originalInfo.fileName = toFileName(((ClkMetadata) file.getMetadata()).name.get());
        }
        setupOutputPath(this.originalInfo);
        // overwrite forces a new stream at byte 0, the position getDataOffset is measured from.
        setupInputStream(this.clkInfo, true);

        InputStream inputStream = this.clkInfo.inputStream;
        // A shortfall means the container ends before its data, so the stream is closed and
        // IOException is thrown.
        long skipped = StreamUtil.skip(inputStream, encDataBlk.getDataOffset());
        Log.v(LogUtil.getTag(), "Skipped " + skipped);

        if (skipped != encDataBlk.getDataOffset()) {
            ResourceUtil.tryClose(inputStream);
            throw new IOException("Unable to skip to encrypted data.");
        }

        // The metadata cipher is compared as a string with the enum names written by cloak().
        if (CloakFileKeyType.AESXTS.toString().equals(file.getMetadata().cipher.get())) {
            OutputStream outputStream = null;
            OutputStream uncloakedStream = null;

            try {
                outputStream = createOutputStreamOrThrow(this.originalInfo);
                // Ciphertext is decrypted as it is written. pipe copies exactly the block length,
                // so bytes after the block are not read.
                uncloakedStream = new UncloakedOutputStream(outputStream, key);
                StreamUtil.pipe(inputStream, uncloakedStream, encDataBlk.getLength());
                uncloakedStream.flush();
            } catch (Exception e) {
                // Same deletion rule as in cloak(): only path-based outputs, and only when
                // deleteOutputOnFailure is set.
                if (deleteOutputOnFailure && originalInfo.path != null) {
                    File file2 = new File(originalInfo.path);
                    if (file2.exists() && !file2.delete()) {
                        Log.w(LogUtil.getTag(), "Failed to delete after failure to uncloak: " + originalInfo.path);
                    }
                }

                throw e;
            } finally {
                // Runs on success and failure alike, closing the decrypting wrapper before the
                // stream it writes to.
                ResourceUtil.tryClose(uncloakedStream, outputStream, inputStream);
            }
        } else if (CloakFileKeyType.AESCBC.toString().equals(file.getMetadata().cipher.get())) {
            // The whole CBC ciphertext is buffered in memory before decryption.
            long encLength = file.getEncryptedBlock().getLength();
            Log.d(LogUtil.getTag(), "In uncloak, aescbc encBlk length: " + encLength);

            ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
            int read = 0;
            long totalBytesRead = 0;
            byte[] buffer = new byte[65536];
            // Each read is capped at the bytes left. For a length of 100000 it reads 65536 and
            // then 34464. The loop stops early at end of stream, leaving fewer bytes than the
            // block length.
            while (totalBytesRead < encLength) {
                read = inputStream.read(buffer, 0, (int) Math.min(encLength - totalBytesRead, buffer.length));
                if(read <= 0) break;
                byteArrOutStream.write(buffer, 0, read);
                totalBytesRead += read;
            }

            Log.d(LogUtil.getTag(), "In uncloak, aescbc af read length " + encLength + " " + totalBytesRead + " " + byteArrOutStream.size());

            byte[] encDataBytes = byteArrOutStream.toByteArray();
            Log.d(LogUtil.getTag(), "In uncloak, aescbc encDataBytes " + encDataBytes.length);

            // A failure in this block, including opening the output, is only logged as a warning.
            // The method still reports 75 and returns normally.
            try {
                byte[] decDataBytes = AesCipher.cbc()
                        .decrypt(encDataBytes)
                        .withKey(key)
                        .asBytes();
                Log.d(LogUtil.getTag(), "In uncloak, aescbc af decrypt length " + decDataBytes.length + " " + decDataBytes);

                OutputStream outputStream = createOutputStreamOrThrow(this.originalInfo);
                outputStream.write(decDataBytes);
                outputStream.close();
            } catch (Exception e) {
                Log.w(LogUtil.getTag(), "Unable to decrypt cbc encDataBytes");
            }

        }

        ps.sendStatusUpdate(ServiceError.OK, 100L, 75L, ps.fileName);

        return this;
    }

    // Returns only the last path segment of a stored name, or null when nothing usable remains.
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = new File(name).getName();
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return null;
        }
        return base;
    }

    // Walks the licenses in order, skipping null or invalid ones. For each, it asks certProvider
    // for the recipient's certificate, by license certificate id when the flag is true and by
    // username alone otherwise. It stops at the first certificate whose key is PGP_SECRET,
    // X509_PRIVATE or RSA_PRIVATE. The second element is the last certificate the provider
    // returned, even when no license was selected.
    private Tuple2<License, Certificate> getLicenseCert(List<License> licenses, Boolean allowCertForToBeLockedChk) {
        License license = null;
        Certificate cert = null;
        if (licenses != null) {
            for (License lic : licenses) {
                Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert lic " + lic);
                if (lic == null || !lic.isValid()) {
                    Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert invalid lic");
                } else {
                    Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert lic data" + lic.getData());
                    String certId = lic.getRecipient();
                    Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert certId " + certId);
                    String recipientUsername = lic.getRecipientUsername();
                    Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert recipientUsername " + recipientUsername);
                    if (allowCertForToBeLockedChk) {
                        Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert withCertId " + allowCertForToBeLockedChk);
                        cert = certProvider.apply(recipientUsername, certId);
                    } else {
                        cert = certProvider.apply(recipientUsername, null);
                    }
                    Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert cert " + cert);

                    Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert cert key type " + (cert != null ? cert.getKey().getKeyType() : null));
                    if (cert != null && (
                            cert.getKey().getKeyType() == CryptoKeyType.PGP_SECRET //load user secret key
                                    || cert.getKey().getKeyType() == CryptoKeyType.X509_PRIVATE
                                    || cert.getKey().getKeyType() == CryptoKeyType.RSA_PRIVATE)
                    ) {
                        Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert bf set license lic " + lic);
                        license = lic;
                        break;
                    }
                }
            }
        }
        Log.d(LogUtil.getTag(), "In ClkManager getLicenseCert bf return " + license);
        return new Tuple2(license, cert);
    }

    // The provider is asked by username only, without the license's certificate id.
    private Tuple2<License, Certificate> getLicenseCert(List<License> licenses) {
        Log.d(LogUtil.getTag(), "In getLicenseCert licenses " + licenses.size());
        return getLicenseCert(licenses, false);
    }

    // Thrown by both getDocKey methods when no license pairs with a certificate the user can
    // unlock.
    public static class LicenseNotFoundException extends RuntimeException {
    }

    // Replaces this.licenses with the file's licenses and keeps those whose recipient is the
    // current user. A lone guest license takes the guest path. Otherwise a license is paired with
    // the user's private certificate, falling back to licenseProvider by metadata id. The signer
    // is resolved, and the license is unlocked into this.key, and into docCert for non-RSA types.
    private byte[] getDocKey(ClkFile file)
            throws IOException {
        this.licenses = file.getLicenses();

        Log.d(LogUtil.getTag(), "getDocKey bf this.licenses size: " + this.licenses.size());
        List<License> filteredLicenses = new ArrayList<>();
        // The current user comes from the stored API credential. Matching uses String.equals, so
        // it is case-sensitive.
        String user = ApiManager.getInstance(context).getCredential().user.get();
        for (int i = 0; i < this.licenses.size(); i++) {
            if (user.equals(this.licenses.get(i).getRecipientUsername())) {
                filteredLicenses.add(this.licenses.get(i));
            }
        }
        Log.d(LogUtil.getTag(), "getDocKey af this.licenses size: " + this.licenses.size());
        Log.d(LogUtil.getTag(), "getDocKey af filteredLicenses size: " + filteredLicenses.size());
        if (filteredLicenses.size() == 1) {
            Log.d(LogUtil.getTag(), "getDocKey af filteredLicenses type " + filteredLicenses.get(0).getLicenseType().toString());
        }
        // a single guest license for the current user is unlocked as a guest
        if (filteredLicenses.size() == 1
                && filteredLicenses.get(0).getLicenseType().toString().equalsIgnoreCase(License.LicenseType.DOCUMENT_PROV.toString())) {
            return getGuestDocKey(filteredLicenses.get(0));
        }

        // Only this user's licenses are searched here. Licenses from licenseProvider below are not
        // filtered by user.
        Tuple2<License, Certificate> t = getLicenseCert(filteredLicenses, true);

        Log.d(LogUtil.getTag(), "In getDocKey t.first().isPresent(): " + t.first().isPresent());
        // The provider is consulted only when no license was selected from the file.
        if (!t.first().isPresent() && this.licenseProvider != null) {
            Log.d(LogUtil.getTag(), "In getDocKey LicenseProvider: " + this.licenseProvider);
            Log.d(LogUtil.getTag(), "In getDocKey clkFile metadata id: " + file.getMetadata().id.get());
            List<License> dynamicLicenses = this.licenseProvider.apply(file.getMetadata().id.get());
            t = getLicenseCert(dynamicLicenses, true);
            Log.d(LogUtil.getTag(), "In getDockey t: " + JsonUtil.toJsonString(t));
        }

        License lic = t.getFirst();
        Certificate certDoc = t.getSecond();

        if (certDoc == null) {
            Log.w(LogUtil.getTag(), "No certificate/license found that can uncloak the file.");
            throw new LicenseNotFoundException();
        } else {
            Log.d(LogUtil.getTag(), "Has valid license for " + lic.getRecipientUsername() + " with cert " + certDoc.getId());
        }
        Certificate certCreator = null;
        // When the recipient's certificate created the license, it doubles as the signer
        // certificate. Otherwise the signer is fetched by the creator's username.
        if (certDoc != null && TextUtil.equal(certDoc.getId(), lic.getCreator())) {
            certCreator = certDoc;
        }

        if (certCreator == null) {
            if (certProvider != null) {
                certCreator = certProvider.apply(lic.getCreatorUsername(), null);
            }
            if (certCreator == null) {
                throw new RuntimeException("Unable to verify license due to absence of signer certificate.");
            }
        }
        Log.d(LogUtil.getTag(), "In getDocKey license recipientUsername " + lic.getRecipientUsername());
        Log.d(LogUtil.getTag(), "In getDocKey signerCert userId " + certCreator.getUserId());
        Log.d(LogUtil.getTag(), "In getDocKey cert id " + certDoc.getId());
        Log.d(LogUtil.getTag(), "In getDocKey signerCert id " + certCreator.getId());
        // signer is the recipient but with a different cert, likely a revoked one: use the recipient's cert
        if (lic.getRecipientUsername().equals(certCreator.getUserId()) && !certDoc.getId().equals(certCreator.getId())) {
            Log.d(LogUtil.getTag(), "prob a revoked user cert");
            certCreator = certDoc;
        }
        // RSA and X509 licenses unlock to the raw key bytes. Others unlock, with the certificate's
        // passphrase, to the document certificate, whose symmetric key supplies the bytes. This
        // mirrors the branches in buildLicenses.
        try {
            LicenseHelper licHelper = new LicenseHelper()
                    .withCertificate(certDoc)
                    .withLicense(lic)
                    .withCreatorCert(certCreator);
            Log.d(LogUtil.getTag(), "In getDocKey certType " + certDoc.getCertType());
            if (certDoc.getCertType() == CertType.RSA || certDoc.getCertType() == CertType.X509) {
                key = licHelper.unlock();
            } else {
                licHelper = licHelper.withPassphrase(certDoc.getPassphrase());
                docCert = licHelper.unlockAs(Certificate.class);
                this.key = docCert.getKey().getSymmetricKey().getEncoded();
            }
        } catch (Signer.SignerException se) {
            Log.w(LogUtil.getTag(), "Failed to unlock license. SignerException.");
            throw se;
        } catch (Exception e) {
            throw new IOException("Failed to unlock license.", e);
        }

        // Both branches assign this.key, which is checked and returned here.
        if (key == null || key.length <= 0) {
            throw new RuntimeException("Unable to get file key.");
        }
        Log.v(LogUtil.getTag(), "Has doc key of size: " + key.length);
        Log.v(LogUtil.getTag(), "key sha256 hash: " + Hash.sha256().putBytes(key).hash().asHex());
        return key;
    }

    // Unlocks a guest license without a recipient certificate. The signer is creatorCert when its
    // id matches the license creator, and otherwise comes from certProvider. The unlocked document
    // certificate sets docCert and this.key. Any unlock failure wraps into IOException.
    private byte[] getGuestDocKey(License lic)
            throws IOException {
        Log.d(LogUtil.getTag(), "In getGuestDocKey");
        Certificate certCreator = null;
        if (this.creatorCert != null) {
            if (TextUtil.equal(this.creatorCert.getId(), lic.getCreator())) {
                certCreator = this.creatorCert;
            }
        }
        if (certCreator == null) {
            if (certProvider != null) {
                certCreator = certProvider.apply(lic.getCreatorUsername(), null);
            }
        }
        if (certCreator == null) {
            throw new RuntimeException("Unable to verify license due to absence of signer certificate.");
        }

        try {
            LicenseHelper licHelper = new LicenseHelper()
                    .withCreatorUsername(lic.getCreatorUsername())
                    .withRecipientUsername(lic.getRecipientUsername())
                    .withResourceId(lic.getResourceId())
                    .withLicense(lic)
                    .withCreatorCert(certCreator);
            docCert = licHelper.unlockAs(this.context, Certificate.class, true);
            this.key = docCert.getKey().getSymmetricKey().getEncoded();
        } catch (Exception e) {
            throw new IOException("Failed to unlock license.", e);
        }

        if (key == null || key.length <= 0) {
            throw new RuntimeException("Unable to get file key.");
        }
        Log.v(LogUtil.getTag(), "Has doc key of size: " + key.length);
        Log.v(LogUtil.getTag(), "key sha256 hash: " + Hash.sha256().putBytes(key).hash().asHex());
        return key;
    }

    // Adds licenses to an existing container in place. It reads the file and recovers the key,
    // which requires a license for the current user. It then builds licenses for the recipients
    // and guests set on this instance and appends them through RandomAccessFile on clkInfo.path.
    // It returns this.licenses, now the file's licenses plus the new ones. It requires
    // certProvider.
    public List<License> addRecipients() throws IOException{
        if (this.clkInfo == null || this.certProvider == null) {
            throw new RuntimeException("Not enough parameters for add recipients.");
        }
        Log.d(LogUtil.getTag(), "In addRecipients clkInfo path " + this.clkInfo.path);
        setupInputStream(this.clkInfo);
        if (this.clkInfo.inputStream == null) {
            throw new RuntimeException("Unable to setup input for addRecipients.");
        }
        ClkFile file = new ClkFile();
        file.read(this.clkInfo.inputStream);
        // getDocKey sets this.licenses to the file's licenses, so buildLicenses skips anyone
        // already holding a valid one, the creator included.
        this.key = getDocKey(file);
        file.close();

        Log.d(LogUtil.getTag(), "In addRecipients bf buildLicenses");
        List<License> licenses = buildLicenses();

        if(this.guestUsers != null && this.guestUsers.size() > 0) {
            // The RSA and X509 unlock paths leave docCert unset, so a symmetric certificate with a
            // random id is rebuilt from the key bytes to serve as guest payload.
            if (this.docCert == null) {
                CryptoKey cryptoKey = new CryptoKey(context);
                cryptoKey.setSymmetricKey(new SecretKeySpec(this.key, "AES"));
                String certId = UUID.randomUUID().toString();
                Certificate certDoc = new Certificate(certId);
                certDoc.setCertType(CertType.SYMMETRIC);
                certDoc.setKey(cryptoKey);
                this.docCert = certDoc;
            }
            licenses.addAll(buildGuestLicenses());
        }

        // The file is written only when new licenses exist.
        if (licenses.size() > 0) {
            RandomAccessFile ra = new RandomAccessFile(this.clkInfo.path, "rw");
            file.appendLicenses(ra, licenses);
            ra.close();
            this.licenses.addAll(licenses);
        }
        Log.d(LogUtil.getTag(), "In addRecipients bf return");
        // Returns the field itself, not a copy.
        return this.licenses;
    }

    // Returns a copy so callers cannot change the internal list, or null when the list is null.
    public synchronized List<License> getLicenses() {
        if (this.licenses == null) {
            return null;
        }
        List<License> licenseList = new ArrayList(this.licenses.size());
        licenseList.addAll(this.licenses);
        return licenseList;
    }

    // Produces licenses for an existing AES key supplied as Base64 in docKey. The key is wrapped
    // in a symmetric certificate with a random id, licenses are built for recipients and guests,
    // and their JSON is returned. The license resource id is this.fileId, random unless
    // withFileId() was called.
    public String createCloakWebLicenses() throws IOException {
        if (this.certProvider == null || this.docKeyType == null || this.docKey == null) {
            throw new RuntimeException("Not enough parameters for create cloak web licenses.");
        }
        // Compared in lower case under the default locale, so "aes" and "AES" are both accepted.
        if (!this.docKeyType.toLowerCase(Locale.getDefault()).equals(ResourceKeyType.AES.toString().toLowerCase(Locale.getDefault()))) {
            throw new RuntimeException("Only AES is supported for cloak web");
        }

        // Undecodable text yields null and is rejected.
        byte[] b64Key = TextUtil.fromBase64(this.docKey);
        if (b64Key == null) {
            throw new RuntimeException("Invalid Doc Key");
        }

        CryptoKey cryptoKey = new CryptoKey(context);
        cryptoKey.setSymmetricKey(new SecretKeySpec(b64Key, "AES"));
        String certId = UUID.randomUUID().toString();
        Certificate certDoc = new Certificate(certId);
        certDoc.setCertType(CertType.SYMMETRIC);
        certDoc.setKey(cryptoKey);
        this.docCert = certDoc;
        this.key = this.docCert.getKey().getSymmetricKey().getEncoded();

        List<License> webLicenses = buildLicenses();
        webLicenses.addAll(buildGuestLicenses());

        return JsonUtil.toJsonString(webLicenses);
    }

    // Recovers a Base64 document key from the licenses given. They are not filtered by user, and
    // the provider is first asked by username only. The fallback is licenseProvider(fileId),
    // searched with certificate ids. RSA and X509 licenses return their raw key bytes in Base64;
    // others return the unlocked certificate's encoded key in Base64.
    public String getDocKey(List<License> licenses, String fileId) throws LicenseNotFoundException, IOException {
        Log.d(LogUtil.getTag(), "In getDocKey for cloak web");
        Tuple2<License, Certificate> t = getLicenseCert(licenses);

        if (!t.first().isPresent() && this.licenseProvider != null) {
            Log.d(LogUtil.getTag(), "LicenseProvider: " + JsonUtil.toJsonString(this.licenseProvider));
            List<License> dynamicLicenses = this.licenseProvider.apply(fileId);
            t = getLicenseCert(dynamicLicenses, true);
        }

        License lic = t.getFirst();
        Certificate certDoc = t.getSecond();

        if (certDoc == null) {
            Log.w(LogUtil.getTag(), "No certificate/license found that can uncloak the file.");
            throw new LicenseNotFoundException();
        } else {
            Log.d(LogUtil.getTag(), "Has valid license for " + lic.getRecipientUsername() + " with cert " + certDoc.getId());
        }

        Certificate certCreator = null;
        // The signer is creatorCert when its id matches the license creator, and otherwise comes
        // from certProvider by creator username.
        if (this.creatorCert != null) {
            if (TextUtil.equal(this.creatorCert.getId(), lic.getCreator())) {
                certCreator = this.creatorCert;
            }
        }
        if (certCreator == null) {
            if (certProvider != null) {
                certCreator = certProvider.apply(lic.getCreatorUsername(), null);
            }
        }
        if (certCreator == null) {
            throw new RuntimeException("Unable to verify license due to absence of signer certificate.");
        }

        try {
            LicenseHelper licHelper = new LicenseHelper()
                    .withCertificate(certDoc)
                    .withLicense(lic)
                    .withCreatorCert(certCreator);
            if (certDoc.getCertType() == CertType.RSA || certDoc.getCertType() == CertType.X509) {
                Log.d(LogUtil.getTag(), "RSA or X509, getting key");
                // RuntimeExceptions thrown inside this try are caught below and rethrown wrapped
                // in IOException.
                this.key = licHelper.unlock();
                if (this.key == null || this.key.length <= 0) {
                    throw new RuntimeException("Unable to get file key.");
                }

                String b64Key = TextUtil.asBase64(this.key);
                Log.d(LogUtil.getTag(), "bf return b64Key");
                return b64Key;
            } else {
                licHelper = licHelper.withPassphrase(certDoc.getPassphrase());
                Log.d(LogUtil.getTag(), "PGP, getting docCert");
                this.docCert = licHelper.unlockAs(Certificate.class);
                if (this.docCert == null) {
                    throw new RuntimeException("Unable to get docCert.");
                }
                String b64Key = TextUtil.asBase64(this.docCert.getKey().getEncodedKey());
                return b64Key;
            }


        } catch (Exception e) {
            throw new IOException("Failed to unlock license.", e);
        }
    }

    // A null or empty list shows nothing. Otherwise one toast lists every failed user.
    public static void handleErrRecipients(Activity act, List<String> resErrorUsers) {
        if (resErrorUsers == null || resErrorUsers.size() <= 0) {
            return;
        }

        Dialogs.showToast(act, com.ralvadex.common.R.string.err_clk_recipients, StatusMessageHelper.listToSring(resErrorUsers));
    }

    // Only the "default" account is checked; any other account may cloak at once. The backend
    // usage is fetched, and a failed request also allows cloaking. A positive cloak count sets
    // showAppRate, and a quota sent by the backend updates the stored setting. The result is the
    // negation of quotaExceeded.
    public boolean checkCloakLimits(ServiceProcessor svc) {

        UserCredential cred = svc.getUserCredential();

        String account = cred.account.get();
        Log.d(LogUtil.getTag(), "account: " + account);

        boolean isDefaultAccount = TextUtil.equal(account, "default");

        if (!isDefaultAccount) { return true; }

        String requestor = cred.user.get();

        GetCloakSvcUsageRequest req = new GetCloakSvcUsageRequest(svc.getContext());
        req.account.set(account);
        req.requestor.set(requestor);

        GetCloakSvcUsageResponse res = new GetCloakSvcUsageResponse();
        ApiClient client = ApiClient.instance(svc.getContext());
        client.getResponse(req, res);

        if (!res.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to get Cloak Svc Usages");
            return true; // allow cloak to continue
        }

        Integer cloakCount = res.cloakCount.get();

        if (cloakCount != null) {
            // Any positive count, 5 included, sets the flag. Zero, a negative value or null leaves
            // it unchanged.
            if (cloakCount > 0 || cloakCount == 5) {
                showAppRate = true;
            }
        }

        Log.d(LogUtil.getTag(), "quota: " + res.cloakQuota.get());
        Log.d(LogUtil.getTag(), "context: " + svc.getContext());

        Integer currentQuota = SettingsManager.getCloakQuota(svc.getContext());

        // The stored quota is updated only when the backend sent one.
        if (res.cloakQuota.get() != null && res.cloakQuota.get() != currentQuota) {
            SettingsManager.setCloakQuota(svc.getContext(), res.cloakQuota.get());
        }

        Log.d(LogUtil.getTag(), "quotaExceeded: " + res.quotaExceeded);

        return !res.quotaExceeded.get();
    }

    // Debug builds use the Play Core testing FakeReviewManager, and release builds use the real
    // manager. The review info is requested first and the flow launched only on success. A failed
    // request is only logged.
    public static void showAppRateDialog(final Activity act) {

        ReviewManager manager = com.ralvadex.common.BuildConfig.DEBUG ? new FakeReviewManager(act) : ReviewManagerFactory.create(act);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task1 -> {
            if (task1.isSuccessful()) {
                ReviewInfo reviewInfo = task1.getResult();

                Task<Void> flow = manager.launchReviewFlow(act, reviewInfo);

                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished; nothing to do whatever the result.
                });
            } else {
                Log.w(LogUtil.getTag(), "Error in showAppRateDialog");
            }
        });
    }

    // The list must be non-null. An empty list sends nothing. Each license is wrapped in
    // LicenseInfo and all are sent in one request. A failed response is logged and not reported to
    // the caller.
    public static void uploadLicenses(ServiceProcessor svc, List<License> licenses) {
        if(licenses.isEmpty()) return;

        List<LicenseInfo> licenseInfos = new ArrayList<>(licenses.size());
        for (License lic : licenses) {
            licenseInfos.add(new LicenseInfo(lic));
        }

        UploadLicenseRequest req = new UploadLicenseRequest(svc.getContext());
        req.licenses.set(licenseInfos);

        UploadLicenseResponse res = new UploadLicenseResponse();

        ApiClient client = ApiClient.instance(svc.getContext());
        client.getResponse(req, res);
        if (!res.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to upload licenses" + res.toJsonString());
        }
    }

    // Records one usage event, filling the IP address, country, platform and device type from
    // PhoneUtil. resourceId is always set, while name, size and comments are set only when
    // non-null. A failed response is only logged.
    public static void postSvcUsage(ServiceProcessor svc, SvcUsageType type, String resourceId, String resourceName, String resourceSize, String comments) {
        CreateSvcUsageRequest req = new CreateSvcUsageRequest(svc.getContext());

        req.type.set(type);
        req.ip.set(PhoneUtil.getIpAddress());
        req.country.set(PhoneUtil.getCountryID(svc.getContext()));
        
        req.resourceId.set(resourceId);
        if (resourceName != null) {
            req.resourceName.set(resourceName);
        }

        if (resourceSize != null) {
            req.resourceSize.set(resourceSize);
        }

        req.platform.set(PhoneUtil.getPhoneDescription());
        req.deviceType.set(PhoneUtil.DEVICE_TYPE);

        if(comments!=null){
            req.comments.set(comments);
        }

        CreateSvcUsageResponse res = new CreateSvcUsageResponse();
        ApiClient client = ApiClient.instance(svc.getContext());
        client.getResponse(req, res);

        if (!res.isOk()) {
            Log.w(LogUtil.getTag(), "Failed to create cloak svc usages" + res.toJson());
        }
    }

    // A null or empty list does nothing. Otherwise the current user is sent as referrer, and the
    // request is handed to BaseOperations.INVITE.start without waiting for a result.
    public static void inviteGuests(ServiceProcessor svc, List<String> guestList) {
        if (guestList == null || guestList.size() <= 0) { return; }

        String referrer = svc.getUserCredential().user.get();

        InviteGuestRequest req = new InviteGuestRequest(svc.getContext());
        req.guests.set(guestList);
        req.referrer.set(referrer);
        req.deviceType.set(PhoneUtil.DEVICE_TYPE);

        BaseOperations.INVITE.start(svc.getContext(), req);
    }

    // Read after checkCloakLimits() to decide whether to show the review dialog.
    public Boolean getShowAppRate() {
        return this.showAppRate;
    }

    public void setShowAppRate(Boolean showAppRate) {
        this.showAppRate = showAppRate;
    }

    // One side of an operation. The path wins over the URI when streams are opened. length comes
    // from setupInputStream or withOriginalInputStream. Open streams are cached here and reused by
    // later calls.
    private static class FileInfo {
        String path;
        Uri uri;
        String dir;
        String fileName;
        long length;
        InputStream inputStream;
        OutputStream outputStream;

        /**
         * For log text only, the URI is preferred, although opening streams prefers the path.
         */
        public String getUriOrPath() {
            return this.uri == null ? this.path : this.uri.toString();
        }

        @Override
        public String toString() {
            return "FileInfo: {dir=" + this.dir +
                    ", path=" + this.path +
                    ", uri=" + this.uri +
                    ", length=" + this.length +
                    ", fileName=" + this.fileName +
                    "}";
        }
    }

}

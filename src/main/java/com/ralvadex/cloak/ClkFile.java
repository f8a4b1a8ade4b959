/*
 * Reads and writes the .clk container, which is a 5-byte header followed by blocks that each carry
 * a type byte, an 8-byte length and the data. Writing needs metadata, at least one license and
 * encrypted data, set through the with/add methods. It emits the header, the metadata block, one
 * block per license, the encrypted data and an optional preview, and returns the total byte count.
 * Reading wraps the source in a mark-capable stream, checks the header, then calls parseBlock with
 * each returned offset until end of stream. Metadata and licenses are decoded into fields, while
 * encrypted and preview blocks are only recorded by offset and length. appendLicenses adds license
 * blocks to the end of an existing file.
 */
package com.ralvadex.cloak;

import android.util.Log;

import com.ralvadex.compat.function.Objects;
import com.ralvadex.crypto.License;
import com.ralvadex.util.ArrayUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.StreamUtil;
import com.ralvadex.util.TextUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;

public class ClkFile {
    public static final String CA_CERT_EXTENSION = ".pem";
    public static final String CLK_CERT_EXTENSION = ".txt";
    public static final String CLK_EXTENSION = ".clk";
    /**
     * Caps metadata and license blocks at 512 KiB, because parseBlock loads them fully into
     * memory; encrypted and preview blocks are skipped, so they have no cap.
     */
    private static final long MAX_BUFF_SIZE = 524288;
    /**
     * This is the highest header version getVersion accepts, and the version byte writeHeader
     * always emits.
     */
    public static final int VERSION = 3;
    /**
     * Set by parseBlock to the last ENCRYPTED_DATA block seen, and null until a read finds one; it
     * holds position and length only, not the bytes.
     */
    private ClkDataBlock encryptedBlock;
    /**
     * On write this source is piped with encryptedDataLength as the byte count, and write refuses
     * to run when it is null or the count is not positive.
     */
    private InputStream encryptedData;
    private long encryptedDataLength;
    /**
     * The stream being parsed, which is kept after read(InputStream) returns and is closed by
     * close().
     */
    private InputStream inputStream;
    /**
     * Every parsed block in file order, including metadata and license blocks; only parseBlock
     * appends to it.
     */
    private List<ClkDataBlock> blocks = new LinkedList();
    /**
     * Holds both the licenses to write and those decoded on read, and since reading only appends,
     * two reads into one instance accumulate licenses.
     */
    private List<License> licenses = new LinkedList();
    private ClkMetadata metadata;
    private String path;
    private List<ClkDataBlock> previewBlocks = new LinkedList();
    private InputStream previewData;
    private long previewDataLength;
    /**
     * Starts at VERSION and is overwritten by getVersion only when a header's version byte passes
     * the check.
     */
    private int version = 3;

    /**
     * Inner, non-static class, so each instance needs an enclosing ClkFile; parseHeader throws it
     * for any header failure other than the version, which in practice means a wrong magic.
     */
    public class InvalidCloakFileException extends RuntimeException {
        public InvalidCloakFileException() {
        }

        public InvalidCloakFileException(String message) {
            super(message);
        }

        public InvalidCloakFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * parseHeader throws this when the version byte is outside 1 to VERSION.
     */
    public class UnsupportedVersionException extends RuntimeException {
        public UnsupportedVersionException() {
        }

        public UnsupportedVersionException(String message) {
            super(message);
        }

        public UnsupportedVersionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Closes the encrypted and preview sources given to the with methods, together with the stream
     * kept by read(InputStream).
     */
    public void close() {
        ResourceUtil.tryClose(this.encryptedData, this.previewData, this.inputStream);
    }

    public int getVersion() {
        return this.version;
    }

    public ClkFile withMetadata(ClkMetadata metadata) {
        this.metadata = metadata;
        return this;
    }

    public ClkMetadata getMetadata() {
        return this.metadata;
    }

    public String getPath() {
        return this.path;
    }

    public ClkFile withEncryptedData(InputStream encryptedData, long size) {
        this.encryptedData = encryptedData;
        this.encryptedDataLength = size;
        return this;
    }

    public ClkFile withPreviewData(InputStream previewData, long size) {
        this.previewData = previewData;
        this.previewDataLength = size;
        return this;
    }

    /**
     * Returns the live internal list, so changes a caller makes here alter what write emits.
     */
    public List<License> getLicenses() {
        return this.licenses;
    }

    /**
     * Appends rather than replaces, and a null or empty collection leaves the list unchanged.
     */
    public ClkFile withLicenses(Collection<License> licenses) {
        if (licenses != null && licenses.size() > 0) {
            this.licenses.addAll(licenses);
        }
        return this;
    }

    /**
     * A null license is ignored and yields false; duplicates are accepted, because the backing
     * list is a LinkedList.
     */
    public boolean addLicense(License license) {
        if (license != null) {
            return this.licenses.add(license);
        }
        return false;
    }

    /**
     * Removes only the first equal entry, following List.remove(Object).
     */
    public boolean removeLicense(License license) {
        if (license != null) {
            return this.licenses.remove(license);
        }
        return false;
    }

    public ClkDataBlock getEncryptedBlock() {
        return this.encryptedBlock;
    }

    public List<ClkDataBlock> getPreviewBlocks() {
        return this.previewBlocks;
    }

    /**
     * The path is recorded before the file is opened, so getPath returns it even when opening or
     * parsing fails; the file stream is closed in finally once parsing ends.
     */
    public ClkFile read(@NotNull String path) throws IOException {
        if (TextUtil.isEmpty(path)) {
            throw new IllegalArgumentException("Path cannot be empty.");
        }
        this.path = path;
        FileInputStream fos = new FileInputStream(path);
        try {
            read(fos);
        } finally {
            ResourceUtil.tryClose(fos);
        }
        return this;
    }

    /**
     * parseHeader and parseBlock rely on mark and reset, so a stream without mark support is
     * wrapped in a BufferedInputStream first.
     */
    public ClkFile read(@NotNull InputStream stream) throws IOException {
        this.inputStream = Objects.requireNonNull(stream, "Input inputStream cannot be null");
        if (!this.inputStream.markSupported()) {
            this.inputStream = new BufferedInputStream(this.inputStream);
        }
        // parseHeader returns 5, the offset of the first block, and each parseBlock returns the
        // next block's offset or -1 once the type-byte read reaches end of stream, which ends the
        // loop.
        long result = parseHeader();
        while (result > 0) {
            result = parseBlock(result);
        }
        return this;
    }

    /**
     * Returns the number of bytes written, and the file stream is closed in finally even when
     * writing throws.
     */
    public long write(@NotNull String path) throws IOException {
        if (TextUtil.isEmpty(path)) {
            throw new IllegalArgumentException("Path cannot be empty.");
        }
        this.path = path;
        FileOutputStream fos = new FileOutputStream(path);
        try {
            return write(fos);
        } finally {
            ResourceUtil.tryClose(fos);
        }
    }

    /**
     * The three checks run before anything is written, so a missing part fails without leaving a
     * partial header in the stream.
     */
    public long write(@NotNull OutputStream stream) throws IOException {
        if (this.metadata == null) {
            throw new RuntimeException("No metadata to write.");
        } else if (this.licenses.isEmpty()) {
            throw new RuntimeException("No license to write.");
        } else if (this.encryptedData == null || this.encryptedDataLength <= 0) {
            throw new RuntimeException("No encrypted data to write.");
        } else {
            Log.d(LogUtil.getTag(), "Writing clk file to output stream.");
            // Section order is fixed, and the sizes add up; for example, a 120-byte metadata JSON,
            // two 200-byte licenses and 1,000 encrypted bytes give 5 + 129 + 418 + 1,009 = 1,561.
            long size = writeHeader(stream);
            Log.d(LogUtil.getTag(), "Written header: " + size);
            long size2 = size + writeMetadata(stream);
            Log.d(LogUtil.getTag(), "Written metadata: " + size2);
            long size3 = size2 + writeLicenses(stream);
            Log.d(LogUtil.getTag(), "Written licenses: " + size3);
            long size4 = size3 + writeEncryptedData(stream);
            Log.d(LogUtil.getTag(), "Written encrypted data: " + size4);
            long size5 = size4 + writePreviewData(stream);
            Log.d(LogUtil.getTag(), "Written preview data: " + size5);
            stream.flush();
            return size5;
        }
    }

    /**
     * Seeks to the current end and builds every license block in memory first, so the file gets
     * one write; parsing then picks these blocks up like any others, since it reads blocks until
     * end of file. this.licenses is not changed.
     */
    public long appendLicenses(@NotNull RandomAccessFile ras, @NotNull List<License> licenseList) throws IOException {
        ras.seek(ras.length());
        ByteArrayOutputStream tmpOutputStream = new ByteArrayOutputStream();
        long size = writeLicenses(tmpOutputStream, licenseList);
        ras.write(tmpOutputStream.toByteArray());
        return size;
    }

    // Header: magic "CLK\0" followed by the format version
    private long writeHeader(@NotNull OutputStream stream) throws IOException {
        stream.write(67);
        stream.write(76);
        stream.write(75);
        stream.write(0);
        // The format version, which getVersion also takes as its upper bound.
        stream.write(VERSION);
        // This count must match the 5 bytes that parseHeader reads back.
        return 5;
    }

    private long writeMetadata(@NotNull OutputStream stream) throws IOException {
        return writeBlock(stream, this.metadata.toJson(), ClkBlockType.METADATA);
    }

    private long writeLicenses(@NotNull OutputStream stream) throws IOException {
        return writeLicenses(stream, this.licenses);
    }

    private long writeLicenses(@NotNull OutputStream stream, @NotNull List<License> licenseList) throws IOException {
        long size = 0;
        for (License l : licenseList) {
            // Writes one LICENSE block per license, each serialized to JSON, and an empty list
            // writes nothing and returns 0.
            size += writeBlock(stream, JsonUtil.toJson(l), ClkBlockType.LICENSE);
        }
        return size;
    }

    private long writeEncryptedData(@NotNull OutputStream stream) throws IOException {
        return writeBlock(stream, this.encryptedData, this.encryptedDataLength, ClkBlockType.ENCRYPTED_DATA);
    }

    private long writePreviewData(@NotNull OutputStream stream) throws IOException {
        // Preview is optional, so a missing stream or non-positive length writes nothing and adds
        // 0 to the total.
        if (this.previewData == null || this.previewDataLength <= 0) {
            return 0;
        }
        return writeBlock(stream, this.previewData, this.previewDataLength, ClkBlockType.PREVIEW);
    }

    private long writeBlock(@NotNull OutputStream stream, @NotNull byte[] data, @NotNull ClkBlockType type) throws IOException {
        // Wraps the array so byte and stream payloads share one path, with the array length as the
        // declared size.
        return writeBlock(stream, new ByteArrayInputStream(data), data.length, type);
    }

    // Block layout: 1 type byte, 8 length bytes, then the data
    private long writeBlock(@NotNull OutputStream stream, @NotNull InputStream data, long dataSize, @NotNull ClkBlockType type) throws IOException {
        // A fresh buffer wraps each call's stream unless it is already buffered, and the flush
        // below pushes its bytes through before the wrapper is dropped; without that flush, data
        // left in the wrapper would be lost.
        if (!(stream instanceof BufferedOutputStream)) {
            stream = new BufferedOutputStream(stream);
        }
        stream.write(type.getValue());
        // The true flag passed here must match the one bytesToLong gets in parseBlock, or lengths
        // would decode wrongly.
        stream.write(ArrayUtil.longToBytes(dataSize, true));
        // Counts 9 header bytes plus what pipe reports, so a 1,000-byte payload returns 1,009.
        long size = 1 + 8 + StreamUtil.pipe(data, stream, dataSize);
        stream.flush();
        return size;
    }

    /**
     * offset is the block's position from the start of the file and is stored in the ClkDataBlock.
     */
    private long parseBlock(long offset) throws IOException {
        ClkDataBlock dataBlock = new ClkDataBlock();
        dataBlock.setOffset(offset);
        int t;
        try {
            t = this.inputStream.read();
        } catch (IOException ex) {
            Log.w(LogUtil.getTag(), "Failed to read input inputStream due to exception: ", ex);
            throw ex;
        }
        // An end of stream at a type byte is treated as a clean finish, and -1 stops the loop in
        // read.
        if (t == -1) {
            return -1;
        }
        ClkBlockType type = ClkBlockType.forValue(t);
        dataBlock.setType(type);
        Log.d(LogUtil.getTag(), "Parsing data block of type: " + type.name());
        // On a short length field the stream is reset to just after the type byte before the
        // IOException is thrown.
        this.inputStream.mark(8);
        byte[] buff = new byte[8];
        if (StreamUtil.read(this.inputStream, buff, 8) < 8) {
            this.inputStream.reset();
            throw new IOException("Unable to read block header.");
        }
        long dataSize = ArrayUtil.bytesToLong(buff, true);
        if (dataSize < 0) {
            throw new IOException("Invalid block length.");
        }
        dataBlock.setLength(dataSize);
        byte[] data = null;
        switch (type) {
            case ENCRYPTED_DATA:
            case PREVIEW:
                // The payload is skipped, not loaded, so its bytes lie in the source at offset + 9
                // for the recorded length.
                if (StreamUtil.skip(this.inputStream, dataSize) < dataSize) {
                    this.inputStream.reset();
                    throw new IOException("Unable to skip block data.");
                }
                break;
            case METADATA:
            case LICENSE:
                // The cap is checked before allocating, so a declared 600,000 bytes throws, and
                // the int casts below cannot overflow.
                if (dataSize > MAX_BUFF_SIZE) {
                    throw new RuntimeException("Metadata/license block size too large.");
                }
                data = new byte[((int) dataSize)];
                if (StreamUtil.read(this.inputStream, data, (int) dataSize) < dataSize) {
                    throw new IOException("Unable to read metadata/license block.");
                }
                break;
        }
        // The block is added before decoding, so a metadata block that fails to decode is already
        // in blocks when its IOException propagates.
        this.blocks.add(dataBlock);
        switch (type) {
            case ENCRYPTED_DATA:
                // A later ENCRYPTED_DATA block replaces the earlier reference.
                this.encryptedBlock = dataBlock;
                break;
            case PREVIEW:
                this.previewBlocks.add(dataBlock);
                break;
            case METADATA:
                // Metadata that does not decode is fatal, and a second metadata block replaces the
                // first.
                ClkMetadata parsedMetadata = JsonUtil.fromJson(ClkMetadata.class, data);
                if (parsedMetadata != null) {
                    this.metadata = parsedMetadata;
                    break;
                } else {
                    throw new IOException("Invalid metadata block.");
                }
            case LICENSE:
                // Unlike metadata, a license that does not decode is logged and skipped, and
                // parsing goes on.
                License l = JsonUtil.fromJson(License.class, data);
                if (l == null) {
                    Log.w(LogUtil.getTag(), "Invalid license block. Ignored.");
                    break;
                } else {
                    this.licenses.add(l);
                    break;
                }
            default:
                throw new RuntimeException("Unsupported block type: " + type.name());
        }
        // For example, a block at offset 5 with 120 data bytes makes the next block start at 134.
        return offset + 1 + 8 + dataSize;
    }

    /**
     * Reads the 5 header bytes and resets on any failure, so the stream is back at its start when
     * the exception propagates.
     */
    private long parseHeader() throws IOException {
        byte[] header = new byte[5];
        this.inputStream.mark(5);
        if (StreamUtil.read(this.inputStream, header, 5) < 5) {
            this.inputStream.reset();
            throw new IOException("Unable to find valid cloak header.");
        }
        int headerVersion = getVersion(header);
        if (headerVersion < 0) {
            this.inputStream.reset();
            if (headerVersion == -3) {
                throw new UnsupportedVersionException();
            }
            throw new InvalidCloakFileException();
        }
        return 5;
    }

    // Returns the version, or -1 for too little data, -2 for a bad magic, -3 for an unsupported version
    private int getVersion(byte[] header) {
        // parseHeader always passes a 5-byte array, so -1 does not arise on that path.
        if (header == null || header.length < 5) {
            Log.w(LogUtil.getTag(), "Insufficient data.");
            return -1;
        } else if (header[0] != 67 || header[1] != 76 || header[2] != 75 || header[3] != 0) {
            Log.w(LogUtil.getTag(), "Not a CLK file.");
            return -2;
        } else if (header[4] <= 0 || header[4] > VERSION) {
            return -3;
        } else {
            // This is stored only on success, so a rejected header leaves the previous version in
            // place.
            this.version = header[4];
            return header[4];
        }
    }
}

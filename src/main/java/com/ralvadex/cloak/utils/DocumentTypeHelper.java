/*
 * Classifies files by extension and maps the result to server categories, icons, default
 * extensions and readable descriptions. An extension is looked up in a static table built once
 * when the class loads. The resulting DocumentType is what every other method switches on, and the
 * String overloads just feed getDocumentTypeByExtension into their enum counterparts. A type with
 * no case in a switch falls to that switch's default, such as UNKNOWN, the generic file icon or an
 * empty string. A separate helper reads a content URI's display name through the content resolver.
 */
package com.ralvadex.cloak.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.ralvadex.cloak.R;
import com.ralvadex.cloak.enumeration.ServerDocumentType;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static state and methods, so the extension table is shared by every caller in the
 * process.
 */
public class DocumentTypeHelper {

    /**
     * Maps a lowercase extension without its dot to a DocumentType. The static initializer below
     * fills it, and the shown code only reads it afterwards. Keys must be lowercase because
     * getDocumentTypeByExtension lowercases the text after a dot before looking it up. A repeated
     * put would silently replace the earlier mapping for that key.
     */
    private static Map<String, DocumentType> EXTENSION_MAP = new HashMap<String, DocumentType>();

    static {
        // Word.
        EXTENSION_MAP.put("dot", DocumentType.Word);
        // Every extension in this group collapses to Word, so they all share the Word icon, the
        // WORD server type and the default extension docx.
        EXTENSION_MAP.put("dotm", DocumentType.Word);
        EXTENSION_MAP.put("dotx", DocumentType.Word);
        EXTENSION_MAP.put("doc", DocumentType.Word);
        EXTENSION_MAP.put("docm", DocumentType.Word);
        EXTENSION_MAP.put("docx", DocumentType.Word);

        // Excel.
        EXTENSION_MAP.put("xl", DocumentType.Excel);
        EXTENSION_MAP.put("xlm", DocumentType.Excel);
        EXTENSION_MAP.put("xla", DocumentType.Excel);
        EXTENSION_MAP.put("xlam", DocumentType.Excel);
        EXTENSION_MAP.put("xls", DocumentType.Excel);
        EXTENSION_MAP.put("xlsb", DocumentType.Excel);
        EXTENSION_MAP.put("xlsm", DocumentType.Excel);
        EXTENSION_MAP.put("xlsx", DocumentType.Excel);
        EXTENSION_MAP.put("xlw", DocumentType.Excel);
        // csv is grouped with the spreadsheet formats, so a CSV file gets the Excel icon, the
        // SPREADSHEET server type and the description "Excel Document".
        EXTENSION_MAP.put("csv", DocumentType.Excel);

        // PowerPoint.
        EXTENSION_MAP.put("ppt", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pptx", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pptm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pa", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pot", DocumentType.PowerPoint);
        EXTENSION_MAP.put("potm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("potx", DocumentType.PowerPoint);
        EXTENSION_MAP.put("pps", DocumentType.PowerPoint);
        EXTENSION_MAP.put("ppsm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("ppsx", DocumentType.PowerPoint);
        EXTENSION_MAP.put("sldm", DocumentType.PowerPoint);
        EXTENSION_MAP.put("sldx", DocumentType.PowerPoint);

        // Text.
        EXTENSION_MAP.put("txt", DocumentType.Text);

        // RTF.
        EXTENSION_MAP.put("rtf", DocumentType.RTF);

        // Scripts.
        EXTENSION_MAP.put("bat", DocumentType.BatchScript);
        // bash shares ShellScript with sh, and getDefaultExtension turns ShellScript back into sh,
        // so a .bash name does not survive a round trip.
        EXTENSION_MAP.put("sh", DocumentType.ShellScript);
        EXTENSION_MAP.put("bash", DocumentType.ShellScript);
        EXTENSION_MAP.put("py", DocumentType.PythonScript);
        EXTENSION_MAP.put("pl", DocumentType.PerlScript);

        // PDF.
        EXTENSION_MAP.put("pdf", DocumentType.PDF);
        // fpdf is treated exactly like pdf everywhere below, including its default extension,
        // which is pdf.
        EXTENSION_MAP.put("fpdf", DocumentType.PDF);

        // Images.
        EXTENSION_MAP.put("jpg", DocumentType.JPEG);
        EXTENSION_MAP.put("jpeg", DocumentType.JPEG);
        // Several extensions fold into JPEG here; whichever one came in, getDefaultExtension
        // reports jpg and the description is "JPEG Image".
        EXTENSION_MAP.put("jp2", DocumentType.JPEG);
        EXTENSION_MAP.put("jif", DocumentType.JPEG);
        EXTENSION_MAP.put("jng", DocumentType.JPEG);
        EXTENSION_MAP.put("png", DocumentType.PNG);
        EXTENSION_MAP.put("svg", DocumentType.SVG);
        EXTENSION_MAP.put("gif", DocumentType.GIF);
        EXTENSION_MAP.put("tif", DocumentType.TIFF);
        EXTENSION_MAP.put("tiff", DocumentType.TIFF);
        EXTENSION_MAP.put("bmp", DocumentType.BMP);
        EXTENSION_MAP.put("ico", DocumentType.ICO);
        // The camera raw extensions from here on all map to RAW. The server sees RAW as IMAGE, but
        // getResourceForDocumentType has no case for it, so these files show the generic file icon
        // rather than the image icon.
        EXTENSION_MAP.put("bay", DocumentType.RAW);
        EXTENSION_MAP.put("bmq", DocumentType.RAW);
        EXTENSION_MAP.put("cr2", DocumentType.RAW);
        EXTENSION_MAP.put("crw", DocumentType.RAW);
        EXTENSION_MAP.put("cs1", DocumentType.RAW);
        EXTENSION_MAP.put("dc2", DocumentType.RAW);
        EXTENSION_MAP.put("dcr", DocumentType.RAW);
        EXTENSION_MAP.put("dng", DocumentType.RAW);
        EXTENSION_MAP.put("erf", DocumentType.RAW);
        EXTENSION_MAP.put("fff", DocumentType.RAW);
        EXTENSION_MAP.put("hdr", DocumentType.RAW);
        EXTENSION_MAP.put("k25", DocumentType.RAW);
        EXTENSION_MAP.put("kdc", DocumentType.RAW);
        EXTENSION_MAP.put("mdc", DocumentType.RAW);
        EXTENSION_MAP.put("mos", DocumentType.RAW);
        EXTENSION_MAP.put("mrw", DocumentType.RAW);
        EXTENSION_MAP.put("nef", DocumentType.RAW);
        EXTENSION_MAP.put("orf", DocumentType.RAW);
        EXTENSION_MAP.put("pef", DocumentType.RAW);
        EXTENSION_MAP.put("pxn", DocumentType.RAW);
        EXTENSION_MAP.put("raf", DocumentType.RAW);
        EXTENSION_MAP.put("raw", DocumentType.RAW);
        EXTENSION_MAP.put("rdc", DocumentType.RAW);
        EXTENSION_MAP.put("sr2", DocumentType.RAW);
        EXTENSION_MAP.put("srf", DocumentType.RAW);
        EXTENSION_MAP.put("arw", DocumentType.RAW);
        EXTENSION_MAP.put("3fr", DocumentType.RAW);
        EXTENSION_MAP.put("cine", DocumentType.RAW);
        EXTENSION_MAP.put("ia", DocumentType.RAW);
        EXTENSION_MAP.put("kc2", DocumentType.RAW);
        EXTENSION_MAP.put("mef", DocumentType.RAW);
        EXTENSION_MAP.put("nrw", DocumentType.RAW);
        EXTENSION_MAP.put("qtk", DocumentType.RAW);
        EXTENSION_MAP.put("rw2", DocumentType.RAW);
        EXTENSION_MAP.put("sti", DocumentType.RAW);
        EXTENSION_MAP.put("drf", DocumentType.RAW);
        EXTENSION_MAP.put("dsc", DocumentType.RAW);
        EXTENSION_MAP.put("ptx", DocumentType.RAW);
        EXTENSION_MAP.put("cap", DocumentType.RAW);
        EXTENSION_MAP.put("iiq", DocumentType.RAW);
        EXTENSION_MAP.put("rwz", DocumentType.RAW);
        EXTENSION_MAP.put("pict", DocumentType.PICT);
        EXTENSION_MAP.put("pct", DocumentType.PICT);
        EXTENSION_MAP.put("pic", DocumentType.PICT);
        EXTENSION_MAP.put("webp", DocumentType.WEBP);

        // Videos.
        EXTENSION_MAP.put("avi", DocumentType.AVI);
        // mp4, mov, 3gp and the other extensions in this group share MPEG, and only mpg maps to
        // the separate MPG value. Both MPEG and MPG end up with the VIDEO server type and the
        // video icon.
        EXTENSION_MAP.put("mp4", DocumentType.MPEG);
        EXTENSION_MAP.put("mpeg", DocumentType.MPEG);
        EXTENSION_MAP.put("mov", DocumentType.MPEG);
        EXTENSION_MAP.put("3gp", DocumentType.MPEG);
        EXTENSION_MAP.put("3g2", DocumentType.MPEG);
        EXTENSION_MAP.put("m4v", DocumentType.MPEG);
        EXTENSION_MAP.put("m2v", DocumentType.MPEG);
        EXTENSION_MAP.put("mpg", DocumentType.MPG);
        EXTENSION_MAP.put("wmv", DocumentType.WMV);

        // Audio.
        EXTENSION_MAP.put("aac", DocumentType.AAC);
        // m4a is folded into AAC, so its default extension comes back as aac.
        EXTENSION_MAP.put("m4a", DocumentType.AAC);
        EXTENSION_MAP.put("mp3", DocumentType.MP3);
        EXTENSION_MAP.put("ogg", DocumentType.OGG);
        EXTENSION_MAP.put("wma", DocumentType.WMA);
        EXTENSION_MAP.put("wav", DocumentType.WAV);

        // Archive.
        EXTENSION_MAP.put("zip", DocumentType.ZIP);
        // gz and gzip both give GZIP, whose default extension is gzip, not gz.
        EXTENSION_MAP.put("gz", DocumentType.GZIP);
        EXTENSION_MAP.put("gzip", DocumentType.GZIP);
        EXTENSION_MAP.put("bz2", DocumentType.BZ2);
        EXTENSION_MAP.put("rar", DocumentType.RAR);
        EXTENSION_MAP.put("tar", DocumentType.TAR);
        EXTENSION_MAP.put("7z", DocumentType.SevenZip);
        EXTENSION_MAP.put("jar", DocumentType.JAR);
        
        // Other.
        EXTENSION_MAP.put("iso", DocumentType.ISO);
        // The disk image types in this group have no server category of their own and fall to
        // UNKNOWN; exe alone maps to EXECUTABLE.
        EXTENSION_MAP.put("dmg", DocumentType.DMG);
        EXTENSION_MAP.put("img", DocumentType.IMG);
        EXTENSION_MAP.put("exe", DocumentType.Executable);
    }

    /**
     * Collapses the detailed DocumentType into the coarser ServerDocumentType categories. RTF is
     * reported as WORD rather than TEXT, and the four script types count as TEXT. Unknown, ISO,
     * IMG and DMG reach the default and yield UNKNOWN. For example, a pptm name becomes PowerPoint
     * and then PRESENTATION. The type must not be null, because switching on a null enum throws
     * NullPointerException.
     */
    public static ServerDocumentType getServerDocumentType(DocumentType type) {

        switch (type) {
            case Word:
            case RTF:
                return ServerDocumentType.WORD;
            case PowerPoint:
                return ServerDocumentType.PRESENTATION;
            case Excel:
                return ServerDocumentType.SPREADSHEET;
            case Text:
            case BatchScript:
            case PythonScript:
            case PerlScript:
            case ShellScript:
                return ServerDocumentType.TEXT;
            case PDF:
                return ServerDocumentType.PDF;
            case ZIP:
            case SevenZip:
            case RAR:
            case TAR:
            case GZIP:
            case BZ2:
            case JAR:
                return ServerDocumentType.ARCHIVE;
            case AAC:
            case MP3:
            case OGG:
            case WMA:
            case WAV:
                return ServerDocumentType.AUDIO;
            case JPEG:
            case PNG:
            case GIF:
            case TIFF:
            case SVG:
            case BMP:
            case ICO:
            case RAW:
            case PICT:
            case WEBP:
                return ServerDocumentType.IMAGE;
            case AVI:
            case MPEG:
            case MPG:
            case WMV:
                return ServerDocumentType.VIDEO;
            case Executable:
                return ServerDocumentType.EXECUTABLE;
            default:
                return ServerDocumentType.UNKNOWN;
        }
    }

    /**
     * An empty or unmatched extension arrives here as Unknown and so yields UNKNOWN rather than
     * null.
     */
    public static ServerDocumentType getServerDocumentTypeByExtension(String extension) {
        return getServerDocumentType(getDocumentTypeByExtension(extension));
    }

    /**
     * Accepts either a bare extension or a whole file name. When a dot appears after the first
     * character, only the text after the last dot is kept and lowercased. For example, in
     * "Report.Final.DOCX" the last dot is at index 12, leaving "DOCX", then "docx", which maps to
     * Word. Input with no dot, or whose only dot is at index 0, is looked up unchanged, so "pdf"
     * matches but "PDF" and ".pdf" give Unknown.
     */
    public static DocumentType getDocumentTypeByExtension(String extension) {
        if (TextUtils.isEmpty(extension))
            return DocumentType.Unknown;

        int lastIndexOfDot = extension.lastIndexOf('.');
        if (lastIndexOfDot > 0) {
            extension = extension.substring(lastIndexOfDot + 1).toLowerCase(Locale.ROOT);
        }

        // Checked again because a name ending in a dot, such as "notes.", leaves an empty string
        // after the split.
        if (TextUtils.isEmpty(extension))
            return DocumentType.Unknown;

        DocumentType type = EXTENSION_MAP.get(extension);
        // A miss becomes Unknown instead of null, so callers can switch on the result without a
        // null check.
        if (type == null)
            return DocumentType.Unknown;

        return type;
    }

    /**
     * Convenience overload that passes true for the licence flag.
     */
    public static int getResourceForDocumentType(DocumentType documentType) {
        return getResourceForDocumentType(documentType, true);
    }

    /**
     * Picks a drawable for the type. Any type without a case here gets the generic file icon,
     * including TIFF, SVG, RAW, PICT, ISO, IMG, DMG, Executable and Unknown. RTF and Text share
     * the text drawable held in textImageId, and the four script types share the command icon.
     */
    public static int getResourceForDocumentType(DocumentType documentType, boolean isLicensed) {
        Log.d(LogUtil.getTag(),
                "Document type: " + documentType + " license: " + isLicensed);

        int textImageId = R.drawable.text;

        // This null check must stay ahead of the switch, since switching on a null enum throws
        // NullPointerException.
        if (documentType == null)
            return R.drawable.file;

        switch (documentType) {
            case Word:
                return R.drawable.word;
            case RTF:
                return textImageId;
            case Text:
                return textImageId;
            case PowerPoint:
                return R.drawable.powerpoint;
            case Excel:
                return R.drawable.excel;
            case BatchScript:
            case PythonScript:
            case PerlScript:
            case ShellScript:
                return R.drawable.cmd;
            case PDF:
                Log.d(LogUtil.getTag(), "found pdf type");

                return R.drawable.pdf;
            case ZIP:
            case SevenZip:
            case RAR:
            case TAR:
            case GZIP:
            case BZ2:
            case JAR:
                return R.drawable.archive;
            case AAC:
            case MP3:
            case OGG:
            case WMA:
            case WAV:
                return R.drawable.music;

            case JPEG:
            case GIF:
            case BMP:
            case ICO:
            case PNG:
                return R.drawable.image;
            case WEBP:
                return R.drawable.image;
            case AVI:
            case MPEG:
            case MPG:
            case WMV:
                return R.drawable.video;
            default:
                return R.drawable.file;
        }
    }

    /**
     * Gives one extension per type, without a leading dot. Each value returned is itself a key in
     * EXTENSION_MAP that maps back to the same type, so
     * getDocumentTypeByExtension(getDefaultExtension(t)) returns t. For example, TIFF gives "tif"
     * and GZIP gives "gzip". Unknown reaches the default and yields an empty string, which looks
     * up as Unknown again. A null type throws, as in the other enum switches.
     */
    public static String getDefaultExtension(DocumentType type) {
        switch (type) {
            case Word:
                return "docx";
            case RTF:
                return "rtf";
            case PowerPoint:
                return "pptx";
            case Excel:
                return "xlsx";
            case Text:
                return "txt";
            case BatchScript:
                return "bat";
            case PythonScript:
                return "py";
            case PerlScript:
                return "pl";
            case ShellScript:
                return "sh";
            case PDF:
                return "pdf";
            case ZIP:
                return "zip";
            case SevenZip:
                return "7z";
            case RAR:
                return "rar";
            case TAR:
                return "tar";
            case GZIP:
                return "gzip";
            case BZ2:
                return "bz2";
            case JAR:
                return "jar";
            case AAC:
                return "aac";
            case MP3:
                return "mp3";
            case OGG:
                return "ogg";
            case WMA:
                return "wma";
            case WAV:
                return "wav";
            case JPEG:
                return "jpg";
            case PNG:
                return "png";
            case GIF:
                return "gif";
            case TIFF:
                return "tif";
            case SVG:
                return "svg";
            case BMP:
                return "bmp";
            case ICO:
                return "ico";
            case RAW:
                return "raw";
            case PICT:
                return "pict";
            case WEBP:
                return "webp";      
            case AVI:
                return "avi";      
            case MPEG:
                return "mpeg";
            case MPG:
                return "mpg";
            case WMV:
                return "wmv";
            case Executable:
                return "exe";
            case IMG:
                return "img";      
            case ISO:
                return "iso";    
            case DMG:
                return "dmg";
            default:
                return "";
        }
    }

    /**
     * Resolves the extension first, so any unmatched input ends with the empty description of
     * Unknown.
     */
    public static String getDocumentTypeDescription(String extension) {
        return getDocumentTypeDescription(getDocumentTypeByExtension(extension));
    }

    /**
     * Returns a readable label for each type other than Unknown. Unknown yields an empty string,
     * so a caller that displays the result may show blank text. A null argument throws when the
     * switch runs.
     */
    public static String getDocumentTypeDescription(DocumentType documentType) {
        switch (documentType) {
            case Word:
                return "Word Document";
            case RTF:
                return "Rich Text Format (RTF)";
            case PowerPoint:
                return "PowerPoint Slides";
            case Excel:
                return "Excel Document";
            case Text:
                return "Plain Text";
            case BatchScript:
                return "Batch Script";
            case PythonScript:
                return "Python Script";
            case PerlScript:
                return "Perl Script";
            case ShellScript:
                return "Shell Script";
            case PDF:
                return "Portable Document Format (PDF)";
            case ZIP:
                return "ZIP Archive";
            case SevenZip:
                return "7zip Archive";
            case RAR:
                return "RAR Archive";
            case TAR:
                return "TAR Archive";
            case GZIP:
                return "GNU Zip Archive";
            case BZ2:
                return "Bzip2 Archive";
            case JAR:
                return "JAR Archive";
            case AAC:
                return "Advanced Audio Encoding";
            case MP3:
                return "MPEG-3 Audio";
            case OGG:
                return "Ogg Audio";
            case WMA:
                return "Windows Media Audio";
            case WAV:
                return "Waveform Audio";
            case JPEG:
                return "JPEG Image";
            case PNG:
                return "PNG Image";
            case GIF:
                return "GIF Image";
            case TIFF:
                return "TIFF Image";
            case SVG:
                return "SVG Image";
            case BMP:
                return "Bitmap Image";
            case ICO:
                return "Icon Image";
            case RAW:
                return "RAW Camera Format";
            case PICT:
                return "Macintosh PICT Format";
            case WEBP:
                return "WEBP Image";
            case AVI:
                return "AVI Video";
            case MPEG:
                return "MPEG Video";
            case MPG:
                return "MPG Video";
            case WMV:
                return "Windows Media Video";
            case Executable:
                return "Executable";
            case IMG:
                return "Raw Disk Image";
            case ISO:
                return "ISO Disc Image";
            case DMG:
                return "DMG Disc Image";
            default:
                return "";
        }
    }

    /**
     * Returns the display name a content provider reports for the URI, read from the first row of
     * a query with no projection or selection. It returns null when the cursor has no rows. It
     * also returns null when the query or a read throws, for example when the resolver returns no
     * cursor and getColumnIndex then fails. The cursor is closed on each path out.
     */
    public static String getNameWithExtension(Context context, Uri uri) {
        String path = null;
        Cursor c = null;
        try {
            c =
                    context.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (!c.moveToFirst()) {
                ResourceUtil.tryClose(c);
                return null;
            }
            path = c.getString(nameIndex);
            ResourceUtil.tryClose(c);
            Log.d(LogUtil.getTag(), "In DocumentTypeHelper path " + path);
            return path;
        } catch (Exception ex) {
            Log.w(LogUtil.getTag(), "Failed to query display name.", ex);
            ResourceUtil.tryClose(c);
            // Only reached with a name already read if a later step threw. The text after the last
            // slash is returned, or the whole name when there is no slash, since lastIndexOf then
            // gives -1 and substring(0) keeps everything.
            if (path != null && path.lastIndexOf('.') != -1) {
                return path.substring(path.lastIndexOf('/') + 1);
            }
            return null;
        }
    }

    /**
     * Unknown is the value every lookup returns on a miss. Every other value has at least one key
     * in EXTENSION_MAP and a case in both getDefaultExtension and getDocumentTypeDescription.
     */
    public enum DocumentType {
        Unknown,
        Word,
        Excel,
        PowerPoint,
        Text,
        BatchScript,
        ShellScript,
        PythonScript,
        PerlScript,
        PDF,
        RTF,
        JPEG,
        PNG,
        SVG,
        GIF,
        TIFF,
        BMP,
        ICO,
        RAW,
        PICT,
        WEBP,
        AVI,
        MPEG,
        MPG,
        WMV,
        WAV,
        ZIP,
        RAR,
        SevenZip,
        TAR,
        GZIP,
        BZ2,
        JAR,
        ISO,
        IMG,
        DMG,
        Executable,
        AAC,
        MP3,
        OGG,
        WMA
    }
}

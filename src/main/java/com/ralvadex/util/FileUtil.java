/*
 * Builds per-user storage folders under the Documents area and creates, names, reads and writes
 * files inside them. getDocDir is the hub for most helpers. It picks app-specific external
 * storage, the public Documents folder or internal storage, then adds a category and the signed-in
 * user's name. The writers saveCloakCertToFile and copyExtFile write bytes and then upsert a
 * CloakFile row through CloakFiles.find and QueryHelper.save. The .clk helpers read a file's
 * ClkMetadata to find the decoded original beside it, while basename, removeExtension and
 * getExtensionName are pure string helpers.
 */
package com.ralvadex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ralvadex.cloak.ClkFile;
import com.ralvadex.cloak.ClkMetadata;
import com.ralvadex.compat.function.Optional;
import com.ralvadex.db.query.CloakFiles;
import com.ralvadex.db.query.QueryHelper;
import com.ralvadex.db.tables.CloakFile;
import com.ralvadex.service.model.InputInfo;
import com.ralvadex.ws.client.model.common.UserCredential;
import com.ralvadex.ws.client.model.key.CloakCertInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class FileUtil {

  public static final String FILES_CLOAK = "files_cloak";
  public static final String FILES_PICTURE = "files_pict";
  public static final String FILES_DOWNLOAD = "download_doc";
  public static final String FILES_DOWNLOAD_CLOAK = "download_cloak";
  public static final String CLOAK_CATEGORY = "Cloak";
  /**
   * Holds the same value as CLOAK_CATEGORY, so certificates, copied external files and the .clk
   * lookups all share one per-user "Cloak" folder.
   */
  public static final String CLOAK_KEY_CATEGORY = "Cloak";
  public static final String CLOAK_KEY_NAME_PREFIX = "cloakcert-";
  public static final String CLOAK_KEY_NAME_EXT = ".txt";
  public static final String THUMBNAILS_CATEGORY = "Cloak/Thumbnails";

  /**
   * Uses app-specific external storage, which is the default for every category-based helper
   * below.
   */
  public static File getDocDir(Context context, String category) {
    return getDocDir(context, category, false);
  }

  /**
   * Example: root ".../Documents", category "Cloak" and user "u1" give ".../Documents/Cloak/u1",
   * while an empty category becomes "/files". A category such as "Cloak/Thumbnails" nests folders.
   * mkdirs also returns false when the folder already exists, so "not created" is the normal log
   * on repeat calls, and the returned File may not exist if creation really failed.
   */
  public static File getDocDir(Context context, String category, boolean publicDir) {
    File dir = publicDir ?
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) :
        context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    Log.d(LogUtil.getTag(), "In getDir dir : " + dir);
    //fall back to internal storage when external storage is unavailable
    String rootPath = dir == null ? context.getFilesDir().getAbsolutePath()
        : dir.getAbsolutePath();
    Log.d(LogUtil.getTag(), "Root path : " + rootPath);
    String userName = UserCredential.load(context).user.get();

    category = TextUtil.isEmpty(category) ? "/files" : category;
    category = category.startsWith("/") ? category : "/" + category;
    String userPath = rootPath + category;

    if (!TextUtil.isEmpty(userName)) {
      //append the user name to the dir path when present
      userPath += "/" + userName;
    }
    Log.d(LogUtil.getTag(), "User path : " + userPath);
    File userDir = new File(userPath);

    if (userDir.mkdirs()) {
      Log.i(LogUtil.getTag(), "Directory created: " + userPath);
    } else {
      Log.i(LogUtil.getTag(), "Directory not created: " + userPath);
    }
    return userDir;
  }

  public static File getPictDir() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
  }


  public static File getDownloadDir() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
  }

  /**
   * Unlike getDocDir, this folder sits in the public Downloads area and has no per-user subfolder.
   */
  public static File getDownloadCloakDir() {
    File extFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    String userPath = extFileDir.getAbsolutePath() + "/" + CLOAK_CATEGORY ;
    File userDir = new File(userPath);

    if (userDir.mkdirs()) {
      Log.i(LogUtil.getTag(), "Directory created: " + userPath);
    } else {
      Log.i(LogUtil.getTag(), "Directory not created: " + userPath);
    }
    return userDir;
  }

  /**
   * Only the part after the last '/' is kept, so "a/b/pic.jpg" maps to
   * ".../Cloak/Thumbnails/<user>/pic.jpg", and originals with the same base name share one
   * thumbnail path.
   */
  public static String getThumbsPath(Context ctx, String origFileName) {
    String thumbFileName = origFileName.contains("/") ? origFileName
        .substring(origFileName.lastIndexOf('/') + 1) : origFileName;
    File dir = getDocDir(ctx, THUMBNAILS_CATEGORY);
    // getDocDir returns the folder even when mkdirs failed, so this check is what turns a missing
    // folder into a null result.
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        Log.w(LogUtil.getTag(), "Failed to create thumbnail folder.");
        return null;
      }
    }
    return dir.getAbsolutePath() + '/' + thumbFileName;
  }

  /**
   * Only builds the path and does not create anything on disk; returns null for an empty name
   * before any folder is touched.
   */
  public static File createFile(Context context, String category, String fileName) {
    Log.d(LogUtil.getTag(), "creatingFile: " + fileName);
    if (TextUtil.isEmpty(fileName)) {
      return null;
    }

    File dir = getDocDir(context, category);
    String baseDir = dir.getAbsolutePath();
    String filePath = baseDir + "/" + fileName;
    Log.d(LogUtil.getTag(), "creatingFile at path: " + filePath);
    return new File(filePath);
  }

  /**
   * An empty name falls back to "file" and a null extension to "", so the overload below never
   * concatenates "null".
   */
  public static File createNewFile(Context context, String category, String fileName, String fileExtension) {
    File dir = getDocDir(context, category);
    String baseDir = dir.getAbsolutePath();
    fileName = TextUtil.isEmpty(fileName) ? "file" : fileName;
    fileExtension = fileExtension == null ? "" : fileExtension;
    return createNewFile(baseDir, fileName, fileExtension);
  }

  /**
   * Probes for a free name: "img-X.jpg", then "img-X-1.jpg", "img-X-2.jpg" and so on. An existing
   * but empty file counts as free and is returned for reuse. The file is not created, so two
   * callers racing can get the same path.
   */
  public static File createNewFile(String baseDir, String fileName, String fileExtension) {
    File file = new File(baseDir + File.separator + fileName + fileExtension);
    int count = 1;
    while (file.exists() && file.length() > 0) {
      // Locale.ENGLISH keeps the counter in ASCII digits whatever the device locale is.
      String suffix = String.format(Locale.ENGLISH, "-%d", count);
      file = new File(baseDir + File.separator + fileName + suffix + fileExtension);
      count++;
    }
    return file;
  }

  public static File createDateBasedFile(Context context, String category, String fileName,
                                         String extension) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    String currentDate = simpleDateFormat.format(new Date());
    // The date follows the prefix directly, so "note-" gives "note-" plus the yyyy-MM-dd date and
    // ".txt". A second non-empty file on the same day gets the "-1" suffix.
    fileName = fileName + currentDate;
    return createNewFile(context, category, fileName, extension);
  }


  public static File createTextFile(Context context, String category) {
    return FileUtil.createDateBasedFile(context, category, "note-", ".txt");
  }

  public static File createImageFile(Context context, String category) {
    return FileUtil.createDateBasedFile(context, category, "img-", ".jpg");
  }

  /**
   * Writes the certificate to "cloakcert-<user>.txt" in the user's Cloak folder, replacing any
   * earlier content.
   */
  static public Boolean saveCloakCertToFile(Context ctx, CloakCertInfo clkCert) {
    String content = clkCert.certData.get();
    File dir = getDocDir(ctx, CLOAK_KEY_CATEGORY, false);
    String userName = UserCredential.load(ctx).user.get();
    String filName = CLOAK_KEY_NAME_PREFIX + userName + CLOAK_KEY_NAME_EXT;
    File certFile = new File(dir, filName);
    try {
      certFile.createNewFile();
      try (FileOutputStream fos = new FileOutputStream(certFile)) {
        fos.write(content.getBytes(Charset.forName("UTF-8")));
        fos.flush();
      }

      // The lookup by user and path reuses an existing row, so saving again updates it instead of
      // adding a duplicate. documentId and createdAt are still regenerated on each save.
      Optional<CloakFile> found = CloakFiles.find(ctx, userName, certFile.getPath());
      CloakFile cRec = found.orElse(new CloakFile());
      cRec.owner.set(userName);
      cRec.user.set(userName);
      cRec.createdAt.set(new Date());
      cRec.path.set(certFile.getPath());
      cRec.originalName.set(certFile.getName());
      cRec.isCloakFile.set(false);
      cRec.size.set(certFile.length());
      cRec.documentId.set(UUID.randomUUID().toString());
      if (!QueryHelper.save(ctx, cRec)) {
        Log.w(LogUtil.getTag(), "Failed to save cloak certficate file.");
      }
      // Returns true even when the database save fails; only an IOException while writing the file
      // gives false.
      return true;
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "File write failed: " + e.toString());
      return false;
    }
  }

  /**
   * Copies a content URI into the user's Cloak folder under extFileName and records it in the
   * database. It returns a file URI, or null on any IOException, including a name that
   * resolveInDir rejects.
   */
  public static Uri copyExtFile(Context context, Uri externalUri, String extFileName) {
    Log.d(LogUtil.getTag(), "In FileUtil, copyExtloakFile extUri " + externalUri);
    File dir = getDocDir(context, CLOAK_KEY_CATEGORY, false);
    String userName = UserCredential.load(context).user.get();
    try {
      File copiedFile = resolveInDir(dir, extFileName);
      try (InputStream is = context.getContentResolver().openInputStream(externalUri)) {
        copiedFile.createNewFile();
        try (FileOutputStream fileOutputStream = new FileOutputStream(copiedFile)) {
          byte[] buffer = new byte[1024];
          int length = 0;

          // Copies in 1 KB chunks until read reports no more data.
          while ((length = is.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, length);
          }
          fileOutputStream.flush();
        }
      }

      Boolean isCloakedFile = false;
      // The suffix check lower-cases the name, so "DOC.CLK" counts as cloaked here.
      if (extFileName.toLowerCase(Locale.ENGLISH).endsWith(".clk")) {
        isCloakedFile = true;
      }

      Optional<CloakFile> found = CloakFiles.find(context, userName, copiedFile.getPath());
      CloakFile cRec = found.orElse(new CloakFile());
      cRec.owner.set(userName);
      cRec.user.set(userName);
      cRec.createdAt.set(new Date());
      cRec.path.set(copiedFile.getPath());
      cRec.originalName.set(copiedFile.getName());
      cRec.isCloakFile.set(isCloakedFile);
      cRec.size.set(copiedFile.length());
      cRec.documentId.set(UUID.randomUUID().toString());
      if (!QueryHelper.save(context, cRec)) {
        Log.w(LogUtil.getTag(), "Failed to save external file.");
      }
      return Uri.fromFile(copiedFile);
    } catch (IOException e) {
      Log.e(LogUtil.getTag(), "File write failed: " + e.toString());
      return null;
    }
  }


  public static Boolean isCloakedFile(InputInfo inputInfo) {
    String extFileName = inputInfo.name;
    String mimeType = inputInfo.mime;
    Log.d(LogUtil.getTag(), "In isCloakedFile mime " + mimeType);
    // Stricter than copyExtFile: the ".clk" suffix is case-sensitive and the MIME type must match
    // exactly, so "x.CLK" or another type returns false.
    if (extFileName.endsWith(".clk") && mimeType.equals("application/octet-stream")) {
      return true;
    }
    return false;
  }


  /**
   * Writes into the user's Cloak folder at a path confined by resolveInDir. If the file exists and
   * overwrite is false, its URI comes back without writing. Any exception, including a rejected
   * path, gives null.
   */
  public static Uri writeBytesToUserFile(Context context, byte[] contents, String filePath, boolean overwrite) {

    File dir = getDocDir(context, CLOAK_KEY_CATEGORY, false);
    try {
      File copiedFile = resolveInDir(dir, filePath);
      if (!copiedFile.exists()) {
        copiedFile.createNewFile();
      } else if (!overwrite) {
        return Uri.fromFile(copiedFile);
      }

      try (FileOutputStream fileOutputStream = new FileOutputStream(copiedFile)) {
        fileOutputStream.write(contents);
      }
      return Uri.fromFile(copiedFile);

    } catch (Exception e) {
      Log.e(LogUtil.getTag(), "Error while writeBytesToFile", e);
      return null;
    }
  }

  /**
   * Canonical paths resolve ".." segments, so "../x.txt" ends outside the folder and throws.
   * Requiring the base path plus a separator also rejects the folder itself, such as "" or ".",
   * and siblings sharing a prefix, such as ".../u1x" for base ".../u1".
   */
  private static File resolveInDir(File dir, String name) throws IOException {
    File file = new File(dir, name);
    String basePath = dir.getCanonicalPath();
    String targetPath = file.getCanonicalPath();
    if (!targetPath.startsWith(basePath + File.separator)) {
      throw new IOException("File name outside of directory: " + name);
    }
    return file;
  }

  public static byte[] getFileBytes(Context ctx, String path) throws IOException {
    Log.d(LogUtil.getTag(), "In FileUtil, getFileBytes path " + path);
    return getFileBytes(ctx, Uri.fromFile(new File(path)));
  }

  public static byte[] getFileBytes(Context ctx, Uri uri) throws IOException {
    Log.d(LogUtil.getTag(), "In FileUtil, getFileBytes uri " + uri);
    // openInputStream can return null, and that passes through as a null result instead of an
    // exception.
    InputStream is = ctx.getContentResolver().openInputStream(uri);
    if (is == null) {
      return null;
    }
    return getFileBytes(is);
  }

  /**
   * Reads the stream to its end and always closes it, so the caller gives up the stream. A read
   * error still propagates after both streams are closed.
   */
  public static byte[] getFileBytes(InputStream is) throws IOException {
    byte[] buffer = new byte[4096];
    ByteArrayOutputStream bos = null;
    int read;
    try {
      bos = new ByteArrayOutputStream();
      while ((read = is.read(buffer)) != -1) {
        bos.write(buffer, 0, read);
      }
    } finally {
      if (bos != null) {
        try {
          bos.close();
        } catch (IOException e) {
          Log.e(LogUtil.getTag(), "IOException in getFileBytes ByteArrayOutputStream", e);
        }
      }

      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          Log.e(LogUtil.getTag(), "IOException in getFileBytes FileInputStream", e);
        }
      }
    }
    byte[] result = bos.toByteArray();
    return result;
  }

  /**
   * Trailing separators are stripped first, so "/a/b/" gives "b", a path of only separators gives
   * "", and a name with no separator comes back unchanged.
   */
  static public String basename(String path) {
    if (path == null) {
      return null;
    }
    while (path.endsWith(File.separator)) {
      path = path.substring(0, path.length() - 1);
    }
    if (TextUtil.isEmpty(path)) {
      return "";
    }
    int index = path.lastIndexOf(File.separator);
    if (index < 0) {
      return path;
    }
    return path.substring(index + 1);
  }

  /**
   * Cuts at the last dot anywhere in the string: "a.b.c" gives "a.b", and a dot at index 0 such as
   * ".hidden" is kept. A dot inside a folder name counts too when the file name itself has no dot.
   */
  public static String removeExtension(String path) {
    if (TextUtil.isEmpty(path)) {
      return path;
    }
    int i = path.lastIndexOf(".");
    if (i <= 0) {
      return path;
    }
    return path.substring(0, i);
  }

  /**
   * Keeps the leading dot and the original case, so "doc.PDF" gives ".PDF". The ".clk" comparisons
   * below are therefore case-sensitive. No dot, or only a leading one, gives "".
   */
  public static String getExtensionName(String fileName) {
    if (TextUtil.isEmpty(fileName)) {
      return "";
    }
    int i = fileName.lastIndexOf(".");
    if (i <= 0) {
      return "";
    }
    return fileName.substring(i);
  }

  public static String getExtensionName(Uri uri) {
    return getExtensionName(uri.getPath());
  }

  public static String getFileNameFromUri(Uri uri) {
    return new File(uri.getPath()).getName();
  }

  /**
   * Swaps the last extension for ".clk", so "report.pdf" becomes "report.clk", and a name with no
   * extension just gains it.
   */
  public static String getClkNameFromFileName(String path) {
    return removeExtension(path) + ".clk";
  }

  /**
   * The name is resolved relative to the user's Cloak folder, the same folder that copyExtFile and
   * writeBytesToUserFile use.
   */
  public static Boolean fileExistsInCloakDir(Context ctx, String fileName) {
    File dir = getDocDir(ctx, CLOAK_KEY_CATEGORY, false);
    File filePath = new File(dir, fileName);
    return filePath.exists();
  }

  public static String getFilePathInCloakDir(Context ctx, String fileName) {
    File dir = getDocDir(ctx, CLOAK_KEY_CATEGORY, false);
    File file = new File(dir, fileName);
    if (file.exists()) {
      return file.getAbsolutePath();
    }
    return null;
  }

  public static Uri getFileUriInCloakDir(Context ctx, String fileName) {
    File dir = getDocDir(ctx, CLOAK_KEY_CATEGORY, false);
    File file = new File(dir, fileName);
    if (file.exists()) {
      return Uri.fromFile(file);
    }
    return null;
  }

  /**
   * True only when the .clk file exists in the Cloak folder and the name stored in its metadata
   * names a file that also exists in that folder. Any error while reading the metadata gives
   * false.
   */
  public static Boolean uncloakedFileExists(Context ctx, String filePath) {
    Boolean result = false;
    Log.d(LogUtil.getTag(), "In uncloakedFileExists clkFileName " + filePath);
    if (TextUtil.isEmpty(filePath)) {
      return result;
    }
    String extName = getExtensionName(filePath);
    if (!".clk".equals(extName)) {
      return result;
    }
    File dir = getDocDir(ctx, CLOAK_KEY_CATEGORY, false);
    Log.d(LogUtil.getTag(), "In uncloakedFileExists path " + dir);

    File file = new File(dir, filePath);
    if (file.exists()) {
      try {
        ClkMetadata metadata = new ClkFile().read(file.getPath()).getMetadata();
        File decodedFile = new File(dir, metadata.name.get());
        Log.d(LogUtil.getTag(), "In FileUtil uncloakedFileExists origFile " + decodedFile.getAbsolutePath());
        return decodedFile.exists();
      } catch (IOException | RuntimeException e) {
        Log.e(LogUtil.getTag(), "IOException in FileUtil, uncloakedFileExists", e);
        return result;
      }
    }
    return result;
  }

  /**
   * Follows the same lookup as uncloakedFileExists but returns the original's absolute path. It
   * returns null in every case where that method returns false.
   */
  public static String getOrigFilePath(Context ctx, String filePath) {
    if (TextUtil.isEmpty(filePath)) {
      return null;
    }
    String extName = getExtensionName(filePath);
    if (!".clk".equals(extName)) {
      return null;
    }
    File dir = getDocDir(ctx, CLOAK_KEY_CATEGORY, false);
    File file = new File(dir, filePath);
    if (file.exists()) {
      try {
        ClkMetadata metadata = new ClkFile().read(file.getPath()).getMetadata();
        File decodedFile = new File(dir, metadata.name.get());
        if (decodedFile.exists()) {
          return decodedFile.getAbsolutePath();
        }
        return null;
      } catch (IOException | RuntimeException e) {
        Log.e(LogUtil.getTag(), "IOException in FileUtil, getOrigFileName", e);
        return null;
      }
    }
    return null;
  }

  /**
   * Maps the resolver's MIME type to an extension without a dot, such as "image/jpeg" to "jpg",
   * unlike getExtensionName. It returns null when the type is unknown.
   */
  public static String getfileExtension(Context context, Uri uri) {
    ContentResolver contentResolver = context.getContentResolver();

    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    return mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(uri));
  }
}

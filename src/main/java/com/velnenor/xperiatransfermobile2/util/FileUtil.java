package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.velnenor.xperiatransfermobile2.content.Content;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class FileUtil {

    private static final int BUFFER_SIZE = 8 * 1024;
    private static final String RESERVED_FILENAME_CHARS_REG_EXP = "[|\\\\?\\*<\":>/]";
    public static final String DIRECTORY_DOCUMENTS = "Documents";
    public static final String DIRECTORY_MUSIC = Environment.DIRECTORY_MUSIC;
    public static final String DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;
    public static final String DIRECTORY_MOVIES = Environment.DIRECTORY_MOVIES;
    public static final String SUBINFO_PART_COUNT_SEPARATOR = "of";

    /**
     * This is the Exif DateTime layout and is used both to write and to parse the tag.
     */
    public static final String INTERNAL_IMAGE_DATE_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss";

    public static final String INTERNAL_VIDEO_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmss";

    /**
     * Name, counter, extension: "a", 1, ".jpg" gives "a(1).jpg".
     */
    public static final String FORMAT_NEW_FILE_NAME = "%s(%d)%s";

    /**
     * Gives suffixes such as ".size1024.crc99".
     */
    public static final String FORMAT_SIZE_CRC_PATH = ".size%d.crc%d";
    /**
     * Matches names ending like "photo.jpg.pt2of5". The SUBINFO_*_LEN values equal the lengths of
     * ".pt", ".size" and ".crc".
     */
    public static final String REGEX_PART_FILENAME = ".+\\.pt\\d+of\\d+";
    public static final String REGEX_SIZE_CRC_FILENAME = ".+\\.size\\d+\\.crc\\d.+";
    public static final String SUBINFO_PART_NAME = ".pt";
    public static final int SUBINFO_PART_LEN = 3;
    public static final String SUBINFO_SIZE_NAME = ".size";
    public static final int SUBINFO_SIZE_LEN = 5;
    public static final String SUBINFO_CRC_NAME = ".crc";
    public static final int SUBINFO_CRC_LEN = 4;

    public static final int UNDEFINED = -1;
    private static final String[] ALLOWED_MUSIC_FORMATS = {"mp3", "m4a", "aac", "flac", "wav"};
    private static final String[] ALLOWED_VIDEO_FORMATS = {"mov", "mp4", "m4v", "avi"};
    public static final String[] ALLOWED_DOCUMENT_FORMATS = {".pdf", ".docx", ".doc", ".rtf",
            ".xlsx", ".xls", ".pptx", ".ppt"
    };

    public static final String[] SUPPORTED_EXIF_FILE_EXTENSIONS = {"jpg", "jpeg", "heic", "heif"};
    public static final String[] HEIC_FILENAME_EXTENSIONS = {".heic", ".heif"};
    public static final String DOT = ".";

    private static final int[] ALLOWED_IOS_MEDIA_KINDS = {
            XTConstants.IOS_MEDIA_KIND_MUSIC,
            XTConstants.IOS_MEDIA_KIND_AUDIOBOOK,
            XTConstants.IOS_MEDIA_KIND_ITUNES_UNIVERSITY
    };

    private static final byte[] ASCII_IEND = "IEND".getBytes();
    private static final byte[] ASCII_TEXT = "tEXt".getBytes();
    private static final byte[] ASCII_CREATION_TIME = "Creation Time".getBytes();
    private static final byte[] ASCII_NULL = new byte[] {0};
    private static final byte[] ASCII_TEXT_AND_CREATION_TIME =
            "tEXtCreation Time".getBytes();

    private static List<Locale> successfulLocales = new ArrayList<>();

    private static final int CHUNK_LENGTH_BYTES_LENGTH = 4;
    private static final int CHUNK_TYPE_BYTES_LEGNTH = 4;
    private static final int CHUNK_CRC_BYTES_LENGTH = 4;

    public static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Delete all contents of specified directory,
     * except for specified directory name.
     *
     * @param path the path to directory to clear
     * @param exceptName the name of directory to skip and not delete
     */
    public static void clearDirectoryContent(String path, String exceptName) {
        File file = FileUtil.getFile(path);
        if (file.exists() && file.isDirectory()
                && file.listFiles() != null) {
            for (File f : file.listFiles()) {
                // A null exceptName deletes every child.
                boolean shouldDeleteFile = exceptName == null
                        || !exceptName.equals(f.getName());
                if (shouldDeleteFile) {
                    deleteFile(f);
                }
            }
        }
    }

    public static void clearInternalStorageDirectory(Context context) {
        // Get clone of the files array
        final File[] files = FileUtil.getInternalDirectory(context).listFiles();
        for (File file : files) {
            // File.delete removes files and empty directories only. Non-empty subdirectories stay.
            file.delete();
        }
    }

    public static void copyFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        // This overload never closes either stream; the caller owns them. Only a flush is done at
        // the end.
        final int BUFFER = 4096 * 32;
        byte[] buffer = new byte[BUFFER];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
    }

    public static File createBackupFile(Context context, Content content) {
        String packageName = ContentMap.getPackageName(content,
                content == Content.CONTACTS_AND_CALL_LOG);
        return new File(getPackageDirectory(context, packageName), "backup");
    }

    public static File createRestoreFile(Context context, Content content) {
        String packageName = ContentMap.getPackageName(content,
                content == Content.CONTACTS_AND_CALL_LOG);
        return new File(getPackageDirectory(context, packageName), "restore");
    }

    public static boolean deleteFile(File f) {
        boolean success = false;
        if (f != null && f.exists()) {
            if (f.isDirectory() && f.listFiles() != null) {
                for (File childFile : f.listFiles()) {
                    deleteFile(childFile);
                }
            }
            success = f.delete();
        }
        return success;
    }

    public static void deleteFilesAndScan(Context applicationContext, ArrayList<String> paths) {
        for (String path : paths) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        TransferLog.secureLog("Files sent to media scanner: " + paths);
        MediaScannerConnection.scanFile(applicationContext,
                paths.toArray(new String[paths.size()]), null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        TransferLog.secureLog("Media scan completed for " + path);
                    }
                });
    }

    /**
     * Recursively deletes a directory or file.
     *
     * @param fileOrDirectory -> Directory or file to delete.
     * @param exception       -> Only children whose name contains this are deleted,
     *                           null deletes all children.
     */
    public static void deleteRecursive(File fileOrDirectory, String exception) {
        if (fileOrDirectory.isDirectory() && fileOrDirectory.listFiles() != null) {
            for (File child : fileOrDirectory.listFiles()) {
                // With a non-null filter, children without the text are kept, and their parent is
                // then deleted only if it ends up empty.
                if (exception == null || child.getName().contains(exception)) {
                    deleteRecursive(child, exception);
                }
            }
        }
        // Renaming to a time-suffixed name first means the original path no longer names the entry
        // even when the delete fails.
        File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
    }

    public static void deleteTempDir(Context applicationContext) {
        if (!XTConstants.TEST_VERSION) {
            deleteRecursive(new File(applicationContext.getExternalFilesDir(null),
                    "XperiaTransfer2Temp"), null);
        }
    }

    /***
     * Finds a 'toFind'-byte[] from a file. Finds the last occurrence by searching in reverse
     * starting at the end of the file and working it's way to the beginning in chunks of
     * 'buffLen' length.
     *
     * Returns -1 if an IOException occurs or the bytes are not found.
     * This method is used only in PNG-datetime calculations.
     *
     * @param file a file to search from
     * @param toFind a target byte array to find
     * @return -1 if not found, actual >= 0 index if found
     */
    private static long findIndexOfBytesInFile(File file, byte[] toFind) {

        final int buffLen = 8192;

        // toFind must fit in one window, or the overlap step could not cover a match.
        if (toFind.length > buffLen) {
            TransferLog.e("Parameter \"toFind\" is too long, maximum allowed length:"
                    + buffLen + ", actual length:"
                    + toFind.length);
            return -1L;
        }

        try {
            RandomAccessFile binFile = new RandomAccessFile(file, "r");

            try {
                //next read position
                long nextReadPt = file.length() - buffLen;
                // files shorter than the buffer are read from the beginning
                if (nextReadPt < 0L) {
                    nextReadPt = 0L;
                }
                byte[] buffer = new byte[buffLen];

                while (true) {

                    binFile.seek(nextReadPt);
                    binFile.read(buffer);

                    boolean found;
                    int firstIndex = buffLen - toFind.length;

                    // Scanning i downwards returns the last occurrence in each window. Since
                    // windows move towards the start of the file, the first hit is the last
                    // occurrence in the file.
                    for (int i = firstIndex; i >= 0; --i) {

                        found = true;

                        for (int j = 0; j < toFind.length; ++j) {

                            if (buffer[i + j] != toFind[j]) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            return nextReadPt + i;
                        }
                    }
                    if (nextReadPt != 0L) {

                        // The next window ends toFind.length - 1 bytes inside the previous one, so
                        // a match that straddles the boundary is still seen whole. Example: a
                        // 20000-byte file and the 17-byte "tEXtCreation Time" give windows at
                        // 11808, then 11808 - 8192 + 16 = 3632, then 0.
                        nextReadPt = nextReadPt - buffLen + toFind.length - 1L;

                        if (nextReadPt < 0L) {
                            nextReadPt = 0L;
                        }

                    } else {
                        break;
                    }
                }
            } finally {
                binFile.close();
            }

        } catch (IOException e) {
            TransferLog.e(e.getMessage());
        }

        return -1L;
    }

    private static File getCacheDir(final Context context) {
        return context.getCacheDir();
    }

    public static String getCacheDirPath(Context context) {
        return getCacheDir(context).getAbsolutePath();
    }

    private static String getDestinationDirectory(String path, String relativePath) {

        String destinationPath = null;

        // Matching "/name/" keeps a partial name such as "MyMusic" from matching "Music". Example:
        // "/storage/emulated/0/Music/Rock/a.mp3" with "Music" returns "/Rock/a.mp3", the part
        // after the directory including its trailing slash.
        int index = path.indexOf("/" + relativePath + "/");
        if (index != -1) {
            destinationPath = path.substring(index + relativePath.length() + 1);
            if (destinationPath.length() <= 0) {
                destinationPath = null;
            }
        }

        return destinationPath;
    }


    public static String getDocumentsPath() {
        if (DeviceManager.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
            return Environment.DIRECTORY_DOCUMENTS;
        } else {
            return FileUtil.DIRECTORY_DOCUMENTS;
        }
    }

    /**
     * Get file object from file path
     * @return File object for the path
     */
    public static File getFile(String filePath) {
        return new File(filePath);
    }

    public static String getFileExtension(String path) {
        String[] tokens = path.split("\\.");
        return tokens[tokens.length - 1];
    }

    /**
     * Returns list of file paths in the given directory (and inner directories)
     *
     * @param directory the directory to look files from
     * @return list of file paths in the given directory or empty list
     */
    public static Collection<String> getFilePathsInDirectory(File directory) {
        Collection<String> allFilePaths = new ArrayList<>();
        if (directory != null) {
            File[] fileList = directory.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    File file = fileList[i];
                    if (file != null) {
                        if (file.isDirectory()) {
                            allFilePaths.addAll(getFilePathsInDirectory(file));
                        } else {
                            allFilePaths.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return allFilePaths;
    }

    public static long getFileSize(String filePath) {
        return new File(filePath).length();
    }

    private static File getFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * The temp folder is created with a single mkdir, so it fails if the external files directory
     * itself is missing.
     */
    public static String getFilesDirPath(Context context) {
        String dirPath = getFilesDir(context).getAbsolutePath()
                + File.separator + "XperiaTransfer2Temp";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dirPath;
    }

    public static File getInternalDirectory(Context context) {
        // This directory requires no external WRITE_EXTERNAL_STORAGE permission
        return context.getFilesDir();
    }

    /**
     * Extracts last modified date from PNG file's tEXt chunk data.
     * Returns null if text cannot be matched with format, dates are returned as:
     * FORMAT: RFC 1123
     *
     * @param locale locale to decode date with
     *
     * @param pngContent tEXt chunk data
     * @return Date or null
     **/
    private static Date getLastModifyDateForLocale(byte[] pngContent, Locale locale) {
        Date lastModifiedDate = null;
        try {
            // The RFC 1123 pattern holds locale-dependent day and month names. A date written
            // under another locale fails here and returns null.
            SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", locale);
            String originalText = new String(pngContent, "UTF-8");
            String postfix = originalText.substring(
                    originalText.indexOf(new String(ASCII_NULL, "UTF-8")) + 1);
            lastModifiedDate = rfc1123.parse(postfix);
        } catch (ParseException pe) {
            // Do nothing
        } catch (UnsupportedEncodingException e) {
            // Do nothing
        }
        return lastModifiedDate;
    }

    /**
     * This method uses caching for locales
     *
     * Finds lastModified-date for png chunk tEXt -> creation time value
     *
     * First tries to parse the value with default locale, if it fails
     * then with the locales that already parsed successfully, and finally
     * with all available locales
     *
     * @param pngContent tEXt chunk data
     * @return parsed date or null
     */
    private static Date getLastModifyDateFromPngData(byte[] pngContent) {
        Date parseResult;
        // The order is default locale, then locales that worked before, then every available
        // locale. The full scan runs only until the first match.
        parseResult = getLastModifyDateForLocale(pngContent, Locale.getDefault());
        if (parseResult == null) {
            for (Locale locale: successfulLocales) {
                parseResult = getLastModifyDateForLocale(pngContent, locale);
                if (parseResult != null) {
                    break;
                }
            }
            if (parseResult == null) {
                for (Locale locale : DateFormat.getAvailableLocales()) {
                    parseResult = getLastModifyDateForLocale(pngContent, locale);
                    if (parseResult != null) {
                        // A locale is added only after the earlier loop failed with it, so the
                        // cache never holds the same locale twice. The list is static and kept for
                        // the life of the process.
                        successfulLocales.add(locale);
                        break;
                    }
                }
            }
        }
        return parseResult;
    }

    private static File getPackageDirectory(Context context, String packageName) {
        String mainPath = getFilesDirPath(context) + File.separator + packageName;

        File mainFolder = new File(mainPath);

        // Null is returned when the folder is missing and cannot be created. The File(null, name)
        // callers above then resolve the name without a parent.
        if (!mainFolder.exists() && !mainFolder.mkdirs()) {
            mainFolder = null;
        }

        return mainFolder;
    }

    /**
     * Resolve RFC-1123 date for file
     *
     * @param file file to get last modified date from
     * @return RFC 1123 date or null
     */
    private static String getRFC1123Date(File file) {
        long time = file.lastModified();
        // From O on, the creation time is used when readable. On an IOException the lastModified
        // value is kept.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            try {
                Path filePath = file.toPath();
                BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
                time = attr.creationTime().toMillis();
            } catch (IOException e) {
                TransferLog.e(e.getMessage());
            }
        }
        // A value of 0 comes from lastModified when the file is missing or the time is unknown.
        // Returning null then stops the PNG write.
        if (time < 1L) {
            return null;
        }
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                Locale.getDefault());
        return rfc1123.format(new Date(time));
    }

    public static File getRestoreFile(Context context, Content content) {
        String packageName = ContentMap.getPackageName(content,
                content == Content.CONTACTS_AND_CALL_LOG);
        return new File(getPackageDirectory(context, packageName), "restore");
    }

    public static File getStorageFolder(Content dataType, Context context) {
        File result;
        switch (dataType) {
            case PHOTOS:
                result = StorageUtils.getPicturesFolder();
                break;
            case MUSIC:
                result = StorageUtils.getMusicFolder();
                break;
            case VIDEO:
                result = StorageUtils.getVideoFolder();
                break;
            case DOCUMENTS:
                result = StorageUtils.getDocumentFolder();
                break;
            default:
                result = getTempDir(context);
                break;
        }

        // mkdir creates one level only. A missing parent leaves the folder uncreated.
        if (result != null && !result.exists()) {
            result.mkdir();
        }
        return result;
    }

    public static File getTempDir(Context context) {
        File directory = new File(context.getExternalFilesDir(null), "XperiaTransfer2Temp");
        directory.mkdir();
        return directory;
    }

    public static File getTrueMediaDestinationPath(String filePath,
                                                   String sourceRelativePath,
                                                   File destinationRoot,
                                                   Content dataType) {
        File destination = destinationRoot;
        String relativePath = null;
        switch (dataType) {
            case PHOTOS:
            case VIDEO:
                String mediaDirectory = dataType == Content.PHOTOS ? DIRECTORY_PICTURES :
                        DIRECTORY_MOVIES;
                int downloadsIndex = filePath.indexOf(File.separator + Environment.DIRECTORY_DOWNLOADS);
                int dcimIndex = filePath.indexOf(File.separator + Environment.DIRECTORY_DCIM);
                int mediaDirIndex = filePath.indexOf(File.separator + mediaDirectory);

                // When Download comes before DCIM or the media folder, nothing is matched and the
                // file goes to destinationRoot as is.
                if (downloadsIndex != -1 && (downloadsIndex < dcimIndex || downloadsIndex < mediaDirIndex)) {
                    // Paths like Downloads/Pictures/... must not
                    // be matched as Pictures/...
                    break;
                }

                // Whichever of DCIM and the media folder comes first in the path wins. A DCIM
                // match also switches the root to the DCIM folder.
                if (dcimIndex != -1 && (mediaDirIndex == -1 || dcimIndex < mediaDirIndex)) {
                    relativePath = getDestinationDirectory(filePath,
                            Environment.DIRECTORY_DCIM);
                    destination = StorageUtils.getDCIMFolder();
                } else if (mediaDirIndex != -1 && (dcimIndex == -1 || mediaDirIndex < dcimIndex)) {
                    relativePath = getDestinationDirectory(filePath,
                            mediaDirectory);
                }
                break;
            case MUSIC:
                relativePath = getDestinationDirectory(filePath,
                        DIRECTORY_MUSIC);
                break;
            case DOCUMENTS:
                relativePath = getDestinationDirectory(filePath,
                        getDocumentsPath());
                break;
            default:
                break;
        }

        if (relativePath != null) {
            // Take into account possible source path information
            int index = relativePath.lastIndexOf(sourceRelativePath);
            if (index > 0) {
                String prefixPath = relativePath.substring(0, index);
                File prefixPathDir = new File(destination, prefixPath);
                destination = setupDirectory(prefixPathDir);
            }
        }

        return destination;
    }

    /**
     * Checks if file name has an allowed document extension(e.g. .docx, .pdf)
     *
     * @param path Path to file.
     *
     * @return true if allowed document extension, otherwise false
     */
    public static boolean isAllowedDocumentFile(String path) {
        if (path == null) {
            return false;
        }

        // After lowercasing, "REPORT.PDF" matches ".pdf".
        path = path.toLowerCase(Locale.US);
        for (String allowedEnding: ALLOWED_DOCUMENT_FORMATS) {
            if (path.toLowerCase().endsWith(allowedEnding)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given media kind is allowed to be transferred.
     *
     * @param mediaKind iOS media kind
     * @return true if allowed to be transferred.
     */
    public static boolean isAllowedMediaKind(int mediaKind) {
        for (int allowed : ALLOWED_IOS_MEDIA_KINDS) {
            if (mediaKind == allowed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the given file has a supported music file extension
     *
     * @param fileName file name
     *
     * @return true if allowed music file
     */
    public static boolean isAllowedMusicFileExtension(String fileName) {
        // getFileExtension returns the text after the last dot, or the whole name when there is
        // none. "a.tar.gz" gives "gz".
        String extension = getFileExtension(fileName);
        boolean hasSupportedExtension = false;
        for (String supportedExtension: ALLOWED_MUSIC_FORMATS) {
            // The comparison is case-sensitive here, so "MP3" does not match. The video check
            // ignores case.
            if (supportedExtension.equals(extension)) {
                hasSupportedExtension = true;
                break;
            }
        }
        return hasSupportedExtension;
    }

    /**
     * Checks if the given file has a supported video file extension
     *
     * @param fileName The name of the file
     *
     * @return true if allowed video file
     */
    public static boolean isAllowedVideoExtension(String fileName) {
        String extension = getFileExtension(fileName);
        boolean hasSupportedExtension = false;
        for (String supportedExtension: ALLOWED_VIDEO_FORMATS) {
            if (supportedExtension.equalsIgnoreCase(extension)) {
                hasSupportedExtension = true;
                break;
            }
        }
        return hasSupportedExtension;
    }

    /**
     * Checks if the given file is supported by androidExif data reader
     *
     * @param filePath filePath
     * @return true if supported
     */
    public static boolean isExifSupportedExtension(String filePath) {
        boolean result = false;
        String extension = getFileExtension(filePath);
        for (String ext: SUPPORTED_EXIF_FILE_EXTENSIONS) {
            if (extension.toLowerCase().equals(ext)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isExisting(String path) {
        File file = new File(path);
        // Directories count as not existing here.
        return file.exists() && !file.isDirectory();
    }

    /**
     * Checks if file has HEIC or HEIF extension
     *
     * @param name name of the file
     * @return true if HEIC or HEIF file ending is found
     */
    public static boolean isHeicExtension(String name) {
        // Case-sensitive: ".HEIC" is not matched.
        for (String ext: HEIC_FILENAME_EXTENSIONS) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPngExtension(String filePath) {
        return getFileExtension(filePath)
                .equalsIgnoreCase("png");
    }

    /**
     * Returns all file paths from external storage
     *
     * @return all file paths from external storage
     */
    public static Collection<String> listExternalStorageFiles() {
        File externalStorage = Environment.getExternalStorageDirectory();
        return getFilePathsInDirectory(externalStorage);
    }

    public static Collection<String> listExternalStorageFiles(String extStoragePath) {
        File externalStorage = getFile(extStoragePath);
        return getFilePathsInDirectory(externalStorage);
    }

    public static String readStringFromUrl(URL url) {
        BufferedReader reader = null;
        String result = null;
        try {
            StringBuilder urlContent = new StringBuilder();
            URLConnection urlConnection = url.openConnection();
            reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            String readLine = reader.readLine();
            while (readLine != null) {
                urlContent.append(readLine);
                readLine = reader.readLine();
            }
            result = urlContent.toString();
        } catch (IOException e) {
            TransferLog.e("URL content can't be read", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing to do here
                }
            }
        }

        return result;
    }

    /**
     * removes Reserved filename chars that may come from source device
     * @param fileNameFromSource target filename
     * @return targetFilename with removed reserved chars
     */
    public static String removeReservedChars(String fileNameFromSource) {
        // Removes | \ ? * < " : > / and then trims spaces at both ends. A name made only of such
        // characters becomes "".
        return fileNameFromSource.replaceAll(
                RESERVED_FILENAME_CHARS_REG_EXP, "").trim();
    }

    /**
     * Sets the exif date from file modified date for files with missing exif date.
     *
     * @param file file to write the Exif 'DateTime' tag, can be null
     */
    public static void setExifFromModifiedDate(File file) {
        if (file != null && file.exists()) {
            ExifInterface exifInterface;
            try {
                exifInterface = new ExifInterface(file.getAbsolutePath());
                String dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                // An existing DateTime tag is never overwritten. The file's modified time is
                // written in the default time zone.
                if (TextUtils.isEmpty(dateString)) {
                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME,
                            new SimpleDateFormat(FileUtil.INTERNAL_IMAGE_DATE_TIME_FORMAT).format(
                                    new Date(file.lastModified())));
                    exifInterface.saveAttributes();
                }
            } catch (IOException | IllegalArgumentException | UnsupportedOperationException
                    | StackOverflowError e) {
                TransferLog.e("Caught exception: " + (e.getMessage() == null ?
                        e.getClass().getName() : e.getMessage()), e);
            }
        }
    }

    public static void setModifyDateForVideo(File video) {
        if (video != null && video.exists()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(video.getAbsolutePath());
                String timeInMillisecString = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DATE);
                if (!TextUtils.isEmpty(timeInMillisecString)) {
                    // DateFormat.parse(String) needs only a leading match, so a trailing part such
                    // as ".000Z" is ignored. The time is read in UTC.
                    SimpleDateFormat videoDateFormat = new SimpleDateFormat(
                            FileUtil.INTERNAL_VIDEO_DATE_TIME_FORMAT);
                    videoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    long time = videoDateFormat.parse(timeInMillisecString).getTime();
                    video.setLastModified(time);
                }
            } catch (RuntimeException | ParseException e) {
                TransferLog.secureLog(android.util.Log.ERROR,
                        "Unable to set modify date for video " + video.getAbsolutePath()
                                + " Exception : " + e.getMessage());
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // Ignored
                }
            }
        }
    }

    /**
     * Sets the exif date as modified date for file
     * (if the exif date is set).
     *
     * @param file file to read the Exif 'DateTime' tag from, can be null
     */
    private static void setModifyDateFromExif(File file) {
        if (file != null && file.exists()) {
            ExifInterface exifInterface;
            try {
                exifInterface = new ExifInterface(file.getAbsolutePath());
                String dateString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                // A tag that does not fit "yyyy:MM:dd HH:mm:ss" throws ParseException and is only
                // logged.
                if (!TextUtils.isEmpty(dateString)) {
                    long time = new SimpleDateFormat(FileUtil.INTERNAL_IMAGE_DATE_TIME_FORMAT).
                            parse(dateString).getTime();
                    boolean didSet = file.setLastModified(time);
                    if (!didSet) {
                        TransferLog.w("Timestamp update failed for " + file.getName());
                    }
                } else {
                    // log warning only if there are no date info
                    TransferLog.w("Exif datetime tag not retrieved for " + file.getName());
                }
            } catch (IOException | ParseException | IllegalArgumentException
                    | StackOverflowError e) {
                TransferLog.e("Caught exception: " + (e.getMessage() == null ?
                        e.getClass().getName() : e.getMessage()), e);
            }
        }
    }

    /**
     * Sets the date stored in the last PNG 'tEXt' "Creation Time" chunk as modified
     * date for file. The chunk is only used if its CRC matches.
     *
     * @param file file to search the 'tEXt'-chunk content from, file cannot be null
     */
    private static void setModifyDateFromPngChunk(File file) {
        try {
            /*
            Chunk layout: length, type, data, CRC.
            CRC covers the chunk type and the data.
            */
            RandomAccessFile binFile = new RandomAccessFile(file, "r");
            try {
                //index of the chunk type
                long clTextIndex = findIndexOfBytesInFile(file, ASCII_TEXT_AND_CREATION_TIME);

                /* chunk length field precedes the chunk type */
                long clTextStartIndex = clTextIndex - CHUNK_LENGTH_BYTES_LENGTH;
                if (clTextStartIndex < 0L) {
                    TransferLog.e("Error, index too small: "
                            + clTextStartIndex
                            + ", aborting");
                    return;
                }
                byte[] dataSize = new byte[CHUNK_LENGTH_BYTES_LENGTH];
                binFile.seek(clTextStartIndex);
                binFile.readFully(dataSize);
                int chunkLengthInBytes = ByteBuffer.wrap(dataSize).getInt();

                /* data starts after length and type fields */
                long chunkTypeStart = clTextStartIndex + CHUNK_LENGTH_BYTES_LENGTH;
                long chunkDataStart = chunkTypeStart + CHUNK_TYPE_BYTES_LEGNTH;
                // Bytes left between the data start and the trailing CRC. A larger or negative
                // declared length would read past the end or allocate a huge array, so both abort.
                // Example: the type at 100 gives data at 104; in a 200-byte file at most 200 - 104
                // - 4 = 92 data bytes fit.
                long maxChunkLength = binFile.length() - chunkDataStart - CHUNK_CRC_BYTES_LENGTH;
                if (chunkLengthInBytes < 0 || chunkLengthInBytes > maxChunkLength) {
                    TransferLog.e("Error, invalid chunk length: "
                            + chunkLengthInBytes
                            + ", aborting");
                    return;
                }
                byte[] chunkData = new byte[chunkLengthInBytes];
                binFile.seek(chunkDataStart);
                binFile.readFully(chunkData);

                /* CRC follows directly after the data */
                byte[] crcData = new byte[CHUNK_CRC_BYTES_LENGTH];
                // The CRC starts right after the data. A 40-byte chunk with data at 104 has its
                // CRC at 144.
                long crcDataStart = chunkDataStart + chunkLengthInBytes;
                binFile.seek(crcDataStart);
                binFile.readFully(crcData);
                int crc = ByteBuffer.wrap(crcData).getInt();

                CRC32 crcCalculator = new CRC32();
                // The PNG CRC covers the chunk type and the data, never the length field, so the
                // same two parts are fed here.
                crcCalculator.update(ASCII_TEXT);
                crcCalculator.update(chunkData);

                // CRC32.getValue() is an unsigned 32-bit value in a long. The int cast matches the
                // signed int read from the file, so values above 0x7FFFFFFF still compare equal.
                boolean crcOK = crc == (int) crcCalculator.getValue();
                if (crcOK) {
                    Date lastModifyDate = getLastModifyDateFromPngData(chunkData);

                    if (lastModifyDate != null) {
                        boolean dateChanged = file.setLastModified(lastModifyDate.getTime());
                        if (!dateChanged) {
                            TransferLog.d("Set modify date from PNG chunk FAIL!");
                        }
                    }
                } else {
                    TransferLog.d("Crc check failed for file:" + file.getName());
                }
            } finally {
                binFile.close();
            }
        } catch (IOException e) {
            TransferLog.e(e.getMessage());
        }
    }

    public static File setupDirectory(File directory) {
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static File setupFile(File attemptedFile) {
        try {
            if (attemptedFile != null) {
                setupDirectory(attemptedFile.getParentFile());
                if (!attemptedFile.exists()) {
                    attemptedFile.createNewFile();
                }
            }
        } catch (IOException ignored) {
        }
        return attemptedFile;
    }

    /**
     * Hashes the UTF-8 bytes. On failure the result is "" instead of an exception.
     */
    public static String sha1(String data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(data.getBytes("UTF-8"));
            return byteToHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Pair<File, Boolean> uniqueFile(File dir, String preferredName) {
        return uniqueFile(dir, preferredName, -1L);
    }

    /**
     * Updates the media database for the given directory and sets modified date based
     * to exif date if not already set for compatible files.
     *
     * @param context activity context
     * @param directory directory to update
     */
    public static void updateMediaDatabaseForDirectory(Context context,
                                                       File directory) {
        Collection<String> filePaths = getFilePathsInDirectory(directory);
        if (!filePaths.isEmpty()) {
            String[] pathArray = filePaths.toArray(new String[filePaths.size()]);
            for (String filePath : pathArray) {
                // PNG is checked first. Every date is set before the scan so the media store
                // records the updated times.
                if (isPngExtension(filePath)) {
                    setModifyDateFromPngChunk(new File(filePath));
                } else if (isExifSupportedExtension(filePath)) {
                    setModifyDateFromExif(new File(filePath));
                } else if (isAllowedVideoExtension(filePath)) {
                    setModifyDateForVideo(new File(filePath));
                }
            }
            // The scan is sent without a callback. Every collected path is passed, including files
            // whose extensions none of the branches above handled.
            MediaScannerConnection.scanFile(context, pathArray, null, null);
        }
    }

    /**
     * Updates media database for all local media directories, such as DCIM, Pictures, Music,
     * Documents, Movies and secondary storage if it exists. Scans/process also all subfolders.
     *
     */
    public static void updateMediaDatabaseForMediaDirectories(final Context context) {
        // The work runs off the calling thread because every folder tree is walked and opened file
        // by file.
        new AsyncTask<Context, Void, Void>() {
            @Override
            protected Void doInBackground(Context... ctx) {
                final Context context = ctx[0];
                File[] directories = new File[] {
                    StorageUtils.getDCIMFolder(),
                    StorageUtils.getPicturesFolder(),
                    StorageUtils.getDocumentFolder(),
                    StorageUtils.getMusicFolder(),
                    StorageUtils.getVideoFolder()
                };
                for (File directory : directories) {
                    FileUtil.updateMediaDatabaseForDirectory(context, directory);
                }

                // Check if there is secondary storage
                String externalStoragePath = StorageUtils.getSecondaryStoragePath(context);
                // Secondary storage is walked only when a path is returned, using the standard
                // folder names under it.
                if (externalStoragePath != null) {
                    // Process also media folders in secondary storage
                    directories = new File[] {
                        new File(externalStoragePath, DIRECTORY_MUSIC),
                        new File(externalStoragePath, DIRECTORY_PICTURES),
                        new File(externalStoragePath, DIRECTORY_MOVIES),
                        new File(externalStoragePath, DIRECTORY_DOCUMENTS),
                    };
                    for (File directory : directories) {
                        FileUtil.updateMediaDatabaseForDirectory(context,
                                directory);
                    }
                }
                return null;
            }
        }.execute(context);
    }

    /***
     * Inserts the file's RFC 1123 date to PNG file as
     * tEXt type chunk before the IEND chunk.
     *
     * @param file target-file reference
     */
    public static void writeDateChunkToPng(File file) {

        long index = findIndexOfBytesInFile(file, ASCII_TEXT_AND_CREATION_TIME);

        // A Creation Time chunk is never written twice. Any match, valid or not, stops the insert.
        if (index > -1L) {
            TransferLog.e("\"CreationTime\"-chunk already exists, aborting");
            return;
        }

        // The search runs from the end, so this finds the last "IEND", which is the trailer of a
        // well-formed PNG.
        index = findIndexOfBytesInFile(file, ASCII_IEND);

        //go back 4 bytes to the length field of the IEND chunk
        index = index - CHUNK_LENGTH_BYTES_LENGTH;
        if (index < 0L) {
            TransferLog.e("Error, index too small: " + index + ", aborting");
            return;
        }

        try {

            RandomAccessFile binFile = new RandomAccessFile(file, "rw");
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

            try {
                String rfc1123Date = getRFC1123Date(file);
                // Returns before anything is written, so the file is left untouched.
                if (rfc1123Date == null) {
                    TransferLog.e("Failed getting RFC1123 date, aborting");
                    return;
                }

                byte[] chunkType = ASCII_TEXT;

                // tEXt data is the keyword, a NUL separator, then the text. The reader splits on
                // that NUL. The data length is 13 + 1 + the date's byte count.
                dataStream.write(ASCII_CREATION_TIME);
                dataStream.write(ASCII_NULL);
                dataStream.write(rfc1123Date.getBytes("UTF-8"));

                byte[] dataBytes = dataStream.toByteArray();
                // The length field counts only the data bytes, never the type or CRC, and is
                // big-endian as ByteBuffer writes by default.
                byte[] chunkLengthData = ByteBuffer.allocate(CHUNK_LENGTH_BYTES_LENGTH)
                        .putInt(dataBytes.length).array();

                CRC32 crcCalculator = new CRC32();
                crcCalculator.update(chunkType);
                crcCalculator.update(dataBytes);
                int crc32value = (int) crcCalculator.getValue();

                byte[] crcData = ByteBuffer.allocate(CHUNK_CRC_BYTES_LENGTH).putInt(crc32value).array();

                //rest of the file, starting from the IEND chunk
                int postDataSize = (int) (file.length() - index);
                byte[] postData = new byte[postDataSize];
                binFile.seek(index);
                binFile.readFully(postData, 0, postData.length);

                binFile.seek(index);
                //LENGTH BYTES
                binFile.write(chunkLengthData);
                //CHUNK TYPE
                binFile.write(chunkType);
                //DATA
                binFile.write(dataBytes);
                //CRC
                binFile.write(crcData);
                //IEND chunk and anything after it
                binFile.write(postData);

            } finally {
                dataStream.close();
                binFile.close();
            }
        } catch (IOException e) {
            TransferLog.d(e.getMessage());
        }
    }

    /**
     * Copies file to destination path.
     *
     * @param sourceFile source file from which to copy
     * @param destinationFile file to which to copy
     * @throws IOException if copying file fails
     **/
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        // The destination is created or truncated by FileOutputStream, and its parent directory
        // must already exist.
        TransferLog.secureLog("Copying file: " + sourceFile.getPath());
        FileInputStream inputStream = new FileInputStream(sourceFile);
        FileOutputStream outputStream = new FileOutputStream(destinationFile);
        // The FileInputStream overload is chosen, so both streams are closed here.
        copyFile(inputStream, outputStream);
    }

    /**
     * Copies file from source stream to destination stream
     *
     * @param inputStream source stream to copy from
     * @param outputStream destination stream to copy into
     * @throws IOException if copying file fails
     */
    public static void copyFile(FileInputStream inputStream,
                                FileOutputStream outputStream) throws IOException {
        try {
            byte[] buffer = new byte[8096];
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            // This overload closes both streams even when copying throws. A close failure is only
            // printed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Pair<File, Boolean> uniqueFile(File dir, String preferredName, long fileSize) {

        File newFile = new File(dir, preferredName);
        // true only when an existing file of the same size is reused
        boolean existingFileKept = newFile.exists();
        if (existingFileKept && newFile.length() != fileSize) {

            int dotIndex = preferredName.lastIndexOf(DOT);
            int fileNameLen = preferredName.length();

            String extension = "";
            String fileName = preferredName;

            // With dotIndex > 0, a leading-dot name like ".nomedia" keeps no extension and becomes
            // ".nomedia(1)". "a.jpg" becomes "a(1).jpg", then "a(2).jpg".
            if (dotIndex > 0) {
                extension = preferredName.substring(dotIndex, fileNameLen);
                fileName = preferredName.substring(0, dotIndex);
            }

            int counter = 1;
            do {
                String newFileName = String.format(FORMAT_NEW_FILE_NAME, fileName, counter, extension);
                newFile = new File(dir, newFileName);
                counter++;
            } while (newFile.exists() && newFile.length() != fileSize);
            existingFileKept = false;
        }
        // The parent directories and an empty file are created, so the name is taken before the
        // caller writes. Creation failures are ignored.
        setupFile(newFile);

        return new Pair<>(newFile, existingFileKept);
    }
}

/*
 * Routes app log messages to logcat, to an appended log file and to the analytics object, filtered
 * by a static severity threshold. The public level methods (i, v, d, w, e) pass through
 * logWithAnalytics, which sends every message to analytics and then hands it to log. In log, the
 * threshold decides whether anything is printed, and the file copy is made only while
 * TransferApplication.overrideLogToFile is set. secureLog skips analytics and calls log directly.
 * setLogFile must run before any file write or getLogFilePath, since both read the file reference
 * it fills.
 */
package com.velnenor.xperiatransfermobile2.util;

import android.content.Context;
import android.util.Log;

import com.velnenor.xperiatransfermobile2.TransferApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TransferLog {

    /**
     * Longest message passed to logcat as one entry; longer messages are cut up by splitLog.
     */
    private static final int MAX_LOG_ENTRY_BYTES = 4096;
    /**
     * 4096 / 16 = 256, so hex dumps are formatted and logged in chunks of at most 256 bytes, each
     * chunk as one debug message.
     */
    private static final int HEX_DUMP_BUFFER_SIZE = TransferLog.MAX_LOG_ENTRY_BYTES / 16;

    public static final int ZERO_OFFSET = 0;
    public static final int BYTES_PER_LINE_16 = 16;

    /**
     * Compared against the simple class name (text after the last dot) of each stack frame, so
     * frames inside this class are passed over.
     */
    private static String TRANSFER_LOG_CLASS_NAME = "TransferLog";

    // This is the default log level used by this class at all times. Log entries are only written
    // to the log file or logcat if the log entry's level is >= this level.
    private static int sLogLevel = Log.WARN;

    /**
     * Filled by setLogFile and read without a null check by logToFile and getLogFilePath.
     */
    private static File sLogFile;

    public static void setLogFile(Context context) {
        // The file itself is created by logToFile on a write when it does not exist yet.
        sLogFile = new File(context.getExternalFilesDir(null), "xperia-transfer.log");
    }

    /**
     * Drops the message if priority is below sLogLevel; otherwise it may add a caller prefix,
     * prints to logcat and may mirror the message to the file.
     */
    private static void log(int priority, String tag, String msg) {

        if (priority >= sLogLevel) {
            // A null message is replaced by a fixed notice in logcat only, and nothing reaches the
            // file.
            if (msg == null) {
                Log.println(priority, tag, "Message parameter is null.");
                return;
            }

            // For extra debug information, especially when the filter is set to verbose/debug,
            // we add class, method name and line number to the start of the log message.
            if (sLogLevel < Log.WARN) {
                // Scanning starts at index 4 to pass over the innermost frames, and frames still
                // inside TransferLog are skipped by name. The first outside frame becomes a prefix
                // such as "MainActivity::onCreate(42): text".
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                StringBuilder buffer = new StringBuilder();
                for (int x = 4; x < stack.length; x++) {
                    StackTraceElement element = stack[x];
                    String className = element.getClassName()
                            .substring(element.getClassName().lastIndexOf('.') + 1);
                    if (!className.equals(TRANSFER_LOG_CLASS_NAME)) {
                        String method = element.getMethodName();
                        int line = element.getLineNumber();
                        buffer.append(className).append("::").append(method).append("(")
                                .append(line).append("): ");
                        buffer.append(msg);
                        msg = buffer.toString();
                        break;
                    }
                }
            }
            // The split affects logcat only; the file below receives the whole message.
            if (msg.length() > MAX_LOG_ENTRY_BYTES) {
                for (String part : splitLog(msg)) {
                    Log.println(priority, tag, part);
                }
            } else {
                Log.println(priority, tag, msg);
            }

            if (TransferApplication.overrideLogToFile) {
                logToFile(tag, msg, priority);
            }
        }
    }

    /**
     * Splits on \n or \r\n, then cuts each line into pieces of at most 4096 chars. A 9000-char
     * line gives pieces of 4096, 4096 and 808. A line of exactly 8192 chars, or an empty line,
     * also yields an empty final piece because the loop bound uses <=.
     */
    private static ArrayList<String> splitLog(String message) {
        String[] split = message.split("\\r?\\n");
        final ArrayList<String> strings = new ArrayList<>();
        for (String s : split) {
            for (int i = 0;
                 i <= s.length() / MAX_LOG_ENTRY_BYTES;
                 i++) {
                final int start = i * MAX_LOG_ENTRY_BYTES;
                final int end = (i + 1) * MAX_LOG_ENTRY_BYTES;

                strings.add(s.substring(start, end > s.length() ?
                        s.length() : end));
            }
        }
        return strings;
    }

    /**
     * Formats length bytes of buffer from index as rows of bytesPerLine: an 8-digit hex address,
     * hex pairs with an extra space after every 8 bytes, then a text column.
     */
    private static String formatHexByteArrayToString(byte buffer[], int index,
                                                     int length, int bytesPerLine) {
        if (buffer == null) {
            return "<null>";
        }

        // Create a new buffer with only the length needed
        final int hexDumpBufferSize = length;
        final byte hexBuffer[] = new byte[hexDumpBufferSize];
        System.arraycopy(buffer, index, hexBuffer, 0, hexDumpBufferSize);

        final char nibble2char[] = "0123456789ABCDEF".toCharArray();
        // Column where the text part starts. For 16 bytes per line: 48 + 8 + 3 + 15/8 + 2 = 62, so
        // each row buffer holds 62 + 16 = 78 chars.
        final int printLength = bytesPerLine * 3 + 8 + 3 + (bytesPerLine - 1) / 8 + 2;
        final int bufferLength = printLength + bytesPerLine + 1 - 1;
        final char printBuffer[] = new char[bufferLength];
        for (int i = 0; i < printBuffer.length; i++) {
            printBuffer[i] = ' ';
        }

        // Ceiling division: 20 bytes at 16 per line gives (20 + 15) / 16 = 2 rows.
        final int rows = (hexDumpBufferSize + bytesPerLine - 1) / bytesPerLine;
        final StringBuilder sb = new StringBuilder(rows * (bufferLength + 1 + 2) + 2);

        // Add a newline as the first char
        sb.append("\n");

        for (int offset = 0; offset < hexDumpBufferSize; offset += bytesPerLine) {

            // Add hex offset
            final int addr = offset + index;
            // The address offset + index is written as 8 hex digits, most significant nibble
            // first; index 0x100 with offset 0x10 prints 00000110.
            printBuffer[0] = nibble2char[(addr >> 28) & 0x0F];
            printBuffer[1] = nibble2char[(addr >> 24) & 0x0F];
            printBuffer[2] = nibble2char[(addr >> 20) & 0x0F];
            printBuffer[3] = nibble2char[(addr >> 16) & 0x0F];
            printBuffer[4] = nibble2char[(addr >> 12) & 0x0F];
            printBuffer[5] = nibble2char[(addr >> 8) & 0x0F];
            printBuffer[6] = nibble2char[(addr >> 4) & 0x0F];
            printBuffer[7] = nibble2char[(addr >> 0) & 0x0F];

            // Hex pairs begin at column 11, after the address and 3 spaces.
            int repPos = 8 + 3;
            int printPos = printLength;

            for (int j = 0; j < bytesPerLine; j++) {
                // At j = 8 one extra space is added, splitting a 16-byte row into two groups of 8.
                if (j > 0 && (j & 0x07) == 0) {
                    repPos++;
                }

                // On a short last row, leftover chars from the previous row are blanked so they do
                // not repeat.
                if (offset + j >= hexDumpBufferSize) {
                    printBuffer[repPos] = ' ';
                    printBuffer[repPos + 1] = ' ';
                    printBuffer[printPos] = ' ';
                } else {
                    final byte b = hexBuffer[offset + j];
                    printBuffer[repPos] = nibble2char[(b >> 4) & 0x0F];
                    printBuffer[repPos + 1] = nibble2char[b & 0x0F];
                    // Bytes below 0x20 print as a middle dot. Since byte is signed, values 0x80 to
                    // 0xFF are negative and also print as a dot.
                    printBuffer[printPos] = (char) ((b < 0x20) ? '\u00b7' : b);
                }

                repPos += 3;
                printPos++;
            }

            sb.append(printBuffer);
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Builds "MM-dd HH:mm:ss.SSS  0  0 X tag: message", where X is the letter chosen from the
     * severity.
     */
    private static String getFormattedMessage(int severity, String tag, String message) {
        String messageType = null;
        // Any severity other than the five listed, such as Log.ASSERT, throws instead of
        // formatting.
        switch (severity) {
            case Log.VERBOSE:
                messageType = "V";
                break;
            case Log.INFO:
                messageType = "I";
                break;
            case Log.DEBUG:
                messageType = "D";
                break;
            case Log.WARN:
                messageType = "W";
                break;
            case Log.ERROR:
                messageType = "E";
                break;
            default:
                throw new IllegalArgumentException("Not a valid log level");
        }
        Date current = new Date();
        // A new formatter is created per call and uses the device's default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String formattedDate = formatter.format(current);
        return formattedDate + "  0  0 " + messageType + " " + tag + ":" + " " + message;
    }

    /**
     * Returns the path for the file we write to.
     *
     * @return the file's absolute path.
     */
    public static String getLogFilePath() {
        return sLogFile.getAbsolutePath();
    }

    /**
     * @param tag     assign a tag to the message
     * @param message annotation message
     */
    public static void logToFile(String tag, String message) {
        logToFile(tag, message, Log.DEBUG);
    }

    public static void logToFile(String message) {
        logToFile("XT2Transfer", message);
    }

    /**
     * This function appends a string to the log file defined by field <strong>sLogFile</strong>.
     *
     * @param tag      assign a tag to the message
     * @param message  annotation message
     * @param severity the severity level for this message
     * @see android.util.Log
     */
    public static void logToFile(String tag, String message, int severity) {
        // Accepts Log.VERBOSE (2) through Log.ERROR (6). sLogLevel is not consulted here, so
        // direct callers write regardless of the threshold.
        if (severity < Log.VERBOSE || severity > Log.ERROR) {
            throw new IllegalArgumentException("Not a valid log level");

        } else if (!sLogFile.exists()) {
            try {
                // When createNewFile reports false, the message is dropped. If it throws
                // IOException instead, the write below is still attempted.
                if (!sLogFile.createNewFile()) {
                    TransferLog.d("Log file not created, returning.");
                    return;
                }
            } catch (IOException e) {
                Log.e("XT2Transfer", "Unable to create log file.", e);
            }

        }

        PrintStream printStream = null;
        OutputStream outputStream = null;
        try {
            // Opened in append mode and closed again for every message, so each call adds one line
            // to the end of the file.
            outputStream = new FileOutputStream(sLogFile, true);
            printStream = new PrintStream(outputStream);
            printStream.println(getFormattedMessage(severity, tag, message));
        } catch (Exception e) {
            Log.e("XT2Transfer", "Unable to write to log file.", e);
        } finally {
            // The underlying stream is closed first, then the PrintStream wrapper.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("XT2Transfer", "Unable to close output stream", e);
                }
            }
            if (printStream != null) {
                printStream.close();
            }
        }
    }

    /**
     * Also controls the caller prefix in log: any level below WARN turns it on.
     */
    public static void setLogLevel(int logLevel) {
        if (logLevel < Log.VERBOSE || logLevel > Log.ERROR) {
            throw new IllegalArgumentException("Not a valid log level");
        }
        sLogLevel = logLevel;
    }

    public static void i() {
        i("");
    }

    public static void i(String msg) {
        i("XT2Transfer", msg);
    }

    public static void i(String tag, String msg) {
        // Every tagged level method routes here, so analytics receives the message before the
        // level check.
        logWithAnalytics(Log.INFO, tag, msg);
    }

    public static void v() {
        v("");
    }

    public static void v(String msg) {
        v("XT2Transfer", msg);
    }

    public static void v(String tag, String msg) {
        logWithAnalytics(Log.VERBOSE, tag, msg);
    }

    public static void d() {
        d("");
    }

    public static void d(String msg) {
        d("XT2Transfer", msg);
    }

    public static void d(String tag, String msg) {
        logWithAnalytics(Log.DEBUG, tag, msg);
    }

    public static void w() {
        w("");
    }

    private static void log(int prio, String tag, String msg, Throwable tr) {
        // The throwable's stack text is joined after a newline, so it travels through analytics,
        // splitLog and the file as part of one message.
        logWithAnalytics(prio, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void logWithAnalytics(int prio, String tag, String msg) {
        // Sent for every message whatever sLogLevel is; a null msg becomes the text "null" here.
        Analytics.getInstance().sendCustomLog("TAG=" + tag + " MESSAGE=" + msg);
        // Messages with this tag are only sent to analytics, not to logcat
        if (!"LibXTAdditionals".equals(tag)) {
            log(prio, tag, msg);
        }
    }

    public static void w(String msg) {
        w("XT2Transfer", msg);
    }

    public static void w(String tag, String msg) {
        logWithAnalytics(Log.WARN, tag, msg);
    }

    public static void e() {
        e("");
    }

    public static void e(String msg) {
        e("XT2Transfer", msg);
    }

    public static void e(String msg, Throwable throwable) {
        log(Log.ERROR, "XT2Transfer", msg, throwable);
    }

    public static void e(String tag, String msg) {
        logWithAnalytics(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        log(Log.ERROR, tag, msg, throwable);
    }

    /**
     * @param msg annotation message
     */
    public static void secureLog(String msg) {
        secureLog(Log.DEBUG, msg);
    }

    /**
     * @param tag assign a tag to the message
     * @param msg annotation message
     */
    public static void secureLog(String tag, String msg) {
        secureLog(Log.DEBUG, tag, msg);
    }

    /**
     * @param severity severity level for the log printout
     * @param msg      annotation message
     */
    public static void secureLog(int severity, String msg) {
        secureLog(severity, "XT2Transfer", msg);
    }

    /**
     * Prints a log entry through TransferLog with the given severity and tag.
     *
     * @param severity severity level for the log printout
     * @param tag      assign a tag to the message
     * @param msg      annotation message
     * @see TransferLog
     * @see android.util.Log
     */
    public static void secureLog(int severity, String tag, String msg) {
        // Calls log directly, so secureLog output is never sent to analytics.
        log(severity, tag, msg);
    }

    public static void stack() {
        stack("");
    }

    /**
     * Logs the current stack trace in a dense and compressed form.
     *
     * @param msg annotation message
     */
    public static void stack(String msg) {
        stack("XT2Transfer", msg);
    }

    /**
     * Logs msg, then one debug line per matching stack frame. A run of non-matching frames after a
     * match collapses into one "..." line. Non-matching frames before the first match print
     * nothing because skipped starts true.
     */
    public static void stack(String tag, String msg) {

        d(tag, msg);
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        String fqCls;
        boolean skipped = true;
        for (StackTraceElement s : stackTraceElements) {
            fqCls = s.getClassName();

            // Keeps frames whose class name has the fixed package prefix, excluding this class.
            if (fqCls.startsWith("com.sony") && !fqCls.endsWith("TransferLog")) {
                d(tag, fqCls + "." + s.getMethodName() + "() : " + s.getLineNumber());
                skipped = false;
            } else if (!skipped) {
                d(tag, "...");
                skipped = true;
            }
        }
    }

    public static void hex(byte[] buffer, int index) {
        hex(buffer, index, BYTES_PER_LINE_16);
    }

    public static void hex(byte[] buffer, int index, int bytes) {
        // Converts a count into an end position, because the five-argument hex treats its bytes
        // argument as an exclusive end offset; index 10 with 32 bytes becomes end 42.
        hex("XT2Transfer", buffer, index, index + bytes, BYTES_PER_LINE_16);
    }

    public static void hex(String tag, byte[] buffer, int index, int bytes,
                           int bytesPerLine) {

        d(tag, "----------------------- pre-start -----------------------");
        d(tag, "length=" + bytes);
        d(tag, "offset=" + index);
        d(tag, "bytesPerLine=" + bytesPerLine);
        d(tag, "------------------------- start -------------------------");

        StringBuilder sb;
        // Walks from index to the end in 256-byte chunks, the last taking the remainder; 600 bytes
        // give 256, 256 and 88. At 16 per line a full chunk is about 1265 chars, under the 4096
        // split limit. All of it goes through d, so nothing prints unless sLogLevel is DEBUG or
        // lower.
        for (int offset = index; offset < bytes; offset += HEX_DUMP_BUFFER_SIZE) {
            sb = new StringBuilder();
            sb.append(formatHexByteArrayToString(buffer, offset,
                    Math.min(HEX_DUMP_BUFFER_SIZE, bytes - offset), bytesPerLine));
            d(tag, sb.toString());
        }

        d(tag, "-------------------------- end --------------------------");
    }
}

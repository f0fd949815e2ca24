/*
 * Each level method sends its line to logcat while loggingEnabled is set, then passes it to write.
 * Only while writeToFile is set, write adds a timestamped line, plus any stack trace, to an
 * in-memory buffer. The buffer goes to client.log when it passes 8192 characters, when file
 * writing is switched off, and before getLogsArchiveUri zips the logs directory. The buffer and
 * the date format are used only inside synchronized static methods, so lines from many threads are
 * serialised on the class lock. The folder is looked up again on each flush, so setApplicationName
 * moves later lines to a new folder.
 */
package com.belrito.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.net.Uri;
import android.os.Environment;

/**
 * The application's log: a switchable wrapper over android.util.Log that can also write each line to
 * a log file under external storage. It needs no Context, so static initialisers may use it.
 */
public final class Log {

    private static final String TAG_PREFIX_CLIENT = "Client/";
    private static final String TAG_PREFIX_UI = "UI/";
    private static final String LOG_FILE_NAME = "client.log";
    private static final String LOG_ARCHIVE_NAME = "logs.zip";

    /**
     * Volatile because the level methods read these flags without taking the class lock.
     */
    private static volatile boolean loggingEnabled = true;
    private static volatile boolean writeToFile = false;
    private static String applicationName = "client";
    private static final StringBuilder buffer = new StringBuilder();
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private Log() {
    }

    public static String getTagClient(Class<?> cls) {
        // For example, KeepAliveService.class gives the tag "Client/KeepAliveService".
        return TAG_PREFIX_CLIENT + cls.getSimpleName();
    }

    public static String getTagUI(Class<?> cls) {
        return TAG_PREFIX_UI + cls.getSimpleName();
    }

    public static synchronized void setApplicationName(String name, String version) {
        applicationName = name;
    }

    public static void enableLogging() {
        loggingEnabled = true;
    }

    public static void disableLogging() {
        loggingEnabled = false;
    }

    public static void enableWriteToFile() {
        writeToFile = true;
    }

    public static void disableWriteToFile() {
        // Flushes before clearing the flag, because flushBuffer does not check writeToFile and
        // would otherwise leave buffered lines unwritten.
        flushBuffer();
        writeToFile = false;
    }

    public static void d(String tag, String msg) {
        if (loggingEnabled) {
            // String.valueOf turns a null message into "null" rather than passing null on.
            android.util.Log.d(tag, String.valueOf(msg));
            write("D", tag, msg, null);
        }
    }

    public static void i(String tag, String msg) {
        if (loggingEnabled) {
            android.util.Log.i(tag, String.valueOf(msg));
            write("I", tag, msg, null);
        }
    }

    public static void w(String tag, String msg) {
        if (loggingEnabled) {
            android.util.Log.w(tag, String.valueOf(msg));
            write("W", tag, msg, null);
        }
    }

    public static void v(String tag, String msg) {
        if (loggingEnabled) {
            android.util.Log.v(tag, String.valueOf(msg));
            write("V", tag, msg, null);
        }
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (loggingEnabled) {
            android.util.Log.e(tag, String.valueOf(msg), tr);
            write("E", tag, msg, tr);
        }
    }

    /** A method's start. */
    public static void started(String tag, String msg) {
        d(tag, msg);
    }

    /** A method's end. */
    public static void finished(String tag, String msg) {
        d(tag, msg);
    }

    /** A life-cycle step of a screen. */
    public static void detector(String tag, String msg) {
        v(tag, msg);
    }

    public static File getLogsDirectory() {
        // With the default name this is <external storage>/client/logs; mkdirs runs on every call
        // and its result is not checked.
        File dir = new File(new File(Environment.getExternalStorageDirectory(), applicationName), "logs");
        dir.mkdirs();
        return dir;
    }

    /** Zips every log file and returns the archive's Uri; throws when there is no log to send. */
    public static Uri getLogsArchiveUri() throws FileNotFoundException {
        // Writes the lines still held in memory, so client.log is complete before it is zipped.
        flushBuffer();
        File dir = getLogsDirectory();
        File[] logs = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // Leaves out the previous archive so it is not zipped into the new one.
                return !name.equals(LOG_ARCHIVE_NAME);
            }
        });
        // listFiles returns null when the directory cannot be listed.
        if (logs == null || logs.length == 0) {
            throw new FileNotFoundException("No log files in " + dir);
        }
        File archive = new File(dir, LOG_ARCHIVE_NAME);
        try {
            // FileOutputStream truncates any earlier logs.zip, so each call rebuilds the archive
            // from scratch.
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
            try {
                byte[] data = new byte[8192];
                for (File log : logs) {
                    zip.putNextEntry(new ZipEntry(log.getName()));
                    FileInputStream in = new FileInputStream(log);
                    try {
                        for (int n; (n = in.read(data)) > 0;) {
                            zip.write(data, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            // Wraps the IOException in the declared FileNotFoundException and keeps its message.
            throw new FileNotFoundException(e.getMessage());
        }
        return Uri.fromFile(archive);
    }

    public static synchronized void deleteAllLogs() {
        // Also drops lines not yet flushed, so a later flush cannot write them back after the
        // files are deleted.
        buffer.setLength(0);
        File[] files = getLogsDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Writes the lines kept in memory to the log file. */
    public static synchronized void flushBuffer() {
        if (buffer.length() == 0) {
            return;
        }
        try {
            // The true flag opens the file for appending, so each flush adds to the end of
            // client.log.
            FileWriter out = new FileWriter(new File(getLogsDirectory(), LOG_FILE_NAME), true);
            try {
                out.write(buffer.toString());
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Logs directly to android.util.Log, because going through e() would add more lines to
            // the buffer that is being flushed.
            android.util.Log.e(TAG_PREFIX_CLIENT + "Log", "Can't write the log file", e);
        }
        // Clears the buffer even after a failed write, so a log file that cannot be written does
        // not let the buffer grow without limit.
        buffer.setLength(0);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        if (!writeToFile) {
            return;
        }
        buffer.append(TIME_FORMAT.format(new Date())).append(' ').append(level).append('/')
                .append(tag).append(": ").append(msg).append('\n');
        if (tr != null) {
            StringWriter trace = new StringWriter();
            tr.printStackTrace(new PrintWriter(trace));
            buffer.append(trace);
        }
        // The flush happens after the line that crosses 8192 characters. Shorter runs stay only in
        // memory until the next flush.
        if (buffer.length() > 8192) {
            flushBuffer();
        }
    }
}

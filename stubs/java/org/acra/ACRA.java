package org.acra;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Stand-in for the ACRA crash reporter (only the members the app calls). init installs an
 * uncaught-exception handler; once local reporting is enabled, it saves each crash report under
 * the app's files directory (acra/&lt;time&gt;.stacktrace) and then hands the crash on to the
 * previous handler.
 */
public class ACRA {

    private static Application application;
    private static volatile boolean localReporting;

    public static synchronized void init(Application app) {
        if (application != null) {
            return;
        }
        application = app;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                if (localReporting) {
                    saveReport(thread, e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public static void enableLocalReporting() {
        localReporting = true;
    }

    private static void saveReport(Thread thread, Throwable e) {
        File dir = new File(application.getFilesDir(), "acra");
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace")))) {
            out.println("date: " + new Date());
            out.println("package: " + application.getPackageName());
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
            out.println("thread: " + thread.getName());
            e.printStackTrace(out);
        } catch (IOException ignored) {
            // nothing more can be done while crashing
        }
    }
}

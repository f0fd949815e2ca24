package org.belrito.common.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's example (build/start.sh), not a test: Robolectric hosts the app as a phone
 * would. It starts LauncherActivity and then does what a person does on each screen, printing the
 * screen's text and saving a picture of it. The XSI/config stand-in must run at the server URL.
 * System properties: start.user, start.password, start.server, start.out (the pictures' folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    private final String user = System.getProperty("start.user", "alice");
    private final String password = System.getProperty("start.password", "alice-pw");
    private final String server = System.getProperty("start.server", "http://127.0.0.1:8080");
    private final File out = new File(System.getProperty("start.out", "target/start"));
    private int screens;
    private int toasts;

    @Test
    public void start() throws Exception {
        // Robolectric has created ClientCommonApplication (the manifest's), whose static block
        // loaded the native stand-in from java.library.path.
        System.out.println("native libraries loaded: " + ClientCommonApplication.areLibsLoaded());

        // The home screen's tap on the app icon.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("org.belrito.android", LauncherActivity.class.getName());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        idle();
        show("server-url", login);

        // No server URL is built in: the app asks for it first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View dialogView = dialog.getWindow().getDecorView();
        ((EditText) find(dialogView, v -> v instanceof EditText)).setText(server);
        String ok = login.getString(R.string.ok);
        find(dialogView, v -> v instanceof Button && ok.contentEquals(((Button) v).getText())).performClick();
        idle();

        ((EditText) login.findViewById(R.id.login_stub_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_stub_password)).setText(password);
        show("login", login);
        login.findViewById(R.id.login_stub_sign_in).performClick();
        idle();
        show("signing-in", login);

        // The login runs on the app's own thread; its answer comes back as a toast.
        waitFor(() -> ShadowToast.shownToastCount() > 0, 30000);
        show("login-answer", login);
    }

    /** Prints the screen's visible text (with its dialogs and toasts) and saves its picture. */
    private void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("--- screen " + (++screens) + ": " + name);
        printTexts(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View view = dialog.getWindow().getDecorView();
            System.out.println("  dialog:");
            printTexts(view, "    ");
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            canvas.save();
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            drawToast(activity, canvas, ShadowToast.getTextOfLatestToast());
        }
        out.mkdirs();
        File file = new File(out, String.format("%02d-%s.png", screens, name));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  picture: " + file);
    }

    /** The system draws a toast outside the app's windows: a dark box at the bottom, like it. */
    private static void drawToast(Activity activity, Canvas canvas, String text) {
        System.out.println("  toast: " + text);
        TextView toast = new TextView(activity);
        toast.setText(text);
        toast.setTextColor(Color.WHITE);
        toast.setBackgroundColor(Color.DKGRAY);
        toast.setPadding(24, 16, 24, 16);
        toast.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth() - 32, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        toast.layout(0, 0, toast.getMeasuredWidth(), toast.getMeasuredHeight());
        canvas.translate((canvas.getWidth() - toast.getWidth()) / 2f, canvas.getHeight() - toast.getHeight() - 48);
        toast.draw(canvas);
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if (text.getTransformationMethod() != null) {
                shown = text.getTransformationMethod().getTransformation(shown, text);
            }
            if (shown.length() == 0 && text.getHint() != null) {
                shown = "(" + text.getHint() + ")";
            }
            if (shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            idle();
        }
    }
}

/*
 * Runs the app outside a device through JUnitCore and Robolectric. It follows each activity
 * started from SplashActivity until none starts another, then prints the last screen's visible
 * texts and renders it to a PNG. main runs the nested Screen class and turns its result into the
 * process exit status. Screen.start installs the key store provider and starts a PayrollServer on
 * the port from the port system property, or 0 when unset. It then stores the server's API path in
 * the app's preferences before the first activity is built.
 */
package com.mirorio.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mirorio.mobile.android.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import payrollserver.PayrollServer;
import stubkeystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, under Robolectric: the payroll server stand-in on this machine,
 * then SplashActivity and every activity it leads to until a screen stands. Prints that screen's
 * visible texts and writes it to target/start-screen.png. Optional: -Dport=N for the stand-in.
 */
public class Start {

    /**
     * Stack traces of failures go to stderr, and the exit status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes draw render real pixels into the bitmap. The qualifiers fix a 360
     * by 640 dp screen at mdpi, where one dp is one pixel.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public static class Screen {

        @Test
        public void start() throws Exception {
            AndroidKeyStoreProvider.install();
            PayrollServer server = PayrollServer.start(Integer.getInteger("port", 0));
            // commit writes synchronously, so the API path is stored before any activity is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("GSAPI", 0).edit()
                    .putString("APIPath", server.getApiPath()).commit();
            System.out.println("Payroll server stand-in: " + server.getApiPath());

            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Intent next;
            // getNextStartedActivity consumes each intent, so the loop advances to each newly
            // built screen and stops at the first one that starts nothing. The target class comes
            // from the intent's component name and is built with that intent.
            while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                // Idling runs work the new screen posted, including any start of the next
                // activity, before the loop checks again.
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);

            // The bitmap takes the decor view's laid-out size, 360 by 640 pixels under the
            // configured qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
            server.stop();
        }

        private static void printTexts(View view) {
            // A hidden view returns before its children are visited, so its whole subtree is
            // skipped.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                // An empty EditText prints its hint instead, so blank fields still show what they
                // ask for. Other TextViews yield their text even when it is empty, and the next
                // check drops it.
                CharSequence text = textView.getText().length() > 0 || !(view instanceof EditText) ? textView.getText() : textView.getHint();
                if (text != null && text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}

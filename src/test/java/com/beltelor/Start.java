/*
 * Boots the app under Robolectric as a launcher tap would and prints what appears. It starts the
 * test server and the service, then builds the main screen from a launcher intent and runs the
 * main looper. Next it prints the latest dialog's title and message, then the texts of the screen
 * the main one started and of the main screen itself. Finally it renders the main screen at
 * 480x800 into a PNG file. The service is started and registered for binding before the screen
 * starts, so the screen's bind call finds it.
 */
package com.beltelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltelor.app.PushToTalkActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the program as Android starts it, under Robolectric: the stand-in server on loopback,
 * the application, the launcher intent to the main screen, which starts the service. Prints what
 * the user sees and writes a screenshot of the main screen to target/start.png. Run by the
 * README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.println("Stand-in server: " + TestSupport.server().getServerURL());
        TestSupport.startService();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PushToTalkActivity.class);
        Activity main = Robolectric.buildActivity(PushToTalkActivity.class, launcher).setup().get();
        // Runs the posted work so the dialog and the next started activity exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog disclosure = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== Dialog: " + shadowOf(disclosure).getTitle() + "\n" + shadowOf(disclosure).getMessage());
        // The screen the main activity started is taken from the application's queue of started
        // activities and built from its class name, which is known only at run time.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity wizard = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        print(wizard);
        print(main);

        View screen = main.getWindow().getDecorView();
        // Exact measure specs fix the size at 480 by 800, the same as the bitmap, so layout and
        // drawing cover the whole image.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // try-with-resources closes the file even if compressing fails; the quality of 100 does
        // not affect lossless PNG.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped along with its whole subtree, so only visible text is
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; TextView subclasses such as Button print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Groups are walked depth first, in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

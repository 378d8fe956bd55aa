package com.soldelia.ebokus.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.soldelia.ebokus.AppTestRunner;
import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.reader.DRMBookReader;
import com.soldelia.ebokus.reader.ReaderTest;
import com.soldelia.ebokus.reader.viewpager.InfiniteViewPager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start (README): Robolectric, the host, creates DitoApplication from the manifest; this
 * starts the MAIN/LAUNCHER activity from a launcher intent as Android would, lets the main looper
 * run, writes the screen to target/screen.png and prints its texts. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The device's part: its external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();

        // The app goes on by itself: the welcome page's fallback timer shows the page after 30 s,
        // with a dialog over it on a first start. The main looper runs, its clock going on.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        root.draw(canvas);
        View dialog = null;
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            // The dialog's window, centred over the screen and dimmed behind as Android does.
            dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            dialog.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            dialog.layout(0, 0, dialog.getMeasuredWidth(), dialog.getMeasuredHeight());
            canvas.drawColor(0x99000000);
            canvas.translate((1080 - dialog.getWidth()) / 2f, (1920 - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + ", screen in " + png.getAbsolutePath());
        printTexts(root);
        if (dialog != null) {
            System.out.println("In front:");
            printTexts(dialog);
        }
    }

    /**
     * The reader's screen: opens the preloaded book from the shelf, lays the surface's page over
     * the window as the display would, writes target/page.png and prints the texts.
     */
    @Test
    public void readerPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DRMBookReader reader = ReaderTest.openPreloaded();
        View root = reader.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        InfiniteViewPager pager = ReaderTest.find(root, InfiniteViewPager.class);
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        pager.onDraw(canvas);
        File png = new File("target/page.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Reader page in " + png.getAbsolutePath() + ": " + DRMHandler.getInstance().getTextForCurrentScreen());
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

/*
 * Boots MainActivity under Robolectric with RadioServer running, waits until a shown RecyclerView
 * has rows, then prints every visible text and renders the window into a PNG. listedRows and
 * collectTexts both walk the view tree depth-first from the decor view: the first counts adapter
 * items and the second gathers labels. Server, host and activity are shut down in reverse of the
 * order they were started.
 */
package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.RadioServer;

/**
 * Starts the app in its host: the stand-in server, the real MainActivity, its services. Prints the
 * region names on the screen and writes target/screenshot.png. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Started before setup(), so it is already running when MainActivity is created.
        RadioServer.start();
        Host host = new Host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        // The condition is a non-zero row count anywhere on screen; run(1500) afterwards gives the
        // host more time for later updates before the tree is read.
        host.runUntil(() -> listedRows(root) > 0, 60000);
        host.run(1500);

        StringBuilder names = new StringBuilder();
        collectTexts(root, names);
        System.out.println("On the screen:\n" + names);

        // The decor view is measured and laid out at exactly 480×800 so that draw() fills a view
        // whose size matches the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        // The activity goes through pause, stop and destroy before the host and the server are
        // stopped.
        controller.pause().stop().destroy();
        host.stop();
        RadioServer.stop();
    }

    /**
     * Returns the item count of the first shown RecyclerView on each branch without looking inside
     * it; a shown one with no adapter counts 0, and a hidden one is walked like an ordinary
     * ViewGroup. Two shown lists of 3 and 4 items give 7.
     */
    private static int listedRows(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            return adapter == null ? 0 : adapter.getItemCount();
        }
        int rows = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                rows += listedRows(((ViewGroup) view).getChildAt(i));
        return rows;
    }

    private static void collectTexts(View view, StringBuilder out) {
        // isShown also checks the ancestors, so returning here skips the whole hidden subtree.
        if (!view.isShown()) return;
        // Each non-empty text becomes one line indented by two spaces, in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}

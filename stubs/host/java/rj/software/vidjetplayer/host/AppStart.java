// The start: opens the app on the Robolectric host as a phone would (device from DeviceRule,
// LauncherActivity, then the MainActivity it starts), prints what the screen shows and saves a
// screenshot to target/start.png. Run with: mvn -B -q test -Dtest=AppStart
package rj.software.vidjetplayer.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dalvik.system.CloseGuard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rj.software.vidjetplayer.LauncherActivity;
import rj.software.vidjetplayer.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots LauncherActivity under Robolectric on DeviceRule's storage and polls up to 10 s for the
 * MainActivity intent it fires from a timer thread. It then starts that activity and idles the
 * main looper for 500 ms. It prints the action bar title and the visible texts of each row in the
 * first shown RecyclerView, found depth-first, and saves the decor view as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Rule
    public DeviceRule device = new DeviceRule();

    @Test
    public void start() throws Exception {
        // The start shows the screen; leak reports (the app leaves cursors and databases open) would bury it.
        CloseGuard.setEnabled(false);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // LauncherActivity opens MainActivity from a 1 s java.util.Timer (a real thread) posting to the main looper.
        Intent next = null;
        for (long end = System.currentTimeMillis() + 10_000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        if (next == null) throw new AssertionError("LauncherActivity started no activity within 10 s");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View screen = main.getWindow().getDecorView();

        System.out.println("Title: " + (main.getSupportActionBar() == null ? null : main.getSupportActionBar().getTitle()));
        RecyclerView list = shownList(screen);
        if (list == null) {
            System.out.println("(no list on screen)");
        } else {
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                if (!texts.isEmpty()) System.out.println("Row " + (i + 1) + ": " + String.join(" | ", texts));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    private static RecyclerView shownList(View view) {
        if (view instanceof RecyclerView && view.isShown()) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = shownList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

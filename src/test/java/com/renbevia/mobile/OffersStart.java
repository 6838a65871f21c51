/*
 * Drives OffersActivity through Robolectric with external storage marked mounted, on a screen
 * fixed at 411 by 891 dp, which sets how many rows get laid out. It polls the main looper until
 * loaded finds an image in every laid-out row or the wait runs out, then prints the screen's
 * state. Nothing is asserted, so a slow or failing portal still lets it finish and print whatever
 * did arrive.
 */
package com.renbevia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

// Starts the app under Robolectric, its host here, and prints what the Offers screen shows; not a test.
// Run by the README's start command, with the JVM's proxy settings pointing the portal host at the stand-in.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OffersStart {

    @Test
    public void start() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OffersActivity activity = Robolectric.setupActivity(OffersActivity.class);
        ListView list = activity.findViewById(R.id.lvoffer);
        // Runs up to 500 rounds of a 20 ms sleep and 20 ms of looper time, about 10 seconds; when
        // time runs out it simply prints what is there.
        for (int i = 0; i < 500 && !loaded(list); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        System.out.println("Header: " + ((TextView) activity.findViewById(R.id.txtHeader)).getText());
        // The latest toast is null when the app showed none, and then nothing is printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Goes through laid-out children, not adapter items, so only rows on screen are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.textname) + " | " + text(row, R.id.textdisc) + " | " + text(row, R.id.textprice)
                    + " | image " + (((ImageView) row.findViewById(R.id.imageitem)).getDrawable() != null ? "shown" : "not shown"));
        }
    }

    private static boolean loaded(ListView list) {
        // An empty list counts as not loaded, so a failed load makes the start wait out the full
        // time.
        if (list.getChildCount() == 0) {
            return false;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.imageitem)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}

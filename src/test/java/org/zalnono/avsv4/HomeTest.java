/*
 * Checks the home screen that MainActivity builds after launch. Rows come from the categories the
 * backend serves, followed by a Device Apps row of installed packages. The tests also cover the
 * clock and background, opening installed apps through their launch intents, downloading served
 * apps by version, recreation of the screen, and the web and settings buttons. install registers
 * fake packages with Robolectric's package manager. names and clickApp walk the nested
 * RecyclerViews, scrolling each position into view so its holder exists. Waits go through waitFor
 * because the backend's replies come in off the main thread.
 */
package org.zalnono.avsv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.zalnono.avsv4.activity.MainActivity;
import org.zalnono.avsv4.activity.WebViewActivity;
import org.zalnono.avsv4.util.SharePrefUtil;

public class HomeTest extends AppTestCase {

    @Before
    public void setUpPicasso() {
        // Android creates the providers of the manifest; Robolectric leaves that to the test
        Robolectric.setupContentProvider(PicassoProvider.class, "org.zalnono.avsv4.com.squareup.picasso");
    }

    /** Installs a package that isn't a system one, with a launcher activity of each given category. */
    private void install(String packageName, String label, String... launcherCategories) {
        // The package gets an ApplicationInfo with a label so the home screen has a name to show;
        // no system flag is set.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        for (String category : launcherCategories) {
            // Each category gets its own activity name because the suffix is the category string's
            // length, and LAUNCHER and LEANBACK_LAUNCHER differ in length.
            ComponentName activity = new ComponentName(packageName, packageName + ".Main" + category.length());
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            // A MAIN filter with the category makes a launch-intent lookup for that category find
            // the activity. A package installed with no categories has no launchable activity.
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
    }

    /** The home screen of a paid device, opened from the start, once its app list has come in. */
    private MainActivity home() throws Exception {
        device("access");
        MainActivity home = open(startApp());
        RecyclerView list = home.findViewById(R.id.recyclerView_home);
        // The app list arrives asynchronously, so the row count is zero until the reply is
        // handled.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return home;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) throws Exception {
        // RecyclerView creates holders only for laid-out positions, so the row is scrolled into
        // view first.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The names on the home screen, a list per category, its title first. */
    private static List<List<String>> names(MainActivity home) throws Exception {
        RecyclerView list = home.findViewById(R.id.recyclerView_home);
        List<List<String>> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder category = row(list, i);
            List<String> row = new ArrayList<>();
            row.add(((TextView) category.itemView.findViewById(R.id.txt_category)).getText().toString());
            RecyclerView apps = category.itemView.findViewById(R.id.recyclerView_apps);
            for (int j = 0; j < apps.getAdapter().getItemCount(); j++) {
                // Inner app rows are scrolled the same way, one at a time.
                row.add(((TextView) row(apps, j).itemView.findViewById(R.id.txt_name)).getText().toString());
            }
            names.add(row);
        }
        return names;
    }

    private static void clickApp(MainActivity home, int category, String name) throws Exception {
        RecyclerView apps = row(home.findViewById(R.id.recyclerView_home), category).itemView.findViewById(R.id.recyclerView_apps);
        for (int i = 0; i < apps.getAdapter().getItemCount(); i++) {
            View item = row(apps, i).itemView;
            if (((TextView) item.findViewById(R.id.txt_name)).getText().toString().equals(name)) {
                click(item);
                return;
            }
        }
        // The failure names the app, so a missing entry is clear in the report.
        throw new AssertionError(name + " is not shown");
    }

    @Test
    public void homeShowsTheServedAppsThenTheDeviceApps() throws Exception {
        // Series Hub is also served, so the expected rows show it only in its served category, and
        // Device Apps holds Notes alone.
        install("org.example.notes", "Notes");
        install("org.example.serieshub", "Series Hub");
        MainActivity home = home();
        assertEquals("[[Movies & TV, Movie Box, Series Hub], [Sports, Live Scores, Match Replay], "
                + "[Tools, File Manager, Speed Test], [Device Apps, Notes]]", names(home).toString());
        // The clock text is expected as two digits, a colon, two digits, a space and then more
        // text.
        waitFor(() -> ((TextView) home.findViewById(R.id.txt_clock)).getText().toString().matches("\\d\\d:\\d\\d .+"));
        waitFor(() -> ((ImageView) home.findViewById(R.id.bg_image)).getDrawable() != null);
    }

    @Test
    public void homeShowsTheErrorOfTheServer() throws Exception {
        device("no_access");
        AVSV4App.setDeviceID(DEVICE);
        open(new Intent(app, MainActivity.class));
        assertEquals("This device has no access.", alert());
    }

    @Test
    public void anInstalledAppOpensByItsLaunchIntent() throws Exception {
        install("org.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        install("org.example.broken", "Broken");
        MainActivity home = home();
        // Index 3 is the Device Apps row, after the three served categories.
        clickApp(home, 3, "Notes");
        Intent launch = nextStarted();
        assertEquals("org.example.notes", launch.getComponent().getPackageName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        clickApp(home, 3, "Broken");
        // A package with no launcher activity produces this alert instead of starting anything.
        assertEquals("There are some problems in this package.", alert());
    }

    @Test
    @Config(qualifiers = "television")
    public void onTvAnInstalledAppOpensByItsLeanbackIntentFirst() throws Exception {
        // With the television qualifier and both categories present, the leanback launch intent is
        // the one used.
        install("org.example.notes", "Notes", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER);
        clickApp(home(), 3, "Notes");
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }

    @Test
    public void aServedAppIsDownloadedAndInstalledUntilItIsUpToDate() throws Exception {
        MainActivity home = home();
        // The download is written under a fixed name in the app's external files directory.
        File apk = new File(home.getExternalFilesDir(null), "avsv4.apk");
        clickApp(home, 0, "Movie Box");
        Intent installer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("org.zalnono.avsv4.provider", installer.getData().getAuthority());
        // The saved file must match the served file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/backend/moviebox.apk")), Files.readAllBytes(apk.toPath())));
        // After the download, the served version (3) is saved under the package name.
        assertEquals(3, SharePrefUtil.getInt(home, "org.example.moviebox", -1));

        // The package is now installed but with saved version 2, below the served 3, so a click
        // downloads it again and opens the installer.
        install("org.example.moviebox", "Movie Box", Intent.CATEGORY_LAUNCHER);
        SharePrefUtil.saveInt(home, "org.example.moviebox", 2);
        clickApp(home, 0, "Movie Box");
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // The second download saved version 3 again, so the app is now current and the click opens
        // it instead.
        clickApp(home, 0, "Movie Box");
        assertEquals("org.example.moviebox", nextStarted().getComponent().getPackageName());

        // When the download cannot reach the server, the retry alert appears.
        backend.stop();
        clickApp(home, 0, "Series Hub");
        assertEquals("Failed to download. Please retry.", alert());
    }

    /**
     * Counts running clock threads by finding each thread whose stack has a frame from a class
     * whose name ends in CountDownRunner.
     */
    private static List<Thread> clocks() {
        List<Thread> clocks = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("CountDownRunner")) {
                    clocks.add(thread.getKey());
                }
            }
        }
        return clocks;
    }

    @Test
    public void aRecreatedHomeScreenKeepsOneClockAndOpensAnAppOnce() throws Exception {
        install("org.example.notes", "Notes", Intent.CATEGORY_LAUNCHER);
        // A baseline count is taken because clock threads from earlier tests may still be running.
        List<Thread> clocks = clocks();
        device("access");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, startApp()).setup();
        // Opening the home screen adds exactly one clock thread.
        waitFor(() -> clocks().size() == clocks.size() + 1);
        // Recreation destroys the activity and builds a new one; the count must still be one above
        // the baseline, so the old clock has stopped.
        controller.recreate();
        MainActivity home = controller.get();
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.recyclerView_home)).getAdapter().getItemCount() > 0);
        waitFor(() -> clocks().size() == clocks.size() + 1);
        clickApp(home, 3, "Notes");
        assertEquals("org.example.notes", nextStarted().getComponent().getPackageName());
        // Only one start is recorded, so the destroyed activity's receiver did not also handle the
        // click.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theWebButtonShowsTheWebLink() throws Exception {
        click(home().findViewById(R.id.imgBtn_web));
        WebViewActivity web = open(nextStarted());
        WebView view = web.findViewById(R.id.webView);
        // The WebView loads the web link from the launch reply.
        assertEquals(System.getProperty("avsv4.host") + "files/web.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theSettingsButtonOpensTheDeviceSettings() throws Exception {
        click(home().findViewById(R.id.imgBtn_setting));
        // The settings button opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }
}

/*
 * Shows the launcher's home screen. It fetches app categories from the backend, appends a category
 * of user-installed apps that the server does not already list, and shows them in a RecyclerView
 * through HomeAdapter. Taps arrive as local "ClickedApp" broadcasts. Installed apps are launched
 * directly, while server apps are downloaded and handed to the system installer when they are
 * missing or outdated. Downloaded versions are recorded in shared preferences, keyed by package
 * name, and a background thread refreshes a clock label every second until onDestroy interrupts
 * it.
 */
package org.zalnono.avsv4.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.zalnono.avsv4.API;
import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.Constant;
import org.zalnono.avsv4.R;
import org.zalnono.avsv4.adapter.HomeAdapter;
import org.zalnono.avsv4.model.AppModel;
import org.zalnono.avsv4.model.DataModel;
import org.zalnono.avsv4.util.SharePrefUtil;
import org.zalnono.avsv4.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the web and settings buttons registered in onCreate.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    LocalBroadcastManager localBroadcastManager;
    ImageView image_bg;
    ImageButton imgBtn_web, imgBtn_setting;
    TextView txt_clock;
    RecyclerView recyclerView_Home;
    HomeAdapter adapter_home;
    KProgressHUD progressHUD;
    Thread clockThread;
    BroadcastReceiver receiver;
    Gson gson;
    /**
     * Read from the R.bool.isTV resource in onCreate. When true, every launch tries the leanback
     * (TV) launch intent before the normal one.
     */
    boolean isTV;
    boolean isLaunched = false;
    /**
     * One fixed file in the app's external files directory, set in onCreate. Every download writes
     * to this same path, so each download replaces the previous APK.
     */
    private String app_download_path = "";

    DataModel installedAppData = new DataModel();
    /**
     * Categories shown on screen: the server's categories in order, then one device-apps category.
     * The click receiver indexes into this list, and HomeAdapter receives it at construction and
     * on each refresh.
     */
    ArrayList<DataModel> array_data = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        image_bg = findViewById(R.id.bg_image);
        imgBtn_web = findViewById(R.id.imgBtn_web);
        imgBtn_setting = findViewById(R.id.imgBtn_setting);
        imgBtn_web.setOnClickListener(this);
        imgBtn_setting.setOnClickListener(this);
        txt_clock = findViewById(R.id.txt_clock);
        recyclerView_Home = findViewById(R.id.recyclerView_home);
        recyclerView_Home.setLayoutManager(new LinearLayoutManager(this));

        app_download_path = getExternalFilesDir(null).getAbsolutePath() + "/avsv4.apk";
        // One spinner is created here and reused by getAppData and DownloadUpdate, which each set
        // their own label before showing it.
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        gson = new Gson();

        isTV = getApplicationContext().getResources().getBoolean(R.bool.isTV);

        // AVSV4App resets this value to an empty string at startup. A background that was never
        // set therefore skips the load instead of passing null to Picasso.
        if (!AVSV4App.getBackgroundImage().isEmpty()) {
            // Any exception thrown while starting the load is printed, and the layout's own
            // background stays.
            try {
                Picasso.get().load(AVSV4App.getBackgroundImage()).into(image_bg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The clock thread runs CountDownRunner, which posts a clock update each second until
        // onDestroy interrupts it.
        CountDownRunner countDownRunner = new CountDownRunner();
        clockThread = new Thread(countDownRunner);
        clockThread.start();

        // The adapter starts with the still-empty list. getAppData fills it later and then calls
        // refreshData.
        adapter_home = new HomeAdapter(this, array_data);
        recyclerView_Home.setAdapter(adapter_home);

        isLaunched = SharePrefUtil.getBoolean(this, "isLaunched", false);

        // Handles taps on app tiles sent as local broadcasts. CategoryIndex selects the category
        // and AppIndex the app inside it; both default to 0 when absent.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int index_category = intent.getIntExtra("CategoryIndex", 0);
                int index_app = intent.getIntExtra("AppIndex", 0);
                // The indices refer to array_data as last refreshed, where the final category is
                // the device-apps one built by getInstalledAppsData.
                AppModel appData = array_data.get(index_category).getApps().get(index_app);
                String app_type = appData.getType();
                String app_package = appData.getPackageName();
                // Type "installed" marks entries built from the device's own package list. These
                // are launched without any version check or download.
                if (app_type.equalsIgnoreCase("installed")) {
                    // On TV the leanback launch intent is tried first, falling back to the normal
                    // launcher intent. A package with neither intent shows an error.
                    if (isTV) {
                        Intent intent_AppLaunch = getPackageManager().getLeanbackLaunchIntentForPackage(app_package);
                        if (intent_AppLaunch != null) {
                            startActivity(intent_AppLaunch);
                        } else {
                            intent_AppLaunch = getPackageManager().getLaunchIntentForPackage(app_package);
                            if (intent_AppLaunch != null) {
                                startActivity(intent_AppLaunch);
                            } else {
                                Utils.handleError(MainActivity.this, "There are some problems in this package.");
                            }
                        }
                    } else {
                        Intent intent_AppLaunch = getPackageManager().getLaunchIntentForPackage(app_package);
                        if (intent_AppLaunch != null) {
                            startActivity(intent_AppLaunch);
                        } else {
                            Utils.handleError(MainActivity.this, "There are some problems in this package.");
                        }
                    }
                } else {
                    // For a server entry, a missing package is downloaded. An installed one is
                    // downloaded again only when isNeedUpdate reports an older recorded version;
                    // otherwise it is launched the same way as an installed app.
                    String url = appData.getUrl();
                    int versionnumber = appData.getVersionnumber();
                    // Example: server versionnumber 5 with a recorded 3 gives a download and
                    // install; a recorded 5 launches the app instead.
                    if (!Utils.isPackageInstalled(app_package, MainActivity.this)) {
                        // DownloadUpdate writes to app_download_path, then records the version and
                        // opens the installer in onPostExecute.
                        new DownloadUpdate(url, app_download_path, versionnumber, app_package).execute();
                    } else {
                        if (isNeedUpdate(versionnumber, app_package)) {
                            new DownloadUpdate(url, app_download_path, versionnumber, app_package).execute();
                        } else {
                            // An empty package name cannot produce a launch intent, so an error is
                            // shown instead.
                            if (!app_package.isEmpty()) {
                                if (isTV) {
                                    Intent intent_AppLaunch = getPackageManager().getLeanbackLaunchIntentForPackage(app_package);
                                    if (intent_AppLaunch != null) {
                                        startActivity(intent_AppLaunch);
                                    } else {
                                        intent_AppLaunch = getPackageManager().getLaunchIntentForPackage(app_package);
                                        if (intent_AppLaunch != null) {
                                            startActivity(intent_AppLaunch);
                                        } else {
                                            Utils.handleError(MainActivity.this, "There are some problems in this package.");
                                        }
                                    }
                                } else {
                                    Intent intent_AppLaunch = getPackageManager().getLaunchIntentForPackage(app_package);
                                    if (intent_AppLaunch != null) {
                                        startActivity(intent_AppLaunch);
                                    } else {
                                        Utils.handleError(MainActivity.this, "There are some problems in this package.");
                                    }
                                }
                            } else {
                                Utils.handleError(MainActivity.this, "PackageName is Null or Empty.");
                            }
                        }
                    }
                }
            }
        };
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach it. onDestroy unregisters this same receiver.
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("ClickedApp"));

        // Starts the first fetch. The results arrive later through the listener and fill
        // array_data.
        getAppData();
    }

    @Override
    protected void onDestroy() {
        // Interrupting wakes the clock thread from its sleep. Its catch block sets the interrupt
        // flag again, so the loop ends.
        clockThread.interrupt();
        localBroadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The web button opens WebViewActivity, and the settings button opens the system settings
     * screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBtn_web) {
            Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.imgBtn_setting) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * Back skips the default handling and only calls Utils.showExitAlert.
     */
    @Override
    public void onBackPressed() {
        Utils.showExitAlert(this);
    }

    /**
     * The spinner is not cancellable, so the user cannot dismiss it while work runs. Each result
     * path of getAppData and of DownloadUpdate calls stopProgress.
     */
    private void startProgress() {
        progressHUD.setLabel(getString(R.string.str_loading));
        progressHUD.setCancellable(false);
        progressHUD.show();
    }

    private void stopProgress() {
        progressHUD.dismiss();
    }

    /**
     * Posts the API token, device id and MAC address as a form to the app-list endpoint. The last
     * two come from AVSV4App, so they are sent empty unless they were set before this call.
     */
    private void getAppData() {
        startProgress();
        AndroidNetworking.post(API.GET_APP_LIST)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();
                        // A null response only hides the spinner and leaves the list as it was.
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                // Expects result "success" (any case) with a data array of
                                // categories. Any other result must carry an "error" string, which
                                // is shown to the user.
                                if (result.equalsIgnoreCase("success")) {
                                    JSONArray dataArray = response.getJSONArray("data");
                                    // Clearing before adding stops a repeated fetch from
                                    // duplicating categories.
                                    array_data.clear();
                                    ArrayList<DataModel> myDataArray = gson.fromJson(dataArray.toString(),
                                            new TypeToken<ArrayList<DataModel>>() {
                                            }.getType());
                                    array_data.addAll(myDataArray);
                                    // The device-apps category is built from the parsed server
                                    // list so that apps the server already offers are left out of
                                    // it. It is always appended last.
                                    array_data.add(getInstalledAppsData(myDataArray));
                                    adapter_home.refreshData(array_data);
                                    recyclerView_Home.requestFocus();
                                } else {
                                    String error = response.getString("error");
                                    Utils.handleError(MainActivity.this, error);
                                }
                            } catch (JSONException e) {
                                // A missing "result", "data" or "error" key ends up here and shows
                                // a generic parsing message.
                                e.printStackTrace();
                                Utils.handleError(MainActivity.this, "Get app list getting parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On a network or HTTP failure, the spinner is hidden and a fixed message
                        // is shown. The list keeps its previous content.
                        stopProgress();
                        anError.printStackTrace();
                        Utils.handleError(MainActivity.this, "Get App List getting network error.");
                    }
                });
    }

    /**
     * True when the package carries ApplicationInfo.FLAG_SYSTEM. Such packages are left out of the
     * device-apps category.
     */
    private boolean isSystemPackage(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Builds the device-apps category from every non-system package except this app, keeping only
     * packages whose name appears in no server category. Example: with server apps {a, b} and
     * installed non-system packages {a, c, this app}, only c is added.
     */
    private DataModel getInstalledAppsData(ArrayList<DataModel> dataModels) {

        DataModel dataModel = new DataModel();
        String device_apps_category_name = getString(R.string.str_device_apps);
        dataModel.setCategory(device_apps_category_name);

        ArrayList<AppModel> apps = new ArrayList<>();

        // Flag 0 asks for basic package info only; labels and images are loaded per package below.
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            if (!isSystemPackage(packageInfo)) {
                String appName = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                // The banner (TV artwork) is preferred, and packages without one fall back to
                // their ordinary icon.
                Drawable appIcon = packageInfo.applicationInfo.loadBanner(getPackageManager());
                if (appIcon == null)
                    appIcon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                String packageName = packageInfo.applicationInfo.packageName;
                // The launcher leaves its own package out of the list.
                if (!packageName.equals(getPackageName())) {
                    // With no server categories the match search is skipped and every remaining
                    // package is added.
                    if (dataModels.size() > 0) {
                        boolean isExist = false;
                        // Linear search through all server apps for each package, stopping at the
                        // first match. The cost grows with installed packages times server apps.
                        for (DataModel data_model : dataModels) {
                            ArrayList<AppModel> appModels = data_model.getApps();
                            if (appModels.size() > 0) {
                                for (AppModel data_app : appModels) {
                                    // Package names must match exactly, case included.
                                    if (data_app.getPackageName().equals(packageName)) {
                                        isExist = true;
                                        break;
                                    }
                                }
                            }
                            if (isExist)
                                break;
                        }
                        if (!isExist) {
                            AppModel appModel = new AppModel();
                            appModel.setType("installed");
                            appModel.setName(appName);
                            appModel.setIcon(appIcon);
                            appModel.setPackageName(packageName);
                            apps.add(appModel);
                        }
                    } else {
                        AppModel appModel = new AppModel();
                        appModel.setType("installed");
                        appModel.setName(appName);
                        appModel.setIcon(appIcon);
                        appModel.setPackageName(packageName);
                        apps.add(appModel);
                    }
                }
            }
        }
        dataModel.setApps(apps);
        return dataModel;
    }

    /**
     * Compares the version recorded after the last successful download with the server's version.
     * A package with no record reads as -1.
     */
    private boolean isNeedUpdate(int latestVersion, String packagename) {
        boolean isNeedUpdate = false;
        int installedVersion = SharePrefUtil.getInt(this, packagename, -1);
        // With no record, the uninstall screen opens and the method still returns true for any
        // latestVersion of 0 or more, so the caller also starts a download. Example: latest 2 with
        // no record gives both the uninstall prompt and a download.
        if (installedVersion < 0) {
            // uninstall app when the app version is not existed in sharedpreferences.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + packagename));
            startActivity(intent);
        }
        // Example: recorded 3 and latest 4 gives true; recorded 4 and latest 4 gives false.
        if (installedVersion < latestVersion) {
            isNeedUpdate = true;
        }
        return isNeedUpdate;
    }

    /**
     * Hands the downloaded file to the system package installer. Any exception, such as a
     * FileProvider setup error, is printed and reported as an install problem.
     */
    private void installApk(String path) {
        try {
            File appFile = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri appUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", appFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(appUri, "application/vnd.android.package-archive");
                // setFlags replaces all existing flags, so it must come before the addFlags calls.
                // The read grant lets the installer open the content Uri.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.handleError(MainActivity.this, "There are some problems to install apk.");
        }
    }


    /**
     * Downloads one APK on a background thread, then, on the UI thread, records its version and
     * opens the installer. The constructor arguments carry all inputs, and any execute parameters
     * are ignored.
     */
    private class DownloadUpdate extends AsyncTask<String, String, String> {

        String str_download_url = "";
        String str_download_path = "";
        int latest_version = 0;
        String app_packageName = "";

        public DownloadUpdate(String url, String path, int version, String packagename) {
            this.str_download_url = url;
            this.str_download_path = path;
            this.latest_version = version;
            this.app_packageName = packagename;
        }

        /**
         * Runs on the UI thread before doInBackground and relabels the shared spinner for the
         * download.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!progressHUD.isShowing())
                progressHUD.dismiss();
            progressHUD.setLabel("App Downloading...");
            progressHUD.show();
        }

        /**
         * Has a different signature from AsyncTask's onProgressUpdate, so it overrides nothing. It
         * is called from the worker thread and posts the label change to the UI thread itself.
         */
        void onProgressUpdate(int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHUD.setLabel("App Downloading " + progress + "%");
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                    m.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // remove if file is existed
            File my_file = new File(str_download_path);
            // deleteOnExit only schedules removal at VM exit. The FileOutputStream below truncates
            // the file anyway, so the old content is overwritten.
            if (my_file.exists()) {
                my_file.deleteOnExit();
            }
            try {
                // This connection is used only to read the content length. The data itself comes
                // from a second request opened by url.openStream.
                URL url = new URL(str_download_url);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                     OutputStream output = new FileOutputStream(my_file)) {

                    // The 8192-byte buffered stream feeds 1024-byte reads. count is how many bytes
                    // each read filled, and only that many are written.
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // total is a long, so total * 100 cannot overflow for large files.
                        // Example: 512000 of 1024000 bytes gives 50; an unknown length of -1 skips
                        // progress.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0)
                            onProgressUpdate((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after any exception above, including a bad URL or an I/O error mid-stream. A
            // partially written file may stay at the path.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            stopProgress();
            // The version is saved before the installer opens. From then on, isNeedUpdate treats
            // the package as current even if the install is not completed.
            if (result.equals("success")) {
                SharePrefUtil.saveInt(MainActivity.this, app_packageName, latest_version);
                installApk(str_download_path);
            } else {
                // A failure shows a non-cancelable dialog whose button only closes it.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Error")
                        .setMessage("Failed to download. Please retry.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    /**
     * Loops until its thread is interrupted, calling doWork and then sleeping one second. Other
     * exceptions are printed and the loop continues.
     */
    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, so the flag is set
                    // again here for the loop condition to see.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from the clock thread. It formats the current time on the UI thread, because views
     * may only be changed there. Example: 14:05 shows as "02:05 PM" in an English locale.
     */
    public void doWork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Date dt = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                    String currenttime = sdf.format(dt);
                    txt_clock.setText(currenttime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

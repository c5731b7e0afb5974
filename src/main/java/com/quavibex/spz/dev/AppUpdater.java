/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK into the cache
 * directory, verifies it, and opens the system installer on it. One shared instance holds all
 * state: the state fields are changed only on the main thread, while manifest fetches, downloads
 * and hashing run on a single background executor that posts its results back through the main
 * Handler. Activities must report resumed and paused so that dialogs attach to the live foreground
 * activity. present() chooses a progress, ready-to-install or new-version dialog from the
 * downloading, ready and available fields, and a verified release is saved in preferences under
 * "ready" so it survives a restart.
 */
package com.quavibex.spz.dev;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AppUpdater {
    private static AppUpdater instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a manifest check and a download never run at the same time and tasks run
     * in the order they were submitted.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Held weakly so the updater does not keep a closed activity alive; activity() also filters
     * out destroyed or finishing ones.
     */
    private WeakReference<Activity> foreground = new WeakReference<>(null);
    private AlertDialog dialog;
    private ProgressBar progress;
    /**
     * available is the newest release found in the manifest; ready is a release whose APK has been
     * downloaded and verified.
     */
    private Release available, ready;
    private boolean checking, downloading, installing, waitingSettings;
    /**
     * Taken from elapsedRealtime; 0 means no check has run yet in this process.
     */
    private long lastCheck;
    /**
     * Last reported download percentage, so a progress dialog rebuilt after a resume starts at the
     * current value.
     */
    private int percent;
    /**
     * Volatile because the cancel button sets it on the main thread while the download loop reads
     * it on the executor thread.
     */
    private volatile boolean cancelled;

    private AppUpdater(Context context) {
        this.context = context.getApplicationContext();
        try {
            // With no saved entry the default "{}" has no version_code, so the constructor throws
            // and the catch leaves everything untouched.
            Release restored = new Release(new JSONObject(prefs().getString("ready", "{}")));
            // A saved release is kept only if it is still newer than the running build and its
            // file still exists; otherwise the entry and the file are dropped.
            if (restored.code > BuildConfig.VERSION_CODE && apkFile().isFile()) available = ready = restored;
            else {
                prefs().edit().remove("ready").apply();
                //noinspection ResultOfMethodCallIgnored
                apkFile().delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance; only the first caller's context
     * is used, reduced to its application context.
     */
    public static synchronized AppUpdater get(Context context) {
        if (instance == null) instance = new AppUpdater(context);
        return instance;
    }

    static String origin() {
        return BuildConfig.API_BASE.substring(0, BuildConfig.API_BASE.indexOf("/api/"));
    }

    void resumed(Activity activity) {
        foreground = new WeakReference<>(activity);
        // Waits 700 ms, then acts only if the same activity is still the live foreground one.
        main.postDelayed(() -> {
            if (activity() != activity) return;
            // Returning from the unknown-sources settings screen: installs if permission is now
            // granted, otherwise falls through and shows the dialog again.
            if (waitingSettings) {
                waitingSettings = false;
                if (canInstall()) {
                    install();
                    return;
                }
            }
            if (downloading || ready != null) present();
            else {
                if (available != null) present();
                // check(false) is throttled, so frequent resumes do not refetch the manifest.
                check(false);
            }
        }, 700);
    }

    void paused(Activity activity) {
        // A pause from any activity other than the current foreground one is ignored.
        if (foreground.get() != activity) return;
        foreground.clear();
        dismiss();
    }

    private Activity activity() {
        Activity activity = foreground.get();
        return activity == null || activity.isDestroyed() || activity.isFinishing() ? null : activity;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * A manual check shows toasts, skips the five-minute throttle and clears a previous "later"
     * deferral.
     */
    public void check(boolean manual) {
        if (downloading || ready != null) {
            present();
            return;
        }
        if (checking) {
            if (manual) toast("正在检查更新");
            return;
        }
        // Automatic checks are skipped within 300000 ms (five minutes) of the last one, unless
        // none has run yet.
        if (!manual && SystemClock.elapsedRealtime() - lastCheck < 300000 && lastCheck != 0) return;
        checking = true;
        // Set before the request, so a failed check also starts the throttle window.
        lastCheck = SystemClock.elapsedRealtime();
        if (manual) toast("正在检查更新");
        network.execute(() -> {
            Release fetched = null;
            boolean failed = false;
            try {
                HttpURLConnection c = open(origin() + "/downloads/android-latest.json");
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) != -1; ) {
                        // Caps the manifest at 65536 bytes: with 65000 bytes read, a further
                        // 4096-byte read throws and the check counts as failed.
                        if (out.size() + n > 65536) throw new IOException("Manifest too large");
                        out.write(b, 0, n);
                    }
                    // The Release constructor validates every field, so a malformed manifest also
                    // ends in the failure path.
                    fetched = new Release(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
                } finally {
                    c.disconnect();
                }
            } catch (Exception ignored) {
                failed = true;
            }
            Release remote = fetched;
            boolean error = failed;
            main.post(() -> {
                checking = false;
                if (error) {
                    if (manual) toast("暂时无法检查更新，请稍后重试");
                    return;
                }
                // remote is non-null here because error is false only when fetched was assigned; a
                // release that is not newer clears available.
                available = remote.code > BuildConfig.VERSION_CODE ? remote : null;
                if (available != null) {
                    if (manual) prefs().edit().remove("later_until").apply();
                    present();
                } else if (manual) toast("已是最新版本");
            });
        });
    }

    /**
     * Only https URLs under the origin's /downloads/ path are opened; redirects are not followed,
     * so a 3xx reply fails the 200 check below.
     */
    static HttpURLConnection open(String rawUrl) throws IOException {
        URL url = new URL(rawUrl);
        if (!rawUrl.startsWith(origin() + "/downloads/") || !"https".equals(url.getProtocol()))
            throw new IOException("Untrusted URL");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        try {
            // getResponseCode performs the request; on any non-200 reply or error the connection
            // is closed before the exception propagates.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable");
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
        return c;
    }

    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        progress = null;
    }

    /**
     * Does nothing without a live activity, while install verification runs, or while a dialog is
     * already shown; downloading takes precedence over ready, which takes precedence over
     * available.
     */
    private void present() {
        Activity activity = activity();
        if (activity == null || installing || dialog != null) return;
        if (downloading) {
            progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(percent);
            progress.setPadding(32, 24, 32, 24);
            // Cancel only sets the flag; the download task notices it on its next read or after
            // verification and then posts the cleanup.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("正在下载更新").setView(progress)
                    .setNegativeButton("取消下载", (d, w) -> cancelled = true)
                    .setCancelable(false).create();
        } else if (ready != null) {
            // The message and button reflect canInstall() when the dialog is built; the click
            // checks it again.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("更新已下载")
                    .setMessage(canInstall() ? "安装后即可使用新版本" : "请允许安装此应用的更新")
                    .setPositiveButton(canInstall() ? "安装" : "允许安装", (d, w) -> {
                        dismiss();
                        if (canInstall()) install();
                        else {
                            // Makes resumed() call install() when the user comes back from the
                            // settings screen.
                            waitingSettings = true;
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + context.getPackageName())));
                            } catch (RuntimeException e) {
                                // If no activity handles the settings intent, the flag is reset
                                // and the dialog is shown again.
                                waitingSettings = false;
                                toast("无法打开安装设置，请稍后重试");
                                present();
                            }
                        }
                    })
                    .setNegativeButton("稍后安装", (d, w) -> {
                        // Drops the ready state and its saved entry; defer() then suppresses the
                        // new-version prompt for this code.
                        ready = null;
                        prefs().edit().remove("ready").apply();
                        defer();
                    }).create();
        } else if (available != null) {
            // The default 0 never matches, because Release rejects codes below 1.
            int skipped = prefs().getInt("later_code", 0);
            if (skipped == available.code && System.currentTimeMillis() < prefs().getLong("later_until", 0))
                return;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("发现新版本")
                    .setMessage("版本 " + available.version + "（" + available.code + "） · "
                            + String.format(Locale.CHINA, "%.1f MB", available.size / 1048576.0))
                    .setPositiveButton("立即更新", (d, w) -> {
                        dismiss();
                        download();
                    })
                    .setNegativeButton("稍后", (d, w) -> defer()).create();
            // Backing out of the dialog defers just like the "later" button.
            dialog.setOnCancelListener(d -> defer());
        } else return;
        // Captured so that the dismiss listener of an older dialog cannot clear the reference to a
        // newer one shown after it.
        AlertDialog current = dialog;
        dialog.setOnDismissListener(d -> {
            if (dialog == current) {
                dialog = null;
                progress = null;
            }
        });
        dialog.show();
    }

    /**
     * Hides the prompt for this version code for one day; does nothing if no release is available.
     */
    private void defer() {
        if (available != null) prefs().edit()
                .putInt("later_code", available.code)
                .putLong("later_until", System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS).apply();
    }

    /**
     * One fixed path, so each download overwrites the previous file.
     */
    private File apkFile() {
        return new File(context.getCacheDir(), "updates/update.apk");
    }

    /**
     * Works on a snapshot of available; setting downloading before present() makes it show the
     * progress dialog at 0%.
     */
    private void download() {
        Release release = available;
        if (release == null || downloading) return;
        downloading = true;
        cancelled = false;
        percent = 0;
        present();
        network.execute(() -> {
            File file = apkFile();
            boolean ok = false;
            try {
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
                    throw new IOException("No directory");
                HttpURLConnection c = open(release.url);
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[32768];
                    long total = 0;
                    int last = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Cancellation is checked after each read, so at most one more buffer is
                        // written after cancel.
                        if (cancelled) throw new IOException("Cancelled");
                        total += n;
                        // Stops as soon as the stream exceeds the manifest size; a short file is
                        // caught by verify's exact length check.
                        if (total > release.size) throw new IOException("Size mismatch");
                        out.write(buffer, 0, n);
                        // e.g. 5000000 of 20000000 bytes gives 25; a post is made only when the
                        // value changes, so about 101 posts at most.
                        int value = (int) (total * 100 / release.size);
                        if (value != last) main.post(() -> {
                            percent = value;
                            if (progress != null) progress.setProgress(value);
                        });
                        last = value;
                    }
                } finally {
                    c.disconnect();
                }
                verify(context, file, release);
                // Checked again because verification can take a while after the last read.
                if (cancelled) throw new IOException("Cancelled");
                ok = true;
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            boolean finished = ok;
            // Back on the main thread: the progress dialog closes, success saves and presents the
            // ready release, and a failure toasts only if the user did not cancel.
            main.post(() -> {
                downloading = false;
                dismiss();
                if (finished) {
                    ready = release;
                    prefs().edit().putString("ready", release.json.toString()).apply();
                    present();
                } else if (!cancelled) toast("更新下载失败，请重试");
            });
        });
    }

    /**
     * Throws on the first failed check: exact size, SHA-256, package name, version name and code
     * matching the release, a code newer than the running build, and a signer set equal to the
     * installed app's.
     */
    static void verify(Context context, File file, Release release) throws Exception {
        if (file.length() != release.size) throw new IOException("Size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[32768];
            for (int n; (n = in.read(b)) != -1; ) digest.update(b, 0, n);
        }
        StringBuilder hash = new StringBuilder();
        // Lowercase two-digit hex, matching the [a-f0-9]{64} form Release requires.
        for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!hash.toString().equals(release.hash)) throw new IOException("Hash mismatch");
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        if (archive == null || !archive.packageName.equals(context.getPackageName())
                || !release.version.equals(archive.versionName)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode()
                : archive.versionCode) != release.code || release.code <= BuildConfig.VERSION_CODE)
            throw new IOException("Identity mismatch");
        Signature[] archiveSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Compared as sets, so signer order does not matter; an empty archive signer list is
        // rejected.
        if (archiveSigners == null || installedSigners == null || archiveSigners.length == 0
                || !new HashSet<>(Arrays.asList(archiveSigners)).equals(new HashSet<>(Arrays.asList(installedSigners))))
            throw new IOException("Signer mismatch");
    }

    private boolean canInstall() {
        // Before Android O there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Verifies the cached file again before launching, so a file that changed or vanished since
     * download is never passed to the installer.
     */
    private void install() {
        Activity activity = activity();
        Release release = ready;
        if (activity == null || release == null || installing) return;
        installing = true;
        network.execute(() -> {
            boolean verified;
            try {
                verify(context, apkFile(), release);
                verified = true;
            } catch (Exception e) {
                verified = false;
            }
            boolean ok = verified;
            main.post(() -> {
                installing = false;
                // A failed check discards the ready state and the file, forcing a new download.
                if (!ok) {
                    ready = null;
                    prefs().edit().remove("ready").apply();
                    //noinspection ResultOfMethodCallIgnored
                    apkFile().delete();
                    toast("更新文件已失效，请重新下载");
                    return;
                }
                // Fetched again because the activity may have gone during verification.
                Activity current = activity();
                if (current == null) return;
                // If permission was revoked meanwhile, present() shows the allow-install dialog.
                if (!canInstall()) {
                    present();
                    return;
                }
                try {
                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".fileprovider", apkFile());
                    current.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    // After the installer opens, the ready state is cleared and the prompt
                    // deferred for a day; the file stays in the cache.
                    ready = null;
                    prefs().edit().remove("ready").apply();
                    defer();
                } catch (RuntimeException e) {
                    toast("无法打开安装程序，请重试");
                    present();
                }
            });
        });
    }

    private void toast(String text) {
        Activity activity = activity();
        // Messages are dropped when no live activity exists.
        if (activity != null) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * A validated manifest entry; json is kept so the release can be saved and rebuilt on the next
     * start.
     */
    static final class Release {
        final JSONObject json;
        final int code;
        final String version, url, hash;
        final long size;

        Release(JSONObject o) throws Exception {
            json = o;
            code = o.getInt("version_code");
            version = o.getString("version_name");
            url = o.getString("url");
            hash = o.getString("sha256");
            size = o.getLong("size");
            // e.g. APPLICATION_ID "com.quavibex.spz" (no ".dev" suffix), version "0.3.2" and code
            // 14 require the URL origin + "/downloads/spz-prod-0.3.2-code14.apk"; the version must
            // have two to four numeric parts.
            if (!BuildConfig.APPLICATION_ID.equals(o.getString("package_id"))
                    || code < 1 || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}")
                    || !hash.matches("[a-f0-9]{64}") || size < 1 || size > MAX_APK
                    || !url.equals(origin() + "/downloads/spz-"
                    + (BuildConfig.APPLICATION_ID.endsWith(".dev") ? "dev" : "prod")
                    + "-" + version + "-code" + code + ".apk"))
                throw new IOException("Invalid release");
        }
    }

    /**
     * 200 MiB, or 209715200 bytes; with this cap total * 100 in download() stays far inside the
     * long range.
     */
    static final long MAX_APK = 200L * 1024 * 1024;
}

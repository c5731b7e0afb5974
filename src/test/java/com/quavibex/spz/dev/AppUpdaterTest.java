package com.quavibex.spz.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest extends StubServerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowPackageManager packages = shadowOf(context.getPackageManager());
  private ActivityController<MainActivity> screen;

  /** The singleton outlives a test's application, so each test starts with none. */
  @Before public void forgetUpdater() throws Exception {
    Field instance = AppUpdater.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
  }

  private Path serve(String version, int code) throws Exception { return serve(version, code, "a1b2c3"); }

  /** Serves an update file and has the package manager read it as the app at that version, with that signer; the installed app's is a1b2c3. */
  private Path serve(String version, int code, String archiveSigner) throws Exception {
    byte[] apk = new byte[40000]; Arrays.fill(apk, (byte) code);
    Path file = Files.write(downloads.resolve("spz-prod-" + version + "-code" + code + ".apk"), apk);
    SigningInfo signer = new SigningInfo(); shadowOf(signer).setSignatures(new Signature[] {new Signature("a1b2c3")});
    packages.getInternalMutablePackageInfo("com.quavibex.spz").signingInfo = signer;
    SigningInfo archiveSigning = new SigningInfo(); shadowOf(archiveSigning).setSignatures(new Signature[] {new Signature(archiveSigner)});
    PackageInfo archive = new PackageInfo(); archive.packageName = "com.quavibex.spz"; archive.versionName = version; archive.setLongVersionCode(code); archive.signingInfo = archiveSigning;
    packages.setPackageArchiveInfo(new File(context.getCacheDir(), "updates/update.apk").getAbsolutePath(), archive);
    return file;
  }

  private void resume() {
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
  }

  private AlertDialog awaitDialog(String title) throws Exception {
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void press(AlertDialog dialog, int which, String label) {
    Button button = dialog.getButton(which); assertEquals(label, button.getText().toString()); button.performClick();
  }

  private AlertDialog downloaded() throws Exception {
    serve("0.4.0", 14);
    resume();
    press(awaitDialog("发现新版本"), AlertDialog.BUTTON_POSITIVE, "立即更新");
    return awaitDialog("更新已下载");
  }

  @Test public void newerReleaseIsDownloadedVerifiedAndInstalled() throws Exception {
    packages.setCanRequestPackageInstalls(true);
    press(downloaded(), AlertDialog.BUTTON_POSITIVE, "安装");
    until(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
    Intent install = shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertTrue(install.getData().toString().startsWith("content://com.quavibex.spz.fileprovider/"));
  }

  @Test public void withoutInstallPermissionTheSettingsOpen() throws Exception {
    packages.setCanRequestPackageInstalls(false);
    press(downloaded(), AlertDialog.BUTTON_POSITIVE, "允许安装");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen.get()).getNextStartedActivity().getAction());
  }

  @Test public void fileThatIsNotTheManifestsFailsTheDownload() throws Exception {
    Path file = serve("0.4.0", 14);
    resume();
    AlertDialog offer = awaitDialog("发现新版本");
    byte[] other = Files.readAllBytes(file); other[0]++; Files.write(file, other);
    press(offer, AlertDialog.BUTTON_POSITIVE, "立即更新");
    until(() -> "更新下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void updateSignedByAnotherKeyFailsTheDownload() throws Exception {
    serve("0.4.0", 14, "d4e5f6");
    resume();
    press(awaitDialog("发现新版本"), AlertDialog.BUTTON_POSITIVE, "立即更新");
    until(() -> "更新下载失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test public void manualCheckWithNoNewerReleaseSaysSo() throws Exception {
    serve("0.3.1", 13);
    // Clicked before the automatic check that resuming schedules.
    screen = Robolectric.buildActivity(MainActivity.class).setup();
    find(screen.get(), Button.class, "检查更新").performClick();
    until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
  }
}

package com.quavibex.spz.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionActivityTest extends StubServerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final DeviceApi session = new DeviceApi(context);

  /** Starts the manifest's launcher activity, as the home screen does, and waits for its first screen. */
  private Activity launch(String messageId) throws Exception {
    Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.quavibex.spz");
    if (messageId != null) intent.putExtra("spz_notification_message_id", messageId);
    Activity activity = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    until(() -> activity.isFinishing() || find(activity, Button.class, "重试") != null || find(activity, EditText.class, "用户名") != null);
    return activity;
  }

  private void type(Activity activity, String field, String value) { find(activity, EditText.class, field).setText(value); }
  private void click(Activity activity, String button) { find(activity, Button.class, button).performClick(); }
  private void awaitStatus(Activity activity, String message) throws Exception { until(() -> find(activity, TextView.class, message) != null); }

  private Intent login(String username, String password) throws Exception {
    Activity activity = launch(null);
    type(activity, "用户名", username); type(activity, "密码", password); click(activity, "登录");
    until(activity::isFinishing);
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test public void loginOpensTheScreenOfTheRoleAndStoresTheSession() throws Exception {
    assertEquals(MainActivity.class.getName(), login("zhangwei", "spz-2026").getComponent().getClassName());
    assertNotNull(session.token());
    session.pin(); assertEquals("manager", session.cachedRole());
    session.clear();
    assertEquals(ViewerActivity.class.getName(), login("chenli", "look-2026").getComponent().getClassName());
  }

  @Test public void wrongPasswordShowsTheServersMessageAndStoresNothing() throws Exception {
    Activity activity = launch(null);
    type(activity, "用户名", "zhangwei"); type(activity, "密码", "wrong"); click(activity, "登录");
    awaitStatus(activity, "用户名或密码错误");
    assertNull(session.token());
    assertEquals("", find(activity, EditText.class, "密码").getText().toString());
  }

  @Test public void emptyFieldIsReportedWithoutARequest() throws Exception {
    Activity activity = launch(null);
    type(activity, "用户名", "zhangwei"); click(activity, "登录");
    assertNotNull(find(activity, TextView.class, "请输入密码"));
    assertTrue(find(activity, Button.class, "登录").isEnabled());
    type(activity, "密码", "spz-2026"); find(activity, EditText.class, "用户名").setText(" "); click(activity, "登录");
    assertNotNull(find(activity, TextView.class, "请输入用户名"));
  }

  @Test public void activationWithTheInviteCodeLetsTheNewAccountLogIn() throws Exception {
    Activity activity = launch(null);
    click(activity, "使用邀请激活");
    type(activity, "6位邀请码", "48291"); type(activity, "用户名", "wangfang"); type(activity, "新密码", "new-pass-1"); click(activity, "激活账号");
    assertNotNull(find(activity, TextView.class, "请输入6位数字邀请码"));
    type(activity, "6位邀请码", "482913"); click(activity, "激活账号");
    awaitStatus(activity, "账号已激活，请登录");
    type(activity, "用户名", "wangfang"); type(activity, "密码", "new-pass-1"); click(activity, "登录");
    until(activity::isFinishing);
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void resetWithTheCredentialSetsTheNewPassword() throws Exception {
    Activity activity = launch(null);
    click(activity, "忘记密码");
    type(activity, "重置凭据", "R7K2-9XQ4"); type(activity, "新密码", "reset-pass-2"); click(activity, "重置密码");
    awaitStatus(activity, "密码已重置，请登录");
    type(activity, "用户名", "zhangwei"); type(activity, "密码", "spz-2026"); click(activity, "登录");
    awaitStatus(activity, "用户名或密码错误");
    type(activity, "密码", "reset-pass-2"); click(activity, "登录");
    until(activity::isFinishing);
  }

  @Test public void storedSessionEntersWithoutTheFormAndPassesOnAValidMessageId() throws Exception {
    session.save("stored-token", "manager");
    Activity activity = launch("42");
    assertTrue(activity.isFinishing());
    Intent entered = shadowOf(activity).getNextStartedActivity();
    Activity main = Robolectric.buildActivity(MainActivity.class, entered).setup().get();
    assertNotNull(find(main, TextView.class, "通知消息 42"));
    assertNull(shadowOf(launch("042")).getNextStartedActivity().getStringExtra("spz_notification_message_id"));
  }

  @Test public void tokenTheServerNoLongerKnowsEndsTheSession() throws Exception {
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notifications.createNotificationChannel(new NotificationChannel("business", "业务", NotificationManager.IMPORTANCE_DEFAULT));
    notifications.notify(7, new Notification.Builder(context, "business").setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle("告警").build());
    session.save("revoked-token", "");
    Activity activity = launch(null);
    awaitStatus(activity, "登录已失效，请重新登录");
    assertNull(session.token());
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test public void unreachableServerKeepsTheTokenAndOffersARetry() throws Exception {
    server.stop();
    session.save("kept-token", "");
    Activity activity = launch(null);
    assertNotNull(find(activity, TextView.class, "暂时无法加载，请稍后重试"));
    assertEquals("kept-token", session.token());
    assertFalse(activity.isFinishing());
  }
}

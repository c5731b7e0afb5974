/*
 * Decides at launch whether a stored device session can be resumed, and otherwise shows a login,
 * invitation-activation or password-reset form before handing off to a role-specific activity.
 * onCreate records a notification message id and calls restore, which checks the stored token on
 * the single network thread. Network results come back through post, which drops them once the
 * activity is destroyed or finishing. show rebuilds the whole form whenever the mode changes, and
 * submit validates it and runs the request on the same executor. A successful login saves the
 * token under the lifecycle lock, and enter routes to ViewerActivity or MainActivity.
 */
package com.quavibex.spz.dev;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SessionActivity extends Activity {
  static final int ACCENT = 0xFF2876C8;
  static final int BACKGROUND = 0xFFF4F8FE;
  static final int INK = 0xFF293B50;
  static final int MUTED = 0xFF66788E;
  /**
   * One worker thread runs restore and submit work in submission order; onDestroy shuts it down
   * with shutdownNow.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Guards destroyed, so onDestroy setting the flag cannot interleave with submit's
   * check-then-clear and check-then-save blocks.
   */
  private final Object lifecycle = new Object();
  private volatile boolean destroyed = false;
  private DeviceApi api; private LinearLayout root; private EditText username; private EditText password;
  /**
   * mode holds "login", "activate" or "reset"; it selects the fields show builds and the request
   * submit sends.
   */
  private EditText credential; private TextView status; private Button submitButton; private String mode = "login";
  /**
   * busy blocks re-entry into submit and the link actions. pending holds a validated notification
   * message id that enter forwards, or stays empty.
   */
  private boolean busy = false; private String pending = "";
  /**
   * Views that setBusy enables or disables; show clears the list before each rebuild so it only
   * refers to the current form.
   */
  private final ArrayList<View> controls = new ArrayList<>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    api = new DeviceApi(this);
    // The id is captured before restore, because restore may call enter, which reads pending.
    capture(getIntent());
    restore();
  }

  /**
   * Shows a spinner, then checks the session off the UI thread. With no token it shows the empty
   * form. With a cached role it enters directly. Otherwise it asks auth/me for the user and
   * remembers its role. If attemptApi.currentSession() is false when a result arrives, the whole
   * check starts over instead of acting on stale data.
   */
  private void restore() {
    busy = true;
    showLaunch("");
    network.execute(() -> {
      // Each attempt uses its own DeviceApi, so pin and currentSession refer to this attempt only.
      DeviceApi attemptApi = new DeviceApi(this);
      boolean tokenPinned = false;
      try {
        // busy is cleared here because show reapplies it through setBusy to the new controls.
        if (attemptApi.token() == null) { post(() -> { busy = false; show(""); }); return; }
        attemptApi.pin(); tokenPinned = true; String role = attemptApi.cachedRole();
        if (!role.isEmpty()) { post(() -> {
          if (attemptApi.currentSession()) enter(DeviceApi.json("role", role));
          else restore();
        }); return; }
        JSONObject authenticated = attemptApi.request("auth/me/", "GET", null).getJSONObject("user");
        attemptApi.rememberRole(authenticated.optString("role"));
        post(() -> {
          if (attemptApi.currentSession()) enter(authenticated);
          else restore();
        });
      } catch (Exception error) {
        // Copied into an effectively final local so the lambda below can read it.
        boolean pinned = tokenPinned;
        post(() -> {
          if (!attemptApi.currentSession()) { restore(); return; }
          busy = false;
          // A 401 clears the session and stops native push before asking for a fresh login. A
          // failure after the token was pinned keeps the token and offers a retry screen. A
          // failure before pinning clears it.
          if (error instanceof DeviceApi.Failure && ((DeviceApi.Failure) error).status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            attemptApi.clearCurrent(); BusinessPushPlugin.stopNative(this, true);
            show("登录已失效，请重新登录");
          } else if (pinned) {
            showLaunch("暂时无法加载，请稍后重试");
          } else { attemptApi.clearCurrent(); show("请重新登录"); }
        });
      }
    });
  }

  /**
   * An empty message shows a progress spinner. Any other message shows the text plus a retry
   * button that runs restore again.
   */
  private void showLaunch(String message) {
    LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL);
    screen.setGravity(Gravity.CENTER); screen.setPadding(dp(24), dp(24), dp(24), dp(24)); screen.setBackgroundColor(BACKGROUND);
    BrandMark mark = new BrandMark(); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    screen.addView(mark, new LinearLayout.LayoutParams(dp(56), dp(56)));
    if (message.isEmpty()) {
      ProgressBar progress = new ProgressBar(this); progress.setContentDescription("正在加载");
      screen.addView(progress, space(dp(28), dp(28), 24));
    } else {
      TextView label = text(message, 15, MUTED); label.setGravity(Gravity.CENTER); screen.addView(label, space(MATCH_PARENT, WRAP_CONTENT, 24));
      Button retry = new Button(this); retry.setText("重试"); retry.setOnClickListener(v -> restore());
      screen.addView(retry, space(WRAP_CONTENT, WRAP_CONTENT, 16));
    }
    setContentView(screen);
  }

  /**
   * destroyed is set under the lock that submit holds while saving a token. shutdownNow then
   * interrupts any running request.
   */
  @Override protected void onDestroy() { synchronized (lifecycle) { destroyed = true; } network.shutdownNow(); super.onDestroy(); }
  /**
   * Every background result goes through here, so nothing touches views after the activity is
   * destroyed or finishing.
   */
  private void post(Runnable action) { runOnUiThread(() -> { if (!destroyed && !isFinishing()) action.run(); }); }
  private void capture(Intent payload) {
    String messageId = payload.getStringExtra("spz_notification_message_id");
    // Accepts only 1 to 18 digits without a leading zero: "42" is kept, while "042" or a missing
    // extra leaves the previous pending value unchanged.
    if (messageId != null && messageId.matches("[1-9][0-9]{0,17}")) pending = messageId;
  }
  @Override protected void onNewIntent(Intent payload) { super.onNewIntent(payload); capture(payload); }
  /**
   * Converts dp to pixels with rounding, for example 24 at density 2.75 gives 66.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private GradientDrawable rounded(int color, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
    if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
  }
  private Drawable buttonBackground(int color, int radius) {
    // The white rounded mask keeps the ripple inside the rounded corners.
    return new RippleDrawable(ColorStateList.valueOf(0x242876C8), rounded(color, radius, 0), rounded(Color.WHITE, radius, 0));
  }
  private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setFontFeatureSettings("kern"); view.setIncludeFontPadding(false); return view; }
  private LinearLayout.LayoutParams space(int width, int height, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height); params.topMargin = dp(top); return params; }

  /**
   * Rebuilds the entire view tree and resets the field references. Login gets username and
   * password, activate gets code, username and new password, and reset gets credential and new
   * password.
   */
  private void show(String message) {
    controls.clear(); username = null; password = null; credential = null;
    getWindow().setStatusBarColor(BACKGROUND); getWindow().setNavigationBarColor(BACKGROUND);
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setBackgroundColor(BACKGROUND); scroll.setVerticalScrollBarEnabled(false);
    LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); screen.setGravity(Gravity.CENTER);
    screen.setPadding(dp(24), dp(36), dp(24), dp(28)); scroll.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER_HORIZONTAL);
    // Screen width in dp minus the 24dp padding on each side. For example, 1080 px at density
    // 2.625 gives 411 − 48 = 363 dp, and the min caps wide screens at 420.
    int screenWidth = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) - 48;
    int contentWidth = Math.min(screenWidth, 420); screen.addView(content, new LinearLayout.LayoutParams(dp(contentWidth), WRAP_CONTENT));
    BrandMark mark = new BrandMark(); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    content.addView(mark, new LinearLayout.LayoutParams(dp(56), dp(56)));
    TextView title = text("声屏障 项目信息", 21, INK); title.setGravity(Gravity.CENTER); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
    content.addView(title, space(MATCH_PARENT, WRAP_CONTENT, 18));
    // Builds whose application id ends in ".dev" get an extra label under the title.
    boolean preview = BuildConfig.APPLICATION_ID.endsWith(".dev");
    if (preview) { TextView phase = text("测试版", 12, MUTED); phase.setGravity(Gravity.CENTER); content.addView(phase, space(MATCH_PARENT, WRAP_CONTENT, 8)); }

    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(22), dp(24), dp(22), dp(22));
    root.setBackground(rounded(Color.WHITE, 24, 0xFFE0E9F4)); root.setElevation(dp(2)); content.addView(root, space(MATCH_PARENT, WRAP_CONTENT, 28));
    TextView form = text(mode.equals("activate") ? "激活账号" : mode.equals("reset") ? "重置密码" : "账号登录", 22, INK); form.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    root.addView(form, space(MATCH_PARENT, WRAP_CONTENT, 0));
    status = text("", 14, MUTED); status.setPadding(dp(12), dp(10), dp(12), dp(10)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); root.addView(status, space(MATCH_PARENT, WRAP_CONTENT, 16));
    // input appends to root in call order, so the order of these calls sets the field order on
    // screen.
    if (!mode.equals("login")) credential = input(mode.equals("activate") ? "6位邀请码" : "重置凭据", false);
    if (!mode.equals("reset")) username = input("用户名", false);
    password = input(mode.equals("login") ? "密码" : "新密码", true);
    if (credential != null && mode.equals("activate")) credential.setInputType(InputType.TYPE_CLASS_NUMBER);
    password.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The keyboard's done key on the password field submits, unless a request is already running.
    password.setOnEditorActionListener((view, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE) { if (!busy) submit(); return true; } return false; });
    submitButton = new Button(this); submitButton.setText(mode.equals("activate") ? "激活账号" : mode.equals("reset") ? "重置密码" : "登录"); submitButton.setAllCaps(false); submitButton.setTextSize(16); submitButton.setTextColor(Color.WHITE); submitButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    submitButton.setBackground(buttonBackground(ACCENT, 14)); submitButton.setMinHeight(dp(52)); submitButton.setPadding(dp(12), dp(12), dp(12), dp(12));
    submitButton.setStateListAnimator(null); root.addView(submitButton, space(MATCH_PARENT, WRAP_CONTENT, 24)); controls.add(submitButton);
    submitButton.setOnClickListener(view -> { if (!busy) submit(); });

    LinearLayout links = new LinearLayout(this); links.setGravity(Gravity.CENTER); root.addView(links, space(MATCH_PARENT, WRAP_CONTENT, 12));
    // From login this switches to activate; from activate or reset it returns to login.
    action(links, mode.equals("login") ? "使用邀请激活" : "返回登录", () -> { mode = mode.equals("login") ? "activate" : "login"; show(""); });
    if (mode.equals("login")) action(links, "忘记密码", () -> { mode = "reset"; show(""); });
    // Reapplies the current busy state to the freshly built controls and colours the status
    // message.
    setContentView(scroll); setStatus(message); setBusy(busy);
  }

  /**
   * Appends a label and a bordered row to root, so root must already be set. The edit is
   * registered in controls. Secret fields turn off state saving, so a recreated form starts with
   * an empty password.
   */
  private EditText input(String labelText, boolean secret) {
    TextView label = text(labelText, 14, MUTED); root.addView(label, space(MATCH_PARENT, WRAP_CONTENT, 18));
    LinearLayout field = new LinearLayout(this); field.setGravity(Gravity.CENTER_VERTICAL);
    field.setBackground(rounded(0xFFF8FBFF, 14, 0xFFD5E2F1)); root.addView(field, space(MATCH_PARENT, WRAP_CONTENT, 8));
    EditText edit = new EditText(this); edit.setHint("请输入" + labelText); edit.setContentDescription(labelText);
    edit.setTextSize(16); edit.setTextColor(INK); edit.setHintTextColor(0xFF7A8BA1); edit.setSingleLine(true);
    edit.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
    edit.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); edit.setBackgroundColor(Color.TRANSPARENT);
    edit.setPadding(dp(14), dp(14), dp(secret ? 2 : 14), dp(14)); edit.setMinHeight(dp(54));
    edit.setImeOptions(EditorInfo.IME_ACTION_NEXT); edit.setSaveEnabled(!secret);
    // Login passwords use the password hint and other secret fields use "newPassword". The
    // username field uses the username hint, and any other field gets an empty hint.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) edit.setAutofillHints(secret ? (mode.equals("login") ? View.AUTOFILL_HINT_PASSWORD : "newPassword") : (labelText.equals("用户名") ? View.AUTOFILL_HINT_USERNAME : ""));
    edit.setOnFocusChangeListener((view, focused) -> field.setBackground(rounded(focused ? Color.WHITE : 0xFFF8FBFF, 14, focused ? ACCENT : 0xFFD5E2F1)));
    field.addView(edit, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); controls.add(edit);
    if (secret) {
      Button reveal = new Button(this); reveal.setText("显示"); reveal.setTextSize(13); reveal.setTextColor(ACCENT); reveal.setAllCaps(false);
      reveal.setContentDescription("显示密码"); reveal.setMinWidth(0); reveal.setMinimumWidth(0); reveal.setPadding(0, 0, 0, 0);
      reveal.setBackground(buttonBackground(Color.TRANSPARENT, 12)); reveal.setStateListAnimator(null);
      field.addView(reveal, new LinearLayout.LayoutParams(dp(56), dp(48))); controls.add(reveal);
      // Switching the transformation method can move the cursor, so the old position is restored.
      // The max keeps a −1 selection at 0.
      reveal.setOnClickListener(view -> { boolean hidden = edit.getTransformationMethod() instanceof PasswordTransformationMethod; int cursor = edit.getSelectionStart();
        edit.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); edit.setSelection(Math.max(0, cursor)); reveal.setText(hidden ? "隐藏" : "显示"); reveal.setContentDescription(hidden ? "隐藏密码" : "显示密码"); });
    }
    return edit;
  }

  private void action(LinearLayout parent, String textValue, Runnable handler) {
    Button action = new Button(this); action.setText(textValue); action.setAllCaps(false); action.setTextSize(14); action.setTextColor(ACCENT);
    action.setPadding(dp(8), dp(10), dp(8), dp(10)); action.setMinWidth(0); action.setMinimumWidth(0); action.setMinHeight(dp(48));
    action.setBackground(buttonBackground(Color.TRANSPARENT, 12)); action.setStateListAnimator(null); parent.addView(action, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); controls.add(action);
    action.setOnClickListener(view -> { if (!busy) handler.run(); });
  }

  /**
   * The status line is hidden for an empty or null message. It uses the accent colours while busy
   * or when the message reports activation or reset, and error colours otherwise.
   */
  private void setStatus(String message) {
    status.setText(message); status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    boolean success = busy || (message != null && (message.contains("已激活") || message.contains("已重置")));
    status.setTextColor(success ? ACCENT : 0xFF9B453B); status.setBackground(rounded(success ? 0xFFEAF3FE : 0xFFFBF0EC, 12, 0));
  }
  /**
   * Disables or enables every registered control and dims the submit button while disabled.
   */
  private void setBusy(boolean disabled) { busy = disabled; for (View control : controls) control.setEnabled(!disabled); if (submitButton != null) submitButton.setAlpha(disabled ? 0.6f : 1f); }

  private void submit() {
    String pass = password.getText().toString(); String user = mode.equals("reset") ? "" : username.getText().toString().trim(); String secret = mode.equals("login") ? "" : credential.getText().toString().trim();
    // In activate mode the code must be exactly six digits, so "12a456" or "12345" is rejected
    // before any request is made.
    if (pass.isEmpty() || (!mode.equals("reset") && user.isEmpty()) || (mode.equals("activate") && !secret.matches("[0-9]{6}"))) {
      // A missing password is reported first. Next, in reset mode or when a username was entered,
      // the code is reported as the problem; otherwise the missing username is.
      setStatus(pass.isEmpty() ? "请输入" + (mode.equals("login") ? "密码" : "新密码") : (mode.equals("reset") || !user.isEmpty()) ? "请输入6位数字邀请码" : "请输入用户名"); return;
    }
    setBusy(true); setStatus("正在处理…"); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(password.getWindowToken(), 0);
    // mode is copied because the user could not change it during the request, but show may reset
    // it when the result arrives.
    String operation = mode; network.execute(() -> {
      try {
        // Activation and reset send the same three fields. On success the form returns to login
        // with a confirmation, which setStatus colours as success.
        if (!operation.equals("login")) { api.request(operation.equals("activate") ? "auth/activate/" : "auth/reset-password/", "POST", DeviceApi.json("token", secret, "username", user, "password", pass));
          post(() -> { busy = false; mode = "login"; show(operation.equals("activate") ? "账号已激活，请登录" : "密码已重置，请登录"); }); return; }
        boolean stillOpen;
        // Clears the stored session before logging in, but only while the activity is still open,
        // checked under the lock.
        synchronized (lifecycle) { stillOpen = !destroyed && !isFinishing(); if (!stillOpen) return; api.clear(); }
        JSONObject authenticated = api.request("auth/device-login/", "POST", DeviceApi.json("username", user, "password", pass, "device_name", "声屏障安卓"));
        String token = authenticated.getString("token"); boolean saved = false;
        // A token issued after the screen went away, or one that could not be stored, is revoked again
        try {
          // The open check and the save happen under one lock, so onDestroy cannot slip in between
          // them.
          synchronized (lifecycle) {
            stillOpen = !destroyed && !isFinishing(); if (stillOpen) { api.save(token, authenticated.getJSONObject("user").optString("role")); saved = true; }
          }
        } catch (Exception saveError) { revokeIssued(token); api.clearMatching(token); throw saveError; }
        if (!saved) { revokeIssued(token); return; } JSONObject loggedUser = authenticated.getJSONObject("user");
        // The password field is emptied in both outcomes so it does not stay on screen.
        post(() -> { busy = false; password.setText(""); enter(loggedUser); });
      } catch (Exception error) { post(() -> { setBusy(false); password.setText(""); setStatus(DeviceApi.userMessage(error)); }); }
    });
  }

  /**
   * Logs out using the given token explicitly. Any failure is ignored, so a revocation attempt
   * never replaces the error the caller reports.
   */
  private void revokeIssued(String token) {
    try { api.requestWithToken("auth/logout/", "POST", new JSONObject(), token); } catch (Exception ignored) { }
  }

  /**
   * The role "viewer" opens ViewerActivity; any other role, including an empty one, opens
   * MainActivity. Clearing the task means back navigation cannot return to this screen.
   */
  private void enter(JSONObject user) {
    if (destroyed || isFinishing()) return;
    Intent next = new Intent(this, user.optString("role").equals("viewer") ? ViewerActivity.class : MainActivity.class);
    if (!pending.isEmpty()) next.putExtra("spz_notification_message_id", pending);
    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(next); finish();
  }

  /**
   * Draws four rounded bars on a 56-unit grid, scaled to the view's actual width.
   */
  private final class BrandMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    BrandMark() { super(SessionActivity.this); setBackground(rounded(0xFFE2EFFF, 18, 0)); }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas); float scale = getWidth() / 56f; paint.setColor(ACCENT);
      float[] heights = {16, 26, 34, 23}; for (int index = 0; index < 4; index++) {
        // Each bar is centred vertically. For index 2 in a 154 px view, scale is 2.75, x = 30 ×
        // 2.75 = 82.5 and y = (56 − 34) × 0.5 × 2.75 = 30.25.
        float x = (12 + index * 9) * scale; float height = heights[index]; float y = (56 - height) * .5f * scale;
        canvas.drawRoundRect(x, y, x + 5 * scale, y + height * scale, 2.5f * scale, 2.5f * scale, paint);
      }
    }
  }
}

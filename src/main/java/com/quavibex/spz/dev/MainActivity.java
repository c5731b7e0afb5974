package com.quavibex.spz.dev;

import static com.quavibex.spz.dev.SessionActivity.ACCENT;
import static com.quavibex.spz.dev.SessionActivity.BACKGROUND;
import static com.quavibex.spz.dev.SessionActivity.INK;
import static com.quavibex.spz.dev.SessionActivity.MUTED;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screen a signed-in user enters. It hands its resume and pause to AppUpdater and offers the
 * manual update check. ViewerActivity is the same screen for the read-only "viewer" role.
 */
public class MainActivity extends Activity {
  private final String note;

  public MainActivity() { this(""); }
  MainActivity(String note) { this.note = note; }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout screen = new LinearLayout(this); screen.setOrientation(LinearLayout.VERTICAL); screen.setGravity(Gravity.CENTER_HORIZONTAL);
    screen.setPadding(dp(24), dp(24), dp(24), dp(24)); screen.setBackgroundColor(BACKGROUND);
    screen.addView(text("声屏障 项目信息", 21, INK));
    if (!note.isEmpty()) screen.addView(text(note, 14, MUTED));
    // SessionActivity passes on only an id it has checked.
    String messageId = getIntent().getStringExtra("spz_notification_message_id");
    if (messageId != null) screen.addView(text("通知消息 " + messageId, 14, MUTED));
    Button check = new Button(this); check.setText("检查更新"); check.setAllCaps(false); check.setTextColor(ACCENT);
    check.setOnClickListener(view -> AppUpdater.get(this).check(true)); screen.addView(check);
    setContentView(screen);
  }

  private TextView text(String value, int size, int color) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, 0, 0, dp(12)); return view;
  }
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  @Override protected void onResume() { super.onResume(); AppUpdater.get(this).resumed(this); }
  @Override protected void onPause() { AppUpdater.get(this).paused(this); super.onPause(); }
}

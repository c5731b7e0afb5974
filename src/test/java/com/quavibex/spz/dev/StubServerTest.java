package com.quavibex.spz.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quavibex.spz.stub.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Runs each test against a fresh stand-in server, whose update files lie in downloads. */
abstract class StubServerTest {
  Path downloads;
  StubServer server;

  @Before public void startServer() throws Exception { downloads = Files.createTempDirectory("downloads"); server = StubServer.start(downloads); }
  @After public void stopServer() { server.stop(); }

  /** Runs the main looper until the app's background work has led to the condition. */
  static void until(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
    }
    throw new AssertionError("condition not reached");
  }

  /** The shown view of that type whose text or content description is exactly the given one. */
  static <T extends TextView> T find(Activity activity, Class<T> type, String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    for (View view : found)
      if (type.isInstance(view) && view.isShown() && (text.contentEquals(type.cast(view).getText()) || text.contentEquals(String.valueOf(view.getContentDescription())))) return type.cast(view);
    return null;
  }
}

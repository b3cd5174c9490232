/*
 * Mounts a pull-to-refresh view with a 100-high header over its content, as React would, then
 * drives it with synthetic drags, commands and props. Each test reads the results from the views'
 * translations, the header's topChange events, the pull view's begin and end refresh events and
 * what the loader draws. Drags go through dispatchTouchEvent on the pull view. After a release or
 * a command, settle must run before checking any state that an animation reaches.
 */
package com.dorlavo.gpsonlineloc.pullview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorlavo.gpsonlineloc.TestHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTPullViewTest
{
  /**
   * These ids key the events TestHost records for each view, and the content gets 13.
   */
  private static final int PULL = 11, HEADER = 12;

  private TestHost t;
  private ThemedReactContext context;
  private ViewManager<RCTPullView, ?> pullManager;
  private RCTPullView pull;
  private RCTPullHeaderView header;
  private ReactViewGroup content;
  /**
   * This list holds the masked actions the content received, in order. The listener returns false
   * so that the content's own touch handling still runs.
   */
  private final List<Integer> contentTouches = new ArrayList<>();

  /** A pull view as React mounts it: 480 x 800, a header 100 high above the content. */
  @Before
  public void mount()
  {
    t = TestHost.start(new RCTPullViewPackage());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ThemedReactContext(t.context(), activity);
    pullManager = t.viewManager("RCTPullView");
    pull = pullManager.createView(context, null);
    header = (RCTPullHeaderView) t.viewManager("RCTPullHeaderView").createView(context, null);
    content = new ReactViewGroup(context);
    pull.setId(PULL);
    header.setId(HEADER);
    content.setId(13);
    content.setOnTouchListener((view, event) -> {
      contentTouches.add(event.getActionMasked());
      return false;
    });
    ((RCTPullViewManager) pullManager).addView(pull, header, 0);
    ((RCTPullViewManager) pullManager).addView(pull, content, 1);
    // Layout is done by hand, and the header covers the top 100 px of the content, so the content
    // must move down by translationY to reveal it.
    pull.layout(0, 0, 480, 800);
    header.layout(0, 0, 480, 100);
    content.layout(0, 0, 480, 800);
  }

  private static ReactStylesDiffMap props(Object... keysAndValues)
  {
    return new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues));
  }

  /** A finger pressed at the first y, moved through the others and lifted at the last. */
  private void drag(float... ys)
  {
    // All events share one down time and are 1 ms apart. Since x stays at 200, only vertical
    // travel counts.
    long down = SystemClock.uptimeMillis();
    for (int i = 0; i < ys.length; i++)
    {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
      pull.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, 200, ys[i], 0));
    }
    pull.dispatchTouchEvent(
        MotionEvent.obtain(down, down + ys.length, MotionEvent.ACTION_UP, 200, ys[ys.length - 1], 0));
  }

  private void settle()
  {
    // Runs the main looper one second ahead, so spring and refresh animations have finished before
    // the asserts.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private static ShadowCanvas draw(RCTPullHeadLoaderView loader)
  {
    // The 48 x 48 bitmap matches the loader's layout, and its ShadowCanvas then lists the lines
    // and arcs that were drawn.
    Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
    loader.draw(canvas);
    return shadowOf(canvas);
  }

  private void command(int id, Object... args)
  {
    // As the tests show, command 1 begins a refresh and command 2 ends it.
    pullManager.receiveCommand(pull, id, JavaOnlyArray.of(args));
  }

  private WritableMap lastChange()
  {
    List<WritableMap> changes = t.viewEvents(HEADER, "topChange");
    return changes.get(changes.size() - 1);
  }

  private int events(String name)
  {
    return t.viewEvents(PULL, name).size();
  }

  @Test
  public void pullRefreshesAndReturns()
  {
    pullManager.updateProperties(pull, props("pulldownColor", 0xff336699));
    assertEquals(0xff336699, ((ReactViewGroup) header.getParent()).getBackgroundColor());

    // Past 100 * 1.2: a refresh that keeps the header in view until JS ends it.
    drag(100, 150, 250);
    // Once the pull takes over the gesture, the content's touch stream ends with ACTION_CANCEL
    // instead of UP.
    assertEquals(MotionEvent.ACTION_CANCEL, (int) contentTouches.get(contentTouches.size() - 1));
    List<WritableMap> changes = t.viewEvents(HEADER, "topChange");
    // scrollY follows finger travel from the down point one to one: 150 - 100 = 50, then 250 - 100
    // = 150. The second value passes 120 and starts the refresh.
    assertEquals(50, changes.get(0).getDouble("scrollY"), 0);
    assertEquals(150, changes.get(1).getDouble("scrollY"), 0);
    assertTrue(changes.get(2).getBoolean("refreshing"));
    assertEquals(1, events("topBeginRefresh"));
    settle();
    // After settling, the content rests at the header height of 100 and the header is fully shown.
    assertEquals(100, content.getTranslationY(), 0);
    assertEquals(0, header.getTranslationY(), 0);
    assertEquals(100, lastChange().getDouble("scrollY"), 0);

    command(2);
    settle();
    assertEquals(1, events("topEndRefresh"));
    assertEquals(0, content.getTranslationY(), 0);
    assertFalse(lastChange().getBoolean("refreshing"));

    // Short of it: springs back without a refresh.
    drag(100, 210);
    // 210 - 100 = 110 is below 120, so no refresh starts. Before settle, the content still sits at
    // the finger's 110.
    assertEquals(110, content.getTranslationY(), 0);
    settle();
    assertEquals(0, content.getTranslationY(), 0);
    assertEquals(1, events("topBeginRefresh"));

    // Starting a refresh from code sends topBeginRefresh at once, before the animation settles.
    command(1, true);
    assertEquals(2, events("topBeginRefresh"));
    settle();
    assertEquals(100, content.getTranslationY(), 0);
    command(2);
    settle();
    assertEquals(2, events("topEndRefresh"));
    assertEquals(0, lastChange().getDouble("scrollY"), 0);

    // The loader draws an arrow, or while refreshing the arc, in its colour.
    ViewManager loaderManager = t.viewManager("RCTPullHeadLoaderView");
    RCTPullHeadLoaderView loader = (RCTPullHeadLoaderView) loaderManager.createView(context, null);
    loaderManager.updateProperties(loader, props("color", 0xffff0000, "angle", 90.0));
    loader.measure(48, 48);
    loader.layout(0, 0, 48, 48);
    ShadowCanvas shadow = draw(loader);
    // With angle 90 and no refresh, the loader draws a 90-degree arc plus three lines for the
    // arrow.
    assertEquals(3, shadow.getLinePaintHistoryCount());
    assertEquals(90, shadow.getDrawnArc(0).sweepAngle, 0);
    assertEquals(0xffff0000, shadow.getDrawnArc(0).paint.getColor());
    loaderManager.updateProperties(loader, props("refreshing", true));
    shadow = draw(loader);
    assertEquals(0, shadow.getLinePaintHistoryCount());
    // While refreshing, the arrow's lines disappear and the arc sweeps a fixed 330 degrees.
    assertEquals(330, shadow.getDrawnArc(0).sweepAngle, 0);

    ViewManager footerManager = t.viewManager("RCTPullFooterView");
    RCTPullFooterView footer = (RCTPullFooterView) footerManager.createView(context, null);
    footerManager.updateProperties(footer, props("refreshScrollY", 50.0));
    assertEquals(50, footer.getRefreshScrollY());
  }

  @Test
  public void dragUpAndSecondBeginRefreshChangeNothing()
  {
    drag(300, 200, 100);
    settle();
    // An upward drag is left to the content, which gets its own ACTION_UP, and the header gets no
    // topChange.
    assertEquals(MotionEvent.ACTION_UP, (int) contentTouches.get(contentTouches.size() - 1));
    assertEquals(0, content.getTranslationY(), 0);
    assertTrue(t.viewEvents(HEADER, "topChange").isEmpty());

    command(1, false);
    // With false, the content jumps to the refresh offset without waiting for settle.
    assertEquals(100, content.getTranslationY(), 0);
    command(1, true);
    settle();
    // A second begin during a refresh sends no event and no further refreshing change.
    assertEquals(1, events("topBeginRefresh"));
    assertEquals(100, content.getTranslationY(), 0);
    assertEquals(1, t.viewEvents(HEADER, "topChange").stream()
        .filter(change -> change.hasKey("refreshing")).count());
  }

  @Test
  public void ratioSetAfterAttachMovesTheRefreshOffset()
  {
    // Setting ratio 2.0 moves the threshold to 100 * 2 = 200, even though the header is already
    // attached.
    t.viewManager("RCTPullHeaderView").updateProperties(header, props("ratio", 2.0));
    drag(100, 290);
    settle();
    // 290 - 100 = 190 falls short of 200.
    assertEquals(0, events("topBeginRefresh"));
    drag(100, 300);
    settle();
    // 300 - 100 = 200 meets the threshold exactly and refreshes, so reaching it counts.
    assertEquals(1, events("topBeginRefresh"));
  }
}

/*
 * Drives the RCTRecyclerView manager as JS would. Commands carry section data, and after each
 * command the test answers every onCreateView event by adding a content view with the requested
 * tag. Items are addressed by section and row, with row -1 for a section header and -2 for its
 * footer. findPosition turns that pair into an adapter position, or -1 when there is no such item.
 * The tests read back the props each content view last received through topChange, the onPressCell
 * params a click sends, the adapter count and the separators drawn.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.dorlavo.gpsonlineloc.TestHost;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class RCTRecyclerViewTest
{
  private static final int TAG = 7;
  private TestHost t;
  private ThemedReactContext ctx;
  private RCTRecyclerViewManager m;
  private RCTRecyclerView rv;
  /**
   * Counts how many onCreateView events attach has answered, which is also the index the next
   * content view is added at.
   */
  private int attached;

  @Before
  public void setUp()
  {
    t = TestHost.start(new RCTRecyclerViewPackage());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    t.resume(activity);
    ctx = new ThemedReactContext(t.context(), activity);
    m = t.viewManager("RCTRecyclerView");
    rv = m.createView(ctx, null);
    rv.setId(TAG);
    // A fixed 480 x 800 area gives the list a real layout, so view holders exist for the visible
    // rows.
    activity.setContentView(rv, new ViewGroup.LayoutParams(480, 800));
    TestHost.idle();
  }

  private static void props(ViewManager vm, View view, Object... keysAndValues)
  {
    vm.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
  }

  private void command(int id, Object... args)
  {
    m.receiveCommand(rv, id, JavaOnlyArray.of(args));
    // The first idle lets the adapter bind and send onCreateView. attach then answers those events
    // and idles again so the new content binds.
    TestHost.idle();
    attach();
  }

  private static JavaOnlyMap row(String name)
  {
    return JavaOnlyMap.of("moduleName", "Cell", "height", 44.0,
        "props", JavaOnlyMap.of("name", name, "clickable", true));
  }

  private static JavaOnlyMap section(String label, double header, double footer, int rows)
  {
    Object[] list = new Object[rows];
    for (int i = 0; i < rows; i++)
    {
      list[i] = row(label + i);
    }
    // A header or footer height of 0.0 means the section has no such item, as
    // positionsFollowHeadersAndFooters shows.
    return JavaOnlyMap.of("headerHeight", header, "headerModuleName", "Head",
        "headerProps", JavaOnlyMap.of("label", label), "footerHeight", footer,
        "rows", JavaOnlyArray.of(list));
  }

  /** The recycler's topEvent maps of that type. */
  private List<ReadableMap> events(String type)
  {
    List<ReadableMap> result = new ArrayList<>();
    for (ReadableMap event : t.viewEvents(TAG, "topEvent"))
    {
      if (type.equals(event.getString("type")))
      {
        result.add(event);
      }
    }
    return result;
  }

  /** Does JS's part for each onCreateView: a content view with the asked tag. */
  private void attach()
  {
    // Only events past the counter are handled, so repeated calls never create a second view for
    // the same tag.
    List<ReadableMap> created = events("onCreateView");
    for (; attached < created.size(); attached++)
    {
      int tag = created.get(attached).getMap("params").getInt("tag");
      RCTRecyclerItemContentView content = (RCTRecyclerItemContentView)
          t.viewManager("RCTRecyclerItemContentView").createView(ctx, null);
      content.setId(100 + tag);
      props(t.viewManager("RCTRecyclerItemContentView"), content, "tag", tag);
      m.addView(rv, content, attached);
    }
    TestHost.idle();
  }

  private View item(int section, int row)
  {
    // Fails with a NullPointerException when the position is -1 or the row is not laid out,
    // because there is no view holder.
    return rv.findViewHolderForAdapterPosition(rv.findPosition(section, row)).itemView;
  }

  /** The props JS last got for the content of that row. */
  private ReadableMap shown(int section, int row)
  {
    List<WritableMap> changes =
        t.viewEvents(((ViewGroup) item(section, row)).getChildAt(0).getId(), "topChange");
    return changes.get(changes.size() - 1);
  }

  /** Presses the row and returns the onPressCell params JS got. */
  private ReadableMap press(int section, int row)
  {
    item(section, row).performClick();
    List<ReadableMap> pressed = events("onPressCell");
    return pressed.get(pressed.size() - 1).getMap("params");
  }

  @Test
  public void listShowsRowsAndReportsToJs()
  {
    props(m, rv, "isLoadMore", true, "indexEnabled", true);
    // Section A has header 30, footer 20 and three rows. Section B has twenty rows and neither
    // header nor footer.
    command(2, JavaOnlyArray.of(section("A", 30.0, 20.0, 3), section("B", 0.0, 0.0, 20)));
    ReadableMap created = events("onCreateView").get(0).getMap("params");
    // The header is the first item, so the first view JS is asked to create is a Head.
    assertEquals("Head", created.getString("moduleName"));
    assertEquals("A", shown(0, -1).getString("label"));
    assertEquals("A1", shown(0, 1).getString("name"));
    // The row index is merged into the props JS receives, as a number.
    assertEquals(1.0, shown(0, 1).getDouble("row"), 0);
    int count = m.getChildCount(rv);
    RCTRecyclerItemContentView stray = new RCTRecyclerItemContentView(ctx);
    // A content view whose parent tag matches no item is not kept, so the child count is
    // unchanged.
    stray.setParentTag(999);
    m.addView(rv, stray, count);
    assertEquals(count, m.getChildCount(rv));

    ReadableMap pressed = press(0, 1);
    assertEquals(1, pressed.getInt("row"));
    assertEquals("A1", pressed.getMap("props").getString("name"));

    // Section 0 after each command: replacing row 1 gives A0 x A2, and inserting y at row 3, one
    // past the end, appends it. Moving row 3 to row 0 then gives y A0 x A2, so x ends at row 2.
    command(3, 0, 1, row("x"));
    command(3, 0, -1, JavaOnlyMap.of("headerHeight", 30.0, "headerModuleName", "Head",
        "headerProps", JavaOnlyMap.of("label", "Z")));
    command(3, 1, -2, JavaOnlyMap.of("footerHeight", 20.0));
    command(4, 0, 3, JavaOnlyArray.of(row("y")));
    command(5, 0, 3, 0, row("y"));
    assertEquals("x", shown(0, 2).getString("name"));
    assertEquals("Z", shown(0, -1).getString("label"));
    assertEquals("y", shown(0, 0).getString("name"));
    // A's header is at 0, its four rows at 1 to 4 and its footer at 5. B's twenty rows are at 6 to
    // 25 and its new footer at 26, for 27 items.
    assertEquals(26, rv.findPosition(1, -2));
    assertEquals(27, rv.getAdapter().getItemCount());
    List<ReadableMap> indexes = events("onLoadIndexes");
    // Only Z is indexed, because B's header height of 0 gives it no entry.
    assertEquals(JavaOnlyArray.of("Z"), indexes.get(indexes.size() - 1).getArray("params"));

    int scrolls = t.viewEvents(TAG, "topScroll").size();
    assertTrue(events("onBeginLoadMore").isEmpty());
    // Scrolling to B's footer reaches the last item, which with isLoadMore set sends
    // onBeginLoadMore once.
    command(1, 1, -2, false);
    LinearLayoutManager layout = (LinearLayoutManager) rv.getLayoutManager();
    assertEquals(26, layout.findLastVisibleItemPosition());
    assertTrue(t.viewEvents(TAG, "topScroll").size() > scrolls);
    assertEquals(1, events("onBeginLoadMore").size());
  }

  @Test
  public void positionsFollowHeadersAndFooters()
  {
    // A's header is at 0, its rows at 1 to 3 and its footer at 4. B has no header, its rows are at
    // 5 and 6, and its footer is at 7.
    command(2, JavaOnlyArray.of(section("A", 30.0, 20.0, 3), section("B", 0.0, 20.0, 2)));
    command(9, 0, 0);
    command(2, new JavaOnlyArray());
    // Neither command 9 on (0, 0) nor command 2 with no sections changes the eight items or row
    // A2.
    assertEquals(8, rv.getAdapter().getItemCount());
    assertEquals("A2", shown(0, 2).getString("name"));
    // Each triple is section, row and expected position. A missing header, a row past the end and
    // an unknown section each give -1.
    int[][] expected = {{0, -1, 0}, {0, 2, 3}, {0, -2, 4}, {1, 1, 6}, {1, -2, 7}, {1, -1, -1},
        {0, 3, -1}, {2, 0, -1}};
    for (int[] e : expected)
    {
      assertEquals(e[2], rv.findPosition(e[0], e[1]));
    }
    command(3, 1, -1, JavaOnlyMap.of("headerHeight", 30.0, "headerModuleName", "Head",
        "headerProps", JavaOnlyMap.of("label", "H")));
    // A footer height of 0 removes A's footer, and the repeated command finds nothing more to
    // remove. B's new header at 4 and the removed footer keep the count at 8.
    command(3, 0, -2, JavaOnlyMap.of("footerHeight", 0.0));
    command(3, 0, -2, JavaOnlyMap.of("footerHeight", 0.0));
    assertEquals(8, rv.getAdapter().getItemCount());
    assertEquals(-1, rv.findPosition(0, -2));
    assertEquals(4, rv.findPosition(1, -1));
    assertEquals("H", shown(1, -1).getString("label"));
    assertEquals("B1", shown(1, 1).getString("name"));
  }

  @Test
  public void rowsKeepTheirIdentityWhenAddedAndMoved()
  {
    command(2, JavaOnlyArray.of(section("A", 0.0, 0.0, 3)));
    command(4, 0, 1, JavaOnlyArray.of(row("n")));
    // Inserting n at 1 gives A0 n A1 A2, and moving row 3 to 0 gives A2 A0 n A1. Each press must
    // then report the row's current index.
    command(5, 0, 3, 0, row("A2"));
    String[] names = {"A2", "A0", "n", "A1"};
    for (int r = 0; r < names.length; r++)
    {
      assertEquals(names[r], shown(0, r).getString("name"));
      ReadableMap pressed = press(0, r);
      assertEquals(r, pressed.getInt("row"));
      assertEquals(names[r], pressed.getMap("props").getString("name"));
    }
  }

  @Test
  public void emptySectionsTakeHeaderFooterAndRowsInPlace()
  {
    // B, C and D start with no items, so each later command must create its section's first item
    // in place.
    command(2, JavaOnlyArray.of(section("A", 0.0, 0.0, 2), section("B", 0.0, 0.0, 0),
        section("C", 0.0, 0.0, 0), section("D", 0.0, 0.0, 0)));
    command(3, 1, -1, JavaOnlyMap.of("headerHeight", 30.0, "headerModuleName", "Head",
        "headerProps", JavaOnlyMap.of("label", "H")));
    command(3, 2, -2, JavaOnlyMap.of("footerHeight", 20.0));
    command(4, 3, 0, JavaOnlyArray.of(row("d")));
    assertEquals("A0", shown(0, 0).getString("name"));
    assertEquals("H", shown(1, -1).getString("label"));
    RCTRecyclerItemView footer = (RCTRecyclerItemView) item(2, -2);
    assertEquals(2, footer.getSection());
    assertEquals(-2, footer.getRow());
    assertEquals("d", shown(3, 0).getString("name"));
  }

  /** Counts the rectangles drawn in that color. */
  private int lines(final int color)
  {
    final int[] count = {0};
    // The drawRect override counts rectangles of that colour, and other drawing goes to the real
    // Canvas.
    rv.draw(new Canvas()
    {
      @Override
      public void drawRect(Rect r, Paint paint)
      {
        count[0] += paint.getColor() == color ? 1 : 0;
      }
    });
    return count[0];
  }

  @Test
  public void separatorsFollowStyleAndColor()
  {
    int green = 0xFF00FF00;
    command(2, JavaOnlyArray.of(section("A", 0.0, 0.0, 3)));
    props(m, rv, "separatorColor", green);
    // With a separator colour the rows sit 1 px apart, and three rows draw two green rectangles.
    assertEquals(1, item(0, 1).getTop() - item(0, 0).getBottom());
    assertEquals(2, lines(green));
    props(m, rv, "recyclerStyle", 1);
    // recyclerStyle 1 doubles the count to four for the same three rows.
    assertEquals(4, lines(green));
    props(m, rv, "separatorStyle", 0);
    // The gap only disappears after a layout pass, which is why the test idles here.
    TestHost.idle();
    assertEquals(0, item(0, 1).getTop() - item(0, 0).getBottom());
    assertEquals(0, lines(green));
  }
}

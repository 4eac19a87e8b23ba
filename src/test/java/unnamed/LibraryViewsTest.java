/*
 * Runs under Robolectric to check MenuListView's hover reports and arrow-key mapping, including
 * how those keys swap in a right-to-left layout. It also checks that ViewChildIterator can remove
 * a child while iterating, and covers ResultCode's model creation and install-result logging.
 * Hover and key events are recorded as strings in one list, so each test compares the whole
 * sequence in order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Rules of the merged library pieces that work on Android views and logs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryViewsTest {

    private static boolean key(MenuListView list, int code) {
        return list.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void menuListViewReportsHoverAndMapsArrowKeys() {
        Context context = RuntimeEnvironment.getApplication();
        MenuModel menu = new MenuModel();
        List<String> events = new ArrayList<>();
        // Records each close request together with its allMenus flag.
        menu.callback = new ResultCode(0) {
            @Override
            public void onAction(MenuModel closed, boolean allMenus) {
                events.add("close " + allMenus);
            }
        };
        MenuItemModel withSub = new MenuItemModel();
        withSub.subMenu = new MenuModel();
        MenuItemModel plain = new MenuItemModel();
        menu.items.add(withSub);
        menu.items.add(plain);
        MenuListView list = new MenuListView(context, false);
        list.setAdapter(new MenuItemsAdapter(menu));
        list.setOnItemClickListener((parent, view, position, id) -> events.add("click " + position));
        list.setHoverListener(new MenuHoverListener() {
            @Override
            public void onItemHoverEnter(MenuModel m, MenuItemModel item) {
                events.add("enter " + menu.items.indexOf(item));
            }

            @Override
            public void onItemHoverExit(MenuModel m, MenuItemModel item) {
                events.add("exit " + menu.items.indexOf(item));
            }
        });
        // Measuring and laying out the list creates the row views, so the hover positions below
        // fall on real rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 400);

        // One pixel below the second row's top, so the event lands on item 1.
        float secondY = list.getChildAt(1).getTop() + 1;
        list.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 1, 0));
        // A second move inside row 0 adds no event, because enter is reported only when the
        // hovered item changes.
        list.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, 2, 0));
        // Moving onto row 1 reports exit 0 then enter 1, and the hover exit that follows reports
        // exit 1.
        list.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 5, secondY, 0));
        list.onHoverEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_EXIT, 5, secondY, 0));
        assertEquals(List.of("enter 0", "exit 0", "enter 1", "exit 1"), events);

        events.clear();
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(list);
        // Down selects item 0 (has a submenu: opened), then item 1 (none: key consumed only).
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        // Right on item 0, which has a submenu, acts as an item click at position 0.
        assertTrue(key(list, KeyEvent.KEYCODE_DPAD_RIGHT));
        key(list, KeyEvent.KEYCODE_DPAD_DOWN);
        // On item 1, which has no submenu, right is still consumed but clicks nothing.
        assertTrue(key(list, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Left asks the menu to close only itself, which is recorded as close false.
        assertTrue(key(list, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(List.of("click 0", "close false"), events);

        Configuration rtl = new Configuration(context.getResources().getConfiguration());
        rtl.setLayoutDirection(new Locale("ar"));
        // In a right-to-left configuration the list swaps the keys: left opens a submenu and right
        // closes it.
        MenuListView rtlList = new MenuListView(context.createConfigurationContext(rtl), false);
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, rtlList.submenuKeyCode);
        assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, rtlList.closeKeyCode);
    }

    @Test
    public void viewChildIteratorRemovesAndContinuesWithShiftedChild() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        for (int i = 0; i < 3; i++) {
            parent.addView(new View(context));
        }
        View third = parent.getChildAt(2);
        ViewChildIterator iterator = new ViewChildIterator(parent);
        iterator.next();
        iterator.next();
        // Removes the second child, the one next last returned, so the third child shifts into its
        // index.
        iterator.remove();
        assertSame(third, iterator.next());
        assertFalse(iterator.hasNext());
        try {
            // Past the end, next fails with IndexOutOfBoundsException, not NoSuchElementException.
            iterator.next();
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void resultCodeCreatesModelAndLogsOnlyFailures() {
        // Code 13 makes a ConfiguredModel with its flag set; code 2 makes a PlainModel.
        assertTrue(((ConfiguredModel) new ResultCode(13).create(Object.class)).flag);
        assertTrue(new ResultCode(2).create(Object.class) instanceof PlainModel);

        // Clears log entries left by earlier tests, so only the calls below are counted.
        ShadowLog.clear();
        IOException failure = new IOException("disk");
        new ResultCode(1).onInstallResult(1, null);
        new ResultCode(1).onInstallResult(7, failure);
        // Only the IOException case logs: neither the null throwable with result 1 nor the string
        // passed with result 8 under code 15 produces an entry.
        new ResultCode(15).onInstallResult(8, "no throwable");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        assertEquals(1, logs.size());
        assertEquals("RESULT_IO_EXCEPTION", logs.get(0).msg);
        // The failure is logged under the name RESULT_IO_EXCEPTION with the thrown exception
        // attached.
        assertSame(failure, logs.get(0).throwable);
    }
}

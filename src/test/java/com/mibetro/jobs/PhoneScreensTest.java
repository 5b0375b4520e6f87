/*
 * Opens each screen reachable by touch from the sign-in screen on a 360x740 dp phone, with native
 * graphics so views are really measured and laid out. After each step it walks the visible views.
 * Every shown view must have a size, lie fully on screen unless a list or scroll ancestor can
 * bring it there, and be the view, or inside the view, that a touch at its centre reaches. Dialogs
 * are checked in place of the activity whenever any are open.
 */
package com.mibetro.jobs;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.mibetro.host.AppHost;
import com.mibetro.ui.LoginActivity;
import com.mibetro.ui.mywork.MyWorkActivity;
import com.mibetro.ui.wo.WODetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The screens on a phone of 360 by 740 dp, reached by touch from the first screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest {
    private final AppHost host = new AppHost();

    @Test
    public void everyScreenWithinThreeTouchesOfTheStartShowsItsControls() throws Exception {
        host.launch();
        assertFits("sign-in");
        // Submitting the empty form brings up the sign-in error dialog, which is checked and then
        // closed with OK.
        host.touch("fieldSubmit");
        assertFits("sign-in error");
        host.touch("OK");
        host.menu("Settings");
        assertFits("settings");
        host.back();
        host.type("fieldUsername", "tech1");
        host.type("fieldPassword", "tech1pass");
        host.type("fieldCompany", "demo");
        host.touch("fieldSubmit");
        assertTrue(String.valueOf(host.current()), host.current() instanceof MyWorkActivity);
        assertFits("my work");
        // Each category list is opened from My Work and checked, and back returns to My Work for
        // the next one.
        for (String category : new String[]{"Emergency", "Appts", "Waiting for Pickup", "Picked Up", "Completed", "On Hold", "Non-Primary work"}) {
            host.touch(category);
            assertFits(category);
            host.back();
        }
        host.touch("Waiting for Pickup");
        host.touch("1001");
        assertTrue(String.valueOf(host.current()), host.current() instanceof WODetailsActivity);
        assertFits("work order details");
        host.back();
        host.back();
        // After two backs from the details, the current work order is opened from My Work, and
        // then its status actions.
        host.touch("mywork_current1");
        assertFits("active work order");
        host.touch("Status");
        assertFits("status actions");
        host.back();
        host.back();
        for (String item : new String[]{"View time card", "Add time record", "Create WO", "Find WO", "Settings"}) {
            host.menu(item);
            assertFits(item);
            host.back();
        }
        host.menu("Logout");
        assertTrue(String.valueOf(host.current()), host.current() instanceof LoginActivity);
    }

    /**
     * Each text, field, button and image on the screen (or its open dialogs) has a size, lies on
     * the screen or in a list or scroll view that brings it there, and is what a finger on its
     * middle touches.
     */
    private void assertFits(String screen) {
        // When a dialog is open only the dialogs are checked, because the activity behind them is
        // covered.
        List<View> roots = new ArrayList<>();
        for (Dialog d : host.dialogs()) roots.add(d.getWindow().getDecorView());
        if (roots.isEmpty()) roots.add(host.current().getWindow().getDecorView());
        for (View root : roots) assertFits(screen, root, root);
    }

    private static void assertFits(String screen, View root, View v) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (shows(v)) {
            String name = screen + ": " + v.getClass().getSimpleName() + " " + (AppHost.idName(v) != null ? AppHost.idName(v) : "")
                    + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "");
            if (v.getWidth() == 0 || v.getHeight() == 0) fail(name + " is 0 px");
            Rect seen = new Rect();
            boolean onScreen = v.getGlobalVisibleRect(seen);
            // The view must be fully visible: its visible rectangle must not be smaller than its
            // size. Views under a scrolling ancestor are excused.
            if (!scrolls(v) && (!onScreen || seen.width() < v.getWidth() || seen.height() < v.getHeight())) fail(name + " is off the screen");
            // Hit-tests the centre of the visible part. A view that is off screen is compared with
            // itself, so the cover check passes.
            View top = onScreen ? topmost(root, seen.centerX(), seen.centerY()) : v;
            // Touching a child or a parent of the view still counts as touching the view.
            if (!within(top, v) && !within(v, top)) fail(name + " is covered by " + top.getClass().getSimpleName() + " " + AppHost.idName(top));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertFits(screen, root, ((ViewGroup) v).getChildAt(i));
        }
    }

    /** A view that shows something to read or touch. */
    private static boolean shows(View v) {
        // Edit fields always count, as does any clickable view that is not a group. && binds
        // tighter than ||.
        if (v instanceof EditText || v.isClickable() && !(v instanceof ViewGroup)) return true;
        // Other text views count only when they hold text, and image views only when they have a
        // drawable.
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0;
        return v instanceof ImageView && ((ImageView) v).getDrawable() != null;
    }

    /** Inside a list or scroll view, which scrolls it onto the screen. */
    private static boolean scrolls(View v) {
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof AbsListView || p instanceof ScrollView || p instanceof NestedScrollView) return true;
        }
        return false;
    }

    /** The view that a touch at that point of the window reaches: the last drawn, innermost. */
    private static View topmost(View v, int x, int y) {
        Rect r = new Rect();
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(r) || !r.contains(x, y)) return null;
        if (v instanceof ViewGroup) {
            // Children are tried from last to first, because later children are drawn on top. The
            // first child that holds the point wins.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View hit = topmost(((ViewGroup) v).getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        return v;
    }

    private static boolean within(View inner, View outer) {
        // Walks up from inner through its parents, including inner itself. The result is true when
        // outer is found on that chain.
        for (Object p = inner; p instanceof View; p = ((View) p).getParent()) if (p == outer) return true;
        return false;
    }
}

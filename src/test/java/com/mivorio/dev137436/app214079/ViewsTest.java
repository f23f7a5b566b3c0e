/*
 * Lays out and draws the app's custom views under Robolectric and checks what they do: scrim
 * layouts paint only the window-inset strips, the column grid takes its span count from its
 * laid-out width, the detaching RecyclerView drops its adapter when it is removed, and the
 * scrolling text view stays focused. Pixels are read from the 100 by 100 bitmaps that drawn
 * produces.
 */
package com.mivorio.dev137436.app214079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

public class ViewsTest extends AndroidTest {

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so any pixel the view does not paint reads
     * as Color.TRANSPARENT.
     */
    static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Native graphics mode makes draw produce real pixels for the assertions to read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsPaintTheInsetStripsOnly() {
        // Gives every layout opaque red as its inset foreground.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        for (ViewGroup layout : new ViewGroup[] {new ScrimInsetsFrameLayout(app(), attrs),
                new ScrimInsetsLinearLayout(app(), attrs), new ScrimInsetsRelativeLayout(app(), attrs)}) {
            int exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
            layout.measure(exactly, exactly);
            layout.layout(0, 0, 100, 100);
            // Before any insets arrive, even the top-strip position must be unpainted.
            assertEquals(Color.TRANSPARENT, drawn(layout).getPixel(50, 5));
            // Insets.of takes left, top, right, bottom: 10, 20, 10 and 20 pixels.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 10, 20)).build());
            Bitmap bitmap = drawn(layout);
            // Each point lies in one strip: y 5 in the top 20 rows, y 95 in the bottom 20, x 5 in
            // the left 10 columns and x 95 in the right 10.
            for (int[] strip : new int[][] {{50, 5}, {50, 95}, {5, 50}, {95, 50}}) {
                assertEquals(Color.RED, bitmap.getPixel(strip[0], strip[1]));
            }
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
            // x 15 is 5 pixels past the 10-pixel left inset, so the left strip must not reach
            // beyond its width.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(15, 50));
        }
    }

    @Test
    public void columnGridAdaptsItsColumnsToTheLaidOutWidth() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        // A width of twice the reference width, with 2 passed to the constructor, must yield 4
        // spans.
        int width = 2 * DisplayHelper.getReferenceWidth(activity);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
        controller.start().resume().visible();
        // Runs pending main-thread work so the view is measured and laid out before its width is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(width, recyclerView.getWidth());
        assertEquals(4, manager.getSpanCount());
        // Detaches and reattaches the RecyclerView; the span count must still be 4 afterwards.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 100));
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // With zero items the adapter stays trivial; only its presence matters.
                return 0;
            }
        });
        activity.setContentView(recyclerView);
        assertTrue(recyclerView.isAttachedToWindow());
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        // The view must still report focus after its focus is cleared and after its window loses
        // focus.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ScrollingTextView view = new ScrollingTextView(activity);
        view.setFocusableInTouchMode(true);
        activity.setContentView(view);
        view.requestFocus();
        view.clearFocus();
        view.onWindowFocusChanged(false);
        assertTrue(view.isFocused());
    }
}

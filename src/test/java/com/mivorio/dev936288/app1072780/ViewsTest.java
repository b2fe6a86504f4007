/*
 * Robolectric tests for the app's custom views and its Glide setup. One test attaches a
 * DetachingRecyclerView to a live activity, removes it, and checks that it no longer holds its
 * adapter. The measured helper builds an AspectRatioImageView with a 200 by 100 bitmap, measures
 * it under an AT_MOST limit, and can first nest it in a 400-wide parent. The last test reads
 * Glide's decode format to confirm the configuration was applied.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        // setup() runs the activity through create, start and resume, so setContentView below
        // attaches the list to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            // Three items give the list rows to build; binding does nothing because only the
            // adapter reference is checked.
            @Override public int getItemCount() { return 3; }
        });
        activity.setContentView(recycler);
        assertNotNull(recycler.getAdapter());
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the list from its parent detaches it from the window, and that detach is what
        // must clear the adapter.
        assertNull(recycler.getAdapter());
    }

    private static AspectRatioImageView measured(String adjust, int parentId, String widthRatio, int spec) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        // Zero means no ancestor, so the view gets only the adjust flags. The id attribute is
        // always android:id/content, so the cap applies only when parentId is
        // android.R.id.content.
        if (parentId != 0) {
            builder.addAttribute(R.attr.parentViewId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new BitmapDrawable(null, Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        if (parentId != 0) {
            FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
            parent.setId(parentId);
            // This 400 is the width that the capped case multiplies by widthRatio.
            parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(spec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(spec, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsRatio() {
        // A 2:1 image under a 300 limit fills the full 300 width, so its height is 300 / 2 = 150.
        AspectRatioImageView both = measured("height|width", 0, null, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // The ancestor's width times the ratio caps the box: 400 * 0.5 = 200 wide, so 100 high.
        AspectRatioImageView capped = measured("height|width", android.R.id.content, "0.5", 1000);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // No ancestor carries the id: the search ends at the window's root and the box stays.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built on the activity, so once it is set as content its ancestors run up to the window's
        // root.
        AspectRatioImageView unmatched = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width").addAttribute(R.attr.parentViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        unmatched.setImageDrawable(both.getDrawable());
        activity.setContentView(unmatched);
        unmatched.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // 300 is the AT_MOST limit itself, which shows that no ratio cap was applied.
        assertEquals(300, unmatched.getMeasuredWidth());
    }

    @Test
    public void glideFindsAndAppliesGlideConfiguration() throws Exception {
        // Glide.get builds the shared instance on its first call and applies the app's
        // configuration before the field is read.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so it is read through reflection, and this test depends on that
        // field name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}

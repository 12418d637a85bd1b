/*
 * Checks how AspectRatioImageView measures itself when its attributes come from a built attribute
 * set: first inside a named ancestor that bounds it, then in a window where no view has that id.
 * It also checks that Glide, built for this application, uses the ARGB_8888 decode format.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A 100x50 drawable in a view that fits it within half the width of the named ancestor. */
    private AspectRatioImageView view(String parentViewId) {
        // The fit is width|height, with a widthRatio of 0.5 that halves the named ancestor's
        // width; parentViewId gives the id of the ancestor to search for.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.parentViewId, parentViewId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void fitsTheDrawableWithinTheNamedAncestor() {
        AspectRatioImageView view = view("@android:id/content");
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        parent.addView(view);
        // Both axes allow up to 1000 pixels.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        // The box is 400 x 0.5 wide and 300 high; 100x50 scales by 2 into it.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the spec alone bounds it.
        AspectRatioImageView alone = view("@android:id/list");
        // Set as an activity's content view, the view sits in a window tree that holds no view
        // with the list id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(alone);
        alone.measure(spec, spec);
        // With no ancestor to bound it, the 1000-pixel width sets the size, and the drawable's 2:1
        // ratio gives 500 for the height.
        assertEquals(1000, alone.getMeasuredWidth());
        assertEquals(500, alone.getMeasuredHeight());
    }

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so it is called through reflection after setAccessible;
        // Glide.get builds the singleton for the application.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}

/*
 * Opens ImageViewPager with extras read from system properties and prints the page count, the page
 * shown, whether each laid-out page holds an image and whether the progress bar is hidden. It
 * reuses the test class's open, waitFor and pageOf, so storage is granted up front and loading is
 * awaited the same way.
 */
package com.example.test.slideview;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.TreeMap;

import emoicons.com.slides.R;

/**
 * The start, not a test (surefire's normal run leaves it out): opens ImageViewPager with the
 * extras given as -D properties on the command line, lets its images load for up to 10 s and
 * prints what the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void open() {
        // count and id default to 0 when their properties are unset, and the string extras are
        // null.
        Intent extras = new Intent()
                .putExtra("page", System.getProperty("page"))
                .putExtra("count", Integer.getInteger("count", 0))
                .putExtra("id", Integer.getInteger("id", 0));
        for (String name : new String[]{"stickername", "picture", "ext"}) {
            extras.putExtra(name, System.getProperty(name));
        }
        ImageViewPager activity = ImageViewPagerTest.open(extras);
        ViewPager pager = activity.findViewById(R.id.pager);
        View progress = activity.findViewById(R.id.progress);
        try {
            ImageViewPagerTest.waitFor(() -> progress.getVisibility() == View.GONE);
        } catch (AssertionError stillLoading) {
            System.out.println("still loading after 10 s");
        }
        System.out.println("pages: " + pager.getAdapter().getCount()
                + ", page shown: " + pager.getCurrentItem());
        // Sorted by page index. Children that land on the same index overwrite one another, so
        // each index prints once.
        Map<Integer, String> pages = new TreeMap<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            pages.put(ImageViewPagerTest.pageOf(pager, page),
                    ((ImageView) page).getDrawable() == null ? "no image" : "image");
        }
        pages.forEach((index, image) -> System.out.println("page " + index + ": " + image));
        System.out.println("progress bar: " + (progress.getVisibility() == View.GONE ? "hidden" : "shown"));
    }
}

package com.example.test.slideview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import emoicons.com.slides.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewPagerTest {
    private HttpServer server;
    private final Map<String, byte[]> served = new TreeMap<>();
    private final Set<String> requested = Collections.synchronizedSet(new TreeSet<>());

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        Glide.tearDown();
    }

    @Test
    public void offlineStickersOpenAtIdEachPageShowingItsSticker() {
        ImageViewPager activity = open(new Intent().putExtra("page", "offlinestickers")
                .putExtra("stickername", "sticker").putExtra("count", 3).putExtra("id", 1));
        ViewPager pager = activity.findViewById(R.id.pager);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        int[] stickers = {R.drawable.sticker0, R.drawable.sticker1, R.drawable.sticker2};
        for (int page = 0; page < 3; page++) {
            Bitmap sticker = BitmapFactory.decodeResource(activity.getResources(), stickers[page]);
            assertShows(pager, page, sticker.getPixel(sticker.getWidth() / 2, sticker.getHeight() / 2));
        }
    }

    @Test
    public void onlineImagesAreFetchedByNumberShownAndTheProgressBarHidden() throws Exception {
        serve("/img1.png", Color.RED);
        serve("/img2.png", Color.GREEN);
        serve("/img3.png", Color.BLUE);
        ImageViewPager activity = open(online(3, 1));
        ViewPager pager = activity.findViewById(R.id.pager);

        assertShows(pager, 0, Color.RED);
        assertShows(pager, 1, Color.GREEN);
        assertShows(pager, 2, Color.BLUE);
        assertEquals(served.keySet(), requested);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void anImageThatFailsToLoadStillHidesTheProgressBar() throws Exception {
        ImageViewPager activity = open(online(1, 0));

        View progress = activity.findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(Set.of("/img1.png"), requested);
    }

    static ImageViewPager open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewPager.class);
        return Robolectric.buildActivity(ImageViewPager.class, intent.putExtras(extras)).setup().get();
    }

    Intent online(int count, int id) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return new Intent().putExtra("page", "online").putExtra("count", count).putExtra("id", id)
                .putExtra("picture", "http://127.0.0.1:" + server.getAddress().getPort() + "/img")
                .putExtra("ext", "png");
    }

    void serve(String path, int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        served.put(path, bytes.toByteArray());
    }

    /** Waits for the page at that index to show an image whose centre has that colour. */
    static void assertShows(ViewPager pager, int page, int color) {
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                int left = child.getLeft() - pager.getScrollX();
                if (left == (page - pager.getCurrentItem()) * pager.getWidth()) {
                    Drawable drawable = ((ImageView) child).getDrawable();
                    if (!(drawable instanceof BitmapDrawable)) return false;
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
                }
            }
            return false;
        });
    }

    /** Lets the main looper run, as the device would, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }
}

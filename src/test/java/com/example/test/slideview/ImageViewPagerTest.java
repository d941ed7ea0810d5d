/*
 * Drives the ImageViewPager screen under Robolectric with native graphics, checking its pages,
 * saving, sharing, permission requests, menu, closing and pinch zoom. Online cases start a local
 * HttpServer on a free port. Its handler records each requested path and answers with the PNG
 * bytes that serve put in the served map, or a 404 for an unknown path, so serve must run before
 * the screen opens. Helpers build the launch extras, open the screen with storage granted and
 * click then drain the main looper. Because image loads finish off the main thread, waitFor polls
 * a condition while idling the looper, and tearDown stops the server and Glide after each test.
 */
package com.example.test.slideview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import emoicons.com.slides.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewPagerTest {
    /**
     * Set only by online, so it stays null in offline tests, which tearDown checks before stopping
     * it.
     */
    private HttpServer server;
    /**
     * Path to PNG bytes. The server thread reads it and the assertions compare requested with its
     * key set.
     */
    private final Map<String, byte[]> served = new TreeMap<>();
    /**
     * Synchronized because the handler adds paths on the server's thread while the test reads
     * them, and sorted so the comparison with served.keySet() ignores request order.
     */
    private final Set<String> requested = Collections.synchronizedSet(new TreeSet<>());

    @After
    public void tearDown() {
        // A zero delay closes the port at once, and Glide.tearDown gives the next test a fresh
        // Glide instance.
        if (server != null) server.stop(0);
        Glide.tearDown();
    }

    @Test
    public void offlineStickersOpenAtIdEachPageShowingItsSticker() {
        // Three stickers opened at id 1, so the pager must start on index 1 of 3.
        ImageViewPager activity = open(stickers(1));
        ViewPager pager = activity.findViewById(R.id.pager);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        int[] stickers = {R.drawable.sticker0, R.drawable.sticker1, R.drawable.sticker2};
        // Page i must show the resource sticker i, judged by the centre pixel of the decoded
        // resource.
        for (int page = 0; page < 3; page++) {
            assertShows(pager, page, centre(BitmapFactory.decodeResource(activity.getResources(), stickers[page])));
        }
    }

    @Test
    public void onlineImagesAreFetchedByNumberShownAndTheProgressBarHidden() throws Exception {
        serve("/img1.png", Color.RED);
        serve("/img2.png", Color.GREEN);
        serve("/img3.png", Color.BLUE);
        // Page n fetches the picture prefix plus n + 1 plus .png, so pages 0 to 2 show img1 to
        // img3.
        ImageViewPager activity = open(online(3, 1));
        ViewPager pager = activity.findViewById(R.id.pager);

        assertShows(pager, 0, Color.RED);
        assertShows(pager, 1, Color.GREEN);
        assertShows(pager, 2, Color.BLUE);
        // Every served path was requested and no other path was, so each page asked for its own
        // image.
        assertEquals(served.keySet(), requested);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void anImageThatFailsToLoadHidesTheProgressBarAndIsNeitherSavedNorShared() throws Exception {
        // Nothing was served, so the one request gets a 404 and the load fails.
        ImageViewPager activity = open(online(1, 0));

        View progress = activity.findViewById(R.id.progress);
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(Set.of("/img1.png"), requested);

        // A failed image cannot be saved, which shows the failure toast and sends no media scan
        // broadcast.
        click(activity, R.id.btndownload);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        // Share after the failure shows a second toast and starts no chooser.
        click(activity, R.id.btnShare);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void afterASwipeToTheSecondPageDownloadSavesTheSecondImage() throws Exception {
        serve("/img1.png", Color.RED);
        serve("/img2.png", Color.GREEN);
        ImageViewPager activity = open(online(2, 0));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Waiting for page 0 first ensures the pager is laid out and loaded before the swipe.
        assertShows(pager, 0, Color.RED);

        swipeToNextPage(pager);
        assertEquals(1, pager.getCurrentItem());
        click(activity, R.id.btndownload);

        // The single saved file must hold img2, the image of page 1, and not img1 from page 0.
        assertArrayEquals(served.get("/img2.png"), Files.readAllBytes(saved().toPath()));
    }

    @Test
    public void downloadSavesTheImageShownToTheAppFolderAndHasItScanned() throws Exception {
        serve("/img1.png", Color.RED);
        ImageViewPager activity = open(online(1, 0));
        click(activity, R.id.btndownload);

        // saved() finds the one file in the app-name folder under external storage.
        File file = saved();
        assertArrayEquals(served.get("/img1.png"), Files.readAllBytes(file.toPath()));
        // The file is handed to the media scanner by its file Uri, and nothing is written to the
        // public Downloads folder.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
        assertEquals("Downloaded to gallery", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[0], Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list());
    }

    @Test
    public void offlineDownloadSavesTheStickerShownAsAJpeg() throws Exception {
        ImageViewPager activity = open(stickers(2));
        // A plain file where the folder should be makes the first save fail. Deleting it lets the
        // second click create the folder and save.
        assertTrue(appFolder().createNewFile());
        click(activity, R.id.btndownload);
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
        assertTrue(appFolder().delete());
        click(activity, R.id.btndownload);

        File file = saved();
        assertTrue(file.getName().endsWith(".jpg"));
        int want = centre(BitmapFactory.decodeResource(activity.getResources(), R.drawable.sticker2));
        int got = centre(BitmapFactory.decodeFile(file.getPath()));
        // JPEG compression shifts colours, so the centre pixels need only agree within a summed
        // channel difference below 24. For example, (200,100,50) against (210,95,52) differs by 10
        // + 5 + 2 = 17 and passes.
        assertTrue(Math.abs(Color.red(got) - Color.red(want)) + Math.abs(Color.green(got) - Color.green(want))
                + Math.abs(Color.blue(got) - Color.blue(want)) < 24);
    }

    @Test
    public void shareSendsTheImageShownThroughAChooser() throws Exception {
        serve("/img1.png", Color.RED);
        ImageViewPager activity = open(online(1, 0));
        // Clicked without idling the looper, so no fetch has completed and no chooser has started
        // yet.
        activity.findViewById(R.id.btnShare).performClick();
        // The click returns before the image is fetched; the chooser opens once it is.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        Uri stream = sent(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // An online image is shared as a file on disk, and a sticker as a MediaStore content Uri.
        assertEquals("file", stream.getScheme());
        assertArrayEquals(served.get("/img1.png"), Files.readAllBytes(new File(stream.getPath()).toPath()));

        ImageViewPager offline = open(stickers(0));
        click(offline, R.id.btnShare);
        Uri content = sent(offline).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", content.getScheme());
        assertEquals(MediaStore.AUTHORITY, content.getAuthority());
    }

    @Test
    public void withoutTheStoragePermissionShareAndDownloadAskForItAndTheAnswerIsHeard() throws Exception {
        ImageViewPager activity = open(online(1, 0));
        // open granted storage first. Denying it now makes both buttons request permission before
        // doing anything else.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(activity, R.id.btnShare);
        // Granting only shows a toast asking for another click and keeps the screen open.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("Permission granted!! Click on Download or Share", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        click(activity, R.id.btndownload);
        // Denying finishes the screen.
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Neither click got past the permission request, so no folder was made.
        assertFalse(appFolder().exists());
    }

    @Test
    public void closeAndBackFinishTheScreen() {
        ImageViewPager activity = open(stickers(0));
        click(activity, R.id.btnClose);
        assertTrue(activity.isFinishing());

        ImageViewPager back = open(stickers(0));
        // Back is sent as a press and a release, because the platform acts on the release of a
        // tracked back key.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
    }

    @Test
    public void theOptionsMenuSharesTheAppRatesItAndGoesHome() {
        ImageViewPager activity = open(stickers(0));
        RoboMenu menu = new RoboMenu(activity);
        // onCreateOptionsMenu is called directly so the test can read the menu it fills.
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(activity.getString(R.string.share_app), menu.findItem(R.id.action_name).getTitle());
        assertEquals(activity.getString(R.string.rate), menu.findItem(R.id.action_rate).getTitle());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_name));
        Intent share = sent(activity);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id="));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_rate));
        // Rating wraps its market view intent in another intent's EXTRA_INTENT extra.
        Intent rate = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().startsWith("market://details?id="));
        assertFalse(activity.isFinishing());
        // The home item finishes the screen.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTwoFingerSpreadOnThePagerZoomsItUpToTenTimes() {
        ImageViewPager activity = open(stickers(0));
        ViewPager pager = activity.findViewById(R.id.pager);

        // Two fingers 200 px apart spread to 300 and then 600 px. The scale follows the span from
        // the first move's 300 to 600, and 600 / 300 = 2.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
        // The second finger's index, 1, is shifted into the action, as a pointer-down event needs.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 260));
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 310));
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -140, 460));
        assertEquals(2f, pager.getScaleX(), 0.01f);
        assertEquals(2f, pager.getScaleY(), 0.01f);
        // A 40000 px span would be far past ten times, and the zero tolerance shows the scale
        // stops at exactly 10.
        pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -20000, 20000));
        assertEquals(10f, pager.getScaleX(), 0f);
    }

    /** A touch of one finger at each of the given x, on one line. */
    static MotionEvent touch(int action, float... xs) {
        // Each pointer's id equals its index, so ids stay the same across the events of one
        // gesture.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // All fingers share y = 100, so only their horizontal spread changes the span.
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the source is the touchscreen so the event
        // reads as a finger on the screen.
        return MotionEvent.obtain(now, now, action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Checks that the screen asked for storage access and started nothing else, then answers. */
    static void answer(ImageViewPager activity, int result) {
        // The permission request shows up as a started activity, which must be the only one.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Both storage permissions are asked for together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissions);
        // Fed back as that activity's result, with the same code for each of the two permissions.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
    }

    /** Opens the screen as another screen of the app does, with storage access granted before. */
    static ImageViewPager open(Intent extras) {
        // Granted before building the activity so the screen can act without asking. Tests that
        // need the request deny afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewPager.class);
        // setup takes the activity through creation to resumed and visible, so layout and image
        // loads start.
        return Robolectric.buildActivity(ImageViewPager.class, intent.putExtras(extras)).setup().get();
    }

    static Intent stickers(int id) {
        // Offline extras for three stickers named sticker0 to sticker2, opened at the given id.
        return new Intent().putExtra("page", "offlinestickers").putExtra("stickername", "sticker")
                .putExtra("count", 3).putExtra("id", id);
    }

    Intent online(int count, int id) throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            // A -1 length tells HttpServer that no body follows. Closing the stream still ends the
            // exchange.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // The picture extra is only the URL prefix. The screen appends the page number and the ext
        // extra.
        return new Intent().putExtra("page", "online").putExtra("count", count).putExtra("id", id)
                .putExtra("picture", "http://127.0.0.1:" + server.getAddress().getPort() + "/img")
                .putExtra("ext", "png");
    }

    void serve(String path, int color) {
        // An 8×8 bitmap in one colour, saved as lossless PNG, so the centre pixel read back equals
        // color exactly.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        served.put(path, bytes.toByteArray());
    }

    static void click(ImageViewPager activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main thread. Background loads may still be
        // pending, which is why other tests wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the pager three quarters of its width to the left, then lets frames pass until it settles. */
    static void swipeToNextPage(ViewPager pager) {
        for (int step = 0; step <= 3; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x = width × (0.9 − step / 4). At a width of 1000 that gives 900, 650, 400 and 150,
            // so the finger goes down at 900 and up at 150.
            pager.dispatchTouchEvent(touch(action, pager.getWidth() * (0.9f - step / 4f)));
        }
        // ViewPager advances its settle scroll while drawing, so each frame is drawn into an
        // offscreen bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            // 60 frames of 16 ms give the settle animation about one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.getRootView().draw(canvas);
        }
    }

    static File appFolder() {
        // The folder is named by the app_name string.
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    /** The one file that the screen saved in the app folder, once it has said so. */
    static File saved() {
        // Waits for any toast, because the screen toasts once saving has ended.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        File[] files = appFolder().listFiles();
        // Exactly one file must be present, so each test must start with an empty folder.
        assertEquals(1, files.length);
        return files[0];
    }

    /** The ACTION_SEND intent of the chooser that the screen started. */
    static Intent sent(ImageViewPager activity) {
        // The chooser starts only after a background fetch, so this waits for it before taking it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static int centre(Bitmap bitmap) {
        // Integer halves, so an 8×8 bitmap is read at (4, 4).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The index of the page that a child of the pager shows, from where it lies beside the page on screen. */
    static int pageOf(ViewPager pager, View child) {
        // Integer division of the child's offset from the current scroll. For example, with width
        // 1000, current item 1, scrollX 1000 and a child at left 2000, the result is 1 + 1000 /
        // 1000 = 2.
        return pager.getCurrentItem() + (child.getLeft() - pager.getScrollX()) / pager.getWidth();
    }

    /** Waits for the page at that index to show an image whose centre has that colour. */
    static void assertShows(ViewPager pager, int page, int color) {
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Only the first child found at that index is checked. A missing or non-bitmap
                // drawable means not loaded yet, and the loop polls again.
                if (pageOf(pager, pager.getChildAt(i)) == page) {
                    Drawable drawable = ((ImageView) pager.getChildAt(i)).getDrawable();
                    return drawable instanceof BitmapDrawable && centre(((BitmapDrawable) drawable).getBitmap()) == color;
                }
            }
            return false;
        });
    }

    /** Lets the main looper run, as the device would, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline, since the looper's clock is advanced by hand.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 10 ms, then sleeps 10 ms of real time so the
            // server and loader threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(10_000_000);
        }
    }
}

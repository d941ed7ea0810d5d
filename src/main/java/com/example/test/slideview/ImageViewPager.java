/*
 * Shows a swipeable, pinch-zoomable pager of images and lets the user share or save the one on
 * screen. onCreate reads the launching Intent's extras. Depending on the "page" extra, it builds
 * an ImageView per image, either from drawable resources named by a prefix plus an index or from
 * remote URLs loaded by Glide, and hands them to ImagePagerAdapter. A scroll listener keeps
 * pageNumber, a 1-based index of the current page, which the share and download paths read to pick
 * the image. Remote images are fetched by the DownloadSelctedIMG task into the file held in
 * gifFile or jpgFile, and its onDownloaded hook then shares the file or has it scanned into the
 * gallery. Close, back and download first show an interstitial ad when one is loaded, and carry on
 * when it closes.
 */
package com.example.test.slideview;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.test.slideview.model.Image;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import emoicons.com.slides.R;

public class ImageViewPager extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ArrayList<Image> images;

    int startPosition;
    int imageCount;
    String fileExtension;
    /**
     * Target files for remote downloads, named from the clock in the public Downloads folder.
     * downloadImage writes to gifFile when the extension is gif and to jpgFile otherwise.
     * downloadall repoints these fields into the app folder, so a later share writes to the file
     * of the last download.
     */
    File gifFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "img" + System.currentTimeMillis() + ".gif");
    File jpgFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "img" + System.currentTimeMillis() + ".jpg");

    ProgressBar progressBar;
    Animation zoomInAnimation;
    Button shareButton, closeButton, downloadButton;
    DownloadSelctedIMG downloadTask = new DownloadSelctedIMG();
    String stickerName;
    int x = 0;

    /**
     * 1-based index of the page on screen, set only by the scroll listener in onCreate, and 0
     * until a scroll callback arrives. Online downloads use it directly as the URL number; offline
     * paths subtract 1 to get the resource suffix.
     */
    int pageNumber;
    /**
     * Running pinch-zoom factor for the whole pager, kept between 0.1 and 10 by ScaleListener.
     */
    private float mScaleFactor = 1.0f;
    private ViewPager viewpager;
    private ScaleGestureDetector mScaleGestureDetector;
    InterstitialAd interstitialAd;
    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult,
     * so the two uses must stay equal.
     */
    private int STORAGE_PERMISSION_CODE = 23;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(R.style.AppThemecompat);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.view_pager);
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        shareButton = findViewById(R.id.btnShare);
        closeButton = findViewById(R.id.btnClose);
        downloadButton = findViewById(R.id.btndownload);
        progressBar = findViewById(R.id.progress);
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Intent intent = getIntent();
        // getExtras() must be non-null and carry these keys; a missing "page" string makes the
        // equals calls below throw.
        this.startPosition = intent.getExtras().getInt("id");
        this.imageCount = intent.getExtras().getInt("count");
        ArrayList<View> imageViews = new ArrayList<>();
        String picture = getIntent().getExtras().getString("picture");
        String page = getIntent().getExtras().getString("page");
        fileExtension = getIntent().getExtras().getString("ext");
        stickerName = getIntent().getExtras().getString("stickername");
        this.viewpager = findViewById(R.id.pager);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        // Starts loading the first interstitial now, so one can be ready by the time close, back
        // or download is tapped.
        requestNewInterstitial();

        // Offline mode: views come from drawable resources named stickerName followed by a 0-based
        // index. For example, stickerName "star" with count 3 gives star0, star1 and star2.
        if(page.equals("offlinestickers")){
            for (int i = 0; i < this.imageCount; i++) {
                try{
                    ImageView imageView = new ImageView(this);
                    String tempImageLink = stickerName + i;
                    // getIdentifier returns 0 when no drawable has that name.
                    final int stickerId = getResources().getIdentifier(tempImageLink, "drawable", getPackageName());
                    Glide.with(this)
                            .load(stickerId)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    // Returning false lets Glide go on with its default handling,
                                    // so the loaded drawable or the error still reaches the view.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(imageView);
                    imageView.setImageResource(stickerId);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViews.add(imageView);
                }catch (Exception e){
                    // Any exception skips this view after the toast, so the pager can end up with
                    // fewer pages than count.
                    Toast.makeText(this,String.valueOf(e),Toast.LENGTH_LONG).show();
                }

            }
        }else {
            // Online mode: each URL is picture, a 1-based index, a dot and ext. For example, count
            // 2 and ext "png" give picture + "1.png" and picture + "2.png", the same numbering
            // that downloadImage builds from pageNumber. Any other page value builds no views,
            // which leaves the pager empty.
            if(page.equals("online")){
                int i = 1;
                while (i <= this.imageCount) {
                    ImageView imageView = new ImageView(this);
                    // Remote image URL
                    String tempImageLink = picture + i + "." + fileExtension;
                    // SET VISIBILITY

                    progressBar.setVisibility(View.VISIBLE);
                    // The progress bar is shown before each request and hidden by whichever
                    // request ends first, on success or failure; later requests just hide it
                    // again.
                    Glide.with(this)
                            .load(tempImageLink)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    progressBar.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(imageView);
                    imageView.setImageURI(Uri.fromFile(gifFile));
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                    imageViews.add(imageView);
                    i++;
                }
            }
        }

        // startPosition comes from the "id" extra and indexes this list, so id 0 opens sticker 0
        // offline and URL number 1 online.
        this.viewpager.setAdapter(new ImagePagerAdapter(imageViews));
        this.viewpager.setCurrentItem(this.startPosition);
        this.viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Turns the 0-based position into the 1-based pageNumber. ViewPager reports the
                // leftmost visible page while scrolling, so during a swipe this can name the page
                // being left.
                pageNumber= position+1;

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Returning false passes the event on to the ViewPager, so swipes still change pages while
        // the same event feeds the pinch detector.
        viewpager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onTouchEvent(motionEvent);
                return false;
            }

        });

        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }



    /**
     * These methods write startPosition, not pageNumber; the share and download paths read only
     * pageNumber.
     */
    public void onPageScrollStateChanged(int state) {
        this.startPosition = state + 1;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.startPosition = position + 1;
    }

    public void onPageSelected(int position) {
        this.startPosition = position;
    }

    public void ButtonOnClose(View view) {
        clearanim();
        closeButton.startAnimation(zoomInAnimation);
        // The listener is set again on each tap, so closing the ad finishes this screen; with no
        // loaded ad the screen finishes at once. A fresh ad is requested in both cases.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                finish();
            }
        });
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
        requestNewInterstitial();

    }

    public void ButtonOnShare(View view) {
        clearanim();
        shareButton.startAnimation(zoomInAnimation);
        // Sharing needs both storage permissions. Without them, the tap only asks for them, and
        // the user has to tap again after granting.
        if (isReadStorageAllowed()){
            // Offline stickers are shared from resources through the gallery, while online images
            // are downloaded first.
            if(getIntent().getExtras().getString("page").equals("offlinestickers")){
                offlinedownload();
            }else {
                // The download runs in the task's background thread, and the share intent is built
                // once it ends, so the file exists when the chooser opens. A failed download shares
                // nothing.
                new DownloadSelctedIMG() {
                    @Override
                    protected void onDownloaded() {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");
                        if (fileExtension.equals("gif")) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
                        } else {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpgFile));
                        }
                        startActivity(Intent.createChooser(sendIntent, "Share via"));
                    }
                }.execute();
            }
        }else {
            requestStoragePermission();
        }
    }
    /**
     * True only when both read and write external storage are granted.
     */
    private boolean isReadStorageAllowed() {
        //Getting the permission status
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //If both permissions are granted returning true
        return result == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED;
    }

    //Requesting permission
    private void requestStoragePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //If the user has denied the permission previously your code will come to this block
        }

        //And finally ask for the permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
    }

    /**
     * Back works like the close button: a loaded ad is shown and its close finishes the screen,
     * otherwise the screen finishes at once.
     */
    @Override
    public void onBackPressed() {
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                finish();
            }
        });
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
        requestNewInterstitial();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // grantResults[0] is the read permission, the first one requested; the write result is not
        // checked here.
        if (requestCode == STORAGE_PERMISSION_CODE) {

            //If permission is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //Displaying a toast
                Toast.makeText(this, "Permission granted!! Click on Download or Share", Toast.LENGTH_LONG).show();
            } else {
                // finishAffinity closes this activity and the ones below it in the task that share
                // its affinity; the toast is still queued after that.
                ActivityCompat.finishAffinity(this);
                //Displaying another toast if permission is not granted
                Toast.makeText(this, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stops the zoom-in on all three buttons so that the next tap restarts the animation only on
     * the button that was pressed.
     */
    public void clearanim() {
        shareButton.clearAnimation();
        closeButton.clearAnimation();
        downloadButton.clearAnimation();
    }
    /**
     * Shares the sticker on screen. With pageNumber 2, for example, it picks resource stickerName
     * + "1", decodes it to a Bitmap and hands that to the gallery to get a content Uri.
     */
    public void offlinedownload(){

        int pagecountnum = pageNumber-1;
        String tempImageLink = stickerName + pagecountnum;
        int stickerId = getResources().getIdentifier(tempImageLink, "drawable", getPackageName());

        Bitmap bm = BitmapFactory.decodeResource(getResources(), stickerId);

        //Convert bitmap to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        // insertImage puts the bitmap into the shared gallery and returns its content Uri as text.
        // That Uri is what gets shared, not a file.
        // insertImage returns null when the gallery could not take the image; nothing is shared then.
        String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), bm, "Title", null);
        if (inserted == null) {
            Toast.makeText(this, "Could not save the image", Toast.LENGTH_LONG).show();
            return;
        }
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(inserted));
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }
    /**
     * Download needs the same permissions as share. With them, a loaded ad is shown and
     * downloadall runs when the ad closes; otherwise downloadall runs at once.
     */
    public void ButtonOnDownload(View view) {
        clearanim();
        downloadButton.startAnimation(zoomInAnimation);
        if (isReadStorageAllowed()){
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    downloadall();
                }
            });
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                downloadall();
                requestNewInterstitial();
            }
            requestNewInterstitial();
        }else {
            requestStoragePermission();
        }

    }

    /**
     * Saves the page on screen into a folder named after the app at the root of external storage;
     * mkdir creates only that last folder level.
     */
    public void downloadall() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name);
        final File dir = new File(path);
        if (!dir.exists())
            dir.mkdir();

        if(getIntent().getExtras().getString("page").equals("offlinestickers")){
            int pagecountnum = pageNumber-1;
            String tempImageLink = stickerName + pagecountnum;
            int stickerId = getResources().getIdentifier(tempImageLink, "drawable", getPackageName());

            Bitmap bm = BitmapFactory.decodeResource(getResources(), stickerId);

            try {
                // The file is named after the clock in milliseconds, such as 123456.jpg, so saves
                // made at different moments get different names.
                String fileName = String.format("%d.jpg", System.currentTimeMillis());
                final File file = new File(dir, fileName);
                FileOutputStream fos = new FileOutputStream(file);

                // Written as JPEG at quality 100 whatever format the sticker resource has.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                // The media scan broadcast asks the system to index the new file so that gallery
                // apps list it.
                Intent resultIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                resultIntent.setData(Uri.fromFile(file));
                sendBroadcast(resultIntent);
                Toast.makeText(this,"Downloaded to gallery",Toast.LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Could not save the image", Toast.LENGTH_LONG).show();
            }
        }else {
            // The field must be repointed before the task starts, because downloadImage writes to
            // whichever file gifFile or jpgFile holds when it runs.
            if (fileExtension.equals("gif")){
                gifFile = new File(dir, "img" + System.currentTimeMillis() + "." + fileExtension);
            }else {
                jpgFile = new File(dir, "img" + System.currentTimeMillis() + "." + fileExtension);
            }
            // The download runs in the task's background thread; the scan and the message follow
            // when it ends.
            new DownloadSelctedIMG() {
                @Override
                protected void onDownloaded() {
                    Intent resultIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    if (fileExtension.equals("gif")){
                        resultIntent.setData(Uri.fromFile(gifFile));
                    }else {
                        resultIntent.setData(Uri.fromFile(jpgFile));
                    }
                    sendBroadcast(resultIntent);
                    Toast.makeText(ImageViewPager.this,"Downloaded to gallery",Toast.LENGTH_LONG).show();
                }
            }.execute();
        }
    }
    /**
     * Loads a new ad into the same InterstitialAd, so that if loading succeeds the next close,
     * back or download finds one ready.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                .build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Menu actions: share a text recommendation, open the store listing through a chooser, or
     * finish on the home arrow; any other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_name:
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, "My application name");
                String sAux = "\nLet me recommend you this application\n\n";
                sAux = sAux + "https://play.google.com/store/apps/details?id=" + "emoicons.com.christmasWishingCards&hl=en";
                i.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(i, "choose one"));
                return true;
            case R.id.action_rate:
                Intent rate = new Intent(Intent.ACTION_VIEW);
                rate.setData(Uri.parse("market://details?id=" + "emoicons.com.christmasWishingCards"));
                startActivity(Intent.createChooser(rate, "Select"));
                return true;
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    /**
     * Feeds every touch to the scale detector and reports the touch as consumed. The pager's touch
     * listener also calls this, which is how pinches on the pager reach the detector.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        this.mScaleGestureDetector.onTouchEvent(motionEvent);
        return true;
    }


    /**
     * Multiplies the running factor by each gesture step and then clamps it. For example, 8 × 1.5
     * = 12 becomes 10, and 0.2 × 0.25 = 0.05 becomes 0.1. The result scales the whole pager, not
     * one image.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            viewpager = findViewById(R.id.pager);
            mScaleFactor = mScaleFactor * scaleGestureDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));

            viewpager.setScaleX(mScaleFactor);
            viewpager.setScaleY(mScaleFactor);

            return true;
        }
    }
    /**
     * The task runs downloadImage in a background thread. Share and download each start a new one
     * and go on in its onDownloaded, which runs only when the image was saved.
     */
    public class DownloadSelctedIMG extends AsyncTask{
        String filePath = "";

        /**
         * Returns whether downloadImage saved the image.
         */
        protected Object doInBackground(Object[] params) {
            return downloadImage();
        }


        /**
         * Runs on the main thread once doInBackground returns. The cast holds because
         * doInBackground returns downloadImage's result, which is true or false and never null.
         */
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);
            if ((Boolean) obj) {
                onDownloaded();
            } else {
                Toast.makeText(ImageViewPager.this, "Could not save the image", Toast.LENGTH_LONG).show();
            }
            try {
                new File(this.filePath);
            } catch (Exception e) {
            }
        }


        /**
         * Empty hook that share and download override to act on the saved file on the main thread.
         */
        protected void onDownloaded() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected final Boolean downloadImage() {
            // Uses the 1-based pageNumber as the URL number. For example, pageNumber 3 with ext
            // "gif" gives picture + "3.gif", matching the URLs built in onCreate.
            String downloadUrl = getIntent().getExtras().getString("picture") + pageNumber + "." + fileExtension;

            URL downloadimgurl;
            int ch;
            // Allows the download to run on the calling thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                downloadimgurl = new URL(downloadUrl);
                // connect() opens one connection and openStream below opens another; the bytes
                // come from the stream.
                downloadimgurl.openConnection().connect();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(downloadimgurl.openStream());
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Copies one byte at a time into memory, so the whole image is held before the
                // file is opened and a failed read never creates the file.
                while ((ch = bufferedInputStream.read()) != -1) {
                    outputStream.write(ch);
                }
                FileOutputStream fileOutputStream;
                // The target follows the extension: gifFile for gif, jpgFile for anything else,
                // whatever the real image format is.
                if (fileExtension.equals("gif")){
                    fileOutputStream = new FileOutputStream(gifFile);
                }else {
                    fileOutputStream = new FileOutputStream(jpgFile);
                }
                fileOutputStream.write(outputStream.toByteArray());
                fileOutputStream.close();
                outputStream.flush();
                outputStream.close();
                bufferedInputStream.close();
                // true only after the file has been written and closed; a bad URL or any IO
                // failure falls through to false.
                return true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        private void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                new File(this.filePath);
            } catch (Exception e) {
            }
        }
    }
}

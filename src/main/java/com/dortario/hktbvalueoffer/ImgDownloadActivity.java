/*
 * Shows three images from fixed addresses one after another, taking each from the application's
 * shared weak-keyed bitmap cache when present and otherwise fetching it over HTTP on an AsyncTask.
 * Loading is a chain: loadBitmapImg handles one index and calls itself for the next on a cache
 * hit, while on a miss the task's onPostExecute continues the chain. Both paths raise counter,
 * which picks the view for a downloaded bitmap. The dialog opened in onCreate closes once the
 * third image is placed.
 */
package com.dortario.hktbvalueoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.WeakHashMap;

public class ImgDownloadActivity extends Activity {

    private static final String TAG = "MemoryCache";

    private WeakHashMap<String, Bitmap> mMemoryCache;                                               // Memory cache to return bitmap images from

    private ProgressDialog pDialog;                                                                 // progress bar displayed while waiting

    /**
     * Starts at 0 for each new activity, so a re-created screen counts from the first view again
     * even though the shared cache keeps its bitmaps.
     */
    private int counter = 0;                                                                        // count how many images have been retrieved
    /**
     * Fetched for index 0 in DownloadImage; the next two fields serve indices 1 and 2, matching
     * IMAGE_KEYS by position.
     */
    private String imageToDownload1 = "http://app03.skypost.hk/fileData/iphone/data/20130620/002/Monster-University-2013-HD-Wallpaper_20130620_L.jpg";
    private String imageToDownload2 = "http://hk.movies.yahoo.net/assets/movie/photo/201306/2415_DM2_S0300_P0020_0114_P5160R_re_1371190352.jpg";
    private String imageToDownload3 = "http://img.sharpdaily.com.hk/15/20130710/large/thumbs_v3108a.jpg";
    private ImageView image_view0;
    private ImageView image_view1;
    private ImageView image_view2;
    // The shared cache holds its keys weakly, so the keys are kept here for its entries to stay.
    private static final String[] IMAGE_KEYS = {"0", "1", "2"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_download);

        // get the shared memory cache
        mMemoryCache = GlobalResources.getInstance().getResourceMemoryCache();

        image_view0  =  (ImageView)this.findViewById(R.id.imageView1);
        image_view1  =  (ImageView)this.findViewById(R.id.imageView2);
        image_view2  =  (ImageView)this.findViewById(R.id.imageView3);

        //Create pDialog to prompt user while loading
        pDialog = ProgressDialog.show(this , getResources().getString(R.string.loading), "Work in progress..", true);

        // Only index 0 is requested here; each later index starts after the previous image is
        // placed, so at most one download runs at a time.
        loadBitmapImg(0 , image_view0);

    }

    /**
     * index must be 0, 1 or 2; any other value reads past IMAGE_KEYS and throws.
     */
    public void loadBitmapImg(Integer index, ImageView imageView) {

        String imageKey = IMAGE_KEYS[index];
        System.out.println ("ImageKey: " + imageKey);
        Bitmap bitmap = getBitmapFromMemCache(imageKey);

        if (bitmap != null){

            imageView.setImageBitmap(bitmap);
            System.out.println("Image exists!");
            counter++;

            // On a hit the next index is handled at once on the UI thread, so with all three
            // cached the dialog is dismissed before onCreate returns.
            if (index == 0)
                loadBitmapImg(1, image_view1);
            else if (index == 1)
                loadBitmapImg(2, image_view2);
            else if(index == 2)
                pDialog.dismiss();

        }
        else{

            DownloadImageTask dit =  new DownloadImageTask();
            dit.execute(index);
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        // The first bitmap stored under a key is kept; later ones for that key are dropped.
        if (getBitmapFromMemCache(key) == null)
        {
            System.out.println("Add Image to Cache!");
            // A null bitmap from a failed download is stored too, but it reads back as null, so
            // the next load of that key downloads again.
            mMemoryCache.put(key, bitmap);
            System.out.println(mMemoryCache.get(key));

        }
    }

    public Bitmap getBitmapFromMemCache(String key)
    {
        return key != null ? mMemoryCache.get(key) : null;
    }

    private Bitmap DownloadImage(Integer number){

        Bitmap bitmap = null;
        InputStream in = null;

        try {

            if(number == 0)
                in = OpenHttpConnection(imageToDownload1);
            else if(number == 1)
                in = OpenHttpConnection(imageToDownload2);
            else if(number == 2)
                in = OpenHttpConnection(imageToDownload3);

            bitmap = BitmapFactory.decodeStream(in);
            if (in != null)
                in.close();

        } catch (IOException e1) {
            // The error is only printed and null is returned; onPostExecute then sets null,
            // leaving that view blank.
            e1.printStackTrace();
        }

        return bitmap;
    }

    private InputStream OpenHttpConnection(String urlString) throws IOException{

        InputStream in = null;
        int response = -1;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try{

            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            // Any status other than 200 gives a null stream instead of an exception.
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception e){
            // Every failure while configuring or connecting surfaces as this IOException, which
            // DownloadImage catches.
            throw new IOException("Error connecting");
        }

        return in;
    }

    @Override
    protected void onDestroy() {
        // The dialog's window goes with the activity; a dismiss from a download that ends later
        // would then throw.
        pDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.img_download, menu);
        return true;
    }

    private class DownloadImageTask extends AsyncTask<Integer, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(Integer... number) {

            Bitmap bitmap = null;

            try
            {
                // Runs off the UI thread; the cache and counter written here are read on the UI
                // thread by onPostExecute and loadBitmapImg.
                bitmap = DownloadImage(number[0]);
                addBitmapToMemoryCache(IMAGE_KEYS[number[0]], bitmap);

                // onPostExecute uses counter, not the requested index, to pick the view: 1 is the
                // first view, 2 the second, 3 the third. Cache hits count in loadBitmapImg.
                counter++;
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap Result) {

            // With an empty cache, index 0 downloads, counter becomes 1 and the first view is set,
            // then index 1 starts, ending at 2 and then 3. If index 0 was cached, counter is
            // already 1, so index 1's download raises it to 2 and the second view is chosen.
            if (counter == 1){
                image_view0.setImageBitmap(Result);
                loadBitmapImg(1, image_view1);
            }
            else if (counter == 2){
                image_view1.setImageBitmap(Result);
                loadBitmapImg(2, image_view2);
            }
            else if (counter == 3){
                image_view2.setImageBitmap(Result);
                // Ends the chain; no further load is started.
                pDialog.dismiss();
            }


        }
    }

}

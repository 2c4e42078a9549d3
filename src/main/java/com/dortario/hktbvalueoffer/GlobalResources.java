package com.dortario.hktbvalueoffer;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.WeakHashMap;

/**
 * Application subclass that holds process-wide image caches in static fields. The instance is
 * published in onCreate, and each cache is created only when its getter is first called.
 */
public class GlobalResources extends Application
{

    private static GlobalResources instance = null;                                                 // create instance for global resources
    private static WeakHashMap<String, Bitmap> mMemoryCache = null;                                 // create memory cache for reading images
    private static LruCache<String, Bitmap> imageCache = null;                                      // create resource image cache
    private static LruCache<String, Bitmap> mainImageCache = null;
    private static LruCache<String, Bitmap> categoryListImageCache = null;
    private static LruCache<String, Bitmap> brandListImageCache = null;
    private static LruCache<String, Bitmap> couponImageCache = null;
    private static LruCache<String, Bitmap> cardbagListImageCache = null;
    private static LruCache<String, Bitmap> streamListImageCache = null;
    private static LruCache<String, Bitmap> searchListImageCache = null;
    private static LruCache<String, Bitmap> couponAddressImageCache = null;
    private static LruCache<String, Bitmap> addressListImageCache = null;

    /**
     * Getter for the global resources instance
     */
    public static GlobalResources getInstance()
    {
        // Throws IllegalStateException if called before onCreate has run, so it never returns
        // null.
        checkInstance();
        return instance;
    }

    public WeakHashMap<String, Bitmap> getResourceMemoryCache()
    {
        // Created once and then reused by every caller. Entries leave a WeakHashMap once their
        // String key is no longer strongly referenced elsewhere, so a lookup can miss even after a
        // put.
        if (mMemoryCache == null)
        {
            // Creation is refused until the Application exists; after that the null test skips
            // this check.
            checkInstance();
            mMemoryCache = new WeakHashMap<String, Bitmap>();
        }
        return mMemoryCache;
    }

    public LruCache<String, Bitmap> getResourceImageCache() {

        // The same lazy pattern and sizing repeat in every getter below; each cache is sized and
        // filled independently of the others.
        if (imageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            // This value is passed unchanged to LruCache as its maxSize, in kilobytes.
            imageCache = new BitmapLruCache(cacheSize);
        }

        return imageCache;
    }

    public LruCache<String, Bitmap> getResourceMainImageCache() {

        if (mainImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            mainImageCache = new BitmapLruCache(cacheSize);
        }

        return mainImageCache;
    }

    public LruCache<String, Bitmap> getResourceCategoryListImageCache() {

        if (categoryListImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            categoryListImageCache = new BitmapLruCache(cacheSize);
        }

        return categoryListImageCache;
    }

    public LruCache<String, Bitmap> getResourceBrandListImageCache() {

        if (brandListImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            brandListImageCache = new BitmapLruCache(cacheSize);
        }

        return brandListImageCache;
    }

    public LruCache<String, Bitmap> getResourceCouponAddressImageCache() {

        if (couponAddressImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            couponAddressImageCache = new BitmapLruCache(cacheSize);
        }

        return couponAddressImageCache;
    }

    public LruCache<String, Bitmap> getResourceCardbagListImageCache() {

        if (cardbagListImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            cardbagListImageCache = new BitmapLruCache(cacheSize);
        }

        return cardbagListImageCache;
    }

    public LruCache<String, Bitmap> getResourceStreamListImageCache() {

        if (streamListImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            streamListImageCache = new BitmapLruCache(cacheSize);
        }

        return streamListImageCache;
    }

    public LruCache<String, Bitmap> getResourceSearchListImageCache() {

        if (searchListImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            searchListImageCache = new BitmapLruCache(cacheSize);
        }

        return searchListImageCache;
    }

    public LruCache<String, Bitmap> getResourceCouponImageCache() {

        if (couponImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            couponImageCache = new BitmapLruCache(cacheSize);
        }

        return couponImageCache;
    }

    public LruCache<String, Bitmap> getResourceAddressListImageCache() {
        if (addressListImageCache == null) {

            checkInstance();

            // Maximum heap size of this process in kilobytes
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Use an eighth of the available memory for the cache
            final int cacheSize = memClass / 8;

            addressListImageCache = new BitmapLruCache(cacheSize);
        }

        return addressListImageCache;
    }

    /**
     * Counts each bitmap by its size in kilobytes, the unit of the maxSize that the getters compute.
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap>
    {
        BitmapLruCache(int maxSize)
        {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap)
        {
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    }

    /**
     * Guard shared by getInstance and every cache getter.
     */
    private static void checkInstance()
    {
        if (instance == null)
            throw new IllegalStateException("Application not created yet!");
    }

    /**
     * Initializer for the global resources instance
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every getter throws until this assignment has run.
        instance = this;
    }

}

package com.belrito.android.common.contacts.avatars;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Stack;

/**
 * Shows contact avatars from an in-memory LRU cache and loads missing ones on one background
 * thread through the subclass's getBitmap. displayImage shows a cached bitmap, or else the default
 * image, and queues the key. Requests sit on a stack, so the newest is loaded first, and an older
 * pending request for the same view is dropped. The loader posts each result to the view's
 * Activity on the UI thread, exits when the stack is empty, and is replaced on the next request.
 */
public abstract class AvatarManager {
    final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
    /**
     * Both values are in kilobytes, matching sizeOf: with a 64 MB heap maxMemory is 65536 and the
     * cache holds 4096 KB, about 113 avatars of 96x96 pixels at 36 KB each.
     */
    final int cacheSize = maxMemory / 16;

    private LruCache<String, Bitmap> imageMap = new LruCache<String, Bitmap>(cacheSize){

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Counts four bytes per pixel and divides by 1024 so the unit matches cacheSize.
            return bitmap.getHeight() * bitmap.getWidth() * 4 / 1024;
        }
    };
    private ImageQueue imageQueue = new ImageQueue();
    private ImageQueueManager queueManager = new ImageQueueManager();
    private Thread imageLoaderThread = new Thread(queueManager, "imageLoaderThread");
    // Guarded by imageQueue.contactImages; false once the loader has found the queue empty.
    private boolean loaderRunning = false;

    public void displayImage(String key, ImageView imageView){
        if (imageMap.get(key) != null){
            imageView.setImageBitmap(imageMap.get(key));
        }
        else {
            queueImage(key, imageView);
            imageView.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
    }

    public void removeAvatar(String key){
        imageMap.remove(key);
    }

    private void queueImage(String tn, ImageView imageView) {
        imageQueue.clean(imageView);
        ContactImage contactImage = new ContactImage(tn, imageView);
        synchronized (imageQueue.contactImages) {
            imageQueue.contactImages.push(contactImage);
            imageQueue.contactImages.notifyAll();

            // The loader exits once the queue drains (it may still be winding down), and a
            // Thread cannot restart, so a new one is made.
            if (imageLoaderThread == null || imageLoaderThread.getState() == Thread.State.TERMINATED || !loaderRunning){
                imageLoaderThread = new Thread(queueManager,"imageLoaderThread");
                imageLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
            }
            // Only a freshly made thread is started; a loader that is still running will pop the
            // request just pushed.
            if(imageLoaderThread.getState() == Thread.State.NEW) {
                loaderRunning = true;
                imageLoaderThread.start();
            }
        }
    }

    protected abstract Bitmap getBitmap(String key);

    private class ImageQueueManager implements Runnable {


        @Override
        public void run() {
            while (true) {
                ContactImage imageToLoad;
                synchronized (imageQueue.contactImages) {
                    if (imageQueue.contactImages.isEmpty()) {
                        loaderRunning = false;
                        return;
                    }
                    imageToLoad = imageQueue.contactImages.pop();
                }

                Bitmap bmp = getBitmap(imageToLoad.key);

                // A null result is not cached, so the next displayImage for that key queues it
                // again, while the displayer shows the default image.
                if (bmp != null) {
                    imageMap.put(imageToLoad.key, bmp);
                }

                // only show the bitmap if the view still belongs to the same key
                Object tag = imageToLoad.badge.getTag();
                if(tag != null && ((String)tag).equals(imageToLoad.key)) {
                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.badge);
                    // For the result to reach the screen, the view's tag must be its String key
                    // and its context must be an Activity.
                    Activity activity = (Activity) imageToLoad.badge.getContext();
                    activity.runOnUiThread(bmpDisplayer);
                }
            }
        }
    }

    private class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageView badge;

        public BitmapDisplayer(Bitmap bmp, ImageView badgeView) {
            bitmap = bmp;
            badge = badgeView;
        }

        public void run() {
            if (bitmap != null)
                badge.setImageBitmap(bitmap);
            else
                badge.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
    }

    private class ImageQueue {
        private Stack<ContactImage> contactImages = new Stack<ContactImage>();

        public void clean(ImageView view) {
            synchronized (contactImages) {
                // j advances only when nothing is removed, because a removal shifts the next
                // element into slot j.
                for (int j = 0; j < contactImages.size();) {
                    if (contactImages.get(j).badge == view)
                        contactImages.remove(j);
                    else
                        j++;
                }
            }
        }
    }

    private class ContactImage {
        public String key;
        public ImageView badge;

        public ContactImage(String tn, ImageView badge) {
            this.key = tn;
            this.badge = badge;
        }
    }
}

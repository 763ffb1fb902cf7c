package com.jalrarex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Image loading over Universal-Image-Loader ("http://", "file://", "drawable://<id>" URIs), plus
 * a cache of single images as files in a local directory.
 */
public class ImageLocal {

    public interface LoadingListener {
        void onLoadingComplete(Bitmap bitmap);
    }

    public interface GybsImageLoadingListener {
        void onLoadingStarted(View view);

        void onLoadingFailed(View view);

        void onLoadingCancelled(View view);

        void onLoadingComplete(View view);
    }

    private static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * The application normally sets the loader up; until then a default setup is used.
     */
    private static ImageLoader getLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    public static void LoadImage(String uri, ImageView imageView) {
        getLoader(imageView.getContext()).displayImage(uri, imageView, options);
    }

    public static void loadImage(String uri, ImageView imageView, final GybsImageLoadingListener listener) {
        getLoader(imageView.getContext()).displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                listener.onLoadingFailed(view);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(view);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(view);
            }
        });
    }

    /**
     * Gives the bitmap kept as fileName in the context's files directory; without such a file it
     * downloads url, keeps it there as JPEG and then gives it.
     */
    public static void LoadImage(Context context, String fileName, String url, final LoadingListener listener) {
        final File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                listener.onLoadingComplete(bitmap);
                return;
            }
        }
        getLoader(context).loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (Exception e) {
                    LogUtil.e("ImageLocal", "save " + file + " err: " + e);
                }
                listener.onLoadingComplete(loadedImage);
            }
        });
    }

    public static String getCacheFullPath(String dir, String fileName) {
        return new File(dir, fileName).getAbsolutePath();
    }

    public static void onDeleteFile(String dir, String fileName) {
        new File(dir, fileName).delete();
    }

    /**
     * No size variants of the server's pictures are known, so both sizes use the URL as it is.
     */
    public static String getSmallImagePath(String url) {
        return url;
    }

    public static String getBigImagePath(String url) {
        return url;
    }
}

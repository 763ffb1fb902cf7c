/*
 * Groups the picture steps around an upload. It offers a popup for choosing camera, album or
 * cancel, a fixed camera file path, JPEG saving, a multipart upload whose listener receives the
 * server's url, and bitmap release. The helpers keep no state between calls and depend on no call
 * order. Every result comes back through OnSelectTypeListener or OnImageBackListener rather than
 * as a return value.
 */
package com.jalrarex.master.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrarex.common.Constant;
import com.jalrarex.master.R;
import com.jalrarex.master.storage.PartsImageResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: the camera/album choice popup, the camera's target file, saving a bitmap,
 * uploading a picture to C.php.mst_uploadicon and freeing bitmaps.
 */
public class PhotoUtil {

    /**
     * Created lazily by getInstance. The object has no fields, so any two instances behave alike.
     */
    private static PhotoUtil instance;

    public static PhotoUtil getInstance() {
        if (instance == null) {
            instance = new PhotoUtil();
        }
        return instance;
    }

    /**
     * Shows the choice popup at the bottom of the anchor's window. Each choice closes the popup
     * and then calls the listener; a tap outside the choices or back closes it without a call.
     */
    public void showSelectPhotoPop(Activity activity, View anchor, final OnSelectTypeListener listener) {
        View view = View.inflate(activity, R.layout.pop_showavator, null);
        // The true focusable flag lets the popup take key events, so back closes it.
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // ColorDrawable(0) is fully transparent. PopupWindow needs some background for outside
        // taps to close it on older platform versions.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        view.findViewById(R.id.layout_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is dismissed before the listener runs, so the PopupWindow the
                // listener receives is already closed.
                window.dismiss();
                listener.onSelectCamera(window);
            }
        });
        view.findViewById(R.id.layout_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                listener.onSelectAlbum(window);
            }
        });
        view.findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                listener.onSelectCancel(window);
            }
        });
        // The anchor supplies only the window token. BOTTOM with zero offsets places the popup
        // against the bottom edge of that window.
        window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Path for the camera to write its picture to: Constant.MyAvatarDir + prefix + ".jpg". The
     * folder is created if needed. The same prefix gives the same file, so a new shot replaces
     * the old one.
     */
    public String getCameraFilePath(String prefix) {
        File dir = new File(Constant.MyAvatarDir);
        if (!dir.exists()) {
            // The result of mkdirs is not checked, so the path is returned even when the folder
            // could not be made.
            dir.mkdirs();
        }
        return new File(dir, prefix + ".jpg").getAbsolutePath();
    }

    /**
     * Writes the bitmap as a JPEG to dir + name, creating the folder if needed. With isDelete an
     * existing file of that name is removed first. The bitmap stays usable.
     */
    public static void saveBitmap(String dir, String name, Bitmap bitmap, boolean isDelete) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        // Without isDelete the file is still replaced, because FileOutputStream opens it
        // truncated.
        if (isDelete && file.exists()) {
            file.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality. A failed write is only logged, so the
            // caller cannot tell that the file is missing or partial.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // out is still null here if the stream could not be opened, so it is closed only when
            // it exists.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the file as multipart "data" (named fileName) with "type" to C.php.mst_uploadicon.
     * The reply is a PartsImageResult; ret 0 passes data.url to onSuccess. Any other ret, a reply
     * that does not parse, a network failure or a missing file ends in onFailure.
     */
    public void uploadImage(File file, String fileName, String type, final OnImageBackListener listener) {
        RequestParams params = new RequestParams();
        // "type" goes as a plain form field next to the file part.
        params.put("type", type);
        try {
            // The stream is opened before any request is made, so a missing file calls onFailure
            // at once. The HTTP client reads the stream later, while it sends the body.
            params.put("data", new FileInputStream(file), fileName);
        } catch (FileNotFoundException e) {
            listener.onFailure(e, e.getMessage());
            return;
        }
        RequestClient.request(Constant.REQUEST_POST, C.php.mst_uploadicon, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    // For example, {"ret":0,"data":{"url":"u"}} calls onSuccess("u"). {"ret":2}
                    // leaves the try block and ends in onFailure(null, content).
                    PartsImageResult result = new Gson().fromJson(content, PartsImageResult.class);
                    if (result.ret == 0) {
                        listener.onSuccess(result.data.url);
                        return;
                    }
                } catch (JsonSyntaxException e) {
                    listener.onFailure(e, content);
                    return;
                }
                // Reached only for a reply that parsed but carries a non-zero ret. The null error
                // marks it as a server refusal rather than a thrown failure.
                listener.onFailure(null, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                listener.onFailure(error, content);
            }
        });
    }

    /**
     * Frees the bitmap's pixels; null or an already recycled bitmap is skipped.
     */
    public void recycle(Bitmap bitmap) {
        // The isRecycled check keeps a bitmap from being recycled twice. After this call the
        // bitmap must not be drawn.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Each method is called once per choice, with the popup already dismissed.
     */
    public interface OnSelectTypeListener {
        void onSelectCamera(PopupWindow window);

        void onSelectAlbum(PopupWindow window);

        void onSelectCancel(PopupWindow window);
    }

    public interface OnImageBackListener {
        /**
         * @param path the stored picture's url from the reply
         */
        void onSuccess(String path);

        /**
         * error is null when the server answered with a non-zero ret. content is the raw reply, or
         * the exception message when the file was missing.
         */
        void onFailure(Throwable error, String content);
    }
}

/*
 * Loads an image from a URL or asset path into an ImageView with Glide, fitted to the center and
 * optionally with a placeholder drawable. Every overload ends in the three-argument load, which
 * logs and returns on a null view, a missing context or an empty URL, and logs any exception
 * instead of throwing.
 */
package za.co.melrilor.sos.tools;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import za.co.melrilor.sos.R;

public class ImageHelper {
    private static final String TAG = ImageHelper.class.getSimpleName();

    public static void load(String url, ImageView imageView){
        ImageHelper.load(url, imageView, R.drawable.img_badge_loading);
    }

    public static void loadWithoutPlaceholder(String url, ImageView imageView){
        // A placeholder of 0 means none, since the three-argument load applies one only when it is
        // greater than 0.
        ImageHelper.load(url, imageView, 0);
    }

    public static void load(Uri uri, ImageView imageView){
        // A null Uri becomes "", which the three-argument load rejects with a log entry.
        ImageHelper.load(uri==null? "":uri.toString(), imageView);
    }

    public static void load(String url, ImageView imageView, int placeholder){
        try {
            if (imageView == null) {
                Logger.e(TAG, "loadImage needs a valid view.");
                return;
            }

            if (imageView.getContext() == null) {
                Logger.e(TAG, "loadImage needs a valid context.");
                return;
            }

            if (TextUtils.isEmpty(url)) {
                Logger.e(TAG, "loadImage needs a valid url string.");
                return;
            }

            RequestOptions placeholderOpts = new RequestOptions().fitCenter();

            if (url.startsWith("assets://")) {
                Uri uri = Uri.parse(url.replace("assets://", "file:///android_asset/"));

                Glide.with(imageView.getContext())
                        .load(uri)
                        .apply(placeholderOpts)
                        .into(imageView);
            } else {
                if (placeholder > 0) {
                    Glide.with(imageView.getContext())
                            .load(url)
                            .apply(new RequestOptions().fitCenter().placeholder(placeholder))
                            .into(imageView);
                } else {
                    Glide.with(imageView.getContext())
                            .load(url)
                            .apply(placeholderOpts)
                            .into(imageView);
                }
            }
        }catch (Exception e){
            Logger.e(TAG, "loadImage error: "+e.getMessage());
        }
    }
}

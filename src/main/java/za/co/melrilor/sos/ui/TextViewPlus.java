package za.co.melrilor.sos.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import za.co.melrilor.sos.tools.Logger;

/**
 * A TextView that can take its font from a file in the assets, e.g. "fonts/gothic.ttf".
 */
public class TextViewPlus extends AppCompatTextView {
    private static final String TAG = "TextViewPlus";

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A font that cannot be loaded is logged and the current typeface is kept.
     *
     * @return true when the font was applied
     */
    public boolean setCustomFont(Context context, String assetPath) {
        try {
            // createFromAsset throws a RuntimeException for a missing or unreadable file, which is
            // why every exception is caught. A new Typeface is read on each call.
            setTypeface(Typeface.createFromAsset(context.getAssets(), assetPath));
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "Could not get typeface: " + assetPath, e);
            return false;
        }
    }
}

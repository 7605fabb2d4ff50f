/*
 * An image view that sends every setImageBitmap call through Favorites.getRoundedCornerImage, so
 * callers pass the plain bitmap.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the bitmaps it is given with rounded corners.
 */
public class RoundedImageView extends AppCompatImageView {
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(Favorites.getRoundedCornerImage(bm));
    }
}

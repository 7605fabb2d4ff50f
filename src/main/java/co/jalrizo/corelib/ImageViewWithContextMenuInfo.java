package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image whose context menu info names the view itself, so a menu item knows its slot.
 */
public class ImageViewWithContextMenuInfo extends AppCompatImageView {
    public ImageViewWithContextMenuInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return new ImageViewContextMenuInfo(this);
    }

    public static class ImageViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final View targetView;

        public ImageViewContextMenuInfo(View targetView) {
            this.targetView = targetView;
        }
    }
}

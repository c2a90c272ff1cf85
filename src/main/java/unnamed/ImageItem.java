package unnamed;

import TALRODEX.NAM_Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A non-focusable item that draws an image, either whole or cropped to the clip rectangle.
 */
public final class ImageItem extends UiItem {

    /**
     * image to be placed
     */
    public Image image;

    /**
     * clipping top-bottom & left-right
     */
    public int clipLeft, clipRight, clipTop, clipBottom;

    /**
     * vertical offset of the image within its rows
     */
    public int offsetY;

    /**
     * fitted flag, stored as given
     */
    public boolean fitted;

    /**
     * true if we should clip the image
     */
    public boolean clipped;

    public ImageItem(Image image, boolean fitted) {
        active = false;
        type = 13;

        setImage(image, fitted);
    }

    private void setImage(Image image, boolean fitted) {
        this.fitted = fitted;
        clipped = false;

        // remember the old size
        int oldWidth = width;
        int oldHeight = height;

        // new image
        this.image = image;

        // layout
        if (this.image == null) {
            height = NAM_Midlet.DEF_FONT.getHeight() + padding;
            width = 2;
            // The item keeps one text row of space even with no image.
            enabled = false; // nothing to show without an image

            // inform the parent that we changed our layout
            if (owner != null) {
                if ((oldWidth != width) || (oldHeight != height))
                    owner.dirty = true;
            }

            return;
        }

        // The height is a whole number of font rows with one extra row. With a 12px font, a 26px
        // image gives 3 rows and offsetY 1, and a 24px image gives 3 rows and offsetY 6.
        height = (image.getHeight() / NAM_Midlet.DEF_FONT.getHeight()) + 1;
        offsetY = (image.getHeight() % NAM_Midlet.DEF_FONT.getHeight());
        if (offsetY == 0) {
            offsetY = NAM_Midlet.DEF_FONT.getHeight();
        }
        offsetY >>= 1;
        height = (height * NAM_Midlet.DEF_FONT.getHeight()) + padding;
        width = image.getWidth();

        // inform the parent that we changed our layout
        if (owner != null) {
            if ((oldWidth != width) || (oldHeight != height))
                owner.dirty = true;
        }
    }

    public final void paint(Graphics g, int y, int x) {
        if (!clipped) {
            g.drawImage(image, x, y + offsetY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setClip(x, y + offsetY, clipRight - clipLeft, clipBottom - clipTop);
            // The image is shifted so that (clipLeft, clipTop) lands at the item's origin inside
            // the clip.
            g.drawImage(image, x - clipLeft, y - clipTop + offsetY, Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the whole canvas so later painting is not confined to the image.
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }
}

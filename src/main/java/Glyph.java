import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image wrapper with a transform and optional source sub-rect.
 * Used for font glyphs cut out of a shared image.
 */
public final class Glyph {

    private Image image;
    private int transform = 0;
    private int srcX;
    private int srcY;

    /**
     * Stored as short, so dimensions are truncated to 16 bits.
     */
    public short width;
    public short height;

    public Glyph(byte[] data) {

        loadImage(data);
    }

    public Glyph(int assetId) {

        loadImage(PakArchive.getEntry(assetId));
    }

    public Glyph(String name) {

        loadImage(PakArchive.loadByName(name));
    }

    /**
     * Transform alias: shares Image with base but keeps an independent
     * transform. Avoids re-creating image for flipped/rotated variants.
     */
    public Glyph(Glyph base, int transform) {

        this.image = base.image;
        this.transform = transform;
        this.srcX = base.srcX;
        this.srcY = base.srcY;
        // Copied so a transformed crop still draws only its sub-rect.
        needsRegion = base.needsRegion;

        // Sprite transform values 4 to 7 are the ones that rotate by 90 or 270 degrees.
        if (transform >= 4) { // transform swaps width and height

            this.width = base.height;
            this.height = base.width;

        } else { // same width and height

            this.width = base.width;
            this.height = base.height;
        }
    }

    private void loadImage(byte[] data) {

        try {
            // Image.createImage throws on bytes that are not a decodable image. The exception
            // propagates to the caller.
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
        } catch (Exception err) {
            throw err;
        }
    }

    /**
     * Region-crop alias: shares the base Image. needsRegion flips to
     * true if (x,y,w,h) doesn't cover the whole image.
     */
    public Glyph(Glyph base, int x, int y, int w, int h) {

        this.width = (short) w;
        this.height = (short) h;
        image = base.image;
        srcX = x;
        srcY = y;

        // A crop at (0,0) the size of the whole image keeps the faster drawImage path.
        if (srcX != 0 || srcY != 0 || width != base.width
                || height != base.height) {

            needsRegion = true;
        }
    }

    /**
     * True when only a sub-region of the image is drawn, so drawRegion
     * must be used instead of drawImage.
     */
    private boolean needsRegion;

    /**
     * Draws with transform at {@code (x, y)} using anchor flags.
     * Fast path when no region / transform. Transforms 4 and above swap w/h.
     */
    public final void drawTransformed(Graphics g, int x, int y, int anchor) {

        if (!needsRegion && transform == 0) {
            g.drawImage(image, x, y, anchor);
        } else if (transform >= 4) {// transform swaps height and width
            // drawRegion takes the source size before the transform, so the swapped width and
            // height are swapped back.
            g.drawRegion(image, srcX, srcY, height, width, transform, x, y, anchor);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /**
     * Draws at {@code (x, y)} with a top-left anchor.
     */
    public final void draw(Graphics g, int x, int y) {

        if (!needsRegion && transform == 0) {
            // MIDP treats anchor 0 as TOP | LEFT.
            g.drawImage(image, x, y, 0);
        } else if (transform >= 4) {// transform swaps height and width
            g.drawRegion(image, srcX, srcY, height, width, transform, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}

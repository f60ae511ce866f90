/*
 * Cuts an image into a grid of equal frames, records the top-left pixel of each frame, and
 * animates by moving a cursor through a sequence of frame indices. initTiles fills the coordinate
 * arrays and an identity sequence 0..n-1; setSequence replaces that sequence, and nextFrame and
 * setFrame move the cursor within it. paint draws the frame the cursor points at, at the sprite's
 * position. collidesWith tests for overlap between the rectangles set by position, offset and
 * bounds. A sprite built with no arguments has no image, so paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledSprite {

    public Image image;

    private short frameCount;
    /**
     * frameXs[f] and frameYs[f] give the top-left pixel of frame f within the image.
     */
    private short[] frameXs;
    private short[] frameYs;

    private short[] defaultSequence;
    /**
     * Holds frame indices; frameCursor indexes this array, not the frame arrays.
     */
    public short[] frameSequence;
    public short frameCursor;
    private short sequenceLength;

    public short frameWidth;
    public short frameHeight;

    public short x;
    public short y;
    /**
     * Private and only ever zeroed, so paint treats x and y as the top-left corner.
     */
    private short originX;
    private short originY;

    /**
     * The collision box is offset from x and y by these values; only collidesWith reads it.
     */
    public short offsetX;
    public short offsetY;
    public short boundWidth;
    public short boundHeight;

    public TiledSprite(Image image, int frameWidth, int frameHeight) {
        // A limit of 0 makes initTiles use every whole tile in the image.
        this.initTiles(image, 0, 0, frameWidth, frameHeight, 0);
    }

    public TiledSprite() {
        this.reset();
    }

    private void initTiles(final Image img, int x, int y, int width, int height, int lim) {
        // On invalid input the sprite is left untouched; image stays null, so paint draws nothing.
        if (x < 0 || y < 0 || lim < 0 || width <= 0 || height <= 0 || img == null)
            return;

        this.reset();
        this.image = img;

        this.frameWidth = (short) width;
        this.frameHeight = (short) height;

        if (lim == 0) {
            // Count total tiles available in image
            int imageWidth = img.getWidth();
            int imageHeight = img.getHeight();

            // Counts tiles row by row, with the first row starting at x and later rows at 0;
            // partial tiles at the edges are skipped. For a 100x40 image and 32x16 frames this
            // gives 3 per row and 2 rows, so 6.
            for (int yy = y; yy + height <= imageHeight; yy += height) {
                for (int xx = yy == y ? x : 0; xx + width <= imageWidth; xx += width)
                    ++lim;
            }
        }

        // Set total tile number
        this.frameCount = (short) lim;

        // Setup arrays
        if (this.frameXs == null || this.frameXs.length < this.frameCount) {
            this.frameXs = new short[this.frameCount];
            this.frameYs = new short[this.frameCount];
            this.defaultSequence = new short[this.frameCount];
        }

        // Shared by reference, so setSequence(null) can return to it later.
        this.frameSequence = this.defaultSequence;
        this.sequenceLength = this.frameCount;

        // Gather all frame coords
        int imageWidth = img.getWidth();
        int imageHeight = img.getHeight();

        int frame = 0;

        // The frame < lim check stops early when the caller's limit is smaller than the grid.
        for (int yy = y; yy + height <= imageHeight && frame < lim; yy += height) {
            for (int xx = yy == y ? x : 0; xx + width <= imageWidth && frame < lim; xx += width) {
                this.frameXs[frame] = (short) xx;
                this.frameYs[frame] = (short) yy;
                // The post-increment stores the current index before moving on to the next frame.
                this.defaultSequence[frame] = (short) frame++;
            }
        }

        // The collision box defaults to the frame size; reset has already zeroed the offsets.
        this.boundWidth = this.frameWidth;
        this.boundHeight = this.frameHeight;
    }

    private void reset() {
        this.image = null;
        this.frameSequence = null;
        this.frameCount = 0;
        this.frameCursor = 0;
        this.sequenceLength = 0;

        this.originX = this.originY = 0;
        this.x = this.y = 0;
        this.offsetX = this.offsetY = 0;
    }

    public final void nextFrame() {
        if (this.frameSequence == null)
            return;

        // Wraps around: with a sequence of length 4, a cursor at 3 goes back to 0.
        if (++this.frameCursor >= this.sequenceLength)
            this.frameCursor = 0;
    }

    /**
     * Values are narrowed to short and copied into a new array, so later changes to seq are not
     * seen.
     */
    public final void setSequence(final int[] seq) {
        if (seq == null) {
            this.frameSequence = this.defaultSequence;
            this.sequenceLength = this.frameCount;
        } else {
            this.frameSequence = new short[seq.length];

            for (int i = 0; i < this.frameSequence.length; ++i)
                this.frameSequence[i] = (short) seq[i];

            this.sequenceLength = (short) this.frameSequence.length;
        }

        this.frameCursor = 0;
    }

    public final void setSequence(final short[] seq) {
        if (seq == null) {
            this.frameSequence = this.defaultSequence;
            this.sequenceLength = this.frameCount;
        } else {
            // Unlike the int overload, this stores the caller's array itself, so later changes to
            // it show up in the animation.
            this.frameSequence = seq;
            this.sequenceLength = (short) this.frameSequence.length;
        }

        this.frameCursor = 0;
    }

    public final void setFrame(int frameIdx) {
        // An index at or past the sequence length is ignored, and the cursor stays where it was.
        if (frameIdx >= this.sequenceLength)
            return;

        this.frameCursor = (short) frameIdx;
    }

    public final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    public final void setBounds(int offsetX, int offsetY, int boundWidth, int boundHeight) {
        this.offsetX = (short) offsetX;
        this.offsetY = (short) offsetY;

        this.boundWidth = (short) boundWidth;
        this.boundHeight = (short) boundHeight;
    }

    /**
     * Both axes must overlap, and spans are half-open: with this box covering x from 0 to 10, a
     * box whose left edge is 10 does not collide, but one whose left edge is 9 does.
     */
    public final boolean collidesWith(final TiledSprite other) {
        final int spriteLeftX = this.x + this.offsetX;
        final int spriteTopY = this.y + this.offsetY;
        final int spriteRightX = spriteLeftX + this.boundWidth;
        final int spriteBottomY = spriteTopY + this.boundHeight;

        final int otherLeftX = other.x + other.offsetX;
        final int otherTopY = other.y + other.offsetY;
        final int otherRightX = otherLeftX + other.boundWidth;
        final int otherBottomY = otherTopY + other.boundHeight;

        return ((otherLeftX >= spriteLeftX && otherLeftX < spriteRightX)
                || (otherRightX > spriteLeftX && otherRightX < spriteRightX)
                || (otherLeftX < spriteLeftX && otherRightX >= spriteRightX))
                && ((otherTopY >= spriteTopY && otherTopY < spriteBottomY)
                || (otherBottomY > spriteTopY && otherBottomY < spriteBottomY)
                || (otherTopY < spriteTopY && otherBottomY >= spriteBottomY));
    }

    public final void paint(final Graphics g) {
        if (this.image == null)
            return;

        // The clip is saved here and restored after drawing, so the caller's clip is the same
        // afterwards.
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipW = g.getClipWidth();
        final int oldClipH = g.getClipHeight();

        short frameIdx = this.frameSequence[this.frameCursor];

        // A sequence entry with no matching frame, such as 7 when there are 6 frames, draws
        // nothing.
        if (frameIdx >= this.frameCount)
            return;

        final int x = this.x - this.originX;
        final int y = this.y - this.originY;

        // Transform 0 draws the region unrotated, and an anchor of 0 is treated as top-left.
        g.drawRegion(this.image, this.frameXs[frameIdx], this.frameYs[frameIdx], this.frameWidth, this.frameHeight, 0, x, y, 0);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
}

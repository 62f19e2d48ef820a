/*
 * Provides overlay drawing shared through one lazily created instance: a path-keyed image cache,
 * soft-key images and labels in the bottom corners, decorative panels and frames, a centred
 * message dialog and a scrolling broadcast banner. showDialog opens the dialog. It closes at the
 * next key or pointer input seen by updateInput when autoClose is true, or through tick after a
 * fixed number of calls when it is false, and drawDialog paints it while it is visible.
 * showBroadcast sets the broadcast text, and each drawBroadcast call both counts and scrolls it.
 * Input is read from, and cleared on, the InputHandler singleton.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiOverlay {

    private static UiOverlay instance;

    /**
     * Created on the first getImage call; maps a resource path to its loaded Image.
     */
    public Hashtable imageCache;

    private InputHandler inputState = InputHandler.getInstance();

    /**
     * Counts tick calls while a timed, non-auto-close dialog is shown.
     */
    private int dialogTimer;

    public boolean dialogVisible;

    /**
     * True means the dialog closes on input; false means it closes by itself when its timer runs
     * out.
     */
    private boolean autoClose;

    private String[] dialogLines;

    /**
     * Quarter-size background tile, built only when tiled backgrounds are on; drawDialog lays it
     * out 4 by 4.
     */
    private Image dialogBackground;

    private int dialogWidth;

    private int dialogHeight;

    private String broadcastText;

    private int broadcastTextWidth;

    /**
     * How far the broadcast text has moved left from the right edge, in pixels.
     */
    private int broadcastScrollOffset;

    /**
     * Counts drawBroadcast calls; the banner is drawn only once this passes 600.
     */
    private int broadcastTimer;

    /**
     * Synchronized so that first calls made at the same time still create a single instance.
     */
    public static final synchronized UiOverlay getInstance() {
        if (instance == null) {
            instance = new UiOverlay();
        }
        return instance;
    }

    /**
     * Returns the cached image for path and loads it on first request. A failed load is printed
     * and not cached, so the next call tries again; this call then returns null. The null check is
     * needed because Hashtable rejects null values.
     */
    public Image getImage(String path) {
        if (this.imageCache == null) {
            this.imageCache = new Hashtable();
        }
        Image image = null;
        if (this.imageCache.containsKey(path)) {
            image = (Image) this.imageCache.get(path);
        } else {
            try {
                image = GameUtils.loadImage(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (image != null)
                this.imageCache.put(path, image);
        }
        return image;
    }

    // 绘制软键图片
    public void drawSoftKeyImages(Graphics g, Image leftImage, Image rightImage) {
        // When swapSoftKeys is set, the images trade corners: rightImage goes bottom-left and
        // leftImage bottom-right. The y position is 2 pixels above the bottom edge, moved by
        // Screen.frameCounter. A null image is skipped.
        if (Screen.swapSoftKeys) {
            if (rightImage != null) {
                GameUtils.drawImage(g, rightImage, 2, Screen.height - 2 +
                        Screen.frameCounter, 36);
            }
            if (leftImage != null) {
                GameUtils.drawImage(g, leftImage, Screen.width - 2, Screen.height - 2 +
                        Screen.frameCounter, 40);
            }
        }
        else {
            if (leftImage != null) {
                GameUtils.drawImage(g, leftImage, 2, Screen.height - 2 +
                        Screen.frameCounter, 36);
            }
            if (rightImage != null) {
                GameUtils.drawImage(g, rightImage, Screen.width - 2, Screen.height - 2 +
                        Screen.frameCounter, 40);
            }
        }
    }

    /**
     * Same corner swap as drawSoftKeyImages, but at the x and y the caller gives; in swapped mode
     * rightImage is placed at leftX and leftImage at rightX.
     */
    public void drawSoftKeyImagesAt(Graphics g, Image leftImage, int leftX, Image rightImage, int rightX, int y) {
        if (Screen.swapSoftKeys) {
            if (rightImage != null) {
                GameUtils.drawImage(g, rightImage, leftX, y, 36);
            }
            if (leftImage != null) {
                GameUtils.drawImage(g, leftImage, rightX, y, 40);
            }
        }
        else {
            if (leftImage != null) {
                GameUtils.drawImage(g, leftImage, leftX, y, 36);
            }
            if (rightImage != null) {
                GameUtils.drawImage(g, rightImage, rightX, y, 40);
            }
        }
    }

    /**
     * Text form of drawSoftKeyImages. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the
     * labels sit in the corners 2 pixels in from each side.
     */
    public void drawSoftKeyLabels(Graphics g, String leftLabel, String rightLabel) {
        if (Screen.swapSoftKeys) {
            if (rightLabel != null) {
                g.drawString(rightLabel, 2, Screen.height - 2 +
                        Screen.frameCounter, 36);
            }
            if (leftLabel != null) {
                g.drawString(leftLabel, Screen.width - 2, Screen.height - 2 +
                        Screen.frameCounter, 40);
            }
        }
        else {
            if (leftLabel != null) {
                g.drawString(leftLabel, 2, Screen.height - 2 +
                        Screen.frameCounter, 36);
            }
            if (rightLabel != null) {
                g.drawString(rightLabel, Screen.width - 2, Screen.height - 2 +
                        Screen.frameCounter, 40);
            }
        }
    }

    /**
     * Fills a rounded rectangle starting one pixel in from x, then draws a full-size outer outline
     * and an inner outline one pixel inside it. The inner corner arc is 2 smaller, or 4 smaller
     * when radius is 10 or more, so it follows the outer curve.
     */
    public void drawRoundedPanel(Graphics g, int x, int y, int width, int height, int radius) {
        g.setColor(9034751);
        g.fillRoundRect(x + 1, y, width - 1, height, radius, radius);
        g.setColor(732796);
        g.drawRoundRect(x, y, width, height, radius, radius);
        int innerInset = 2;

        if (radius >= 10) {
            innerInset = 4;
        }
        g.setColor(4497135);
        g.drawRoundRect(x + 1, y + 1, width - 2, height - 2, radius - innerInset, radius - innerInset);
    }

    /**
     * Draws three outlines around the box, each one pixel further out, with the outer two rounded,
     * then fills the box itself.
     */
    public void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(526183);
        g.drawRoundRect(x - 3, y - 3, width + 5, height + 5, 8, 8);
        g.setColor(7197183);
        g.drawRoundRect(x - 2, y - 2, width + 3, height + 3, 6, 6);
        g.setColor(4497135);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(72, 152, 181);
        g.fillRect(x, y, width, height);
    }

    /**
     * Fills the area with frameTile under a clip, then draws edge pieces along the border and the
     * corners last so they sit on top. Tile counts round up: width 100 with a 43-pixel tile gives
     * 3 columns. Tiles are stepped by a fixed 43 by 49 and edges by 16 and 15 pixels; the images'
     * real sizes affect only the counts.
     */
    public void drawTiledFrame(Graphics g, int x, int y, int width, int height,
            Image topCorner, Image bottomCorner, Image frameTile, Image topEdge, Image sideEdge) {
        int innerInset = 5;
        int outerInset = 5;

        // Limits the tile fill to a width-by-height area offset 5 pixels right and down from x, y.
        g.setClip(x + innerInset, y + outerInset, width, height);
        int tilesAcross = width % frameTile.getWidth() > 0 ? width / frameTile.getWidth() + 1 : width / frameTile.getWidth();
        int tilesDown = height % frameTile.getHeight() > 0 ? height / frameTile.getHeight() + 1 : height / frameTile.getHeight();

        for (int row = 0; row < tilesDown; row++) {
            for (int col = 0; col < tilesAcross; col++) {
                // Odd columns use drawImageRegion with transform 2 on a 43 by 49 region,
                // alternating with the plain even columns.
                if (col % 2 == 0) {
                    g.drawImage(frameTile, x + col * 43, y + outerInset + row * 49, 20);
                }
                else {
                    GameUtils.drawImageRegion(g,
                            frameTile,
                            0,
                            0,
                            43,
                            49,
                            2,
                            x + col * 43,
                            y + outerInset + row * 49,
                            20);
                }
            }
        }

        // Resets the clip to the full screen and discards any clip the caller had set.
        g.setClip(0, 0, Screen.width, Screen.height);

        int horizontalSegments = width % topEdge.getWidth() > 0 ? width / topEdge.getWidth() + 1 : width / topEdge.getWidth();
        // Skips the first and last segments so the corners cover the ends; the top row is drawn at
        // y + 5 and the bottom row height - 2 below it.
        for (int i = 1; i < horizontalSegments - 1; i++) {
            g.drawImage(topEdge, x + i * 16, y + outerInset, 0);
            g.drawImage(topEdge, x + i * 16, y + outerInset + height - 2, 0);
        }

        int verticalSegments = height % sideEdge.getHeight() > 0 ? height / sideEdge.getHeight() + 1 : height / sideEdge.getHeight();
        // Side pieces skip the first segment and the last two, start at y + 17 and step 15 pixels,
        // on both the left (x + 4) and the right (x + width + 3).
        for (int j = 1; j < verticalSegments - 2; j++) {
            g.drawImage(sideEdge, x + 4, y + 17 + j * 15, 0);
            g.drawImage(sideEdge, x + width + 3, y + 17 + j * 15, 0);
        }

        // The right-hand corners reuse the same images through drawImageRegion with transform 2,
        // with anchors 24 and 40.
        g.drawImage(topCorner, x, y - 1, 0);
        GameUtils.drawImageRegion(g,
                topCorner,
                0,
                0,
                topCorner.getWidth(),
                topCorner.getHeight(),
                2,
                x + 10 + width,
                y - 1,
                24);
        g.drawImage(bottomCorner, x + 2, y + height + 10, 36);
        GameUtils.drawImageRegion(g,
                bottomCorner,
                0,
                0,
                bottomCorner.getWidth(),
                bottomCorner.getHeight(),
                2,
                x + 8 + width,
                y + 10 + height,
                40);
    }

    /**
     * Wraps the text to the screen width minus 8 and sizes the box as 16 pixels of padding plus
     * fontHeight + 2 per line. Example: 3 lines with a 12-pixel font give 16 + 14 * 3 = 58. The
     * background tile is a quarter of each dimension plus the remainder, so four tiles always
     * cover it: a width of 238 gives 59 + 2 = 61, and 4 * 61 = 244.
     */
    public void showDialog(String text, boolean autoClose) {
        this.autoClose = autoClose;
        this.dialogVisible = true;
        this.dialogLines = GameUtils.wrapTextToWidth(text, Screen.width - 8);
        this.dialogWidth = Screen.width - 4;
        this.dialogHeight = 16 + (Screen.fontHeight + 2) * this.dialogLines.length;
        if (GameState.getInstance().tiledBackgrounds) {
            this.dialogBackground = GameUtils.createFilledImage(
                    (this.dialogWidth >> 2) + this.dialogWidth % 4,
                    (this.dialogHeight >> 2) + this.dialogHeight % 4,
                    16777215,
                    -553648128);
        }
    }

    /**
     * Any key or pointer input closes an auto-close dialog. Input is cleared on every call,
     * whether or not a dialog is showing, so it is used up here.
     */
    public void updateInput() {
        if (this.inputState.hasKeyPressed() || this.inputState.hasPointerInput()) {
            if (this.autoClose) {
                this.dialogTimer = 0;
                this.dialogVisible = false;
                this.dialogLines = null;
                clearDialogBackground();
            }
        }
        this.inputState.clearInput();
    }

    /**
     * Timed dialogs stay up for 31 calls: the timer counts from 0 to 30, and the call that finds
     * 30 hides the dialog. Auto-close dialogs are not timed.
     */
    public void tick() {
        if (this.dialogVisible && !this.autoClose) {
            if (this.dialogTimer < 30) {
                this.dialogTimer++;
            }
            else {
                this.dialogTimer = 0;
                this.dialogVisible = false;
                this.dialogLines = null;
                clearDialogBackground();
            }
        }
    }

    public void drawDialog(Graphics g) {
        // dialogLines is checked as well because closing the dialog sets it to null.
        if (this.dialogVisible && this.dialogLines != null) {
            if (GameState.getInstance().tiledBackgrounds) {
                // The shift binds after the subtraction, so (Screen.height - dialogHeight) >> 1 is
                // the box's top edge, which centres it vertically; the clip trims the 4 by 4 tiles
                // to the box.
                g.setClip(1,
                        (Screen.height - this.dialogHeight >> 1) + 1,
                        this.dialogWidth + 1,
                        this.dialogHeight - 1);
                if (this.dialogBackground != null) {
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            g.drawImage(this.dialogBackground,
                                    (Screen.width - this.dialogWidth >> 1) +
                                    i * this.dialogBackground.getWidth(),
                                    (Screen.height - this.dialogHeight >> 1) +
                                    j * this.dialogBackground.getHeight(),
                                    20);
                        }
                    }
                }

                g.setClip(0, 0, Screen.width, Screen.height);
                g.setColor(0);
                g.drawRoundRect(1,
                        Screen.height - this.dialogHeight >> 1,
                        this.dialogWidth + 1,
                        this.dialogHeight,
                        8,
                        8);
            }
            else {
                // Without tiled backgrounds the box is a solid, horizontally centred rounded
                // rectangle with a black outline.
                g.setColor(255, 255, 225);
                g.fillRoundRect(Screen.width - this.dialogWidth >> 1,
                        Screen.height - this.dialogHeight >> 1,
                        this.dialogWidth - 1,
                        this.dialogHeight,
                        8,
                        8);
                g.setColor(0);
                g.drawRoundRect(Screen.width - this.dialogWidth >> 1,
                        Screen.height - this.dialogHeight >> 1,
                        this.dialogWidth - 1,
                        this.dialogHeight,
                        8,
                        8);
            }


            g.setFont(Screen.smallFont);
            g.setColor(0);
            // Each line is centred on Screen.centerX (anchor 17 is TOP|HCENTER), starting 10
            // pixels below the box top and spaced fontHeight + 2 apart, matching the height set in
            // showDialog.
            for (int k = 0; k < this.dialogLines.length; k++) {
                g.drawString(this.dialogLines[k],
                        Screen.centerX,
                        (Screen.height - this.dialogHeight >> 1) + 8 +
                        2 +
                        (Screen.fontHeight + 2) * k,
                        17);
            }
        }
    }

    public void clearDialogBackground() {
        this.dialogBackground = null;
    }

    /**
     * Null when no dialog is open.
     */
    public String[] getDialogLines() {
        return this.dialogLines;
    }

    /**
     * Resets the scroll and the timer, so a new broadcast waits the full delay before it appears.
     */
    public void showBroadcast(String text) {
        this.broadcastText = text;
        this.broadcastTextWidth = Screen.smallFont.stringWidth(this.broadcastText);
        this.broadcastScrollOffset = 0;
        this.broadcastTimer = 0;
        this.inputState.debugPrintln("new Broadcast");
    }

    /**
     * With broadcastText null, drawBroadcast draws nothing and stops counting.
     */
    public void clearBroadcast() {
        this.broadcastText = null;
        this.broadcastTextWidth = 0;
        this.broadcastScrollOffset = 0;
        this.broadcastTimer = 0;
        this.inputState.debugPrintln("stop Broadcast");
    }

    /**
     * Advances the broadcast once per call. After more than 600 calls the banner is drawn one
     * eighth of the way down the screen and the text comes in from the right edge, moving 2 pixels
     * per call until the offset reaches textWidth + Screen.width and the text has fully left on
     * the left. Then the offset and timer reset and the wait starts again. Example: text 100
     * pixels wide on a 176-pixel screen scrolls for 138 calls.
     */
    public void drawBroadcast(Graphics g) {
        if (this.broadcastText != null) {
            if (this.broadcastTimer > 600) {
                int bannerY = Screen.height / 8;

                g.setColor(5921370);
                g.fillRect(0, bannerY, Screen.width, 4 + Screen.fontHeight);
                // Clips the text to the banner strip, then restores the full-screen clip.
                g.setClip(0, bannerY, Screen.width, 4 + Screen.fontHeight);
                g.setColor(255, 255, 255);
                g
                        .drawString(this.broadcastText,
                                Screen.width - this.broadcastScrollOffset,
                                bannerY + 2,
                                0);
                g.setClip(0, 0, Screen.width, Screen.height);
                if (this.broadcastScrollOffset < this.broadcastTextWidth +
                        Screen.width) {
                    this.broadcastScrollOffset += 2;
                }
                else {
                    this.broadcastScrollOffset = 0;
                    this.broadcastTimer = 0;
                }
            }
            this.broadcastTimer++;
        }
    }
}

/*
 * Draws animations from AnimData shared through ResourceCache, keeping a current step and a drawn
 * flag for each animation. drawFrame renders the current step at a position, optionally mirrored
 * and with boxes outlined, and marks it drawn. nextFrame advances only animations drawn since
 * their last reset, so the expected order is draw, then advance. dispose releases the data and
 * must come last.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimPlayer {
    private AnimData animData;
    private String animPath;
    private int[] frameIndex;
    private boolean compactDraw;
    private boolean[] frameDone;
    short[] buffer = new short[5];
    private boolean drawBoxes;
    private Hashtable imageMap;

    /**
     * State arrays are sized by the frame count; acquire is paired with release in dispose.
     */
    public AnimPlayer(String path, String altPath) {
        animPath = path;
        animData = ResourceCache.acquire(path, altPath);
        frameIndex = new int[animData.frameOffset.length];
        frameDone = new boolean[frameIndex.length];
    }

    public void dispose() {
        ResourceCache.release(animPath);
        animData = null;
        animPath = null;
        buffer = null;
    }

    public void setDrawBoxes(boolean drawBoxes) {
        this.drawBoxes = drawBoxes;
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y, boolean flip) {
        if (frame < 0 || frame > animData.frameNum.length) {
            InputHandler.getInstance().debugPrintln("不存在的动画档：" + frame + ",aniData.frameNum.length=" + animData.frameNum.length);
            return;
        }
        // Also rejects a frame equal to the count, which passes the check above.
        if (frame >= animData.frameOffset.length) {
            return;
        }
        // The step byte is read unsigned, so shape indices up to 255 work.
        int partIndex = animData.frameParts[animData.frameOffset[frame] + frameIndex[frame]] & 0xff;
        for (byte i = 0; i < animData.cellCount[partIndex]; i++) {
            int spriteIndex = animData.partOffset[partIndex] + i;
            int drawX;
            int drawY;
            // When flipping, the x offset is negated so the shape mirrors around x.
            if (flip) {
                drawX = -animData.sprites[spriteIndex * 3] + x;
                drawY = animData.sprites[spriteIndex * 3 + 1] + y;
            } else {
                drawX = animData.sprites[spriteIndex * 3] + x;
                drawY = animData.sprites[spriteIndex * 3 + 1] + y;
            }
            if (compactDraw) {
                int altIdx = animData.sprites[spriteIndex * 3 + 2] & 0xff;
                if (flip) {
                    // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so a mirrored sprite extends
                    // leftward from its offset.
                    graphics.drawImage(animData.altImages[altIdx], drawX, drawY, 24);
                } else {
                    graphics.drawImage(animData.altImages[altIdx], drawX, drawY, 20);
                }
            } else {
                int tableIndex = animData.sprites[spriteIndex * 3 + 2] * 6;
                int transform;
                int anchor;
                if (flip) {
                    // toggle the mirror bit of the stored transform
                    transform = animData.partTable[tableIndex + 5] ^ 2;
                    anchor = 24;
                } else {
                    transform = animData.partTable[tableIndex + 5];
                    anchor = 20;
                }
                // Entry value 0 selects the source image; values 1 to 4 go to drawImageRegion.
                Image drawImage = animData.images[animData.partTable[tableIndex + 0]];
                if (imageMap != null) {
                    drawImage = (Image)imageMap.get(drawImage);
                }
                GameUtils.drawImageRegion(graphics, drawImage, animData.partTable[tableIndex + 1], animData.partTable[tableIndex + 2], animData.partTable[tableIndex + 3], animData.partTable[tableIndex + 4], transform, drawX, drawY, anchor);
            }
        }
        if (drawBoxes) {
            drawBoxes(graphics, partIndex, x, y);
        }
        frameDone[frame] = true;
    }

    /**
     * With frameNum 3 and a draw between calls, this returns 1, 2, 0. The wrap clears the drawn
     * flag, so step 0 is held until it is drawn again.
     */
    public int nextFrame(int frame) {
        if (frameDone[frame]) {
            frameIndex[frame]++;
            if (frameIndex[frame] >= animData.frameNum[frame]) {
                frameIndex[frame] = 0;
                frameDone[frame] = false;
            }
        }
        return frameIndex[frame];
    }

    /**
     * Sets the step without a range check and clears the drawn flag.
     */
    public void setFrame(int frame, int index) {
        if (frameIndex[frame] >= animData.frameNum[frame]) {
            frameIndex[frame] = 0;
        }
        frameIndex[frame] = index;
        frameDone[frame] = false;
    }

    public final int getFrame(int frame) {
        return frameIndex[frame];
    }

    public boolean isLastFrame(int frame) {
        return frameIndex[frame] == animData.frameNum[frame] - 1;
    }

    public int getFrameCount() {
        return animData.frameNum.length;
    }

    private void drawBoxes(Graphics graphics, int partIndex, int x, int y) {
        // Pure green; boxes use offsets from x,y and are not mirrored.
        graphics.setColor(65280);
        byte boxCount = animData.cellBoxCount[partIndex];
        int boxIndex = animData.boxStart[partIndex];
        for (int i = 0; i < boxCount; i++, boxIndex += 5) {
            graphics.drawRect(animData.boxes[boxIndex] + x, animData.boxes[boxIndex + 1] + y, animData.boxes[boxIndex + 2], animData.boxes[boxIndex + 3]);
        }
    }
}

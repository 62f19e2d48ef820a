/*
 * Builds a black image one eighth of the screen in each dimension, tints it through the shared
 * FilterManager at the current offset, and draws it in an 8 by 8 grid over the screen. start must
 * run first, because step and draw use the buffer and overlay it creates. Each step shifts the
 * offset and tints the buffer again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 滑动模糊遮罩
public class ScrollOverlay {
    private Image buffer;
    private Image overlay;
    private int offset = 0;
    private int direction;

    public void start(int startOffset, int dir) {
        buffer = Image.createImage(Screen.width >> 3, Screen.height >> 3);
        buffer.getGraphics().setColor(0x000000);
        buffer.getGraphics().fillRect(0, 0, Screen.width >> 3 , Screen.height >> 3);
        direction = dir;
        offset = startOffset;
        // 设置初始比例
        FilterManager.getInstance().setTintColor(offset);
        overlay = FilterManager.getInstance().tint(buffer);
    }

    /**
     * Each step moves the offset by 2^29, which changes only the top three bits of the int. It
     * moves down when direction is 0 and up otherwise.
     */
    public void step() {// 改变模糊遮罩的缩放比例
        if (direction == 0)
            offset -= 536870912;
        else
            offset += 536870912;
        FilterManager.getInstance().setTintColor(offset);
        overlay = FilterManager.getInstance().tint(buffer);
    }

    public int getOffset() {
        return offset;
    }

    public int getDirection() {
        return direction;
    }

    public void release() {
        overlay = null;
        buffer = null;
    }

    public void draw(Graphics g) {
        int tileWidth = Screen.width >> 3;
        int tileHeight = Screen.height >> 3;
        // Tile size is the screen size shifted right by 3, so eight copies per axis span the
        // screen width and height rounded down to a multiple of 8.
        for (int x = 0; x < 8; ++x) {
            for (int y = 0; y < 8; ++y) {
                g.drawImage(overlay, x * tileWidth, y * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

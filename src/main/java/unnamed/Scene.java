/*
 * Lifecycle contract for a screen: enter, per-tick input and update, draw, exit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 游戏场景接口
public interface Scene {
    void enter();
    void update();
    void draw(Graphics g);
    void handleInput();
    void exit();
}

/*
 * Transition scene: enter wraps the text of GameState's next sprite and marks the core's scene as
 * ready, draw paints that text over a cleared screen with a loading label, and the first update
 * switches straight to nextSceneIndex, so callers must set that index before the scene runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 载入介面
public final class LoadingScreen implements Scene {
  private InputHandler core;
  private Image background;
  public byte nextSceneIndex;
  private String[] textLines;

  public LoadingScreen() {
    core = InputHandler.getInstance();
  }

  public void enter() {
    // Lines are split on CRLF and wrapped to the screen width less one hanCharWidth margin on each
    // side.
    textLines = GameUtils.splitAndWrap(GameState.getInstance().nextSprite().text, "\r\n", Screen.width - 2 * Screen.hanCharWidth);
    core.sceneReady = true;
  }

  public void exit() {
    if (background != null) {
      background = null;
    }
    if (textLines != null) {
      textLines = null;
    }
  }

  public void handleInput() {}

  public void update() {
    core.getScene().switchScene(nextSceneIndex);
  }

  public void draw(Graphics g) {
    // 背景
    if (background != null) {
      GameUtils.drawImage(g, background, 0, 0, Graphics.LEFT | Graphics.TOP);
    } else {
      core.clearScreen(g, 0);
    }

    // 文字
    if (textLines != null) {
      g.setColor(0xFFFFFF);
      for (int i = 0; i < textLines.length; i++) {
        // A single line narrower than the screen is the only case that is centred; otherwise every
        // line is left-aligned at the margin.
        if (textLines.length == 1 && Screen.smallFont.stringWidth(textLines[0]) < Screen.width) {
          // Rows are centred in whole font rows: height 320, fontHeight 20 and 3 lines give
          // (16-1-3)/2 = 6, so the first line sits at y = 120.
          g.drawString(textLines[i], Screen.centerX, ((Screen.height / Screen.fontHeight) - 1 - textLines.length) / 2 * Screen.fontHeight + i * Screen.fontHeight, Graphics.HCENTER | Graphics.TOP);
        } else {
          g.drawString(textLines[i], Screen.hanCharWidth, ((Screen.height / Screen.fontHeight) - 1 - textLines.length) / 2 * Screen.fontHeight + i * Screen.fontHeight, Graphics.LEFT | Graphics.TOP);
        }
      }
    }

    //提示加载
    g.setColor(0xFFEA04);
    g.drawString("载入中...", Screen.width - 10, Screen.height - 10 + Screen.frameCounter, Graphics.RIGHT | Graphics.BOTTOM);
  }

}

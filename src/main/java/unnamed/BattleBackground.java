/*
 * Loads and draws the battle backdrop for a map id. Map 0 uses a base image, plus a side image and
 * an animation placed from LevelConfig on screens wider than 176; maps 1 and 2 draw one image at
 * the origin. The constructor calls loadMap, and unload disposes the animation and drops both
 * images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleBackground
{
  private InputHandler input;
  private int mapId;
  private AnimPlayer ani;
  private Image backImg;
  private Image sideImg;

  public BattleBackground(int mapId)
  {
    this.input = InputHandler.getInstance();
    loadMap(mapId);
  }

  public void loadMap(int mapId) {
    this.mapId = mapId;
    this.input.debugPrintln(new StringBuffer().append("读取地图场景ID=").append(mapId).toString());
    switch (mapId)
    {
    case 0:
      this.backImg = GameUtils.loadImage("/battle/BK-zaodi1.png");

      // render repeats this width test, so sideImg and ani exist exactly where they are drawn.
      if (Screen.width > 176) {
        this.sideImg = GameUtils.loadImage("/battle/BK-zaodi3.png");
        this.ani = new AnimPlayer("/battle/BK_caodi.ani", "/battle/");
      }
      break;
    case 1:
      this.backImg = GameUtils.loadImage("/battle/BK-zc.png");
      break;
    case 2:
      this.backImg = GameUtils.loadImage("/battle/BK-jgc.png");
    }
  }

  public void unload() {
    if (this.ani != null) {
      this.ani.dispose();
      this.ani = null;
    }
    this.backImg = (this.sideImg = null);
  }

  public void render(Graphics g, int x) {
    switch (this.mapId) {
    case 0:
      if (Screen.width > 176) {
        g.drawImage(this.sideImg, LevelConfig.speeds[0] + x, LevelConfig.speeds[1], 20);

        // One animation frame is drawn and then advanced per render call; only the two images take
        // the x shift.
        this.ani.drawFrame(g, 0, LevelConfig.groundLanes[0], LevelConfig.groundLanes[1], false);
        this.ani.nextFrame(0);

        g.drawImage(this.backImg, LevelConfig.lanes[0] + x, LevelConfig.lanes[1], 20);
      }
      else {
        g.drawImage(this.backImg, LevelConfig.lanes[0] + x, LevelConfig.lanes[1], 20);
      }
      break;

    case 1:
      g.drawImage(this.backImg, 0, 0, 0);
      break;
    case 2:
      g.drawImage(this.backImg, 0, 0, 0);
    }
  }
}

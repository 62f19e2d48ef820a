/*
 * Runs a timing mini-game: an arrow bounces along a 90px bar at 15px per tick, and pressing key
 * 103 or -5 while it sits over the 10px red center mark sets gameState.hasAmulet. Any such press,
 * or the 60-tick timer reaching zero, clears hasRing and resets the arrow. tick moves the arrow
 * and counts down, handleInput judges a press, and render draws the timer, bar and arrow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FishingGame
{
  int speed;
  int position;
  Image arrowImage;
  boolean reverse;
  int barWidth;
  int barHeight;
  InputHandler input;
  GameState gameState;
  Image numberImage;
  int timeLeft;

  public FishingGame()
  {
    this.input = InputHandler.getInstance();
    this.gameState = GameState.getInstance();

    this.speed = 15;this.position = 0;
    this.barWidth = 90;this.barHeight = 5;
    this.timeLeft = 60;

    if (this.arrowImage == null) {
      this.arrowImage = GameUtils.loadImage("/ui/arrow.png");
    }
    this.numberImage = GameUtils.loadImage("/ui/UI-num0.png");
  }

  public void handleInput() {
    if ((this.input.isKeyDown(103)) || (this.input.isKeyDown(-5))) {
      this.speed = 0;
      // On a 240-wide screen the bar starts at 75 and the hit zone is 115..125, so of the
      // reachable positions 0, 15, ..., 90 only 45 scores.
      int xpos = this.position + (Screen.width - barWidth >> 1);
      if ((xpos >= Screen.width - 10 >> 1) && (xpos <= (Screen.width - 10 >> 1) + 10))
      {
        this.gameState.hasAmulet = true;
        System.out.println("fished");
      }
      this.gameState.hasRing = false;
      reset();
    }
  }

  public void tick() {
    this.timeLeft -= 1;
    if (this.timeLeft <= 0) {
      this.gameState.hasRing = false;
      reset();
    }

    // Direction flips only after an end has been reached, so a speed that does not divide barWidth
    // would overshoot by up to speed-1 before turning back.
    if (this.position >= this.barWidth)
      this.reverse = true;
    else if (this.position <= 0) {
      this.reverse = false;
    }

    if (!this.reverse) {
      this.position += this.speed;
    }
    else
      this.position -= this.speed;
  }

  public void render(Graphics g)
  {
    int BarY = 50;

    GameUtils.drawOutlinedText("时间:", 20, 30, 16777215, 0, 0, g);
    GameUtils.drawNumber(g, this.timeLeft, 20 + Screen.smallFont.stringWidth("时间:") + 2, 30, this.numberImage, this.numberImage.getWidth() / 10, this.numberImage.getHeight(), 20);

    g.setColor(34443);
    g.fillRect(Screen.width - this.barWidth >> 1, Screen.height - BarY, this.barWidth, this.barHeight);
    g.setColor(16711680);
    g.fillRect(Screen.width - 10 >> 1, Screen.height - BarY, 10, this.barHeight);
    g.setColor(0);
    g.drawRect(Screen.width - this.barWidth >> 1, Screen.height - BarY, this.barWidth, this.barHeight);
    // Anchor 33 is HCENTER|BOTTOM, so the arrow image's bottom center sits on the bar's top edge
    // at the current position.
    GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, this.position + (Screen.width - this.barWidth >> 1), Screen.height - BarY, 33);
  }

  public void reset()
  {
    this.position = 0;
    this.arrowImage = null;this.reverse = false;this.speed = 15;
  }
}

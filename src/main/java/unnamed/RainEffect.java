/*
 * Draws 15 white rain streaks whose positions are rolled again on every draw, so no streak carries
 * over between frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class RainEffect {
  int offsetX = 0;
  int offsetY = 0;
  private int[][] particles = new int[15][4];

  public void draw(Graphics g) {
    randomize();
    g.setColor(0xffffff);
    for (int i = 0; i < particles.length; i++) {
      // Each streak runs down and to the left: from (50, 20) with length 10 and drift 3 it ends at
      // (43, 30).
      g.drawLine(particles[i][0], particles[i][1], particles[i][0] - particles[i][2] + particles[i][3], particles[i][1] + particles[i][2]);
    }
  }

  private void randomize() {
    for (int i = 0; i < particles.length; i++) {
      particles[i][0] = GameUtils.randomRange(0, Screen.width);
      particles[i][1] = GameUtils.randomRange(0, Screen.height);
      particles[i][2] = GameUtils.randomRange(5, 15);
      particles[i][3] = GameUtils.randomRange(1, 5);
    }
  }

}

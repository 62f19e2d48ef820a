/*
 * Simulates drifting particles, drawn as white crosses or as randomly chosen images, inside a
 * region around the camera. render calls update before drawing, so each frame moves every particle
 * once. update respawns dead or out-of-region particles at random spots and sways live ones
 * sideways according to their height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem {
	private int[] xs, ys;
	private int[] speeds;
	private int[] lives;
	private boolean useImages;
	Image[] sprites;
	private Image[] images;
	private int areaWidth, areaHeight;

	public ParticleSystem(int particleCount, boolean useImages, Image[] images, int areaWidth, int areaHeight) {
		// Narrow areas get about half the particles, rounding up: 25 becomes 13.
		int count = areaWidth < 240 ? (particleCount - (particleCount / 2)) : particleCount;
		this.images = images;
		this.useImages = useImages;
		xs = new int[count];
		ys = new int[count];
		speeds = new int[count];
		lives = new int[count];
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		if (useImages) {
			sprites = new Image[count];
		}
	}

	public void render(Graphics g, int cameraX, int cameraY) {
		update(cameraX, cameraY);
		g.setColor(0xffffff);
		for (int i = 0; i < xs.length; ++i) {
			if (xs[i] > -(areaWidth >> 1) && (xs[i] - cameraX) < areaWidth) {
				if (useImages) {
					g.drawImage(sprites[i], xs[i] - cameraX, ys[i] - cameraY, 0);
				} else {
					// Two of every five particles draw as a small cross and the rest as a larger
					// cross.
					if ((i % 5) < 2) {
						g.fillRect((xs[i] - cameraX), (ys[i] - cameraY), 3, 1);
						g.fillRect((xs[i] - cameraX) + 1, ys[i] - cameraY - 1, 1, 3);
					} else {

						g.fillRect((xs[i] - cameraX), (ys[i] - cameraY), 4, 2);
						g.fillRect((xs[i] - cameraX) + 1, ys[i] - cameraY - 1, 2, 4);
					}
				}
			}
		}
	}

	public void update(int cameraX, int cameraY) {
		for (int i = 0; i < xs.length; ++i) {
			if (lives[i] <= 0) {
				// The respawn region reaches half an area beyond the view on every side, and
				// speeds are 1 to 3 pixels per update.
				xs[i] = randomInt(cameraX - (areaWidth >> 1), cameraX + areaWidth + (areaWidth >> 1));
				ys[i] = randomInt(cameraY - (areaHeight >> 1), cameraY + areaHeight + (areaHeight >> 1));
				speeds[i] = randomInt(1, 3);
				if (useImages) {
					sprites[i] = images[randomInt(0, images.length - 1)];
				}
				lives[i]++;
			} else if ((xs[i] >= cameraX - (areaWidth >> 1)) && xs[i] <= (cameraX + areaWidth + (areaWidth >> 1)) && ys[i] >= cameraY - (areaHeight >> 1)
					&& ys[i] <= (cameraY + areaHeight + (areaHeight >> 1))) {
				ys[i] += speeds[i];
				// Sideways drift follows ys % 80. Below 30 a particle moves right 2. In image mode
				// it moves left 2 up to 60 and left 1 above that. In plain mode it moves left 2 up
				// to 40, left 1 up to 59, and right 1 beyond that.
				if ((ys[i] % 80) < 30) {
					xs[i] += 2;
				} else if (useImages) {
					if ((ys[i] % 80) >= 30 && (ys[i] % 80) <= 60) {
						xs[i] -= 2;
					} else {
						if ((ys[i] % 80) > 60 && (ys[i] % 80) < 90) {
							xs[i]--;
						} else {
							xs[i]++;
						}
					}
				} else {
					if ((ys[i] % 80) >= 30 && (ys[i] % 80) <= 40) {
						xs[i] -= 2;
					} else {
						if ((ys[i] % 80) > 40 && (ys[i] % 80) < 60) {
							xs[i]--;
						} else {
							xs[i]++;
						}
					}
				}
			} else {
				// Leaving the region marks the particle dead, so the next update respawns it.
				lives[i] = 0;
			}
		}
	}

	private int randomInt(int start, int end) {
		final int seed = GameUtils.nextNonNegative();
		// For a non-negative seed the result lies in start..end inclusive: start 1, end 3 and seed
		// 7 give 7 % 3 + 1 = 2.
		return (seed % (end - start + 1)) + start;
	}
}

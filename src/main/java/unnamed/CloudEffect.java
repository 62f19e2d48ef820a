/*
 * Moves a random batch of clouds leftwards from beyond the right edge and spawns a new batch once
 * all of them have left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CloudEffect {

	private Image cloudImage;
	private int[] cloudX, cloudY;
	private int[] cloudSpeed;
	private boolean needsSpawn;
	private int cloudCount;

	public CloudEffect() {
		int count = 5;
		if(Screen.centerX < 240){
			count = 3;
		}
		cloudX = new int[count];
		cloudY = new int[count];
		cloudSpeed = new int[count];
		cloudImage = GameUtils.loadImage("/role/TX_yun.png");
		needsSpawn = true;
	}

	public void update() {
		if (needsSpawn) {
			// For a non-negative absolute value, randomInt(min, n) yields min to min + n - 1. That
			// gives 1 to cloudX.length clouds here and a speed of 1 or 2.
			this.cloudCount = randomInt(1, cloudX.length);
			for (int i = 0; i < this.cloudCount; ++i) {
				cloudX[i] = Screen.width + Screen.centerX + randomInt(0, Screen.width);
				cloudY[i] = randomInt(30, Screen.height - 30);
				cloudSpeed[i] = randomInt(1, 2);
			}
			needsSpawn = false;
		} else {
			int remaining = this.cloudCount;
			for (int i = 0; i < this.cloudCount; ++i) {
				cloudX[i] -= cloudSpeed[i];
				// A new batch spawns only after every cloud is fully past the left edge.
				if (cloudX[i] < -cloudImage.getWidth()) {
					--remaining;
				}
			}
			if (remaining <= 0) {
				needsSpawn = true;
			}
		}
	}

	public void render(Graphics g, int cameraX, int cameraY) {
		this.update();
		for (int i = 0; i < cloudCount; i++) {
			GameUtils.drawImage(g, cloudImage, cloudX[i] - cameraX,
					cloudY[i] - cameraY, 20);
		}
	}

	public int randomInt(int min, int maxOffset) {
		return min + Math.abs(GameUtils.random.nextInt()) % maxOffset;
	}
}

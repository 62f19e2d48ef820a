/*
 * Plays one animation at a position offset by its owner's camera, optionally moving it in one
 * direction, and deactivates itself when its loops run out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressEntry {

	private ActionState owner;
	public boolean active;
	AnimPlayer animation;
	int posX, posY;
	int loopsLeft;
	boolean flipped;
	boolean moving;
	int direction;
	int maxDistance;
	int animId;
	int speed;
	int releaseFrame;
	int currentFrame;
	int distance;

	public ProgressEntry(ActionState owner) {
		this.owner = owner;
	}

	public void update() {
		if (!active)
			return;
		// loopsLeft -1 loops forever, and a positive count replays from frame 0 at each last
		// frame. At 0 the entry deactivates, counting a step for the owner's player if that player
		// runs a timed block.
		if (loopsLeft == -1) {
			this.currentFrame = animation.getFrame(animId) - 1;
			animation.nextFrame(animId);
		} else if (loopsLeft > 0) {
			if (!animation.isLastFrame(animId)) {
				this.currentFrame = animation.getFrame(animId) - 1;
				animation.nextFrame(animId);
			} else {
				animation.setFrame(animId, 0);
				--loopsLeft;
			}
		} else {
			if (owner.player.timed)
				owner.player.timeCounter++;
			deactivate();
		}
		if (moving) {
			// distance counts the travel so far, so speed is zeroed once it reaches maxDistance.
			// Directions 1 to 4 move up, down, left and right.
			if ((distance + speed) >= maxDistance)
				speed = 0;
			switch (direction) {
			case 1:
				posY -= speed;
				break;
			case 2:
				posY += speed;
				break;
			case 3:
				posX -= speed;
				break;
			case 4:
				posX += speed;
				break;
			}
			distance += speed;
		}

	}

	public boolean isActive() {

		return active;
	}

	public void deactivate() {
		active = false;
		// animation must be non-null on entry; afterwards render returns early because active is
		// false.
		animation.dispose();
		animation = null;
	}

	public void render(Graphics g) {
		if (!active)
			return;

		animation.drawFrame(g, animId, posX - owner.camera.cameraX, posY
				- owner.camera.cameraY, flipped);

	}
}

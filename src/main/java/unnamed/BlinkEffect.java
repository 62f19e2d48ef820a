/*
 * Drives a periodic flash: tick counts a byte down from 70 and, when it drops below zero, picks a
 * random variation and restarts the count. drawBlink turns the current count and variation into
 * the visible flag or, without tiled backgrounds, into white screen clears.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BlinkEffect {
	public boolean visible;

	/**
	 * Counts down once per tick, so each cycle is 71 ticks long; drawBlink reacts only to counts 0
	 * to 6, the last ticks of a cycle.
	 */
	private byte frameCounter = 70;

	private int variation;

	public void tick(boolean mute, int dx, int dy, int screenWidth) {
		frameCounter--;
		if (frameCounter < 0) {
			variation = GameUtils.randomRange(0, 2);
			frameCounter = 10 * 7;
		}
	}

	public void drawBlink(Graphics g) {
		// Variation 0 shows on counts 6, 5, 3, 1 and 0, variation 1 on counts 2 and 0, and
		// variation 2 on counts 1 and 0.
		if (GameState.getInstance().tiledBackgrounds) {
			// 根据随机选出的闪烁方式和当前帧决定是否可见
			switch (variation) {
			case 0:
				switch (frameCounter) {
				case 0:
				case 1:
					visible = true;
				    break;
				case 2:
					visible = false;
					break;
				case 3:
				    visible = true;
				    break;
				case 4:
					visible = false;
					break;
				case 5:
				case 6:
				    visible = true;
				     break;
				default:
				    visible = false;
				}
				break;
			case 1:
				switch (frameCounter) {
				case 0:
				      visible = true;
				      break;
				case 1:
				     visible = false;
				     break;
				case 2:
				     visible = true;
				     break;
				default:
				    visible = false;
				}
				break;
			case 2:
				switch(frameCounter) {
				case 0:
				    visible = true;
				    break;
				case 1:
				    visible = true;
				    break;
				default:
				    visible = false;
				}
				break;
			}
	    } else {
	    	visible = false;
	    	// Without tiled backgrounds the flag stays off, and the screen is cleared to white on
	    	// counts 2 and 0 instead.
	    	switch (frameCounter) {
			case 0: 
			    InputHandler.getInstance().clearScreen(g, 0xFFFFFF);
			    break;
			case 2:
			    InputHandler.getInstance().clearScreen(g, 0xFFFFFF);
			    break;
			default:
			}
		}
	}
}

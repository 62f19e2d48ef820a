/*
 * Volume settings box centered on the screen. The constructor places it and loads its images.
 * handleVolumeInput turns keys and taps into 10-step changes to the shared GameState volume,
 * starting or stopping music at zero. The OK and back checks hit-test the bottom strip. draw
 * renders the frame, title, blinking arrows and a ten-bar volume meter from the same state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//设置弹窗
public class SettingsDialog {
	private GameState gameData = GameState.getInstance();
	private InputHandler game = InputHandler.getInstance();

	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	private int dialogHeight;

	// 音量滑块位置
	private int[][] sliderOffsets;

	// 贴图
	private Image arrowImage;
	private Image backgroundImage;
	private Image okImage;
	private Image backImage;
	private Image cornerTop;
	private Image cornerBottom;
	private Image frameBack;
	private Image lineRow;
	private Image lineCol;

	/**
	 * Centering uses integer division, so a 240-wide screen and a 180-wide box give dialogX 30.
	 */
	public SettingsDialog(int width, int height) {
		this.dialogWidth = width;
		this.dialogHeight = height;
		this.dialogX = (Screen.width - width) / 2;
		this.dialogY = (Screen.height - height) / 2;
		loadImages();
	}

	public void loadImages() {
		this.backgroundImage = GameUtils.loadImage("/ui/UI-rect0.png");
		this.okImage = GameUtils.loadImage("/ui/button_queding.png");
		this.backImage = GameUtils.loadImage("/ui/button_fanhui.png");
		this.arrowImage = GameUtils.loadImage("/ui/arrow.png");
		this.cornerTop = GameUtils.loadImage("/ui/UI-cornerTop.png");
		this.cornerBottom = GameUtils.loadImage("/ui/UI-cornerBottom.png");
		this.frameBack = GameUtils.loadImage("/ui/frameBack.png");
		this.lineRow = GameUtils.loadImage("/ui/lineRow.png");
		this.lineCol = GameUtils.loadImage("/ui/lineCol.png");

		// 滑块布局{x,y}
		this.sliderOffsets = new int[][] { { -39, 25 }, { -31, 20 }, { -23, 15 }, { -15, 10 }, { -7, 5 }, { 1, 0 },
				{ 9, -5 }, { 17, -10 }, { 25, -15 }, { 33, -20 } };
	}

	/**
	 * Drops the images and the slider layout. draw dereferences arrowImage and sliderOffsets, so
	 * loadImages must run again before the next draw.
	 */
	public void releaseImages() {
		backgroundImage = null;
		okImage = null;
		backImage = null;
		arrowImage = null;
		cornerTop = null;
		cornerBottom = null;
		frameBack = null;
		lineRow = null;
		lineCol = null;
		sliderOffsets = null;
	}

	/**
	 * Acts only on even ticks, so a held key changes the volume at most every other tick. Taps in
	 * the left half of the box, above the 20-pixel button strip, lower the volume; taps in the
	 * right half raise it.
	 */
	public void handleVolumeInput() {
		if (this.game.getTicks() % 2 == 0) {
			if (game.isKeyDown(-1) ||
					game.isKeyDown(116) ||
					game.isKeyDown(-3) ||
					game.isKeyDown(102) ||
					game.isInRect(dialogX, dialogY, dialogWidth / 2, dialogHeight - 20))// 音量-
			{
				// Lowering from 10 reaches 0 in the same call, so the second check then marks
				// music off and stops playback.
				if (gameData.volume > 0) {
					gameData.volume = (gameData.volume > 0) ? (gameData.volume - 10) : gameData.volume;
					game.setSoundVolume(gameData.volume);
					System.out.println("音量=" + gameData.volume);
				}
				if (gameData.volume <= 0) {
					GameState.getInstance().musicOn = false;
					game.stopSound();
					System.out.println("音量<=0,关闭音声");
				}
			}
			if (game.isKeyDown(-2) ||
					game.isKeyDown(98) ||
					game.isKeyDown(-4) ||
					game.isKeyDown(104) ||
					game.isInRect(dialogX + dialogWidth / 2, dialogY, dialogWidth / 2, dialogHeight - 20))// 音量+
			{
				// Raising from 0 first marks music on and restarts the stored track with its loop
				// count, then adds 10. The cap keeps 100 at 100.
				if (gameData.volume <= 0) {
					GameState.getInstance().musicOn = true;
					// 开启声音
					game.playSound(gameData.musicPath, gameData.musicLoops);
					System.out.println("音量>0,声音打开");
				}
				gameData.volume = (gameData.volume >= 100) ? gameData.volume : gameData.volume + 10;
				game.setSoundVolume(gameData.volume);
				System.out.println("音量=" + gameData.volume);
			}
		}
	}

	/**
	 * The hit box is the 50 by 20 strip at the dialog's bottom-left corner.
	 */
	public boolean isOkPressed() {
		return game.isInRect(dialogX, dialogY + dialogHeight - 20, 50, 20);
	}

	/**
	 * This box starts 40 pixels in from the right edge and is 50 wide, so it reaches 10 pixels
	 * past the dialog.
	 */
	public boolean isBackPressed() {
		return game.isInRect(dialogX + dialogWidth - 40, dialogY + dialogHeight - 20, 50, 20);
	}

	public void draw(Graphics g) {
		UiOverlay.getInstance().drawTiledFrame(g, dialogX, dialogY, dialogWidth, dialogHeight,
				cornerTop, cornerBottom, frameBack, lineRow, lineCol);

		// i and j are the inner box's offset inside the dialog, and k and l are its width and
		// height. The darker header is its top 25 pixels.
		int i = 23;
		int j = 70;
		int k = 130;
		int l = 80;
		GameUtils.drawOutlinedText("游戏设置", Screen.centerX, dialogY + 20, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x000000, g);
		UiOverlay.getInstance().drawFramedBox(g, dialogX + i, dialogY + j, k, l);
		g.setColor(0x4898b5);
		g.fillRoundRect(dialogX + i, dialogY + j, k, l, 4, 4);
		g.setColor(0x35718b);
		g.fillRect(dialogX + i, dialogY + j, k, 25);

		GameUtils.drawOutlinedText("音量", Screen.centerX + 1, dialogY + j + 1, Graphics.HCENTER | Graphics.TOP, 0xffdf9f, 0xd6540b, g);
		// Both arrows move inward by blinkFrame, 2 pixels on every fourth tick. The right arrow is
		// right-anchored and drawn through drawImageRegion with argument 2.
		g.drawImage(arrowImage, (Screen.width - 130) / 2 + 5 + blinkFrame(), dialogY + j + 45, Graphics.TOP | Graphics.LEFT);
		GameUtils.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2,
				(Screen.width - 130) / 2 + 125 - blinkFrame(), dialogY + j + 45, Graphics.TOP | Graphics.RIGHT);

		g.setColor(0xf7a233);
		// Bar m is 6 wide, sits 8 pixels after the previous one and is 5 + 5m tall, while its y
		// offset falls by 5 per bar. Every bottom therefore lands at dialogY + j + 77 (m = 0: 47 +
		// 25 + 5; m = 9: 47 − 20 + 50). A bar is filled when (m + 1) * 10 <= volume, so volume 30
		// fills the first three.
		for (int m = 0; m < 10; ++m) {
			if ((m + 1) * 10 <= GameState.getInstance().volume)
				g.fillRect(Screen.centerX + sliderOffsets[m][0],
						dialogY + j + 47 + sliderOffsets[m][1], 6, 5 + m * 5);
		}
		g.setColor(0x000000);
		// Outlines are drawn for all ten bars whatever the volume, so empty bars still show.
		for (int m = 0; m < 10; ++m) {
			g.drawRect(Screen.centerX + sliderOffsets[m][0],
					dialogY + j + 47 + sliderOffsets[m][1], 6, 5 + m * 5);
		}

		// The button backgrounds go first so the OK and back images from the next call are drawn
		// over them.
		UiOverlay.getInstance().drawSoftKeyImagesAt(g, backgroundImage, dialogX + 10, backgroundImage, dialogX + dialogWidth,
				dialogY + dialogHeight + 2);
		UiOverlay.getInstance().drawSoftKeyImagesAt(g, okImage, dialogX + 15, backImage, dialogX - 8 + dialogWidth,
				dialogY + dialogHeight + 1);
	}

	/**
	 * Returns 2 on every fourth tick and 0 otherwise.
	 */
	public int blinkFrame() {
		if (InputHandler.getInstance().getTicks() % 4 == 0)
			return 2;
		else
			return 0;
	}
}

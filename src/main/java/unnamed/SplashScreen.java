/*
 * Startup screen driven by a three-phase state machine whose path depends on GameState.roleMode.
 * In mode 0 it shows the logo, asks whether to enable music when sound is supported, then plays a
 * logo animation. In modes 1 and 2 it shows two still images in turn. update moves between phases
 * on tick counts, handleInput lets keys answer the prompt or skip ahead, and each path finishes by
 * calling setCursorStyle(2).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//启动界面
public final class SplashScreen implements Scene {
	private InputHandler game = InputHandler.getInstance();
	private GameState gameData = GameState.getInstance();

	/**
	 * These are final bytes with constant initializers, which lets them serve as switch case
	 * labels.
	 */
	private final byte phaseIdle = 0;
	private final byte phaseFadeIn = 1;
	private final byte phaseHold = 2;
	private byte phase = phaseIdle;

	// 贴图和动画
	private Image logoImage;
	private Image brandImage;
	private AnimPlayer splashAnim;

	// 计时器
	private int phaseTicks;

	/**
	 * Only mode 0 creates splashAnim, and only mode 0 reaches the hold phase that draws and polls
	 * it.
	 */
	public void enter() {
		switch (GameState.roleMode) {
		case 0:
			logoImage = GameUtils.loadImage("/logo/logo.png");
			brandImage = GameUtils.loadImage("/logo/logo2.png");
			splashAnim = new AnimPlayer("/logo/cp.ani", "/logo/");
			break;
		case 1:
		case 2:
			logoImage = GameUtils.loadImage("/logo/mp.png");
			brandImage = GameUtils.loadImage("/logo/cp.png");
			break;
		}
		InputHandler.getInstance().sceneReady = true;
	}

	public void exit() {
		// 卸载启动画面资源
		logoImage = null;
		brandImage = null;
		if (splashAnim != null) {
			splashAnim.dispose();
			splashAnim = null;
		}
	}

	public void handleInput() {
		switch (GameState.roleMode) {
		case 0:
			switch (phase) {
			case phaseFadeIn:
				if (gameData.soundSupported) {
					// Two soft-key codes answer the prompt. -6 enables music at the stored volume
					// and plays the logo tune; -7 disables music and sets the volume to 0. Either
					// key moves to the hold phase.
					if (game.isKeyDown(-6)) {
						game.setSoundVolume(gameData.volume);
						gameData.musicOn = true;
						phase = phaseHold;
						game.playSound("/logo/sound1.mid", 1);
					} else if (game.isKeyDown(-7)) {
						gameData.musicOn = false;
						gameData.volume = 0;
						phase = phaseHold;
					}
				}
				break;
			}
			break;
		case 1:
		case 2:
			// A confirm key or tap jumps from the first image to the second. During the second
			// image it sets phaseTicks to 70, so the next update's increment passes the limit and
			// ends the screen.
			if (this.game.isKeyDown(103) ||
					this.game.isKeyDown(-5) ||
					this.game.hasPointerInput()) {
				switch (phase) {
				case phaseIdle:
					phase = phaseFadeIn;
					break;

				case phaseFadeIn:
					phaseTicks = 70; // 跳过展示
					break;
				}
			}
			// Input is cleared every tick in these modes, so one press acts only once.
			game.clearInput();
			break;
		}
	}

	public void update() {
		switch (GameState.roleMode) {
		case 0:
			switch (phase) {
			case phaseIdle:
				// phaseTicks is never reset between phases. Idle ends at 41, and hold increments
				// only after the last frame, so it finishes on tick 81, about 40 ticks later.
				// Without sound support the prompt is skipped.
				if (++phaseTicks > 40) {
					if (gameData.soundSupported) {
						phase = phaseFadeIn;
					} else {
						// 音频无法播放
						phase = phaseHold;
					}
				}
				break;
			case phaseHold:
				if (splashAnim.isLastFrame(0) && ++phaseTicks > 80) {
					if (gameData.soundSupported && gameData.musicOn) {
						game.stopSound();
					}
					gameData.setCursorStyle((byte) 2);
				}
				break;
			}
			break;
		case 1:
		case 2:
			switch (phase) {
			case phaseIdle:
				// The counter carries over from idle, so the second image stays from 36 until it
				// passes 70, about 35 ticks, unless skipped.
				if (++phaseTicks > 35) {
					phase = phaseFadeIn;
				}
				break;
			case phaseFadeIn:
				if (++phaseTicks > 70) {
					gameData.setCursorStyle((byte) 2);
				}
				break;
			}
		}
	}

	public void draw(Graphics g) {
		switch (GameState.roleMode) {
		case 0:
			switch (phase)// 绘制
			{
			case phaseIdle:
				drawLogoPhase(g);
				break;
			case phaseFadeIn:
				drawLogoPhase(g);
				drawSoundPrompt(g);
				break;
			case phaseHold:
				// Frames advance here in draw, one per draw, until the last frame, which update
				// waits for.
				splashAnim.drawFrame(g, 0, Screen.centerX, Screen.centerY, false);
				if (!splashAnim.isLastFrame(0))
					splashAnim.nextFrame(0);
				break;
			}
			break;
		case 1:
		case 2:
			switch (phase) {
			case phaseIdle:
				// Mode 1/2 idle shows logoImage on white; the second phase shows brandImage on
				// black.
				this.game.clearScreen(g, 16777215);
				g.drawImage(logoImage, Screen.centerX, Screen.centerY, Graphics.VCENTER | Graphics.HCENTER);
				break;
			case phaseFadeIn:
				this.game.clearScreen(g, 0);
				g.drawImage(brandImage, Screen.centerX, Screen.centerY, Graphics.VCENTER | Graphics.HCENTER);
				break;
			}
			break;
		}
	}

	/**
	 * Screens up to 306 high use fixed positions, with the logo at the top and the brand at y 125.
	 * Taller screens scale instead: a 320-high screen puts them at 38 and 198.
	 */
	private void drawLogoPhase(Graphics g) {
		game.clearScreen(g, 0);
		if (Screen.height <= 220) {
			g.drawImage(logoImage, Screen.centerX, 0, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(brandImage, Screen.centerX, 125, Graphics.HCENTER | Graphics.TOP);
		} else if (Screen.height > 220 && Screen.height < 307) {
			// 中等的全面屏
			g.drawImage(logoImage, Screen.centerX, 0, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(brandImage, Screen.centerX, 125, Graphics.HCENTER | Graphics.TOP);
		} else {
			// 大设备
			g.drawImage(logoImage, Screen.centerX, Screen.height * 12 / 100, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(brandImage, Screen.centerX, Screen.height * 62 / 100, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void drawSoundPrompt(Graphics g) {
		g.setColor(0xffffff);
		// The question sits at y 170 on short screens and otherwise at 75% of the height, 240 on a
		// 320-high screen. The soft-key labels read yes and no.
		if (Screen.height <= 220)
			g.drawString("是否开启音乐？", Screen.centerX, 170, Graphics.HCENTER | Graphics.TOP);
		else
			g.drawString("是否开启音乐？", Screen.centerX, Screen.height * 75 / 100, Graphics.HCENTER | Graphics.TOP);
		UiOverlay.getInstance().drawSoftKeyLabels(g, "是", "否");
	}
}

/*
 * Runs the map scene: it loads the scene's script on entry, routes input and per-frame updates by
 * `state` to the map logic or to the menu, shop or shop-menu screen, and draws map, sprites,
 * weather and overlays each frame. `enter()` must run after `camera`, `hero` and `sprites` are
 * set, since it reads all three. It sets `pathing`, so `update()` first fires the map's
 * auto-trigger boxes one at a time through `player` while `gameState.inSave` blocks hero movement.
 * Camera pans, screen shake, white flashes, black bars and the full-screen text curtain are kept
 * in fields that `update()` advances and `draw()` reads. Chained particle animations are held in
 * `particles`.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActionState implements Scene {
	/**
	 * Values come from the switches in `handleInput`, `update` and `draw`: 0 runs the map, 1
	 * delegates to `menuState`, 2 to `shop` and 3 to `shopState`.
	 */
	public byte state; // 当前状态
	public final byte stateMap = 0; // 状态常量：地图场景
	public final byte stateMenu = 1; // 状态常量：菜单界面
	public final byte stateShopScreen = 2; // 状态常量：商店界面
	public final byte stateShop = 3; // 状态常量：商店菜单

	private GameState gameState; // 游戏状态引用
	private InputHandler system; // 输入与系统访问器
	public BattleMenu menuState; // 菜单状态引用
	private ShopMenu shopState; // 商店菜单
	public ScriptRunner player; // 脚本驱动器
	public GameMap camera; // 相机实例
	public Sprite[] sprites; // 角色精灵数组
	public Sprite hero; // 英雄精灵引用
	public ArchiveSelectScreen archiveScreen;
	public SpeechBubble effects; // 对话气泡
	public FishingGame fishingGame;
	public ShopScreen shop;
	public GiftPackScreen dialog;
	public ScrollOverlay fade; // 淡入动画器
	public ParticleSystem weather; // 天气粒子系统
	public RainEffect overlay; // 遮罩动画器
	public BlinkEffect shade; // 光晕动画器
	public CloudEffect cloud; // 云朵动画器
	/**
	 * Script id passed to `player.loadScript` in `enter()`, unless `gameState.isDirty` is set.
	 */
	public int sceneId; // 进入场景时加载的脚本编号

	public boolean shaking; // 震屏是否开启
	public boolean fading; // 淡入是否进行中
	public int shakeTimer; // 震屏计时器，-1表示持续震动
	public final int stepLimit = 3;
	public final int viewRange = 40;

	private int marginX = 60; // X轴边距
	private int marginY = 120; // Y轴边距
	/**
	 * Translation applied to the whole frame in `draw()`; it equals the camera viewport origin,
	 * plus ±3 pixels while shaking.
	 */
	public int offsetX;
	public int offsetY;

	private Image shadowImage; // 阴影透明图层
	private Image[] sunImages; // 光效图像数组
	private Image[] particleImages; // 粒子图像数组
	private int deltaCounter; // 步进计数器
	private int visibleCount; // 可见动画数量
	private int resetCount; // 重置计数器
	/**
	 * Pan offset added to `heroX`/`heroY` to place the camera during a pan; it returns to 0 when a
	 * pan completes.
	 */
	int scrollX; // X轴卷动量
	int scrollY; // Y轴卷动量
	/**
	 * Base camera position for pans; it is taken from the hero in `enter()` and moved to the
	 * target when a `cameraMoving` pan ends.
	 */
	int heroX; // 英雄X坐标
	int heroY; // 英雄Y坐标
	int tileW; // 阴影块宽度
	int tileH; // 阴影块高度
	int tilesX; // 阴影块X数
	int tilesY; // 阴影块Y数
	/**
	 * While true, `updatePathing` walks the hit boxes and keeps player movement disabled.
	 */
	public boolean pathing; // 是否正在逐个处理碰撞体
	int currentIndex = -1; // 当前处理的碰撞盒索引
	// Sun Effect
	int[] sunDriftX = {-25, -24, -23, -22, -21, -20, -19, -18, -17, -16, -17, -18, -19, -20, -21, -22, -23, -24, -25,
			-26, -27, -26}; // 第1层光效Y坐标序列
	int[] sunDriftY = {-1, -2, -3, -3, -2, -1, 0, 1, 2, 3, 2, 1, 0}; // 第2层光效Y坐标序列
	int[] sunPulseY = {26, 25, 24, 23, 22, 21, 22, 23, 24, 25}; // 第3层光效Y坐标序列
	int[] rayOffsetY = {36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 44, 43, 42, 41, 40, 39, 38, 37}; // 第4层光效Y坐标序列
	int[] rayLengths = {60, 61, 62, 63, 62, 61}; // 第5层光效Y坐标序列
	/**
	 * Per-layer index into the five offset tables above; `drawSun` advances each one and wraps it
	 * to 0.
	 */
	int[] sunFrames = new int[5]; // 五层光效的帧索引
	public int flashCounter; // 闪烁计数器
	public boolean blackBars; // 黑边开启标记
	private int barHeight; // 当前黑边高度
	private int barTarget = 0; // 目标黑边高度

	/**
	 * Only stored by the setters below; nothing in this class reads it.
	 */
	int pendingMode; // 触发模式
	Sprite pendingTarget; // 触发目标精灵
	/**
	 * Holds `ProgressEntry` animations; only indices 0..`visibleCount` are updated and drawn, so
	 * later entries wait until an earlier one reaches its release frame.
	 */
	public Vector particles = new Vector(); // 特效动画列表

	int cameraTargetX; // 相机目标X
	int cameraTargetY; // 相机目标Y
	int cameraSpeed = 6; // 相机移动速度
	boolean cameraMoving; // 相机移动标记
	boolean cameraLocked; // 相机锁定标记
	boolean cameraReturning; // 英雄移动标记

	public String text; // 全屏文字内容
	String[] textLines; // 全屏文字分行
	int lineSpacing = 5; // 行间距
	boolean textRevealed; // 黑幕是否已展开
	int revealWidth; // 黑幕条宽度
	int textTimer = 30; // 文字显示计时器

	public ActionState() {
		gameState = GameState.getInstance(); // 获取游戏状态
		system = InputHandler.getInstance(); // 获取系统API实例
		player = gameState.progress; // 引用脚本驱动器
		system.debugPrintln("初始化场景类"); // 输出调试日志
		effects = new SpeechBubble(); // 创建对话气泡
	}

	/**
	 * Resets per-visit state in an order that matters: the script is loaded, then the camera is
	 * placed at the start position and the shake offsets are seeded from its viewport, then the
	 * hero's animation and speed are chosen from the flying flags, and finally the sprites are
	 * sorted and updated once before the first frame.
	 */
	public void enter() { // 进入游戏场景
		state = stateMap; // 设置为地图场景状态
		if (gameState.soundOn) {
			fading = true; // 启用淡入
		}
		// A dirty flag means the scene is being re-entered without reloading the script, for
		// example when the sprites were kept by `exit()`; the flag is cleared either way.
		if (!GameState.getInstance().isDirty) { // 是否需要刷新
			gameState.progress.loadScript(sceneId); // 加载脚本
		}
		gameState.isDirty = false; // 清除脏标记

		camera.setViewport(0, 0, Screen.width, Screen.height); // 设置视口
		camera.setCamera(gameState.startX, gameState.startY); // 设置相机位置
		offsetX = camera.viewX;
		offsetY = camera.viewY;

		heroX = hero.posX; // 记录X坐标
		heroY = hero.posY; // 记录Y坐标
		// On screens shorter than 208 pixels, `firstRun` is cleared here, so the black bars are
		// never drawn there; otherwise the bars aim for 8% of the height, e.g. 320 * 8 / 100 = 25
		// pixels.
		if (gameState.firstRun) {
			if (Screen.height < 208) {
				gameState.firstRun = false;
			}
			barTarget = Screen.height * 8 / 100;
			barHeight = 0;
		}
		// Narrow screens halve the culling margins used in `draw()`, from 60/120 to 30/60.
		if (Screen.width<=176) {
			marginX = 30;
			marginY = 60;
		}
		
		// Flying is only possible when `hasBonus` is set; otherwise `hasSkill` is forced off, so
		// the second block below always picks the walking speed of 5.
		if (gameState.hasBonus) { // 检查飞行解锁
			String path = null; // 动画名称
			if (gameState.hasSkill) { // 是否启用飞行
				path = "/role/P_feixing.ani"; // 飞行动画
			} else {
				path = gameState.leaderName; // 主角动画
			}
			hero.setAnimFile(path); // 设置主角动画
		} else { // 未解锁飞行
			gameState.hasSkill = false; // 禁用飞行
			hero.setAnimFile(gameState.leaderName); // 设置主角动画
		}
		if (gameState.hasSkill) { // 飞行状态
			hero.locked = true; // 设置英雄为锁定状态
			LevelConfig.moveSpeed = 10; // 提高移动速度
		} else { // 非飞行状态
			hero.locked = false; // 解锁英雄角色
			LevelConfig.moveSpeed = 5; // 默认移动速度
		}
		gameState.canLoad = false; // 清除菜单界面标记
		gameState.canTrade = false; // 清除商店界面标记
		currentIndex = -1; // 重置碰撞检测索引
		deltaCounter = 0;
		resetCount = 0;
		sortSprites(sprites); // 排序精灵列表
		if (sprites != null) {
			int count = sprites.length;
			for (int i = 0; i < count; i++) {
				sprites[i].update();
			}
		}

		// 播放默认音乐
		if (gameState.soundSupported) {
			gameState.musicPath = "/sound/" + gameState.bgmName; // 设置当前音乐文件名
			gameState.musicLoops = -1; // 重置播放进度
			if (gameState.musicOn && !gameState.bgmName.equals("")) { // 如果允许播放且音乐名不为空
				system.debugPrintln("播放默认地图音乐(" + gameState.musicPath + ")"); // 输出调试信息
				system.playSound(gameState.musicPath, gameState.musicLoops); // 播放默认音乐
			}
		}

		// Starts the fade from opaque black; `update()` blocks map logic until the overlay reports
		// the end value and is released.
		if (fading) {
			fade = new ScrollOverlay(); // 初始化过场动画
			fade.start(0xff000000, 0); // 开始过场动画
		}
		revealWidth = 0;
		textRevealed = false;
		gameState.needsRefresh = false; // 关闭全屏文字
		gameState.needsRefresh = false; // 关闭全屏文字
		textTimer = 40; // 设置文字计时器
		UiOverlay.getInstance().imageCache = null;
		system.sceneReady = true; // 场景准备完毕
		// Arms the auto-trigger walk in `updatePathing`, which starts at index 0 because
		// `currentIndex` was reset to -1 above.
		pathing = true;
	}

	/**
	 * The sprite array survives exit only when `isPaused` is set, so a later entry can reuse it;
	 * in every case the camera is released and the effect images are dropped so `update()` reloads
	 * them.
	 */
	public void exit() { // 退出游戏场景
		if (sprites != null) { // 如果精灵列表不为空
			int count = sprites.length;
			for (int i = 0; i < count; i++) {
				sprites[i].unload(); // 卸载所有精灵
			}
		}
		if (!GameState.getInstance().isPaused) { // 未进入战斗模式
			sprites = null; // 清空精灵列表
		}
		if (camera != null) { // 如果相机存在
			camera.release(); // 释放相机
		}

		cameraMoving = false; // 清除相机移动标记
		cameraLocked = false; // 清除相机锁定
		cameraReturning = false; // 清除英雄移动标记
		particleImages = null; // 清除粒子图像
		sunImages = null; // 清除光效图像
	}

	public void handleInput() { // 处理用户输入
		// An open overlay dialog takes all input, so nothing below runs in any state until it
		// closes.
		if (UiOverlay.getInstance().dialogVisible) { // 如果显示对话框
			UiOverlay.getInstance().updateInput(); // 更新对话框输入
			return; // 返回
		}
		switch (state) {
		case 0:
			if (!fading) { // 未在淡入时处理输入
				if (gameState.hasRing) {
					fishingGame.handleInput(); // 处理用户输入
				}
				// Scene hotkeys are accepted only when no script is running and the entry triggers
				// have finished.
				if (!player.running && !pathing) { // 如果脚本驱动器未运行中
					// The flying toggle applies only for build types 2 and 3, and only with both
					// `hasPet` and `hasBonus`; otherwise a dialog explains the refusal, and the
					// input is cleared in every case so a held key does not toggle again.
					if (system.isKeyDown(117) || system.isTopLeftTouched()) { // 如果飞行热键被按下
						if (GameState.buildType==3 || GameState.buildType==2) {
							if (gameState.hasPet) { // 如果已购买飞行
								if (gameState.hasBonus) { // 如果本地图可飞行
									gameState.hasSkill = !gameState.hasSkill; // 切换飞行能力
									system.debugPrintln("飞行=" + gameState.hasSkill); // 输出调试日志
									String path = null; // 准备动画数据
									if (gameState.hasSkill) { // 飞行状态
										path = "/role/P_feixing.ani"; // 飞行动画
										hero.locked = true; // 设置英雄为锁定状态
										LevelConfig.moveSpeed = 10; // 提高移动速度
									} else { // 非飞行状态
										path = gameState.leaderName; // 主角动画
										hero.locked = false; // 解锁英雄角色
										LevelConfig.moveSpeed = 5; // 默认移动速度
									}
									hero.setAnimFile(path); // 设置英雄动画
								} else { // 本地图不可飞行
									UiOverlay.getInstance().showDialog("本地图无法飞行", true); // 显示禁止飞行提示
								}
							} else { // 未购买飞行
								UiOverlay.getInstance().showDialog("还未购买飞行", true); // 显示未解锁提示
							}
						}
						system.clearInput(); // 清除用户输入
					}
					// The menu key creates a fresh `BattleMenu` and sets `canLoad`; `update()`
					// drops `menuState` once `canLoad` is false again.
					if (system.isKeyDown(-7)) { // 如果菜单键被按下
						gameState.canLoad = true; // 标记菜单界面已打开
						menuState = new BattleMenu(); // 初始化菜单
						state = stateMenu; // 切换到菜单界面状态
						system.clearInput(); // 清除用户输入
						return; // 返回
					} else if (system.isKeyDown(-6)) { // 如果商店键被按下
						if ((GameState.buildType==3) | (GameState.buildType==2)) { // 如果允许进入商店
							shopState = new ShopMenu(); // 初始化菜单
							gameState.inMenu = true; // 标记商店菜单已打开
							state = stateShop; // 设置为商店状态
						}
						system.clearInput(); // 清除用户输入
					}
				}

				if (effects!=null) {
					effects.updateInput(); // 处理对话框输入
				}
				// 精灵移动逻辑
				if (!gameState.inSave && hero != null && hero.enabled && !player.running) { // 如果未锁定操作、英雄存在并已启用、脚本未运行
					if (system.isKeyDown(-1) || system.isKeyDown(116)) // 如果上键按下
					{
						hero.setDirection(1); // 设置英雄面向上方
						hero.moveMode = 1; // 设置移动模式
					} else if (system.isKeyDown(-2) || system.isKeyDown(98)) // 如果下键按下
					{
						hero.setDirection(2); // 设置英雄面向下方
						hero.moveMode = 1; // 设置移动模式
					} else if (system.isKeyDown(-3) || system.isKeyDown(102)) // 如果左键按下
					{
						hero.setDirection(3); // 设置英雄面向左侧
						hero.moveMode = 1; // 设置移动模式
					} else if (system.isKeyDown(-4) || system.isKeyDown(104)) // 如果右键按下
					{
						hero.setDirection(4); // 设置英雄面向右侧
						hero.moveMode = 1; // 设置移动模式
					} else {
						// With no direction key held the hero stops, and only then is the confirm
						// key checked.
						hero.moveMode = 0; // 设置移动模式
						// 交互逻辑
						if (system.isKeyDown(-5) || system.isKeyDown(103)) { // 如果确认键被按下
							// Interaction probes one step ahead: the hero's offset is set to
							// `LevelConfig.moveSpeed` in the facing direction, both collision
							// checks run with that offset, and the offsets are zeroed again so
							// later movement is not shifted.
							switch (hero.direction) {
							case 1:
								hero.offsetY = -LevelConfig.moveSpeed;
								break; // 向上探测
							case 2:
								hero.offsetY = LevelConfig.moveSpeed;
								break; // 向下探测
							case 3:
								hero.offsetX = -LevelConfig.moveSpeed;
								break; // 向左探测
							case 4:
								hero.offsetX = LevelConfig.moveSpeed;
								break; // 向右探测
							default:
								break; // 默认分支
							}
							hero.collideWithSprites(true); // 与精灵碰撞检测
							hero.collideWithTriggers(true); // 与触发器碰撞检测
							hero.offsetX = 0; // 重置X偏移
							hero.offsetY = 0; // 重置Y偏移
						}
					}
				}
			}

			if (gameState.loadFlag) {
				dialog.handleKeys(); // 处理用户输入
			}
			if (gameState.rmsOpen) {
				archiveScreen.update(); // 处理存档界面输入
			}
			break; // 跳出分支
		case 1:
			menuState.update(); // 处理菜单输入
			break; // 跳出分支
		case 2:
			shop.update(); // 处理商店界面输入
			break; // 跳出分支
		case 3:
			shopState.update(); // 处理商店菜单输入
			break; // 跳出分支
		}
	}

	/**
	 * Per-frame logic: it runs the trigger walk, drops sub-screens whose flags were cleared,
	 * creates or drops weather, shadow and sun resources to match the current flags, then advances
	 * the active state.
	 */
	public void update() { // 更新游戏逻辑
		updatePathing(); // 更新碰撞检测
		if (!gameState.canLoad) { // 如果菜单界面已关闭
			menuState = null;
		}
		if (!gameState.inMenu) {
			shopState = null;
		}
		if (!gameState.canTrade) { // 如果商店界面已关闭
			shop = null;
		}

		// The weather system is created once, when one of the four flags is set and no system
		// exists; it stays until `weather` is set to null.
		if ((gameState.battleOver || gameState.inBattle || gameState.pauseFlag || gameState.drawFlag) && weather == null && gameState.showTips) { // 需要天气粒子且尚未创建
			// `&&` binds tighter than `||`, so `vibrateOn` is only required for the dandelion
			// case; flowers and leaves ignore it.
			if (gameState.inBattle || gameState.pauseFlag || gameState.drawFlag && gameState.vibrateOn) {
				String imagePath = null; // 图片路径
				if (gameState.inBattle) {
					imagePath = "/role/TX_hua.png"; // 花瓣路径
				} else if (gameState.pauseFlag) {
					imagePath = "/role/TX_shuye.png"; // 树叶路径
				} else if (gameState.drawFlag) {
					imagePath = "/role/TX_pugongying.png"; // 蒲公英路径
				}
				Image image = GameUtils.loadImage(imagePath); // 加载图片
				// 装载粒子图片
				particleImages = new Image[9]; // 初始化数组
				int idx = 0; // 索引
				for (int i = 0; i < 3; i++) { // 行
					for (int j = 0; j < 3; j++) { // 列
						if (gameState.inBattle || gameState.drawFlag) {
							particleImages[idx] = image; // 直接使用整张图片
						} else if (gameState.pauseFlag) { // 树叶图片切成3x3块
							particleImages[idx] = Image.createImage(image, // 源图像
									i * (image.getWidth() / 3), // x起始
									j * (image.getHeight() / 3), // y起始
									image.getWidth() / 3, // 宽度
									image.getHeight() / 3, // 高度
									0 // 变换
							);
						}
						idx++; // 累积索引
					}
				}
				int density = 20; // 粒子密度
				boolean useImages = true; // 使用图片
				weather = new ParticleSystem(density, useImages, particleImages, Screen.width, Screen.height);
			}
			// Runs after the block above, so when `battleOver` is also set it replaces that system
			// with a 200-particle, non-looping one that has no images.
			if (gameState.battleOver && gameState.showTips) {
				weather = new ParticleSystem(
						200 // totalDensity
						, false // useImages
						, null // particleImages
						, Screen.width // screenWidth
						, Screen.height // screenHeight
				);
			}
		}
		if (gameState.vibrateOn && gameState.winFlag && cloud == null && gameState.showTips) {
			cloud = new CloudEffect();
		}
		if (gameState.stopFlag) {
			if (overlay == null && shade == null && gameState.showTips) {
				shade = new BlinkEffect();
				overlay = new RainEffect();
			}
		}
		// The shadow layer is one tinted tile of a fifth of the screen, repeated across it; a
		// sixth column or row is added when the size is not a multiple of 10. For example a width
		// of 176 gives 35-pixel tiles and 6 columns, or 210 pixels, which covers the 1-pixel gap
		// that 5 columns would leave.
		if ((gameState.stopFlag || gameState.escapeFlag) && gameState.tiledBackgrounds && gameState.showTips) {
			if (shadowImage == null) {
				tileW = Screen.width / 5;
				tileH = Screen.height / 5;

				if (Screen.width % 10 == 0) {
					tilesX = 5;
				} else {
					tilesX = 6;
				}
				if (Screen.height % 10 == 0) {
					tilesY = 5;
				} else {
					tilesY = 6;
				}
				shadowImage = Image.createImage(tileW, tileH);
				shadowImage.getGraphics().setColor(0x7966C0);
				shadowImage.getGraphics().fillRect(0, 0, tileW, tileH);
				FilterManager.getInstance().setTintColor(0x50000000);
				shadowImage = FilterManager.getInstance().tint(shadowImage);
			}
		} else {
			shadowImage = null;
		}
		if (gameState.stopFlag) {
			if (shade != null && gameState.showTips) {
				shade.tick(true, 0, 0, 0);
			}
		}
		if (gameState.vibrateOn) {
			if (gameState.loseFlag) {
				if (sunImages == null) {
					sunImages = new Image[3]; // 初始化数组
					sunImages[0] = GameUtils.loadImage("/map/sunshine0.png"); // 阳光加载
					sunImages[1] = GameUtils.loadImage("/map/sunshine1.png"); // 阳光加载
					sunImages[2] = GameUtils.loadImage("/map/sunshine2.png"); // 阳光加载
				}
			} else {
				sunImages = null;
			}
		}

		UiOverlay.getInstance().tick();
		switch (state) {
		case 0:
			if (gameState.loadFlag) {
				if (!gameState.rmsReady) {
					if (dialog.isAvailable()) {
						gameState.activeRecord = true;
					}
					gameState.loadFlag = false;
				}
			}
			// The fade has two endings: when the direction is 0 it ends on opaque black, otherwise
			// on transparent, and then the script gets its first step at once. Either way the
			// frame returns early, so the rest of the map update waits one frame.
			if (fading) { // 处理图像淡入更新
				fade.step();
				if (fade.getDirection() == 0) {
					if (fade.getOffset() == 0xff000000) {
						fading = false; // 淡入结束
						fade.release(); // 释放黑幕
						fade = null; // 释放引用
						return; // 返回
					}
				} else {
					if (fade.getOffset() == 0x00000000) {
						fading = false; // 淡入结束
						fade.release(); // 释放黑幕
						fade = null; // 释放引用
						player.step();
						return; // 返回
					}
				}
			} else {
				player.step(); // 脚本驱动器更新
				sortSprites(sprites); // 排序精灵列表
				if (effects!=null) {
					effects.updateText(); // 处理对话框更新
				}
				// `flashCounter` is shared by touch mode and the paused flash: it rises once per
				// frame and resets after passing 8, and `drawFlash` paints white on counts 2 and
				// 4.
				if (gameState.touchMode) {
					flashCounter++;
					if (flashCounter > 8) {
						gameState.touchMode = false;
						flashCounter = 0;
					}
				}
				// While `isPaused` is set, sprites are frozen; on the ninth count the cursor style
				// is set to 5.
				if (GameState.getInstance().isPaused) { // 闪烁数帧后进入战斗画面
					flashCounter++;
					if (flashCounter > 8) {
						system.debugPrintln("切换进入至战斗画面");
						gameState.setCursorStyle((byte) 5);
						flashCounter = 0;
					}
				} else {
					if (sprites != null) { // 如果精灵不为空
						int count = sprites.length;
						for (int i = 0; i < count; i++) {
							sprites[i].update(); // 更新所有精灵
						}
					}
				}
				// Pans the camera back to the hero by `cameraSpeed` per axis and snaps it on
				// overshoot. For example, with `heroX` 100, `hero.posX` 110 and speed 6, `scrollX`
				// goes 6, then 12, which is clamped to 10. On arrival the offsets clear and the
				// frame returns before the target pan, shake and particles.
				if (cameraReturning) { // 镜头移回英雄
					if (heroX < hero.posX) { // 如果镜头 X 小于英雄 X
						scrollX += cameraSpeed; // 移动速度
						if (heroX + scrollX >= hero.posX) { // 如果已越过英雄 X
							scrollX = hero.posX - heroX; // 相机锁定位置
						}
					} else if (heroX > hero.posX) { // 如果镜头 X 大于英雄 X
						scrollX -= cameraSpeed; // 移动速度
						if (heroX + scrollX <= hero.posX) { // 如果已越过英雄 X
							scrollX = hero.posX - heroX; // 相机锁定位置
						}
					}
					if (heroY < hero.posY) { // 如果镜头 Y 小于英雄 Y
						scrollY += cameraSpeed; // 移动速度
						if (heroY + scrollY >= hero.posY) { // 如果已越过英雄 Y
							scrollY = hero.posY - heroY; // 相机锁定位置
						}
					} else if (heroY > hero.posY) { // 如果镜头 Y 大于英雄 Y
						scrollY -= cameraSpeed; // 移动速度
						if (heroY + scrollY <= hero.posY) { // 如果已越过英雄 Y
							scrollY = hero.posY - heroY; // 相机锁定位置
						}
					}
					if (heroX + scrollX == hero.posX && heroY + scrollY == hero.posY) { // 如果已到达英雄位置
						scrollX = 0; // 清除相机 X 偏移
						scrollY = 0; // 清除相机 Y 偏移
						cameraReturning = false; // 停止镜头移动
						return; // 返回
					}
					camera.setCamera(heroX + scrollX, heroY + scrollY); // 重置相机
				}

				// Same stepping toward `cameraTargetX/Y`, but on arrival the base position is
				// moved to the target, so the camera stays there instead of snapping back;
				// `setCameraTarget` does not set `cameraMoving`, so the caller must set it as
				// well.
				if (cameraMoving) { // 如果相机移动中
					if (heroX < cameraTargetX) { // 如果镜头 X 小于目标 X
						scrollX += cameraSpeed; // 移动速度
						if (heroX + scrollX >= cameraTargetX) { // 如果已越过目标 X
							scrollX = cameraTargetX - heroX; // 相机锁定位置
						}
					} else if (heroX > cameraTargetX) { // 如果镜头 X 大于目标 X
						scrollX -= cameraSpeed; // 移动速度
						if (heroX + scrollX <= cameraTargetX) { // 如果已越过目标 X
							scrollX = cameraTargetX - heroX; // 相机锁定位置
						}
					}
					if (heroY < cameraTargetY) { // 如果镜头 Y 小于目标 Y
						scrollY += cameraSpeed; // 移动速度
						if (heroY + scrollY >= cameraTargetY) { // 如果已越过目标 Y
							scrollY = cameraTargetY - heroY; // 相机锁定位置
						}
					} else if (heroY > cameraTargetY) { // 如果镜头 Y 大于目标 Y
						scrollY -= cameraSpeed; // 移动速度
						if (heroY + scrollY <= cameraTargetY) { // 如果已越过目标 Y
							scrollY = cameraTargetY - heroY; // 相机锁定位置
						}
					}
					if (heroX + scrollX == cameraTargetX && heroY + scrollY == cameraTargetY) { // 如果已到达目标位置
						scrollX = 0; // 清除相机 X 偏移
						scrollY = 0; // 清除相机 Y 偏移
						heroX = cameraTargetX; // 记录新的镜头 X
						heroY = cameraTargetY; // 记录新的镜头 Y
						cameraMoving = false; // 停止相机移动
					}
					camera.setCamera(heroX + scrollX, heroY + scrollY); // 重置相机
				}
				// 震动更新
				updateShake();

				// When the processed entry's `currentFrame` reaches its `releaseFrame`, one more
				// entry becomes visible, so the animations play as a chain; finished entries are
				// removed and the visible count shrinks.
				if (particles.size() > 0) {
					for (int j = 0; j < visibleCount + 1; j++) {
						if (((ProgressEntry) particles.elementAt(j)).active) { // 动画播放中
							((ProgressEntry) particles.elementAt(j)).update(); // 更新动画
							if (((ProgressEntry) particles.elementAt(j)).releaseFrame == ((ProgressEntry) particles.elementAt(j)).currentFrame) { // 到达衔接帧时放出下一个动画
								if (visibleCount < particles.size() - 1) { // 判断当前可见数量
									visibleCount++; // 可见动画数量+1
								}
							}
						} else { // 动画已结束
							if (visibleCount > 0) { // 判断当前可见数量
								visibleCount--; // 可见动画数量-1
							}
							particles.removeElementAt(j); // 移除动画数据
							continue; // 跳过循环
						}
					}
				}
			}
			if (gameState.hasRing) {
				fishingGame.tick();
			}
			// The script's save screen (opcode 33) runs until it is closed, which ends the wait.
			if (gameState.rmsOpen) {
				archiveScreen.tick();
				gameState.rmsOpen = archiveScreen.isOpen();
			}
			break; // 跳出分支
		case 1:
			menuState.animate(); // 更新菜单状态
			break; // 跳出分支
		case 2:
			shop.finishPurchase(); // 更新商店界面
			break;
		case 3:
			shopState.purchaseSelected(); // 更新商店菜单
			break; // 跳出分支
		}
	}

	/**
	 * Draws the whole frame inside the shake translation: map, sprites, debug boxes and weather
	 * first; then, untranslated, rain, shadow, sun, map name, flash, bars and the speech bubble;
	 * then the sub-screen, dialog, fade, text curtain and record dialog on top.
	 */
	public void draw(Graphics graphics) { // 绘制图像画面

		graphics.translate(offsetX, offsetY); // 应用画面偏移
		// On screens 176 pixels wide or less, the menu sub-panel, state 2 and the shop menu cover
		// the whole screen, so the map is not drawn beneath them.
		if ((state == 1 && menuState.inSubPanel && Screen.width <= 176) || (state == 2 && Screen.width <= 176) || (state==3 && Screen.width <= 176)) { // 小屏幕上界面覆盖全屏
			system.clearScreen(graphics, 0x000000); // 清空屏幕背景
		} else {
			if (camera != null) { // 如果相机不为空
				camera.draw(graphics); // 绘制地图
			}
			// Sprites are drawn in two passes around `camera.drawOverlay`: unlocked sprites go
			// below the overlay and locked ones (the hero while flying) above it. Within a pass,
			// the Y sort from `update` sets the order.
			if (sprites != null) { // 如果精灵列表不为空
				int count = sprites.length;
				for (int i = 0; i < count; i++) {
					if (!sprites[i].locked) { // 如果非锁定状态
						// A sprite is drawn when its screen position lies within the margins. With
						// the defaults that is x in (-60, width+60) and y in (-60, height+120),
						// since `marginY >> 1` halves the top margin.
						if (sprites[i].posX - camera.cameraX > -marginX && sprites[i].posX - camera.cameraX < Screen.width + marginX
								&& sprites[i].posY - camera.cameraY > -(marginY >> 1) && sprites[i].posY - camera.cameraY < Screen.height
										+ marginY) { // 如果精灵在绘制区域内
							sprites[i].render(graphics, camera.cameraX, camera.cameraY); // 绘制精灵
						}
					}
				}
			}
			if (camera != null) {
				camera.drawOverlay(graphics);
			}
			if (sprites != null) { // 如果精灵列表不为空
				int count = sprites.length;
				for (int i = 0; i < count; i++) {
					if (sprites[i].locked) { // 如果锁定状态
						if (sprites[i].posX - camera.cameraX > -marginX && sprites[i].posX - camera.cameraX < Screen.width + marginX
								&& sprites[i].posY - camera.cameraY > -(marginY >> 1) && sprites[i].posY - camera.cameraY < Screen.height
										+ marginY) { // 如果精灵在绘制区域内
							sprites[i].render(graphics, camera.cameraX, camera.cameraY); // 绘制精灵
						}
					}
				}
			}

			if (camera != null && gameState.hasRecord) { // 如果相机存在
				camera.drawCollisionBoxes(graphics); // 绘制碰撞体
			}
			if (camera != null && gameState.hasActiveRecord) { // 如果相机存在
				camera.drawHitBoxes(graphics, 255); // 绘制碰撞体
			}

			if ((gameState.battleOver || gameState.inBattle || gameState.pauseFlag || gameState.drawFlag) && weather != null && gameState.showTips) {
				weather.render(graphics, camera.cameraX, camera.cameraY); // 绘制粒子动画
			}
			if (gameState.vibrateOn) {
				if (gameState.winFlag) {
					if (cloud != null && gameState.showTips) {
						cloud.render(graphics, camera.cameraX, camera.cameraY); // 绘制云朵动画
					}
				}
			}
			if (particles.size() > 0) {
				for (int j = 0; j < visibleCount + 1; j++) { // 绘制可见的动画
					if (((ProgressEntry) particles.elementAt(j)).active) { // 动画播放中
						((ProgressEntry) particles.elementAt(j)).render(graphics); // 绘制动画
						if (((ProgressEntry) particles.elementAt(j)).releaseFrame != ((ProgressEntry) particles.elementAt(j)).animId) {}
					}
				}
			}
			graphics.translate(-offsetX, -offsetY); // 还原画面偏移
			if (gameState.stopFlag) {
				if (shade != null && gameState.showTips) {
					shade.drawBlink(graphics); // 绘制光晕
					overlay.draw(graphics); // 绘制雨滴
				}
			}
			if (shadowImage != null) { // 如果阴影图层不为空
				if (shade != null) {
					if (!shade.visible) {
						drawShadowTiles(graphics); // 绘制阴影
					}
				} else if (gameState.escapeFlag) {
					drawShadowTiles(graphics); // 绘制阴影
				}
			}
			if (gameState.vibrateOn) {
				if (gameState.loseFlag) {
					if (sunImages != null) { // 光效存在
						drawSun(graphics);
					}
				}
			}
			if (gameState.mapName != null) { // 地图名称
				int Y = 4;
				if (Screen.width <= 208) {
					Y = 1;
				}
				// Anchor 24 is RIGHT|TOP, so the name is right-aligned 5 pixels from the right
				// edge.
				GameUtils.drawOutlinedText(gameState.mapName, Screen.width - 5, Y, 24, 0xffffff, 0, graphics);
			}
			drawFlash(graphics); // 绘制闪屏
			if (gameState.firstRun) { // 绘制黑边过场
				drawBlackBars(graphics); // 绘制黑边
			}
			if (effects!=null) {
				effects.paint(graphics); // 绘制对话气泡
			}
		}

		if (state == 1) {
			menuState.paint(graphics); // 绘制菜单界面
		}
		if (state == 2) {
			shop.render(graphics); // 绘制商店界面
		}
		if (state == 3) {
			shopState.paint(graphics); // 绘制商店菜单
		}
		if (gameState.hasRing) {
			fishingGame.render(graphics);
		}
		if (gameState.rmsOpen) { // 绘制存档界面
			archiveScreen.render(graphics, 3, (Screen.width - 176 >> 1) + 10, (Screen.height - 204 >> 1) + 5);
		}
		if (!fading) { // 如果没有进入图片淡入
			UiOverlay.getInstance().drawDialog(graphics); // 绘制对话框
		}
		if (state == 0) { // 绘制滚动
			UiOverlay.getInstance().drawBroadcast(graphics);
		}
		if (fading) { // 如果进入图片淡入
			fade.draw(graphics); // 绘制淡入动画
		}

		// 全屏文字
		drawTextReveal(graphics);

		if (gameState.loadFlag) {
			if (dialog != null && gameState.rmsReady) {
				dialog.paint(graphics);
			}
		}
	}

	/**
	 * Fires the map's auto-trigger boxes one per call, and only while no script is running, so
	 * each script finishes before the next box is checked. Only active boxes of kind 1 fire, and
	 * each is deactivated first so it fires only once. After the last index movement is re-enabled
	 * and the walk ends.
	 */
	public void updatePathing() { // 逐个执行地图上的自动触发脚本
		if (pathing) { // 如果允许处理碰撞动作
			gameState.inSave = true; // 禁止玩家移动
			if (!player.running) { // 如果脚本机未在执行
				currentIndex++; // 索引增加
				if (currentIndex < camera.getHitBoxes().length) { // 如果当前索引小于碰撞体数组长度

					Box box = camera.getHitBoxes()[currentIndex]; // 获取当前索引所在数组的碰撞体
					if (box.kind == 1) {
						if (box.enabled) {
							box.enabled = false; // 禁用该碰撞体
							applyAction(box.id); // 执行碰撞动作
						}
					}
				} else { // 全部处理完毕
					gameState.inSave = false; // 允许玩家移动
					currentIndex = -1; // 重置当前碰撞索引
					pathing = false; // 结束碰撞索引处理
				}
			}
		}
	}

	private void applyAction(int scriptId) { // 执行碰撞动作
		player.startScript(scriptId); // 启动脚本
	}

	private void drawShadowTiles(Graphics graphics) { // 绘制阴影
		for (int i = 0; i < tilesX; i++) { // 遍历阴影X数
			for (int j = 0; j < tilesY; j++) { // 遍历阴影Y数
				graphics.drawImage(shadowImage, i * tileW, j * tileH, Graphics.TOP | Graphics.LEFT); // 绘制重复分块阴影
			}
		}
	}

	/**
	 * Draws five image layers whose offsets come from the tables, indexed by `sunFrames`; each
	 * index steps every 2nd or 3rd tick and returns to 0 on the call after it reaches the last
	 * entry, so the layers drift out of phase.
	 */
	private void drawSun(Graphics graphics) { // 绘制光效
		if (sunImages == null)
			return; // 检查光效图像数组是否为空

		graphics.drawImage(sunImages[1], 15, -15, 0); // 绘制光效
		graphics.drawImage(sunImages[1], -10, sunDriftX[sunFrames[0]], 0); // 绘制光效
		graphics.drawImage(sunImages[0], -5, sunDriftY[sunFrames[1]], 0); // 绘制光效
		graphics.drawImage(sunImages[1], 0, sunPulseY[sunFrames[2]], 0); // 绘制光效
		graphics.drawImage(sunImages[0], 0, rayOffsetY[sunFrames[3]] - 2, 0); // 绘制光效
		graphics.drawImage(sunImages[2], 0, rayLengths[sunFrames[4]], 0); // 绘制光效

		// 推进第1层帧索引
		if (sunFrames[0] < sunDriftX.length - 1) {
			if (system.getTicks() % 2 == 0) {
				sunFrames[0]++;
			}
		} else {
			sunFrames[0] = 0;
		}
		// 推进第2层帧索引
		if (sunFrames[1] < sunDriftY.length - 1) {
			if (system.getTicks() % 3 == 0) {
				sunFrames[1]++;
			}
		} else {
			sunFrames[1] = 0;
		}
		// 推进第3层帧索引
		if (sunFrames[2] < sunPulseY.length - 1) {
			if (system.getTicks() % 2 == 0) {
				sunFrames[2]++;
			}
		} else {
			sunFrames[2] = 0;
		}
		// 推进第4层帧索引
		if (sunFrames[3] < rayOffsetY.length - 1) {
			if (system.getTicks() % 3 == 0) {
				sunFrames[3]++;
			}
		} else {
			sunFrames[3] = 0;
		}
		// 推进第5层帧索引
		if (sunFrames[4] < rayLengths.length - 1) {
			if (system.getTicks() % 2 == 0) {
				sunFrames[4]++;
			}
		} else {
			sunFrames[4] = 0;
		}
	}

	/**
	 * A finite shake counts `shakeTimer` down to 0 and then stops; -1 never stops. Later tick
	 * checks override earlier ones: at tick 12 (divisible by 4) the offset is (-3, +3), and at
	 * tick 6 the `% 3` case wins with (+3, -3).
	 */
	private void updateShake() { // 更新震动特效
		if (shaking) { // 如果震动开启
			if (shakeTimer != -1) { // 有限时长的震动
				if (shakeTimer > 0) {
					shakeTimer--; // 倒计时

				} else { // 时间到，停止震动
					shaking = false; // 关闭震动标记
				}
			}
			// 画面微移机制（通过偏移量模拟震屏效果）
			if (InputHandler.getInstance().getTicks() % 1 == 0) { // 检查是否震屏
				offsetX = camera.viewX + 3; // 更新画面偏移
			}
			if (InputHandler.getInstance().getTicks() % 2 == 0) { // 检查是否震屏
				offsetX = camera.viewX - 3; // 更新画面偏移
			}
			if (InputHandler.getInstance().getTicks() % 3 == 0) { // 检查是否震屏
				offsetX = camera.viewX + 3; // 更新画面偏移
				offsetY = camera.viewY - 3; // 更新画面偏移
			}
			if (InputHandler.getInstance().getTicks() % 4 == 0) { // 检查是否震屏
				offsetX = camera.viewX - 3; // 更新画面偏移
				offsetY = camera.viewY + 3; // 更新画面偏移
			}
		} else { // 非震屏状态
			offsetX = camera.viewX; // 还原画面X偏移
			offsetY = camera.viewY; // 还原画面Y偏移
		}
	}

	/**
	 * Map sprites fill the front of the array and the party roles follow. Only the map sprites get
	 * their stage and assets here, because `resetSprites` already handled the party.
	 */
	public void loadSprites(Vector spritesVec) { // 精灵加载逻辑
		int totalSize = spritesVec.size() + GameState.partyRoles.length; // 统计所有精灵总数量
		sprites = new Sprite[totalSize]; // 初始化精灵数组
		resetSprites(); // 重置精灵列表

		for (int i = 0; i < totalSize; i++) { // 遍历总数量
			if (i < spritesVec.size()) { // 判断当前索引小于精灵数量
				sprites[i] = (Sprite) spritesVec.elementAt(i); // 将精灵放置在指定位置
			} else { // 判断当前索引大于精灵数量
				sprites[i] = GameState.partyRoles[i - spritesVec.size()]; // 将精灵放置在指定位置
			}
		}
		hero = GameState.partyRoles[GameState.getInstance().leaderSlot];
		int localSize = spritesVec.size(); // 统计新精灵总数量
		for (int i = 0; i < localSize; i++) { // 遍历总数量
			sprites[i].setStage(this); // 将场景传递给精灵
			sprites[i].loadAssets(); // 加载精灵资源
		}
	}

	/**
	 * Re-attaches every sprite, party included, to this scene and reloads its assets; it needs
	 * `sprites` to be non-null.
	 */
	public void reloadSprites() {
		hero = GameState.partyRoles[gameState.leaderSlot];
		int count = sprites.length;
		for (int i = 0; i < count; i++) {
			sprites[i].setStage(this);
			sprites[i].loadAssets();
		}
	}

	public void resetSprites() {
		for (int i = 0; i < GameState.partyRoles.length; i++) {
			GameState.partyRoles[i].setStage(this); // 重设舞台
			GameState.partyRoles[i].loadAssets(); // 重新加载资源
		}
	}

	public void setHitBoxes(Vector boxVec) { // 设置碰撞体
		Box[] boxes = new Box[boxVec.size()]; // 碰撞体数组
		int boxCount = boxVec.size(); // 矢量数组长度
		for (int i = 0; i < boxCount; i++) { // 遍历序列
			boxes[i] = (Box) boxVec.elementAt(i); // 矢量类型转换
		}
		camera.setHitBoxes(boxes); // 设置地图碰撞体数据
	}

	/**
	 * Orders sprites by ascending `posY` (through `compareSprites`) so that lower sprites are
	 * painted later. The loop works on 1-based positions: `n` is length + 1 and each index is
	 * shifted down by one. The null check looks at the field and returns early when it is null.
	 */
	public void sortSprites(Sprite[] sprites) { // 根据Y坐标排序精灵
		if (this.sprites == null) {
			return; // 如果精灵列表为空，返回
		}
		int n = this.sprites.length + 1; // 精灵列表长度+1
		int increment = n / 2; // 增量，初始为n的一半

		// 希尔排序
		while (increment > 0) {
			for (int i = increment; i < n; i++) {
				int j = i - increment;
				while (j >= increment) {
					if (compareSprites(sprites[j - 1], sprites[j + increment - 1]) > 0) {
						// 交换sprites[j - 1]和sprites[j + increment - 1]
						Sprite temp = sprites[j - 1];
						sprites[j - 1] = sprites[j + increment - 1];
						sprites[j + increment - 1] = temp;
						j -= increment;
					} else {
						break;
					}
				}
			}
			increment /= 2;
		}
	}

	private int compareSprites(Sprite a, Sprite b) { // 根据Y坐标比较精灵
		if (a.posY < b.posY) { // 如果第一个精灵的Y坐标小于第二个
			return -1; // 返回-1，表示a在b之前
		} else if (a.posY > b.posY) { // 如果第一个精灵的Y坐标大于第二个
			return 1; // 返回1，表示a在b之后
		}
		return 0; // 如果两个精灵的Y坐标相同，返回0
	}

	private void drawFlash(Graphics graphics) {
		if (flashCounter > 0 && flashCounter < 6) {
			if (flashCounter % 2 == 0) {
				system.clearScreen(graphics, 0xffffff); // 全屏白色闪烁
			}
		}
	}

	/**
	 * While `blackBars` is set, both bars grow by one pixel per frame up to `barTarget`; once it
	 * is cleared they shrink by one per frame until they disappear.
	 */
	private void drawBlackBars(Graphics graphics) { // 绘制黑幕
		if (blackBars) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, Screen.width, barHeight);
			graphics.fillRect(0, Screen.height - barHeight, Screen.width, barTarget);
			if (barHeight < barTarget) {
				barHeight++;
			}
		} else {
			if (barHeight > 0) { // 逐步收起黑边
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, Screen.width, barHeight);
				graphics.fillRect(0, Screen.height - barHeight, Screen.width, barTarget);
				barHeight--;
			}
		}
	}

	public void setPendingMode(int mode) {
		this.pendingMode = mode;
	}

	public void setPendingTarget(Sprite target) {
		this.pendingTarget = target;
	}

	/**
	 * A path containing "xml" is cut before that text and given an "ani" ending, e.g. "fx.xml"
	 * becomes "fx.ani".
	 */
	public void addParticle(String path, int x, int y, int loopCount, boolean flip, boolean move, int direction, int maxDistance, int animId, int speed, int releaseFrame) {
		int index = path.indexOf("xml"); // 查找xml扩展名
		if (index != -1) { // 含有xml扩展名
			String name = path.substring(0, index); // 取扩展名之前的部分
			path = name + "ani"; // 改为ani动画文件
		}
		ProgressEntry p = new ProgressEntry(this); // 创建新动画对象
		p.posX = x;
		p.posY = y;
		p.loopsLeft = loopCount;
		p.flipped = flip;
		p.moving = move;
		p.direction = direction;
		p.maxDistance = maxDistance;
		p.animId = animId;
		p.speed = speed;
		p.animation = new AnimPlayer(new StringBuffer().append("/role/").append(path).toString(), "/role/");
		p.active = true; // 显示中
		p.animation.setFrame(0, 1);
		p.releaseFrame = releaseFrame;
		particles.addElement(p); // 加入动画列表
	}
	
	public void setCameraTarget(int posX, int posY, int speed) { // 设置相机目标
		this.cameraTargetX = posX; // 设置相机目标X
		this.cameraTargetY = posY; // 设置相机目标Y
		this.cameraSpeed = speed; // 设置相机移动速度
	}

	/**
	 * Prepares the text curtain but leaves it closed; it opens once `gameState.needsRefresh`
	 * becomes true. Lines are wrapped on "\r\n" and to the screen width minus two Han character
	 * widths.
	 */
	public void setText(String content) { // 设置全屏幕文字
		this.text = content; // 设置全屏幕文字
		revealWidth = 0; // 重置黑幕宽度
		textRevealed = false; // 重置展开标记
		gameState.needsRefresh = false; // 关闭全屏文字
		gameState.needsRefresh = false; // 关闭全屏文字
		textTimer = 40; // 重置显示计时
		textLines = GameUtils.splitAndWrap(text, "\r\n", Screen.width - Screen.hanCharWidth * 2); // 按屏宽分行
	}

	/**
	 * The curtain is 17 columns, each `Screen.width >> 4` wide, so together they cover any width
	 * remainder. Each column grows 5 pixels per frame: at width 240 the columns are 15 wide and go
	 * 0, 5, 10, 15, and the text shows on the fourth frame. Text is shown for 39 frames of the
	 * 40-frame timer; then the curtain closes, or it stays when `textHoldMode` is 1.
	 */
	public void drawTextReveal(Graphics graphics) { // 绘制全屏黑幕与文字
		if (gameState.needsRefresh || textRevealed) {
			graphics.setColor(0x000000);
			// 黑幕条逐步变宽直到铺满
			if (revealWidth < Screen.width >> 4) {
				revealWidth += 5;
			} else {
				revealWidth = Screen.width >> 4;
				textRevealed = true;
			}
			for (int i = 0; i < 17; i++) {
				graphics.fillRect(i * (Screen.width >> 4), 0, revealWidth, Screen.height);
			}
			if (textRevealed) {
				textTimer--;
				if (textTimer > 0) { // 显示文字
					graphics.setColor(0xffffff);
					for (int i = 0; i < textLines.length; i++) {
						// Centers the text block vertically on the screen; anchor 17 is
						// HCENTER|TOP.
						graphics.drawString(textLines[i], Screen.centerX,
								Screen.centerY - (textLines.length * Screen.fontHeight >> 1) + i * (Screen.fontHeight + lineSpacing) + Screen.frameCounter,
								17);
					}
				} else if (gameState.textHoldMode != 1) { // 计时结束，收起黑幕
					textRevealed = false;
					gameState.needsRefresh = false;
					textTimer = 40;
				} else { // 保持黑幕
					gameState.needsRefresh = false;
				}
			}
		}
	}
}

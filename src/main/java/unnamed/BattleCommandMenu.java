/*
 * Runs the battle command bar, where the player picks an action for each hero before the round
 * plays out. The methods update (key handling), updateHint (per-frame hint text, timers and some
 * state changes) and paint all switch on the one state byte. That byte moves from the main option
 * carousel into enemy targeting, skill browsing, the item panel, the shop, escape or ally
 * targeting, and back again. Each choice is written onto battle.heroes[battle.heroTurn].
 * advanceActor then moves heroTurn to the next living hero, until allCommandsGiven finds that
 * every living hero has a move and updateHint sets battle.phase to 2. Images are loaded in the
 * constructor and dropped by release; after release battle is null, and the other methods
 * dereference it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCommandMenu {

	private InputHandler input = InputHandler.getInstance();
	private GameState gameData = GameState.getInstance();
	private BattleScreen battle;

	private ShopScreen shop;
	private BagPanel itemSelector;



	/**
	 * State codes held in state. Values 0 to 5 are also column indexes into the six-cell strip
	 * menuImage, because paint draws option i from column options[i].
	 */
	public final byte MODE_SKILL_LIST = 1;

	public final byte MODE_SKILL = 2;

	public final byte MODE_ITEM = 3;

	public final byte MODE_SHOP = 4;

	public final byte MODE_ESCAPE = 5;

	public final byte MODE_MAIN = 6;

	public final byte MODE_ITEM_TARGET = 8;

	public final byte MODE_BUFF_TARGET = 9;

	public final byte MODE_ENEMY_TARGET = 0;

	/**
	 * Starts on the main option carousel.
	 */
	public byte state = MODE_MAIN;

	/**
	 * Index into options and labels; it wraps at both ends, so labels must have at least
	 * options.length entries.
	 */
	private byte optionCursor;

	/**
	 * Index into the current hero's character.slots; each confirm on the main menu resets it to 0.
	 */
	private byte skillIndex;

	private byte targetIndex;

	/**
	 * Index of the hero under the ally cursor in item and buff targeting.
	 */
	public byte actorIndex;

	private String[] labels;

	private byte[] options;

	private AnimPlayer cursorAnimation;

	private Image menuImage;

	private Image kuanImage;

	private Image kuanDarkImage;

	private Image arrowImage;

	/**
	 * One sixth of the menuImage width; for example, a 240 px strip gives 40.
	 */
	private int cellWidth;

	/**
	 * Slide progress from 0 to cellWidth; main-menu moves are accepted only once it equals
	 * cellWidth.
	 */
	private int slideOffset;

	/**
	 * 0 means no slide, 1 means the cursor moved back and 2 means it moved forward; paint uses it
	 * to pick the x formula.
	 */
	private byte slideDirection = 0;

	/**
	 * -1 means no escape roll yet. The roll is kept across frames, so each attempt uses one roll
	 * however many frames the escape takes.
	 */
	private int escapeRoll = -1;

	public BattleCommandMenu(BattleScreen battle) {
		this.battle = battle;
		initOptions();
		loadImages();
	}

	/**
	 * Builds 0 and 1 get five options. Builds 2 and 3 insert MODE_SKILL third only while
	 * activeRecord is set and isStarted is not, and switch to the longer label table so labels
	 * stay aligned with options.
	 */
	private void initOptions() {
		switch (GameState.buildType) {
		case 0:
		case 1:
			options = new byte[] { MODE_ENEMY_TARGET, MODE_SKILL_LIST, MODE_ITEM, MODE_SHOP, MODE_ESCAPE };
			labels = TextTables.battleMenu;
			break;
		case 2:
		case 3:
			if (gameData.activeRecord && !gameData.isStarted) {
				options = new byte[] { MODE_ENEMY_TARGET, MODE_SKILL_LIST, MODE_SKILL, MODE_ITEM, MODE_SHOP, MODE_ESCAPE };
				labels = TextTables.battleMenuFull;
			} else {
				options = new byte[] { MODE_ENEMY_TARGET, MODE_SKILL_LIST, MODE_ITEM, MODE_SHOP, MODE_ESCAPE };
				labels = TextTables.battleMenu;
			}
			break;
		default:
			break;
		}
	}

	private void loadImages() {
		menuImage = GameUtils.loadImage("/battle/UI-mainMenu.png");
		cellWidth = menuImage.getWidth() / 6;
		kuanImage = GameUtils.loadImage("/battle/UI-kuan.png");
		kuanDarkImage = GameUtils.loadImage("/battle/UI-kuan0.png");
		arrowImage = GameUtils.loadImage("/battle/UI_B_jiantou.png");
		cursorAnimation = new AnimPlayer("/battle/UI_zhibiao.ani", "/battle/");
	}

	/**
	 * Frees the panel images, disposes the cursor animation and clears battle.
	 */
	public void release() {
		battle = null;
		if (shop != null) {
			shop.releaseImages();
			shop = null;
		}
		if (itemSelector != null) {
			itemSelector.releaseImages();
			itemSelector = null;
		}
		if (cursorAnimation != null) {
			cursorAnimation.dispose();
			cursorAnimation = null;
		}
		menuImage = null;
		kuanImage = null;
		kuanDarkImage = null;
		arrowImage = null;
	}

	/**
	 * Handles one frame of key input for the current state. Within each state, -7 cancels,
	 * 103/-5/-6 confirm, and the remaining pairs step the cursor.
	 */
	public void update() {
		switch (state) {
		// Cancel returns to the main menu and leaves targetIndex where it was.
		case MODE_ENEMY_TARGET: {
			if (input.isKeyDown(-7)) {
				state = MODE_MAIN;
				break;
			}
			if (!(input.isKeyDown(103) || input.isKeyDown(-5)
					|| input.isKeyDown(-6))) {
				if ((input.isKeyDown(116) || input.isKeyDown(-1))) {
					// Stepping back clamps at 0 and does not skip dead enemies; updateHint later
					// snaps a dead target to the first living enemy.
					if (targetIndex > 0) {
						targetIndex--;
					} else {
						targetIndex = 0;
					}
				} else if ((input.isKeyDown(98) || input.isKeyDown(-2))) {
					if (targetIndex < battle.enemyCount - 1) {
						targetIndex++;
					} else {
						targetIndex = (byte) (battle.enemyCount - 1);
					}
					// Stepping forward clamps at the last enemy, then scans forward past dead
					// ones. For example, with enemy 1 dead and enemy 2 alive, a step from 0 lands
					// on 1 and jumps to 2. If no living enemy follows, it stays on the dead one.
					if (battle.enemies[targetIndex].dead) {
						for (byte i = targetIndex; i < battle.enemyCount; i++) {
							if (!battle.enemies[i].dead) {
								targetIndex = i;
								break;
							}
						}
					}
				}
			} else {
				// Commits the target, hands control to the next hero and resets both cursors for
				// that hero.
				battle.heroes[battle.heroTurn].setTarget(targetIndex);
				advanceActor();
				state = MODE_MAIN;
				optionCursor = 0;
				targetIndex = 0;
			}
			break;
		}
		case MODE_SKILL_LIST: {
			// Cycles the skill slots with wraparound; with 3 slots, stepping back from 0 gives 2.
			// Each step rebuilds the hero's skill from the slot and rewinds the hud scroll, so the
			// new description starts from its beginning.
			if ((input.isKeyDown(102) || input.isKeyDown(-3))) {
				if (skillIndex > 0) {
					skillIndex--;
				} else {
					skillIndex = (byte) (battle.heroes[battle.heroTurn].character.slots.length - 1);
				}
				battle.heroes[battle.heroTurn].skill = GameState.getInstance().addMaterial(
						battle.heroes[battle.heroTurn].character.slots[skillIndex], 1, true);
				battle.hudPanel.scrollOffset = 0;
				battle.hudPanel.scrollDelay = 0;
			} else if ((input.isKeyDown(104) || input.isKeyDown(-4))) {
				if (skillIndex < battle.heroes[battle.heroTurn].character.slots.length - 1) {
					skillIndex++;
				} else {
					skillIndex = 0;
				}
				battle.heroes[battle.heroTurn].skill = GameState.getInstance().addMaterial(
						battle.heroes[battle.heroTurn].character.slots[skillIndex], 1, true);
				battle.hudPanel.scrollOffset = 0;
				battle.hudPanel.scrollDelay = 0;
			} else if (input.isKeyDown(-7)) {
				battle.hudPanel.scrollOffset = 0;
				battle.hudPanel.scrollDelay = 0;
				state = MODE_MAIN;
			} else if (input.isKeyDown(103) || input.isKeyDown(-5)
					|| input.isKeyDown(-6)) {
				// Confirm checks the level requirement intAt6 first, then mp. effectType 0 or 2
				// goes to enemy targeting; any other type goes to ally targeting, starting on the
				// caster. A failed check shows a message and stays in the list.
				if (battle.heroes[battle.heroTurn].character.level >= battle.heroes[battle.heroTurn].skill.intAt6) {
					if (battle.heroes[battle.heroTurn].character.mp >= battle.heroes[battle.heroTurn].skill.mpCost) {
						if (battle.heroes[battle.heroTurn].skill.effectType == 0) {
							state = MODE_ENEMY_TARGET;
						} else if (battle.heroes[battle.heroTurn].skill.effectType == 2) {
							state = MODE_ENEMY_TARGET;
						} else {
							actorIndex = (byte) battle.heroTurn;
							state = MODE_BUFF_TARGET;
						}
					} else {
						battle.hudPanel.setPendingText("内力不足");
					}
				} else {
					battle.hudPanel.setPendingText("未达施放等级"
							+ battle.heroes[battle.heroTurn].skill.intAt6);
				}
			}
			break;
		}
		// These states take no keys here; escape is driven each frame from updateHint through
		// tryEscape.
		case MODE_SKILL:
			break;
		// Both panels read their own keys. They are created when their option is confirmed on the
		// main menu, so they are never entered without one.
		case MODE_ITEM:
			itemSelector.handleInput();
			break;
		case MODE_SHOP:
			shop.update();
			break;
		case MODE_ESCAPE:
			break;
		case MODE_MAIN: {
			// Left and right act only after the previous slide has finished, so each cell move
			// waits for the slide to complete. The cursor wraps both ways.
			if ((input.isKeyDown(102) || input.isKeyDown(-3))) {
				if (slideOffset == cellWidth) {
					optionCursor = (byte) ((optionCursor > 0) ? optionCursor - 1 : options.length - 1);
					slideOffset = 0;
					slideDirection = 1;
				}
			} else if ((input.isKeyDown(104) || input.isKeyDown(-4))) {
				if (slideOffset == cellWidth) {
					optionCursor = (byte) ((optionCursor < options.length - 1) ? optionCursor + 1 : 0);
					slideOffset = 0;
					slideDirection = 2;
				}
			} else if (input.isKeyDown(103) || input.isKeyDown(-5)
					|| input.isKeyDown(-6)) {
				// Enters the chosen option's state, then runs that option's setup.
				skillIndex = 0;
				state = options[optionCursor];
				switch (state) {
				case MODE_ENEMY_TARGET:
					// With skill null, updateHint and paint treat the action as single-target.
					battle.heroes[battle.heroTurn].skill = null;
					break;
				case MODE_SKILL_LIST:
					// Starts browsing from slot 0, which skillIndex was just reset to.
					battle.heroes[battle.heroTurn].skill = GameState.getInstance().addMaterial(
							battle.heroes[battle.heroTurn].character.slots[skillIndex], 1, true);
					break;
				case MODE_SKILL:
					// MODE_SKILL never stays as the state: it opens a GiftPackScreen overlay with
					// argument 7 and returns to the main menu.
					state = MODE_MAIN;
					battle.dialogOverlay = new GiftPackScreen();
					battle.dialogOverlay.showGiftPack(7);
					break;
				case MODE_ITEM:
					// The bag panel is created once and reused on later visits.
					if (itemSelector == null) {
						itemSelector = new BagPanel(battle);
					}
					battle.heroes[battle.heroTurn].skill = null;
					actorIndex = (byte) battle.heroTurn;
					break;
				case MODE_SHOP:
					// A new shop is made on every visit. counter and canTrade are set before
					// loadMapResources and open; updateHint leaves the shop once canTrade turns
					// false.
					shop = new ShopScreen();
					gameData.counter = 0;
					gameData.canTrade = true;
					gameData.loadMapResources(gameData.counter);
					shop.open();
					break;
				default:
					break;
				}
				// Resetting the slide blocks main-menu moves until updateHint has regrown
				// slideOffset to cellWidth.
				slideOffset = 0;
				slideDirection = 0;
			}
			break;
		}
		case MODE_ITEM_TARGET: {
			// Steps over all heroes with wraparound, dead ones included, because some items target
			// the dead.
			if ((input.isKeyDown(116) || input.isKeyDown(-1))) {
				if (actorIndex > 0) {
					actorIndex--;
				} else {
					actorIndex = (byte) (battle.heroCount - 1);
				}
			} else if ((input.isKeyDown(98) || input.isKeyDown(-2))) {
				if (actorIndex < battle.heroCount - 1) {
					actorIndex++;
				} else {
					actorIndex = 0;
				}
			} else if (input.isKeyDown(103) || input.isKeyDown(-5)
					|| input.isKeyDown(-6)) {
				// The condition reduces to "hero dead exactly when item rank is 3": rank 3 items
				// apply only to dead heroes, and all others only to living ones. A valid choice is
				// stored on the acting hero and consumed from the bag. An empty buffList does
				// nothing, but optionCursor is still reset.
				if (gameData.buffList.size() > 0) {
					RecordData item = itemSelector.getSelectedItem();
					if ((!battle.heroes[actorIndex].character.dead || item.rank == 3)
							&& (battle.heroes[actorIndex].character.dead || item.rank != 3)) {
						battle.heroes[battle.heroTurn].setItem(item, actorIndex);
						itemSelector.useItem();
						advanceActor();
						state = MODE_MAIN;
					} else {
						battle.hudPanel.setPendingText("无法使用");
					}
				}
				optionCursor = 0;
			} else if (input.isKeyDown(-7)) {
				// Cancel returns to the item panel rather than the main menu.
				state = MODE_ITEM;
			}
			break;
		}
		case MODE_BUFF_TARGET: {
			if ((input.isKeyDown(116) || input.isKeyDown(-1))) {
				if (actorIndex > 0) {
					actorIndex--;
				} else {
					actorIndex = (byte) (battle.heroCount - 1);
				}
			} else if ((input.isKeyDown(98) || input.isKeyDown(-2))) {
				if (actorIndex < battle.heroCount - 1) {
					actorIndex++;
				} else {
					actorIndex = 0;
				}
			} else if (input.isKeyDown(103) || input.isKeyDown(-5)
					|| input.isKeyDown(-6)) {
				// Buff skills cannot target dead heroes.
				if (!battle.heroes[actorIndex].character.dead) {
					battle.heroes[battle.heroTurn].setTargetIndex(actorIndex);
					advanceActor();
					optionCursor = 0;
					state = MODE_MAIN;
				} else {
					battle.hudPanel.setPendingText("无法使用");
				}
			} else if (input.isKeyDown(-7)) {
				// Cancel goes straight back to the main menu, not to the skill list.
				state = MODE_MAIN;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Per-frame work beside update: sets the hud default text, runs timers, and may change state
	 * (shop exit, escape, end of command phase).
	 */
	public void updateHint() {
		switch (state) {
		case MODE_ENEMY_TARGET:
			// Keeps the target valid after its enemy dies, by falling back to the first living
			// enemy.
			if (battle.enemies[targetIndex].dead) {
				for (byte j = 0; j < battle.enemyCount; j++) {
					if (!battle.enemies[j].dead) {
						targetIndex = j;
						break;
					}
				}
			}
			if (battle.heroes[battle.heroTurn].skill != null
					&& battle.heroes[battle.heroTurn].skill.targetAll == 1) {
				battle.hudPanel.setDefaultText("攻击目标:全体敌人");
			} else {
				battle.hudPanel.setDefaultText("攻击目标:" + battle.enemies[targetIndex].template.name);
			}
			break;
		case MODE_SKILL_LIST:
			battle.hudPanel.setDefaultText(battle.heroes[battle.heroTurn].skill.name + "(内力"
					+ battle.heroes[battle.heroTurn].skill.mpCost + " "
					+ battle.heroes[battle.heroTurn].skill.stringAt7 + ")");
			break;
		case MODE_ITEM:
			itemSelector.onClose();
			battle.hudPanel.setDefaultText("选择道具");
			break;
		case MODE_SHOP:
			// The shop signals it is finished by clearing canTrade; the menu then drops the shop
			// and returns to main.
			if (!gameData.canTrade) {
				shop = null;
				state = MODE_MAIN;
			} else {
				shop.finishPurchase();
			}
			UiOverlay.getInstance().tick();
			break;
		case MODE_ESCAPE:
			tryEscape();
			break;
		case MODE_MAIN:
			// Once no living hero lacks a move, the battle enters phase 2 and action starts from
			// hero 0.
			if (allCommandsGiven()) {
				input.debugPrintln("");
				input.debugPrintln("我方攻击指令设置完毕，进入主角行动-------------");
				battle.phase = 2;
				battle.heroTurn = 0;
			}
			// The slide grows by a quarter cell per frame and is clamped. With cellWidth 40 it
			// takes 10, 20, 30, 40, so four frames; with 42 it goes 10 up to 40, then clamps to
			// 42.
			if (slideOffset < cellWidth) {
				slideOffset += cellWidth / 4;
				if (slideOffset > cellWidth) {
					slideOffset = cellWidth;
				}
			}
			break;
		case MODE_ITEM_TARGET:
			// Reads the item from buffList at the bag panel's selected index.
			battle.hudPanel.setDefaultText("对" + battle.heroes[actorIndex].character.label + "使用"
					+ ((RecordData) gameData.buffList.elementAt(itemSelector.selected)).title);
			break;
		case MODE_BUFF_TARGET:
			if (battle.heroes[battle.heroTurn].skill.targetAll == 0) {
				battle.hudPanel.setDefaultText("对" + battle.heroes[actorIndex].character.label + "施放"
						+ battle.heroes[battle.heroTurn].skill.name);
			} else {
				battle.hudPanel.setDefaultText("对全体施放" + battle.heroes[battle.heroTurn].skill.name);
			}
			break;
		default:
			break;
		}
	}

	public void paint(Graphics g) {
		switch (state) {
		case MODE_ENEMY_TARGET:
			// An attack skill (effectType 0) with targetAll 1 marks every living enemy; anything
			// else marks only targetIndex.
			if (battle.heroes[battle.heroTurn].skill != null
					&& battle.heroes[battle.heroTurn].skill.targetAll == 1
					&& battle.heroes[battle.heroTurn].skill.effectType == 0) {
				for (int j = 0; j < battle.enemyCount; j++) {
					if (!battle.enemies[j].dead) {
						paintUnitBar(g, battle.enemies[j]);
					}
				}
			} else {
				paintUnitBar(g, battle.enemies[targetIndex]);
			}
			break;
		case MODE_SKILL_LIST:
			// Shifts the skill strip left by skillIndex cells, so the current skill sits at
			// centre.
			g.drawImage(battle.heroes[battle.heroTurn].skillImage, Screen.centerX - cellWidth / 2
					- skillIndex * cellWidth, LevelConfig.bottomY - 4, Graphics.TOP | Graphics.LEFT);
			paintFrame(g);
			cursorAnimation.drawFrame(g, 0, battle.heroes[battle.heroTurn].posX,
					battle.heroes[battle.heroTurn].posY - 60, false);
			cursorAnimation.nextFrame(0);
			break;
		case MODE_SKILL:
			break;
		case MODE_ITEM:
			itemSelector.paint(g);
			break;
		case MODE_SHOP:
			shop.render(g);
			UiOverlay.getInstance().drawDialog(g);
			break;
		case MODE_ESCAPE:
			break;
		case MODE_MAIN:
			battle.hudPanel.setDefaultText(labels[optionCursor]);
			if(state == MODE_ENEMY_TARGET || state == MODE_ITEM_TARGET ){
				break;
			}
			cursorAnimation.drawFrame(g, 0, battle.heroes[battle.heroTurn].posX,
					battle.heroes[battle.heroTurn].posY - 60, false);
			cursorAnimation.nextFrame(0);
			// Option i is drawn at centerX + (i - optionCursor) * cellWidth, so the selected
			// option is centred. During a slide, the start is the old cursor position plus or
			// minus slideOffset. For example, with cellWidth 40, a move from 2 to 1 and
			// slideOffset 20, option 1 is at centerX - 20, halfway to centre.
			for (int i = 0; i < options.length; i++) {
				switch (slideDirection) {
				case 0:
					GameUtils.drawImageRegion(g, menuImage, options[i] * cellWidth, 0,
							cellWidth, menuImage.getHeight(), 0, Screen.centerX + i * cellWidth
									- optionCursor * cellWidth, LevelConfig.bottomY - 4, Graphics.TOP
									| Graphics.HCENTER);
					break;
				case 1:
					GameUtils.drawImageRegion(g, menuImage, options[i] * cellWidth, 0,
							cellWidth, menuImage.getHeight(), 0, Screen.centerX + i * cellWidth
									- (optionCursor + 1) * cellWidth + slideOffset, LevelConfig.bottomY
									- 4, Graphics.TOP | Graphics.HCENTER);
					break;
				case 2:
					GameUtils.drawImageRegion(g, menuImage, options[i] * cellWidth, 0,
							cellWidth, menuImage.getHeight(), 0, Screen.centerX + i * cellWidth
									- (optionCursor - 1) * cellWidth - slideOffset, LevelConfig.bottomY
									- 4, Graphics.TOP | Graphics.HCENTER);
					break;
				default:
					break;
				}
			}
			paintFrame(g);
			break;
		case MODE_ITEM_TARGET:
			cursorAnimation.drawFrame(g, 0, battle.heroes[actorIndex].posX,
					battle.heroes[actorIndex].posY - 60, true);
			cursorAnimation.nextFrame(0);
			break;
		case MODE_BUFF_TARGET:
			if (battle.heroes[battle.heroTurn].skill.targetAll == 0) {
				cursorAnimation.drawFrame(g, 0, battle.heroes[actorIndex].posX,
						battle.heroes[actorIndex].posY - 60, true);
			} else {
				for (int i = 0; i < battle.heroCount; i++) {
					cursorAnimation.drawFrame(g, 0, battle.heroes[i].posX,
							battle.heroes[i].posY - 60, true);
				}
			}
			cursorAnimation.nextFrame(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the frame around the centre cell. It adds an optional tiled band clipped to 20 px (the
	 * clip is restored to full screen afterwards), dark side pieces, and bright brackets offset by
	 * battle.getAnimFrame() so they pulse. Extra edge pieces appear on screens at least 240 or 320
	 * px wide.
	 */
	private void paintFrame(Graphics g) {
		if (gameData.tiledBackgrounds) {
			g.setClip(0, LevelConfig.bottomY, Screen.width, 20);
			GameUtils.drawImage(g, battle.hudPanel.backgroundImage, -18, LevelConfig.bottomY,
					0);
			GameUtils.drawImage(g, battle.hudPanel.backgroundImage, Screen.width + 18,
					LevelConfig.bottomY, Graphics.TOP | Graphics.RIGHT);
			g.setClip(0, 0, Screen.width, Screen.height);
		}
		if (Screen.width >= 320) {
			GameUtils.drawImageRegion(g, kuanDarkImage, 0, 0, kuanDarkImage.getWidth(), kuanDarkImage
					.getHeight(), 2, 10, LevelConfig.bottomY - 2, Graphics.TOP | Graphics.LEFT);
			GameUtils.drawImage(g, kuanDarkImage, Screen.width - 10, LevelConfig.bottomY - 2,
					Graphics.TOP | Graphics.RIGHT);
		}
		GameUtils.drawImage(g, kuanDarkImage, Screen.centerX - cellWidth + 5,
				LevelConfig.bottomY - 2, Graphics.TOP | Graphics.RIGHT);
		GameUtils.drawImageRegion(g, kuanDarkImage, 0, 0, kuanDarkImage.getWidth(), kuanDarkImage
				.getHeight(), 2, Screen.centerX + cellWidth - 5, LevelConfig.bottomY - 2,
				Graphics.TOP | Graphics.LEFT);
		GameUtils.drawImage(g, kuanImage, Screen.centerX - cellWidth + 4 + battle.getAnimFrame(),
				LevelConfig.bottomY - 6, Graphics.TOP | Graphics.LEFT);
		GameUtils.drawImageRegion(g, kuanImage, 0, 0, kuanImage.getWidth(), kuanImage.getHeight(), 2,
				Screen.centerX + cellWidth - 4 - battle.getAnimFrame(), LevelConfig.bottomY - 6,
				Graphics.TOP | Graphics.RIGHT);
		if (Screen.width >= 240) {
			GameUtils.drawImage(g, kuanImage, Screen.width - 10, LevelConfig.bottomY - 6,
					Graphics.TOP | Graphics.LEFT);
			GameUtils.drawImageRegion(g, kuanImage, 0, 0, kuanImage.getWidth(), kuanImage.getHeight(),
					2, 10, LevelConfig.bottomY - 6, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Draws a bobbing arrow and an hp bar. The bar's fill width is hp * 30 / maxHp, so hp 45 of 90
	 * gives 15 px. It is skipped when maxHp is 0, which avoids dividing by zero.
	 */
	private void paintUnitBar(Graphics g, Combatant role) {
		g.drawImage(arrowImage, role.posX + 40 - battle.getAnimFrame(), role.posY - 45,
				0);
		g.setColor(0x363F22);
		g.fillRect(role.posX - 14, role.posY - 80, 29, 3);
		g.setColor(0xFCF415);
		if (role.template.maxHp != 0) {
			g.fillRect(role.posX - 15, role.posY - 80, role.template.hp * 30 / role.template.maxHp,
					3);
		}
	}

	/**
	 * True when no living hero is still without moveRequested; this includes the case where every
	 * hero is dead.
	 */
	private boolean allCommandsGiven() {
		int count = 0;
		for (int i = 0; i < battle.heroCount; i++) {
			if (!battle.heroes[i].character.dead && !battle.heroes[i].moveRequested) {
				count++;
			}
		}
		return count > 0 ? false : true;
	}

	/**
	 * Runs every frame while in MODE_ESCAPE. In timed battles escape is refused: a message shows
	 * until tickWait(15) passes, then the battle goes back to phase 1.
	 */
	private void tryEscape() {
		if (gameData.isTimed) {
			if (battle.tickWait(15)) {
				state = MODE_MAIN;
				battle.phase = 1;
			} else {
				battle.hudPanel.setPendingText("本场战斗不能逃跑");
			}
		} else {
			battle.returnUsedItems();
			if (escapeRoll == -1) {
				// One roll per attempt; the attempt succeeds when the roll is below escapeRate, so
				// rate 60 with roll 42 escapes.
				escapeRoll = GameUtils.randomRange(0, 100);
				input.debugPrintln("(逃跑成功概率=" + battle.escapeRate + "%,当前逃跑数值=" + escapeRoll + ")");
			}
			if (escapeRoll < battle.escapeRate) {
				battle.hudPanel.setPendingText("逃跑成功");
				// Living heroes slide by centerOffset each frame until firstHeroX passes
				// Screen.width + 60. Only then are the map flags set and the roll cleared.
				if (battle.firstHeroX < Screen.width + 60) {
					battle.firstHeroX += battle.centerOffset;
					for (int i = 0; i < battle.heroCount; i++) {
						if (!battle.heroes[i].character.dead) {
							battle.heroes[i].posX += battle.centerOffset;
						}
					}
				} else {
					gameData.isPaused = false;
					gameData.isLoaded = true;
					if (gameData.keyLocked) {
						gameData.keyLocked = false;
						UiOverlay.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
						UiOverlay.getInstance().showBroadcast(
								"系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
					}
					gameData.setCursorStyle((byte) 4);
					gameData.inMenu = true;
					gameData.isDirty = true;
					escapeRoll = -1;
				}
			} else {
				// On failure the message shows until tickWait(15) passes. Then the roll is
				// cleared, all heroes are reset and the enemies act in phase 3.
				battle.hudPanel.setPendingText("逃跑失败");
				if (battle.tickWait(15)) {
					escapeRoll = -1;
					battle.heroTurn = 0;
					for (int i = 0; i < battle.heroCount; i++) {
						battle.heroes[i].reset();
					}
					state = MODE_MAIN;
					battle.phase = 3;
					battle.config.debugPrintln("");
					battle.config.debugPrintln("逃跑失败进入敌人行动---------------------");
				}
			}
		}
	}

	/**
	 * Returns without moving if every living hero has a move. Otherwise it increments heroTurn,
	 * logs each dead hero skipped, and stops at the first living hero.
	 */
	private void advanceActor() {
		if (allCommandsGiven()) {
			return;
		}
		do {
			battle.heroTurn++;
			if (!battle.heroes[battle.heroTurn].character.dead) {
				break;
			} else {
				input.debugPrintln("人物" + battle.heroTurn + "死亡，跳过执行下一个人物" + (battle.heroTurn + 1));
			}
		} while (true);
	}

}

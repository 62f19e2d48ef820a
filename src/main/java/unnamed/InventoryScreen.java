/*
 * Runs the in-battle inventory panel: a tab row above a 6 by 6 item grid for equipment,
 * consumables and goods, with a menu on each item for equipping or using, selling and discarding.
 * The field state switches between tab selection (0) and the three lists (1 to 3). Each list has
 * its own sub-mode byte that handleInput steps through, and that input edits the shared GameState
 * lists, gold and party roles directly. updateAnimation moves the panel slide-out, the coin that
 * flies after a sale and the gradual HP/MP refill after an item is used, and paint reads the same
 * fields to draw the current mode. refresh sets the slide start, speed and item counts that paint
 * and handleInput rely on, so it has to run before each opening; closing sets the owning
 * BattleMenu's state to -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class InventoryScreen {

	private InputHandler input = InputHandler.getInstance();
	private GameState gameState = GameState.getInstance();

	/**
	 * Owning menu: supplies panel geometry, frame and button images, the digit font and the role
	 * card images, and has its state set to -1 when this panel closes.
	 */
	private BattleMenu canvas;
	/**
	 * 0 is the tab row; 1, 2 and 3 are the equipment, consumable and goods lists, entered as
	 * tabCursor + 1.
	 */
	private byte state;

	private final byte tabMain = 0;
	private final byte tabEquip = 1;
	private final byte tabUse = 2;
	private final byte tabSell = 3;
	// 当前选中的分类
	private byte tabCursor;
	// 光标
	private int itemCursor;
	/**
	 * Cursor value at the start of handleInput, compared at its end to restart text scrolling when
	 * the selection moved.
	 */
	private int lastCursor;
	// 最大数量
	private int equipCount;
	private int useCount;
	private int sellCount;
	// 装备子菜单
	private final byte equipOption0 = 0;
	private final byte equipOption1 = 1;
	private final byte equipOption2 = 2;
	private final byte equipOption3 = 3;
	private final byte equipOption4 = 4;
	private final byte equipOption5 = 5;
	/**
	 * Equipment sub-mode: 0 grid, 1 action menu, 2 role pick, 3 sell amount, 4 discard confirm, 5
	 * stat comparison before equipping.
	 */
	private byte equipMode;
	/**
	 * Highlighted action menu row, 0 to 2, which confirm turns into mode 2, 3 or 4.
	 */
	private byte equipChoice;
	/**
	 * Index into GameState.partyRoles for the role pick; wraps at both ends.
	 */
	private byte equipRole;
	/**
	 * Units to sell, kept between 1 and the item's count; reset to 1 whenever the sell prompt
	 * closes or completes.
	 */
	private int equipAmount = 1;
	/**
	 * Item picked for equipping, set when a role passes the check in role pick and read by
	 * drawEquipPanel and the final equip step.
	 */
	private CardData selectedItem;
	private final byte useOption0 = 0;
	private final byte useOption1 = 1;
	private final byte useOption2 = 2;
	private final byte useOption3 = 3;
	private final byte useOption4 = 4;
	private final byte useOption5 = 5;
	/**
	 * Consumable sub-mode: 0 grid, 1 action menu, 2 role pick, 3 sell amount, 4 discard confirm, 5
	 * result view after the refill finishes.
	 */
	private byte useMode;
	private byte useChoice;
	/**
	 * Role that receives the item; updateAnimation reads it on every refill step, so input leaves
	 * it unchanged while useAnimating is set.
	 */
	private byte useRole;
	private int useAmount = 1;
	private final byte sellOption0 = 0;
	private final byte sellOption1 = 1;
	private final byte sellOption2 = 2;
	private final byte sellOption3 = 3;
	/**
	 * Goods sub-mode: 0 grid, 1 two-row menu, 2 sell amount, 3 discard confirm.
	 */
	private byte sellMode;
	private byte sellChoice;
	/**
	 * Units of goods to sell, between 1 and the entry's extra field.
	 */
	private int sellAmount = 1;

	private Image handIcon;
	private Image slotBackground;
	private Image arrowIcon;
	private Image statArrow;
	private Image numberSheet;
	private Image moneyIcon;
	private Image potionIconSheet;
	private Image goodsIconSheet;
	private Image itemTitleA;
	private Image itemTitleB;
	private Image attrIcons;

	/**
	 * The detail box is three slots of this size side by side; slotHeight fits four text rows plus
	 * 2 pixels.
	 */
	private int slotWidth;
	private int slotHeight;
	// 宽度
	private int digitWidth;
	// 高度
	private int digitHeight;
	/**
	 * Top of the scroll thumb, recomputed by drawBar whenever the list needs a thumb.
	 */
	private int scrollThumbY;

	/**
	 * Set by the exit input on the tab row; updateAnimation then slides the panel out and closes
	 * it.
	 */
	private boolean leaving;
	/**
	 * Current left edge of the panel; starts at -panelWidth in refresh and moves toward the x
	 * passed to paint.
	 */
	private int panelX;
	private int panelY;
	/**
	 * Pixels per frame for the slide, a quarter of the screen width.
	 */
	private int slideSpeed;
	/**
	 * Where the sale coin flies to, near the gold readout; recomputed in paint while the panel is
	 * pinned or still sliding.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Current coin position; set to its start in refresh and restored there after each arrival.
	 */
	private int boxX;
	private int boxY;
	/**
	 * One fifth of the start-to-target distance, so the coin reaches its target in about five
	 * updates.
	 */
	private int stepX;
	private int stepY;

	/**
	 * Set after any sale to play the coin flight; cleared when the coin reaches its target.
	 */
	private boolean dirty;

	/**
	 * True from applyItem until the refill ends; blocks role changes and leaving the role view
	 * meanwhile.
	 */
	boolean useAnimating;
	/**
	 * HP to add, already capped at the role's missing HP; hpApplied counts how much of it has been
	 * added so far.
	 */
	int hpGain;
	int mpGain;
	int hpApplied;
	int mpApplied;
	/**
	 * Updates waited after both gains are fully applied, before the finish dialog appears.
	 */
	int animTick;

	/**
	 * Number of scrolling text slots; drawScrollText indexes both arrays with slot 0 to 3.
	 */
	int listSize;
	/**
	 * Per-slot horizontal text offset and hold counter for drawScrollText; replacing the arrays
	 * restarts every line from its unscrolled position.
	 */
	int[] scrollOffsets;
	int[] scrollTicks;

	/**
	 * listSize must be set before the arrays are sized; images load once here, while counts and
	 * slide position wait for refresh.
	 */
	public InventoryScreen(BattleMenu battleMenu) {

		listSize = 4;
		scrollOffsets = new int[listSize];
		scrollTicks = new int[listSize];

		this.canvas = battleMenu;
		loadImages();
	}

	// 开始
	public void refresh() {
		leaving = false;
		// Start fully left of the resting place so paint can slide the panel in; on screens 176
		// pixels wide or less paint places it at once instead.
		panelX = -canvas.panelWidth;
		slideSpeed = Screen.width / 4;

		// Coin start point; updateAnimation restores the same expression after each flight.
		boxX = canvas.panelX + 10 + 12 + 19;
		boxY = canvas.panelTop + 10 + 50 + 2 + (Screen.fontHeight + 2) * 2;

		// Counts are read from the shared lists here and again on each handleInput call.
		equipCount = gameState.equipList.size();
		useCount = gameState.buffList.size();
		sellCount = gameState.goodsList.size();
	}

	private void loadImages() {
		handIcon = GameUtils.loadImage("/ui/hand.png");
		arrowIcon = GameUtils.loadImage("/ui/arrow.png");
		statArrow = GameUtils.loadImage("/ui/arrow2.png");

		slotWidth = 40;
		// Four font rows tall, so the detail box holds a name line and three more lines.
		slotHeight = Screen.fontHeight * 4 + 2;
		// The translucent backing image exists only with tiled backgrounds; drawSlotFrame checks
		// the same flag and fills a plain rectangle otherwise.
		if (gameState.tiledBackgrounds)
			slotBackground = GameUtils.createFilledImage(slotWidth, slotHeight, 0, 0x9f000000);

		numberSheet = GameUtils.loadImage("/battle/UI-kuan8.png");
		// The digit strip is cut into 11 equal cells; digitWidth and digitHeight are the cell size
		// used by drawRoleStats.
		digitWidth = numberSheet.getWidth() / 11;
		digitHeight = numberSheet.getHeight();

		moneyIcon = GameUtils.loadImage("/ui/iconMoney.png");

		// Entries 1 and 2 of the sprite name list name the consumable and goods icon sheets.
		String[] iconFilenames = GameState.getInstance().listSpriteNames();
		potionIconSheet = GameUtils.loadImage("/ui/" + iconFilenames[1]);
		goodsIconSheet = GameUtils.loadImage("/ui/" + iconFilenames[2]);

		itemTitleA = GameUtils.loadImage("/ui/UI-itemStr.png");
		itemTitleB = GameUtils.loadImage("/ui/UI-itemStr2.png");

		attrIcons = GameUtils.loadImage("/ui/UI-shuxing2.png");
	}

	public void release() {
		canvas = null;
		arrowIcon = null;
		statArrow = null;
		handIcon = null;
		numberSheet = null;
		moneyIcon = null;
		goodsIconSheet = null;
		potionIconSheet = null;
		itemTitleA = null;
		itemTitleB = null;
		attrIcons = null;
		// System.gc is requested only when the backing image had been created.
		if (slotBackground != null) {
			slotBackground = null;
			System.gc();
		}
	}

	public void handleInput() {
		// Remember the cursor so the end of this method can tell whether any branch moved it.
		lastCursor = itemCursor;
		switch (state) {
		// Tab row. Exit is the exit key or a 50 by 20 tap area at the lower right of a 176 by 204
		// box centered on screen; the confirm tap area is the matching lower left corner.
		case 0:
			if (input.isKeyDown(-7) || input.isInRect((Screen.width - 176) / 2 + 176 - 50,
					(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				leaving = true;
			}
			if (!leaving) {
				// 左右键切换分类
				if (input.isKeyDown(-3) || input.isKeyDown(102)) {
					// Left and right wrap within 0 to 2, so three tabs can be chosen, and confirm
					// opens state tabCursor + 1.
					if (tabCursor > 0)
						tabCursor -= 1;
					else
						tabCursor = 2;
				}
				if (input.isKeyDown(-4) || input.isKeyDown(104)) {
					if (tabCursor < 2)
						tabCursor += 1;
					else
						tabCursor = 0;
				}
				// 确定键
				if (input.isKeyDown(-5) || input.isKeyDown(103) || input.isKeyDown(-6)
						|| input.isKeyDown(-2) || input.isInRect((Screen.width - 176) / 2,
								(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
					switch (tabCursor) {
					case 0:
						state = 1;
						break;
					case 1:
						state = 2;
						break;
					case 2:
						state = 3;
						break;
					}
				}
			}
			break;

		// Equipment list. Exit steps back one level: grid to tab row, menu to grid, role pick,
		// sell and discard to the menu, comparison back to role pick.
		case 1:
			// 退出
			if (input.isKeyDown(-7) || input.isInRect((Screen.width - 176) / 2 + 176 - 50,
					(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				switch (equipMode) {
				case equipOption0:
					// Leaving a list resets the cursor, so the next list opens on its first item.
					itemCursor = 0;
					state = 0;
					break;
				case equipOption1:
					// Fresh arrays restart the detail text scrolling from the start.
					scrollOffsets = new int[listSize];
					scrollTicks = new int[listSize];
					equipChoice = 0;
					equipMode = equipOption0;
					break;
				case equipOption2:
					selectedItem = null;
					equipRole = 0;
					equipMode = equipOption1;
					break;
				case equipOption3:
					equipAmount = 1;
					equipMode = equipOption1;
					break;
				case equipOption4:
					equipAmount = 1;
					equipMode = equipOption1;
					break;
				case equipOption5:
					equipMode = equipOption2;
					break;
				}

			}
			// Recount before navigation so the bounds below match the list as it is now.
			equipCount = gameState.equipList.size();
			// 按上键
			if (input.isKeyDown(-1) || input.isKeyDown(116)) {

				// Up moves a whole row of 6, and only when the list has more than 6 items and the
				// cursor is on the second row or lower: cursor 8 goes to 2, cursor 3 stays.
				switch (equipMode) {
				case equipOption0:
					if (equipCount > 0 && equipCount > 6) {
						if (itemCursor > 0) {

							if (itemCursor >= 6) {
								itemCursor -= 6;
							}
						} else
							itemCursor = 0;
					}
					break;
				case equipOption1:
					// Menu rows wrap between 0 and 2.
					equipChoice = (byte) (equipChoice > 0 ? equipChoice - 1 : 2);
					break;
				case equipOption2:

					// Wraps from the first role to the last party role.
					equipRole = (byte) (equipRole > 0 ? equipRole - 1 : GameState.partyRoles.length - 1);
					break;
				}
			}
			// 按下键
			if (input.isKeyDown(-2) || input.isKeyDown(98)) {
				switch (equipMode) {
				// Down jumps 6 when a full row fits below, otherwise to the last item: with 10
				// items cursor 2 goes to 8 but cursor 5 goes to 9.
				case equipOption0:
					if (equipCount > 0) {
						if (itemCursor < equipCount - 1) {
							if (itemCursor <= equipCount - 1 - 6) {
								itemCursor += 6;
							} else
								itemCursor = equipCount - 1;
						} else
							itemCursor = equipCount - 1;
					}
					break;
				case equipOption1:
					equipChoice = (byte) (equipChoice < 2 ? equipChoice + 1 : 0);
					break;
				case equipOption2:
					equipRole = (byte) (equipRole < GameState.partyRoles.length - 1 ? equipRole + 1 : 0);
					break;
				}
			}
			if (input.isKeyDown(-3) || input.isKeyDown(102)) {
				switch (equipMode) {
				// Left steps one cell back in reading order and stops at 0.
				case equipOption0:
					if (equipCount > 0) {
						if (itemCursor > 0) {
							itemCursor--;
						} else
							itemCursor = 0;
					}
					break;
				// In the sell prompt left lowers the amount and wraps from 1 to the full count;
				// right raises it and wraps from the count back to 1.
				case equipOption3:
					int sellMaxNum;
					sellMaxNum = ((CardData) (gameState.equipList.elementAt(itemCursor))).count;
					equipAmount = equipAmount > 1 ? equipAmount - 1 : sellMaxNum;
					break;
				}
			}
			// 按右键
			if (input.isKeyDown(-4) || input.isKeyDown(104)) {
				switch (equipMode) {
				case equipOption0:
					// Right steps one cell forward and stops at the last item.
					if (equipCount > 0 && itemCursor < equipCount - 1) {
						if (itemCursor < equipCount - 1) {
							itemCursor++;
						} else
							itemCursor = equipCount - 1;
					}
					break;
				case equipOption3:
					int sellMaxNum;
					sellMaxNum = ((CardData) (gameState.equipList.elementAt(itemCursor))).count;
					equipAmount = equipAmount < sellMaxNum ? equipAmount + 1 : 1;
					break;
				}
			}
			// 确定键
			if (input.isKeyDown(-5) || input.isKeyDown(103) || input.isKeyDown(-6)
					|| input.isInRect((Screen.width - 176) / 2,
							(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				switch (equipMode) {
				// An empty list stays in grid mode, so the later modes can assume itemCursor
				// indexes a real entry.
				case equipOption0:

					if (equipCount > 0) {

						equipMode = equipOption1;
					}
					break;
				case equipOption1:

					// Row 0 goes to role pick, row 1 to the sell prompt, row 2 to the discard
					// prompt.
					switch (equipChoice) {
					case 0:

						equipMode = equipOption2;
						break;
					case 1:
						equipMode = equipOption3;
						break;
					case 2:
						equipMode = equipOption4;
						break;
					}
					break;
				// exclusiveRole 0 lets any role equip; otherwise the role's counter must equal
				// exclusiveRole - 1, so exclusiveRole 2 needs counter 1. A mismatch shows a dialog
				// and stays in role pick.
				case equipOption2:
					// 判断职业是否允许装备
					selectedItem = (CardData) (gameState.equipList.elementAt(itemCursor));
					if (selectedItem.exclusiveRole == 0
							|| GameState.partyRoles[equipRole].counter == selectedItem.exclusiveRole - 1)
						equipMode = equipOption5;
					else
						UiOverlay.getInstance().showDialog("不能装备给此角色", true);
					break;
				// Each unit sells for half the price with integer division: price 15 gives 7, so
				// selling 3 adds 21 gold. The entry is removed when its count reaches 0, and the
				// cursor steps back to stay inside the shorter list.
				case equipOption3:
					CardData sellEquip = (CardData) (gameState.equipList.elementAt(itemCursor));

					gameState.gold += equipAmount * (sellEquip.price / 2);
					sellEquip.count -= equipAmount;
					if (sellEquip.count <= 0) {
						gameState.equipList.removeElementAt(itemCursor);
						equipCount = gameState.equipList.size();
						if (itemCursor > 0)
							itemCursor--;
					}

					// Starts the coin flight that paint draws and updateAnimation moves.
					dirty = true;
					equipAmount = 1;
					equipChoice = 0;
					equipMode = equipOption0;
					break;
				// Discard removes the whole entry whatever its count, and adds no gold.
				case equipOption4:

					gameState.equipList.removeElementAt(itemCursor);
					equipCount = gameState.equipList.size();
					if (itemCursor > 0)
						itemCursor--;

					equipChoice = 0;
					equipMode = equipOption0;
					break;
				// Takes one unit from the stack, removing the entry at 0. Any item already in that
				// slot goes back to the list through addEquipment before the new one is placed,
				// then clampStats runs on the role.
				case equipOption5:

					selectedItem.count--;
					if (selectedItem.count <= 0) {
						gameState.equipList.removeElementAt(itemCursor);
						equipCount = gameState.equipList.size();
						if (itemCursor > 0)
							itemCursor--;
					}
					if (GameState.partyRoles[equipRole].effects[selectedItem.slot] != null) {
						GameState.getInstance().addEquipment(
								GameState.partyRoles[equipRole].effects[selectedItem.slot].type, 1, true);
						// addEquipment can grow the list, so the count is read again.
						equipCount = gameState.equipList.size();
					}
					GameState.partyRoles[equipRole].effects[selectedItem.slot] = selectedItem;

					gameState.clampStats(GameState.partyRoles[equipRole]);
					equipRole = 0;
					equipChoice = 0;
					equipMode = equipOption0;
					UiOverlay.getInstance().showDialog("装备成功", true);
					break;
				}

			}
			break;

		// Consumable list, laid out like the equipment list, except that the role pick and result
		// view ignore exit while the refill runs.
		case 2:
			// 退出
			if (input.isKeyDown(-7) || input.isInRect((Screen.width - 176) / 2 + 176 - 50,
					(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				switch (useMode) {
				case useOption0:
					itemCursor = 0;
					state = 0;
					break;

				case useOption1:
					scrollOffsets = new int[listSize];
					scrollTicks = new int[listSize];
					useChoice = 0;
					useMode = useOption0;
					break;
				case useOption2:
					if (!useAnimating) {
						useRole = 0;
						useMode = useOption1;

					}
					break;
				case useOption3:
					useAmount = 1;
					useMode = useOption1;
					break;
				case useOption4:
					useAmount = 1;
					useMode = useOption1;
					break;
				case useOption5:
					if (!useAnimating) {
						useRole = 0;
						useChoice = 0;
						useMode = useOption0;
					}
					break;
				}
			}

			// Recount before navigation so the bounds below match the list as it is now.
			useCount = gameState.buffList.size();
			// 按上键
			if (input.isKeyDown(-1) || input.isKeyDown(116)) {

				switch (useMode) {
				case useOption0:
					if (useCount > 0 && useCount > 6) {
						if (itemCursor > 0) {
							if (itemCursor >= 6) {
								itemCursor -= 6;
							}
						} else
							itemCursor = 0;
					}
					break;
				case useOption1:
					useChoice = (byte) (useChoice > 0 ? useChoice - 1 : 2);
					break;
				case useOption2:

					// Role changes wait until the refill has finished, because updateAnimation is
					// still writing to the current role.
					if (!useAnimating)
						useRole = (byte) (useRole > 0 ? useRole - 1 : GameState.partyRoles.length - 1);
					break;
				}
			}
			// 按下键
			if (input.isKeyDown(-2) || input.isKeyDown(98)) {
				switch (useMode) {
				case useOption0:
					if (useCount > 0) {
						if (itemCursor < useCount - 1) {
							if (itemCursor <= useCount - 1 - 6) {
								itemCursor += 6;
							} else
								itemCursor = useCount - 1;
						} else
							itemCursor = useCount - 1;
					}
					break;
				case useOption1:
					useChoice = (byte) (useChoice < 2 ? useChoice + 1 : 0);
					break;
				case useOption2:
					if (!useAnimating)
						useRole = (byte) (useRole < GameState.partyRoles.length - 1 ? useRole + 1 : 0);
					break;
				}
			}
			// 按左键
			if (input.isKeyDown(-3) || input.isKeyDown(102)) {
				switch (useMode) {
				case useOption0:
					if (useCount > 0) {
						if (itemCursor > 0) {
							itemCursor--;
						} else
							itemCursor = 0;
					}
					break;
				case useOption3:
					int sellMaxNum;
					sellMaxNum = ((RecordData) (gameState.buffList.elementAt(itemCursor))).count;
					useAmount = useAmount > 1 ? useAmount - 1 : sellMaxNum;
					break;
				}
			}
			// 按右键
			if (input.isKeyDown(-4) || input.isKeyDown(104)) {
				switch (useMode) {
				case useOption0:
					if (useCount > 0 && itemCursor < useCount - 1) {
						if (itemCursor < useCount - 1) {
							itemCursor++;
						} else
							itemCursor = useCount - 1;
					}
					break;
				// Right in role pick goes straight back to the grid, skipping the action menu.
				case useOption2:
					// 退回
					if (!useAnimating) {
						useRole = 0;
						useMode = useOption0;
					}
					break;
				// Amount wraps between 1 and the stack's count, as in the equipment sell prompt.
				case useOption3:
					int sellMaxNum;
					sellMaxNum = ((RecordData) (gameState.buffList.elementAt(itemCursor))).count;
					useAmount = useAmount < sellMaxNum ? useAmount + 1 : 1;
					break;
				}
			}
			// 确定键
			if (input.isKeyDown(-5) || input.isKeyDown(103) || input.isKeyDown(-6)
					|| input.isInRect((Screen.width - 176) / 2,
							(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				switch (useMode) {
				case useOption0:

					if (useCount > 0) {
						useMode = useOption1;
					}
					break;
				case useOption1:

					switch (useChoice) {
					case 0:

						useMode = useOption2;
						break;
					case 1:
						useMode = useOption3;
						break;
					case 2:
						useMode = useOption4;
						break;
					}
					break;
				// The item's rank picks the check: 0 needs a living role below max HP, 1 a living
				// role below max MP, 2 a living role missing HP or MP, 3 a dead role, which is
				// revived. A failure shows a dialog and uses nothing; success goes through
				// applyItem.
				case useOption2:
					if (!useAnimating) {
						byte useType = ((RecordData) (gameState.buffList.elementAt(itemCursor))).rank;
						int useDiff;
						// 使用无效,如角色已死,或hp满血,mp满蓝用于加血,mp,或状态恢复,角色没死用于状态恢复
						int useDesc;
						int useLuck;
						int useRec;
						// Flat HP, flat MP, HP percent and MP percent, passed to applyItem in that
						// order.
						useDiff = ((RecordData) (gameState.buffList.elementAt(itemCursor))).hpGain;
						useDesc = ((RecordData) (gameState.buffList.elementAt(itemCursor))).mpGain;
						useLuck = ((RecordData) (gameState.buffList.elementAt(itemCursor))).hpPercent;
						useRec = ((RecordData) (gameState.buffList.elementAt(itemCursor))).mpPercent;
						switch (useType) {
						case 0:
							if (!GameState.partyRoles[useRole].dead) {
								if (GameState.partyRoles[useRole].hp >= gameState
										.calcMaxHp(GameState.partyRoles[useRole])) {
									UiOverlay.getInstance().showDialog(TextTables.failMessages[1], true);
								} else
									applyItem(useDiff, useDesc, useLuck, useRec);

							} else
								UiOverlay.getInstance().showDialog(TextTables.failMessages[0], true);
							break;
						case 1:
							if (!GameState.partyRoles[useRole].dead) {
								if (GameState.partyRoles[useRole].mp >= gameState
										.calcMaxMp(GameState.partyRoles[useRole])) {
									UiOverlay.getInstance().showDialog(TextTables.failMessages[2], true);
								} else
									applyItem(useDiff, useDesc, useLuck, useRec);

							} else
								UiOverlay.getInstance().showDialog(TextTables.failMessages[0], true);
							break;
						case 2:
							if (!GameState.partyRoles[useRole].dead) {
								if (GameState.partyRoles[useRole].hp >= gameState
										.calcMaxHp(GameState.partyRoles[useRole])
										&& GameState.partyRoles[useRole].mp >= gameState
												.calcMaxMp(GameState.partyRoles[useRole]))
									UiOverlay.getInstance().showDialog(TextTables.failMessages[3], true);
								else
									applyItem(useDiff, useDesc, useLuck, useRec);
							} else
								UiOverlay.getInstance().showDialog(TextTables.failMessages[0], true);
							break;
						case 3:
							if (GameState.partyRoles[useRole].dead) {
								// The dead flag is cleared before applyItem computes the refill
								// for this role.
								GameState.partyRoles[useRole].dead = false;
								applyItem(useDiff, useDesc, useLuck, useRec);
							} else
								UiOverlay.getInstance().showDialog("无法使用", true);
							break;
						}
					}
					break;
				// Consumables sell for half their cost per unit, rounded down, with the same
				// removal and cursor step as equipment.
				case useOption3:
					RecordData sellUseEquip = (RecordData) (gameState.buffList.elementAt(itemCursor));

					gameState.gold += useAmount * (sellUseEquip.cost / 2);
					sellUseEquip.count -= useAmount;
					if (sellUseEquip.count <= 0) {
						gameState.buffList.removeElementAt(itemCursor);
						useCount = gameState.buffList.size();
						if (itemCursor > 0)
							itemCursor--;
					}

					dirty = true;
					useAmount = 1;
					useChoice = 0;
					useMode = useOption0;
					break;
				case useOption4:

					gameState.buffList.removeElementAt(itemCursor);
					useCount = gameState.buffList.size();
					if (itemCursor > 0)
						itemCursor--;

					useChoice = 0;
					useMode = useOption0;
					break;

				// Result view: confirm, like exit, returns to the grid once the refill has ended.
				case useOption5:
					if (!useAnimating) {
						useRole = 0;
						useChoice = 0;
						useMode = useOption0;
					}
					break;
				}
			}
			break;

		// Goods list: a two-row menu of sell or discard, opened only for goods whose level is 0.
		case 3:

			if (input.isKeyDown(-7) || input.isInRect((Screen.width - 176) / 2 + 176 - 50,
					(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				switch (sellMode) {
				case sellOption0:
					itemCursor = 0;
					state = 0;
					break;
				case sellOption1:
					scrollOffsets = new int[listSize];
					scrollTicks = new int[listSize];
					sellChoice = 0;
					sellMode = sellOption0;
					break;
				case sellOption2:
				case sellOption3:
					sellAmount = 1;
					sellMode = sellOption1;
					break;
				}
			}

			// Recount before navigation so the bounds below match the list as it is now.
			sellCount = gameState.goodsList.size();
			// 按上键
			if (input.isKeyDown(-1) || input.isKeyDown(116)) {

				switch (sellMode) {
				case sellOption0:
					if (sellCount > 0 && sellCount > 6) {
						if (itemCursor > 0) {
							if (itemCursor >= 6) {
								itemCursor -= 6;
							}
						} else
							itemCursor = 0;
					}
					break;
				case sellOption1:
					// Two menu rows, so the choice wraps between 0 and 1.
					sellChoice = (byte) (sellChoice > 0 ? sellChoice - 1 : 1);
					break;
				}
			}
			// 按下键
			if (input.isKeyDown(-2) || input.isKeyDown(98)) {
				switch (sellMode) {
				case sellOption0:
					if (sellCount > 0) {
						if (itemCursor < sellCount - 1) {
							if (itemCursor <= sellCount - 1 - 6) {
								itemCursor += 6;
							} else
								itemCursor = sellCount - 1;
						} else
							itemCursor = sellCount - 1;
					}
					break;
				case sellOption1:
					sellChoice = (byte) (sellChoice < 1 ? sellChoice + 1 : 0);
					break;
				}
			}
			// 按左键
			if (input.isKeyDown(-3) || input.isKeyDown(102)) {

				switch (sellMode) {
				case sellOption0:
					if (sellCount > 0) {
						if (itemCursor > 0) {
							itemCursor--;
						} else
							itemCursor = 0;
					}
					break;
				// For goods the quantity held is the extra field, so the amount wraps between 1
				// and extra.
				case sellOption2:
					int sellMaxNum;
					sellMaxNum = ((GoodsData) (gameState.goodsList.elementAt(itemCursor))).extra;
					sellAmount = sellAmount > 1 ? sellAmount - 1 : sellMaxNum;
					break;
				}
			}
			// 按右键
			if (input.isKeyDown(-4) || input.isKeyDown(104)) {
				switch (sellMode) {
				case sellOption0:
					if (sellCount > 0 && itemCursor < sellCount - 1) {
						if (itemCursor < sellCount - 1) {
							itemCursor++;
						} else
							itemCursor = sellCount - 1;
					}
					break;
				case sellOption2:
					int sellMaxNum;
					sellMaxNum = ((GoodsData) (gameState.goodsList.elementAt(itemCursor))).extra;
					sellAmount = sellAmount < sellMaxNum ? sellAmount + 1 : 1;
					break;
				}
			}
			// 确定键
			if (input.isKeyDown(-5) || input.isKeyDown(103) || input.isKeyDown(-6)
					|| input.isInRect((Screen.width - 176) / 2,
							(Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
				switch (sellMode) {
				case sellOption0:

					if (sellCount > 0) {

						// Goods with a nonzero level show a dialog instead of the menu;
						// drawShopDetail marks the same goods as not for sale.
						if (((GoodsData) (gameState.goodsList.elementAt(itemCursor))).level == 0)
							sellMode = sellOption1;
						else
							UiOverlay.getInstance().showDialog("此物品不能出售", true);
					}

					break;
				case sellOption1:

					switch (sellChoice) {
					case 0:
						sellMode = sellOption2;
						break;
					case 1:
						sellMode = sellOption3;
						break;
					}
					break;
				// For goods the count field is the unit price and extra the quantity: 4 units at
				// count 25 add 100 gold and lower extra by 4.
				case sellOption2:
					GoodsData sellItemData = (GoodsData) (gameState.goodsList.elementAt(itemCursor));

					gameState.gold += sellAmount * sellItemData.count;
					sellItemData.extra -= sellAmount;

					if (sellItemData.extra <= 0) {
						gameState.goodsList.removeElementAt(itemCursor);
						sellCount = gameState.goodsList.size();
						if (itemCursor > 0)
							itemCursor--;
					}

					dirty = true;
					sellAmount = 1;
					sellChoice = 0;
					sellMode = sellOption0;
					break;
				// Discard removes the whole entry, with no gold.
				case sellOption3:

					gameState.goodsList.removeElementAt(itemCursor);
					sellCount = gameState.goodsList.size();
					if (itemCursor > 0)
						itemCursor--;

					sellChoice = 0;
					sellMode = sellOption0;
					break;
				}

			}
			break;
		}
		// Any cursor move restarts the detail text scrolling from its first character.
		if (lastCursor != itemCursor) {
			scrollOffsets = new int[listSize];
			scrollTicks = new int[listSize];
		}
		// Input is cleared only after every branch above has read it.
		input.clearInput();
	}

	/**
	 * 更新绘制动画
	 */
	public void updateAnimation() {

		switch (state) {
		case 0:
			// Slide-out: narrow screens close at once; wider ones move right by slideSpeed on each
			// call and close once the panel has passed the screen edge.
			if (leaving) {
				if (Screen.width <= 176) {
					canvas.state = -1;
				} else if (panelX < Screen.width) {
					panelX += slideSpeed;
				} else {
					canvas.state = -1;
				}
			}
			break;
		case 1:
		case 2:
		case 3:
			// The coin moves by the fixed steps toward its target, clamped on overshoot, and only
			// on an axis where it is still below the target; on arrival it jumps back to its start
			// and dirty clears.
			if (dirty) {
				if (boxX < targetX) {
					boxX += stepX;
					if (boxX >= targetX) {
						boxX = targetX;
					}
				}
				if (boxY < targetY) {
					boxY += stepY;
					if (boxY >= targetY) {
						boxY = targetY;
					}
				}
				if (boxX == targetX && boxY == targetY) {
					dirty = false;
					boxX = canvas.panelX + 10 + 12 + 19;
					boxY = canvas.panelTop + 10 + 50 + 2 + (Screen.fontHeight + 2) * 2;
				}
			}
			break;
		}

		// Each call adds about one sixth of the gain, at least 1. With a gain of 50 the step is 8:
		// six calls add 48, the seventh would reach 56, so hpApplied is pinned at 50 and only 50 %
		// 8 = 2 is added, for exactly 50.
		if (state == 2 && useMode == 2 && useAnimating) {

			if (hpGain != 0 && hpApplied < hpGain) {

				int gainHp;

				if (hpGain < 6)
					gainHp = 1;
				else
					gainHp = hpGain / 6;

				hpApplied += gainHp;

				if (hpApplied > hpGain) {
					hpApplied = hpGain;
					GameState.partyRoles[useRole].hp += hpGain % gainHp;
				} else
					GameState.partyRoles[useRole].hp += gainHp;
			}
			// MP refills with the same stepping as HP.
			if (mpGain != 0 && mpApplied < mpGain) {

				int gainMp;

				if (mpGain < 6)
					gainMp = 1;
				else
					gainMp = mpGain / 6;

				mpApplied += gainMp;

				if (mpApplied > mpGain) {
					mpApplied = mpGain;
					GameState.partyRoles[useRole].mp += mpGain % gainMp;
				} else
					GameState.partyRoles[useRole].mp += gainMp;
			}
			// Once both totals are reached, animTick counts up to 5, and on the next call the
			// finish dialog appears, the counters reset and the view switches to the result mode.
			if (hpApplied == hpGain && mpApplied == mpGain) {

				if (animTick < 5) {
					animTick++;
				} else {
					animTick = 0;
					UiOverlay.getInstance().showDialog("补给完毕", true);
					useAnimating = false;
					hpApplied = 0;
					mpApplied=0;
					useMode = useOption5;
				}
			}
			// Caps HP and MP at their current maximums after each refill step.
			if (GameState.partyRoles[useRole].hp > gameState
					.calcMaxHp(GameState.partyRoles[useRole]))
				GameState.partyRoles[useRole].hp = gameState
						.calcMaxHp(GameState.partyRoles[useRole]);
			if (GameState.partyRoles[useRole].mp > gameState
					.calcMaxMp(GameState.partyRoles[useRole]))
				GameState.partyRoles[useRole].mp = gameState
						.calcMaxMp(GameState.partyRoles[useRole]);
		}
	}

	public void paint(Graphics g, int x, int y) {

		// Narrow screens pin the panel at x; wider ones slide it in by slideSpeed, clamped at x.
		// The coin target and steps are recomputed only in these two branches.
		if (Screen.width <= 176) {
			panelX = x;
			targetX = panelX - 10 + 56;
			targetY = canvas.panelTop + canvas.panelHeight - 18;
			stepX = (targetX - boxX) / 5;
			stepY = (targetY - boxY) / 5;
		} else if (panelX < x) {
			panelX += slideSpeed;
			if (panelX > x)
				panelX = x;
			targetX = panelX - 10 + 56;
			targetY = canvas.panelTop + canvas.panelHeight - 18;
			stepX = (targetX - boxX) / 5;
			stepY = (targetY - boxY) / 5;
		}
		// 面板
		panelY = y;
		UiOverlay.getInstance().drawTiledFrame(g, panelX - 10, canvas.panelTop, canvas.panelWidth, canvas.panelHeight,
				canvas.cornerTopImage, canvas.cornerBottomImage, canvas.frameBackImage, canvas.lineRowImage,
				canvas.lineColImage);
		UiOverlay.getInstance().drawSoftKeyImagesAt(g, canvas.rectImage, panelX - 2, canvas.rectImage,
				panelX - 8 + canvas.panelWidth, canvas.panelTop + canvas.panelHeight + 2);
		UiOverlay.getInstance().drawSoftKeyImagesAt(g, canvas.okButtonImage, panelX + 5, canvas.backButtonImage,
				panelX - 15 + canvas.panelWidth, canvas.panelTop + canvas.panelHeight + 1);

		// 金币
		int itemPriceX = 46;
		// Gold readout: coin icon, then a 41 by 10 rounded box with the total centered inside.
		int itemPriceY = 165;
		int priceTextX = itemPriceX + 18;
		int priceTextY = itemPriceY;
		int priceTextWidth = 41;
		int priceTextHeight = 10;
		// 金币图标
		g.drawImage(moneyIcon, panelX + itemPriceX, y + itemPriceY, 0);
		UiOverlay.getInstance().drawRoundedPanel(g, panelX + priceTextX, y + priceTextY + 2, priceTextWidth,
				priceTextHeight, 6);
		GameUtils.drawNumber(g, gameState.gold, panelX + priceTextX + (priceTextWidth >> 1), y + priceTextY + 4,
				canvas.numberImage, canvas.digitWidth, canvas.digitWidth, Graphics.HCENTER);

		UiOverlay.getInstance().drawFramedBox(g, panelX + 6, y + 12, 145, 145);

		// 分类标签
		for (int i = 0; i < 3; i++) {
			// The highlighted tab uses the first label strip and sits 2 pixels lower once its list
			// is open; other tabs use the second strip. Each label is a 31-pixel-wide cell of the
			// strip.
			if (tabCursor == i) {
				if (state == tabCursor + 1) {
					g.drawImage(canvas.rectImage, panelX + 5 + i * 45, y + 2, 0);
					GameUtils.drawImageRegion(g, itemTitleA, 0 + 31 * i, 0, 31, 15, Sprite.TRANS_NONE, panelX + 10 + i * 46, y + 1 + 2, 0);	
					
				} else {
					g.drawImage(canvas.rectImage, panelX + 5 + i * 45, y, 0);
					GameUtils.drawImageRegion(g, itemTitleA, 0 + 31 * i, 0, 31, 15,  Sprite.TRANS_NONE, panelX + 10 + i * 46,y + 1, 0);	
				}
			} else {
				g.drawImage(canvas.rectImage, panelX + 5 + i * 45, y, 0);
				GameUtils.drawImageRegion(g, itemTitleB, 0 + 31 * i, 0, 31, 15, Sprite.TRANS_NONE, panelX + 10 + i * 46,y + 1, 0);	
			}

		}
		// 6*6栅格
		int gridSize = 21;
		// 21-pixel cells give a 127 by 126 grid with five inner lines each way.
		int gridWidth = gridSize * 6 + 1;
		int gridHeight = gridSize * 6;
		g.setColor(0x000000);
		g.fillRoundRect(panelX + 14, canvas.panelTop + 35, gridWidth, gridHeight, 4, 4);
		g.setColor(0x6dd1ff);
		g.drawRoundRect(panelX + 14, canvas.panelTop + 35, gridWidth, gridHeight, 4, 4);
		g.setColor(0x6dd1ff);
		// 行线
		for (int i = 1; i < 6; i++) {
			g.drawLine(panelX + 15, canvas.panelTop + 35 + i * gridSize, panelX + 14 + gridWidth,
					canvas.panelTop + 35 + i * gridSize);
		}
		// 列线
		for (int i = 1; i < 6; i++) {
			g.drawLine(panelX + 15 + i * gridSize, canvas.panelTop + 35, panelX + 15 + i * gridSize,
					canvas.panelTop + 35 + gridHeight);
		}

		int itemX = 0, itemY = 0;

		int arrowOffsetY;
		// The hand's row is capped at the sixth row on screen; rows past it scroll the grid
		// instead, using the same offset as the list branches below.
		if (itemCursor / 6 < 5)
			arrowOffsetY = (itemCursor / 6) * gridSize;
		else
			arrowOffsetY = 5 * gridSize;

		switch (state) {
		case 0:

			// On the tab row the grid previews the highlighted tab's list: its first 36 items,
			// without scrolling.
			switch (tabCursor) {
			case 0:

				int equipItemCount = equipCount;
				drawBar(g, equipItemCount, 6, 6, panelX - 9 + canvas.panelWidth - 14, canvas.panelTop + 30 + 18, 100);
				for (int i = 0; i < gameState.equipList.size() && i < 36; i++) {

					// The source x is the icon index times the cell size canvas.padding; counts
					// are drawn only for stacks above 1, right-aligned at the cell's lower right.
					GameUtils.drawImageRegion(g, canvas.extraImage,
							((CardData) (gameState.equipList.elementAt(i))).icon * canvas.padding, 0, canvas.padding,
							canvas.padding, Sprite.TRANS_NONE,
							panelX - 10 + 15 + 12 + (i % 6) * gridSize, canvas.panelTop + 30 + 8 + (i / 6) * gridSize,
							Graphics.TOP | Graphics.LEFT);
					int overlayPriceCount = ((CardData) (gameState.equipList.elementAt(i))).count;
					if (overlayPriceCount > 1)
						GameUtils.drawNumber(g, overlayPriceCount,
								canvas.padding + panelX - 10 + 12 + 20 + (i % 6) * gridSize - canvas.digitWidth,
								canvas.padding + canvas.panelTop + 30 + 8 + (i / 6) * gridSize
										- canvas.digitHeight,
								canvas.numberImage, canvas.digitWidth, canvas.digitHeight, Graphics.RIGHT);
				}
				break;
			case 1:

				int useItemCount = useCount;
				drawBar(g, useItemCount, 6, 6, panelX - 9 + canvas.panelWidth - 14, canvas.panelTop + 30 + 18, 100);
				for (int i = 0; i < gameState.buffList.size() && i < 36; i++) {
					GameUtils.drawImageRegion(g, potionIconSheet,
							((RecordData) (gameState.buffList.elementAt(i))).level * canvas.padding, 0, canvas.padding,
							canvas.padding, Sprite.TRANS_NONE, panelX - 10 + 15 + 12 + (i % 6) * gridSize,
							canvas.panelTop + 30 + 8 + (i / 6) * gridSize, Graphics.TOP | Graphics.LEFT);
					int overlayPriceCount = ((RecordData) (gameState.buffList.elementAt(i))).count;
					if (overlayPriceCount > 1)
						GameUtils.drawNumber(g, overlayPriceCount,
								canvas.padding + panelX - 10 + 12 + 20 + (i % 6) * gridSize - canvas.digitWidth,
								canvas.padding + canvas.panelTop + 30 + 8 + (i / 6) * gridSize
										- canvas.digitHeight,
								canvas.numberImage, canvas.digitWidth, canvas.digitHeight, Graphics.RIGHT);
				}
				break;
			case 2:

				int tempItemCount = sellCount;
				drawBar(g, tempItemCount, 6, 6, panelX - 9 + canvas.panelWidth - 14, canvas.panelTop + 30 + 18, 100);
				for (int i = 0; i < gameState.goodsList.size() && i < 36; i++) {
					GameUtils.drawImageRegion(g, goodsIconSheet,
							((GoodsData) (gameState.goodsList.elementAt(i))).price * canvas.padding, 0,
							canvas.padding, canvas.padding, Sprite.TRANS_NONE, panelX - 10 + 15 + 12 + (i % 6) * gridSize,
							canvas.panelTop + 30 + 8 + (i / 6) * gridSize, Graphics.TOP | Graphics.LEFT);
					int purchaseTimeCount = ((GoodsData) (gameState.goodsList.elementAt(i))).extra;
					if (purchaseTimeCount > 1)
						GameUtils.drawNumber(g, purchaseTimeCount,
								canvas.padding + panelX - 10 + 12 + 20 + (i % 6) * gridSize - canvas.digitWidth,
								canvas.padding + canvas.panelTop + 30 + 8 + (i / 6) * gridSize
										- canvas.digitHeight,
								canvas.numberImage, canvas.digitWidth, canvas.digitHeight, Graphics.RIGHT);
				}

				break;
			}
			break;
		case 1:
			int equipItemCount = equipCount;
			drawBar(g, equipItemCount, 6, 6, panelX - 9 + canvas.panelWidth - 14, canvas.panelTop + 30 + 18, 100);
			if (gameState.equipList.size() > 0) {
				// Row offset keeps the cursor's row on screen: cursor 40 is row 6, so offset 1
				// draws items 6 to 41.
				int offset;
				if (itemCursor / 6 > 5)
					offset = itemCursor / 6 - 5;
				else
					offset = 0;
				for (int i = 0; i < 36; i++) {
					if ((i + offset * 6) < equipCount) {
						CardData EquipItem = ((CardData) (gameState.equipList.elementAt(i + offset * 6)));

						GameUtils.drawImageRegion(g, canvas.extraImage, EquipItem.icon * canvas.padding, 0,
								canvas.padding, canvas.padding, Sprite.TRANS_NONE, panelX - 10 + 15 + 12 + (i % 6) * gridSize,
								canvas.panelTop + 30 + 8 + (i / 6) * gridSize, Graphics.TOP | Graphics.LEFT);
						int equipPriceCount = EquipItem.count;
						if (equipPriceCount > 1)
							GameUtils.drawNumber(g, equipPriceCount,
									canvas.padding + panelX - 10 + 12 + 20 + (i % 6) * gridSize - canvas.digitWidth,
									canvas.padding + canvas.panelTop + 30 + 8 + (i / 6) * gridSize
											- canvas.digitHeight,
									canvas.numberImage, canvas.digitWidth, canvas.digitHeight, Graphics.RIGHT);
					}
				}
			}
			// The detail box appears only in grid mode, beside the cursor's row as it appears on
			// screen.
			if (equipCount > 0 && equipMode == equipOption0) {
				drawEquipDetail(g, panelX - 10 + 15 + 10, canvas.panelTop + 30 + 27 + arrowOffsetY,
						((CardData) (gameState.equipList.elementAt(itemCursor))));
			}
			// The hand follows the cursor cell and shifts with the owner's blink offset.
			g.drawImage(handIcon, panelX - 10 + 15 + 10 + 5 + canvas.getBlinkOffset() + (itemCursor % 6) * gridSize,
					canvas.panelTop + 30 + 10 + 2 + 20 - 10 - canvas.getBlinkOffset() + arrowOffsetY,
					Graphics.RIGHT | Graphics.TOP);
			switch (equipMode) {
			case equipOption1:
				drawActionMenu(g, equipChoice, (byte) 0);
				break;
			case equipOption2:
				drawRoleMenu(g, equipRole);
				break;
			case equipOption3:
				CardData sellItemData = (CardData) (gameState.equipList.elementAt(itemCursor));
				// The prompt shows half the price per unit, the same value confirm adds to gold.
				drawSellPrompt(g, new StringBuffer().append("出售<").append(sellItemData.name).append(">")
						.toString(),
						equipAmount, sellItemData.count, sellItemData.price / 2);
				break;
			case equipOption4:
				drawDiscardPrompt(g);
				break;
			case equipOption5:
				drawEquipPanel(g);
				break;
			}

			break;
		case 2:
			int useItemCount = useCount;
			drawBar(g, useItemCount, 6, 6, panelX - 9 + canvas.panelWidth - 14, canvas.panelTop + 30 + 18, 100);
			if (gameState.buffList.size() > 0) {
				int temp;
				if (itemCursor / 6 > 5)
					temp = itemCursor / 6 - 5;
				else
					temp = 0;
				for (int i = 0; i < 36; i++) {
					if ((i + temp * 6) < useCount) {
						GameUtils.drawImageRegion(g, potionIconSheet,
								((RecordData) (gameState.buffList.elementAt(i + temp * 6))).level * canvas.padding, 0,
								canvas.padding, canvas.padding, Sprite.TRANS_NONE, panelX - 10 + 15 + 12 + (i % 6) * gridSize,
								canvas.panelTop + 30 + 8 + (i / 6) * gridSize, Graphics.TOP | Graphics.LEFT);
						int usePriceCount = ((RecordData) (gameState.buffList.elementAt(i + temp * 6))).count;
						if (usePriceCount > 1)
							GameUtils.drawNumber(g, usePriceCount,
									canvas.padding + panelX - 10 + 12 + 20 + (i % 6) * gridSize - canvas.digitWidth,
									canvas.padding + canvas.panelTop + 30 + 8 + (i / 6) * gridSize
											- canvas.digitHeight,
									canvas.numberImage, canvas.digitWidth, canvas.digitHeight, Graphics.RIGHT);
					}
				}

			}

			if (useCount > 0 && useMode == useOption0) {
				drawUseDetail(g, panelX - 10 + 15 + 10, canvas.panelTop + 30 + 27 + arrowOffsetY,
						((RecordData) (gameState.buffList.elementAt(itemCursor))));
			}
			// The hand is hidden while the role stats box is open, as that box draws its own
			// pointer.
			if (useMode != useOption2 && useMode != useOption5)
				g.drawImage(handIcon, panelX - 10 + 15 + 10 + 5 + canvas.getBlinkOffset() + (itemCursor % 6) * gridSize,
						canvas.panelTop + 30 + 10 + 2 + 20 - 10 - canvas.getBlinkOffset() + arrowOffsetY,
						Graphics.RIGHT | Graphics.TOP);
			switch (useMode) {
			case useOption1:
				drawActionMenu(g, useChoice, (byte) 1);
				break;
			case useOption2:
				drawRoleStats(g, useRole);
				break;
			case useOption3:
				RecordData sellUseEquip = ((RecordData) (gameState.buffList.elementAt(itemCursor)));
				// Consumables are priced at half their cost, the same value the sell confirm adds.
				drawSellPrompt(g, new StringBuffer().append("出售<").append(sellUseEquip.title).append(">")
						.toString(), useAmount, sellUseEquip.count, (sellUseEquip.cost / 2));
				break;
			case useOption4:
				drawDiscardPrompt(g);
				break;
			case useOption5:
				drawRoleStats(g, useRole);
				break;
			}
			break;
		case 3:
			int sellItemCount = sellCount;
			drawBar(g, sellItemCount, 6, 6, panelX - 9 + canvas.panelWidth - 14, canvas.panelTop + 30 + 18, 100);
			if (gameState.goodsList.size() > 0) {
				int temp;
				if (itemCursor / 6 > 5)
					temp = itemCursor / 6 - 5;
				else
					temp = 0;
				for (int i = 0; i < 36; i++) {
					if ((i + temp * 6) < sellCount) {
						GameUtils.drawImageRegion(g, goodsIconSheet,
								((GoodsData) (gameState.goodsList.elementAt(i + temp * 6))).price * canvas.padding, 0,
								canvas.padding, canvas.padding, Sprite.TRANS_NONE,
								panelX - 10 + 15 + 12 + (i % 6) * gridSize, canvas.panelTop + 30 + 8 + (i / 6) * gridSize,
								Graphics.TOP | Graphics.LEFT);
						int sellTymes = ((GoodsData) (gameState.goodsList.elementAt(i + temp * 6))).extra;
						if (sellTymes > 1)
							GameUtils.drawNumber(g, sellTymes,
									canvas.padding + panelX - 10 + 12 + 20 + (i % 6) * gridSize - canvas.digitWidth,
									canvas.padding + canvas.panelTop + 30 + 8 + (i / 6) * gridSize
											- canvas.digitHeight,
									canvas.numberImage, canvas.digitWidth, canvas.digitHeight, Graphics.RIGHT);
					}
				}

			}
			if (sellCount > 0 && sellMode == sellOption0) {
				drawShopDetail(g, panelX - 10 + 15 + 10, canvas.panelTop + 30 + 27 + arrowOffsetY,
						((GoodsData) (gameState.goodsList.elementAt(itemCursor))));
			}
			g.drawImage(handIcon, panelX - 10 + 15 + 10 + 5 + canvas.getBlinkOffset() + (itemCursor % 6) * gridSize,
					canvas.panelTop + 30 + 10 + 2 + 20 - 10 - canvas.getBlinkOffset() + arrowOffsetY,
					Graphics.RIGHT | Graphics.TOP);
			switch (sellMode) {
			case sellOption1:
				drawActionMenu(g, sellChoice, (byte) 2);
				break;
			case sellOption2:
				GoodsData sellItemData = ((GoodsData) (gameState.goodsList.elementAt(itemCursor)));
				// Goods pass count as the unit price and extra as the quantity limit.
				drawSellPrompt(g, new StringBuffer().append("出售<").append(sellItemData.title).append(">")
						.toString(), sellAmount, sellItemData.extra, sellItemData.count);
				break;
			case sellOption3:
				drawDiscardPrompt(g);
				break;
			}

			break;
		}

		// The flying coin is drawn only on wider screens; on narrow ones the sell prompt keeps its
		// own coin icon.
		if (Screen.width <= 176)
			return;

		if (dirty) {
			g.drawImage(moneyIcon, boxX, boxY, 0);
		}
	}

	/**
	 * Draws a scroll track with arrow caps; the thumb appears only when the list holds more than
	 * scrollColumn * scrollRow items.
	 */
	private void drawBar(Graphics g, int totalItem, int scrollColumn, int scrollRow, int scrollbarX, int scrollbarY,
			int scrollbarHeight) {
		// 上箭头
		GameUtils.drawImageRegion(g, canvas.scrollbarImage, 0, 0, 8, 8, Sprite.TRANS_NONE, scrollbarX - 1,
				scrollbarY, Graphics.BOTTOM | Graphics.LEFT);
		// 下箭头
		GameUtils.drawImageRegion(g, canvas.scrollbarImage, 0, 0, 8, 8, Sprite.TRANS_ROT180, scrollbarX,
				scrollbarY + scrollbarHeight, Graphics.TOP | Graphics.LEFT);
		// 滚动条
		g.setColor(0x1e2324);
		g.fillRect(scrollbarX, scrollbarY, 8, scrollbarHeight);
		g.setColor(0x5dc7ec);
		g.drawRect(scrollbarX, scrollbarY, 8 - 2, scrollbarHeight);
		// 绘制滑块
		if (totalItem > scrollColumn * scrollRow) {
			// With 40 items there are 7 rows, so each gets 100 / 7 = 14 pixels; the 2 leftover
			// pixels are spread as (row + 1) * 2 / 10, so cursor 38 (row 6) puts the thumb at
			// scrollbarY + 84 + 1.
			int itemRow = itemCursor / scrollRow;
			int scrollWindowY = scrollbarHeight / ((totalItem - 1) / scrollRow + 1);
			scrollThumbY = scrollbarY + itemRow * scrollWindowY
					+ ((itemRow + 1) * (scrollbarHeight % ((totalItem - 1) / scrollRow + 1))) / 10;
			g.setColor(0xd7f4ff);
			g.fillRect(scrollbarX + 1, scrollThumbY, 8 - 3, scrollWindowY);
		}

	}

	private void drawEquipDetail(Graphics g, int offsetX, int offsetY, CardData equipItem) {
		// The anchor is the box's final top-left after drawSlotFrame moves it, and text is inset 5
		// and 3 pixels from it.
		int[] anchor = drawSlotFrame(g, offsetX, offsetY);
		int startX = anchor[0] + 5;
		int startY = anchor[1] + 3;
		// rowY advances by one font row only when a stat line is drawn, so skipped stats leave no
		// gaps.
		int rowY = Screen.fontHeight;

		// The slot number chooses which scroll counter a line uses; the stat lines after HP all
		// share slot 2.
		drawScrollText(g, 0, equipItem.name, startX, startY, LevelConfig.colors[equipItem.quality]);

		if (equipItem.hp != 0) {
			drawScrollText(g, 1, new StringBuffer().append(TextTables.statNames[0]).append(equipItem.hp)
					.toString(), startX, startY + rowY, 0xff00);// 血
			rowY += Screen.fontHeight;
		}
		if (equipItem.mp != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[1]).append(equipItem.mp)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (equipItem.attack != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[2]).append(equipItem.attack)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (equipItem.defense != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[3]).append(equipItem.defense)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (equipItem.crit != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[4]).append(equipItem.crit)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (equipItem.dodge != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[5]).append(equipItem.dodge)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		String slotLabel = TextTables.equipmentSlots[equipItem.slot];
		// exclusiveRole 1 to 3 appends petNames[exclusiveRole - 1] to the slot name; any other
		// value keeps the plain slot name.
		switch (equipItem.exclusiveRole) {
		case 1:
			slotLabel = new StringBuffer().append(TextTables.equipmentSlots[equipItem.slot]).append("(")
					.append(TextTables.petNames[0]).append("专属)").toString();
			break;
		case 2:
			slotLabel = new StringBuffer().append(TextTables.equipmentSlots[equipItem.slot]).append("(")
					.append(TextTables.petNames[1]).append("专属)").toString();
			break;
		case 3:
			slotLabel = new StringBuffer().append(TextTables.equipmentSlots[equipItem.slot]).append("(")
					.append(TextTables.petNames[2]).append("专属)").toString();
			break;
		}
		drawScrollText(g, 3, new StringBuffer().append(slotLabel).append("  ").append(equipItem.description)
				.toString(), startX, startY + rowY, 0xffff00);
	}

	private void drawUseDetail(Graphics g, int offsetX, int offsetY, RecordData useItem) {
		// Same box for consumables: white title, then flat and percent HP/MP lines when nonzero,
		// then the description followed by the icon field.
		int[] anchor = drawSlotFrame(g, offsetX, offsetY);
		int startX = anchor[0] + 5;
		int startY = anchor[1] + 3;
		int rowY = Screen.fontHeight;

		drawScrollText(g, 0, useItem.title, startX, startY, 0xffffff);
		if (useItem.hpGain != 0) {
			drawScrollText(g, 1, new StringBuffer().append(TextTables.statNames[0]).append(useItem.hpGain)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (useItem.hpPercent != 0) {
			drawScrollText(g, 1, new StringBuffer().append(TextTables.statNames[0]).append(useItem.hpPercent)
					.append("%").toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (useItem.mpGain != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[1]).append(useItem.mpGain)
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		if (useItem.mpPercent != 0) {
			drawScrollText(g, 2, new StringBuffer().append(TextTables.statNames[1]).append(useItem.mpPercent).append("%")
					.toString(), startX, startY + rowY, 0xff00);
			rowY += Screen.fontHeight;
		}
		drawScrollText(g, 3, new StringBuffer().append(useItem.description).append("  ").append(useItem.icon)
				.toString(), startX, startY + rowY, 0xffff00);
	}

	/**
	 * statIndex 0 to 5 picks hp, mp, attack, defense, crit or dodge of the new item first and the
	 * worn item second.
	 */
	private void drawStatCompare(Graphics g, int x, int y, CardData first, CardData second, int statIndex) {
		int value;
		int compareValue;

		value = 0;
		compareValue = 0;
		// With nothing worn in the slot, the new item's value is shown with the first arrow frame
		// when it is nonzero.
		if (second == null) {
			switch (statIndex) {
			case 0:
				value = first.hp;
				break;
			case 1:
				value = first.mp;
				break;
			case 2:
				value = first.attack;
				break;
			case 3:
				value = first.defense;
				break;
			case 4:
				value = first.crit;
				break;
			case 5:
				value = first.dodge;
				break;
			default:
				break;
			}
			if (value != 0) {
				GameUtils.drawImageRegion(g, statArrow, 0, 0, 7, 9, Sprite.TRANS_NONE, x - 2, y - 2,
						Graphics.TOP | Graphics.LEFT);
				GameUtils.drawNumber(g, value,x + 6, y, canvas.numberImage,
						canvas.digitWidth, canvas.digitHeight, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			switch (statIndex) {
			case 0:
				value = first.hp;
				compareValue = second.hp;
				break;
			case 1:
				value = first.mp;
				compareValue = second.mp;
				break;
			case 2:
				value = first.attack;
				compareValue = second.attack;
				break;
			case 3:
				value = first.defense;
				compareValue = second.defense;
				break;
			case 4:
				value = first.crit;
				compareValue = second.crit;
				break;
			case 5:
				value = first.dodge;
				compareValue = second.dodge;
				break;
			default:
				break;
			}
			// The difference is shown with the first 7-pixel arrow frame when the new item is
			// higher and the second when lower; equal values draw nothing. Attack 12 against 9
			// draws the first frame and 3.
			if (value > compareValue) {
				GameUtils.drawImageRegion(g, statArrow, 0, 0, 7, 9, Sprite.TRANS_NONE, x - 2, y - 2,
						Graphics.TOP | Graphics.LEFT);

				GameUtils.drawNumber(g, value - compareValue, x + 6, y, canvas.numberImage,
						canvas.digitWidth, canvas.digitHeight, Graphics.TOP | Graphics.LEFT);
			} else if (value < compareValue) {
				GameUtils.drawImageRegion(g, statArrow, 7, 0, 7, 9, Sprite.TRANS_NONE, x - 2, y - 1,
						Graphics.TOP | Graphics.LEFT);

				GameUtils.drawNumber(g, compareValue - value, x + 6, y, canvas.numberImage,
						canvas.digitWidth, canvas.digitHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	private void drawShopDetail(Graphics g, int offsetX, int offsetY, GoodsData reData) {
		// Goods box: title, material type chosen by level, then the price from count for level 0
		// or a not-for-sale line otherwise, then the text field.
		int[] anchor = drawSlotFrame(g, offsetX, offsetY);
		int startX = anchor[0] + 5;
		int startY = anchor[1] + 3;
		int rowY = Screen.fontHeight;

		drawScrollText(g, 0, reData.title, startX, startY, 0xffffff);
		drawScrollText(g, 1, TextTables.materialTypes[reData.level], startX, startY + rowY, 0xff9900);
		rowY += Screen.fontHeight;
		if (reData.level == 0) {
			drawScrollText(g, 2, "售价:" + reData.count, startX, startY + rowY, 0xffff00);
		} else {
			drawScrollText(g, 2, "不能出售", startX, startY + rowY, 0xffff00);
		}
		rowY += Screen.fontHeight;
		drawScrollText(g, 3, reData.text, startX, startY + rowY, 0xffff00);
	}

	/**
	 * Null content draws nothing.
	 */
	private void drawScrollText(Graphics g, int scrollSlot, String content, int x, int y, int color) {
		if (content == null)
			return;

		int textWidth = Screen.smallFont.stringWidth(content);
		// Text wider than three slots minus one pixel (119 at slotWidth 40) scrolls inside a
		// 109-pixel clip; shorter text is drawn plainly.
		int clipWidth = slotWidth * 3 - 1;

		g.setColor(color);

		if (textWidth > clipWidth) {
			g.setClip(x, y, clipWidth - 10, slotHeight);
			// The text is held still for 16 calls while its tick counter rises, then moves 3
			// pixels left each call; once the offset reaches -textWidth it restarts at clipWidth
			// and comes back in from the right.
			if (scrollTicks[scrollSlot] > 15) {
				g.drawString(content, x + scrollOffsets[scrollSlot], y, 0);

				if (scrollOffsets[scrollSlot] > -textWidth)
					scrollOffsets[scrollSlot] -= 3;
				else
					scrollOffsets[scrollSlot] = clipWidth;
			} else {
				g.drawString(content, x, y, 0);
				scrollTicks[scrollSlot]++;
			}

			// Restores a full-screen clip, so a clip set before this call is not kept.
			g.setClip(0, 0, Screen.width, Screen.height);
		}

		else
			g.drawString(content, x, y, 0);

	}

	private int[] drawSlotFrame(Graphics g, int offsetX, int offsetY) {

		// On screens 240 or wider the box follows the cursor column; for columns 3 to 5 it shifts
		// left by slotWidth * 3 - 22 = 98 pixels so it opens to the left of the cursor, e.g.
		// column 4 ends at offsetX - 98 + 84.
		if (Screen.width >= 240) {
			if ((itemCursor % 6) > 2)
				offsetX = offsetX - slotWidth * 3 + 22;
			offsetX += (itemCursor % 6) * 21;
		}

		// From the fourth row down the box goes above the cursor instead of below it.
		if ((itemCursor / 6) > 2) {
			offsetY = offsetY - slotHeight - 23;
		}
		if (gameState.tiledBackgrounds) {
			for (int i = 0; i < 3; i++)
				g.drawImage(slotBackground, offsetX + i * slotWidth, offsetY, 0);

		} else {
			g.setColor(0x1e2424);
			g.fillRect(offsetX, offsetY, slotWidth * 3, slotHeight);
		}

		g.setColor(0x082c38);
		g.drawRoundRect(offsetX, offsetY, slotWidth * 3 + 1, slotHeight + 1, 8, 8);
		g.setColor(0xa3a29e);
		g.drawRoundRect(offsetX, offsetY, slotWidth * 3, slotHeight, 8, 8);
		// 角落
		int[] anchor = new int[] { offsetX, offsetY };
		return anchor;
	}

	private void drawActionMenu(Graphics g, int selected, byte type) {

		g.setColor(0x1e608e);

		int boxWidth = 130;
		// Types 0 and 1 show three rows from itemActions 0 to 2; type 2 shows only rows 1 and 2,
		// so goods choice 0 is drawn with itemActions[1].
		int boxHeight = (Screen.fontHeight + 2) * 3;

		if (type == 2)
			boxHeight = (Screen.fontHeight + 2) * 2;

		int boxX = Screen.centerX - boxWidth / 2;
		int boxY = Screen.centerY - boxHeight / 2;

		UiOverlay.getInstance().drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);

		g.setColor(0x69aeff);
		// The highlight bar sits at selected * (fontHeight + 2) from the box top.
		g.fillRect(boxX, boxY + selected * (Screen.fontHeight + 2), boxWidth, Screen.fontHeight);

		g.setColor(255, 255, 255);

		switch (type) {

		case 0:
		case 1:

			g.drawString(TextTables.itemActions[0], Screen.centerX, boxY, Graphics.HCENTER | Graphics.TOP);
			g.drawString(TextTables.itemActions[1], Screen.centerX, boxY + (Screen.fontHeight + 2),
					Graphics.HCENTER | Graphics.TOP);
			g.drawString(TextTables.itemActions[2], Screen.centerX, boxY + (Screen.fontHeight + 2) * 2,
					Graphics.HCENTER | Graphics.TOP);

			break;
		case 2:
			g.drawString(TextTables.itemActions[1], Screen.centerX, boxY, Graphics.HCENTER | Graphics.TOP);
			g.drawString(TextTables.itemActions[2], Screen.centerX, boxY + (Screen.fontHeight + 2),
					Graphics.HCENTER | Graphics.TOP);

			break;
		}

	}

	private void drawRoleMenu(Graphics g, int choice) {
		g.setColor(0x1e608e);
		int boxWidth = 130;
		// The box height grows with the party size, one row per role, with row choice highlighted.
		int boxHeight = (Screen.fontHeight + 2) * GameState.partyRoles.length;
		int boxX = Screen.centerX - boxWidth / 2;
		int boxY = Screen.centerY - boxHeight / 2;

		UiOverlay.getInstance().drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);

		g.setColor(0x69aeff);
		g.fillRect(boxX + 1, boxY + 2 + choice * (Screen.fontHeight + 2), boxWidth - 2, Screen.fontHeight);

		g.setColor(255, 255, 255);
		for (int i = 0; i < GameState.partyRoles.length; i++) {
			g.drawString(GameState.partyRoles[i].label, Screen.centerX, boxY + 2 + (Screen.fontHeight + 2) * i,
					Graphics.HCENTER | Graphics.TOP);

		}
	}

	/**
	 * Each role gets a 40-pixel band with its card, 60-pixel HP and MP bars and current/max
	 * numbers.
	 */
	private void drawRoleStats(Graphics g, int choice) {
		g.setColor(0x1e608e);
		int boxWidth = 130;
		int boxHeight = 136;
		int boxX = Screen.centerX - boxWidth / 2;
		int boxY = Screen.centerY - boxHeight / 2;
		UiOverlay.getInstance().drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);
		int maxHpWidth = 60;
		for (int i = 0; i < GameState.partyRoles.length; i++) {

			// The chosen role's card is drawn 2 pixels further left.
			if (i == useRole) {
				g.drawImage(canvas.cardImages[i], boxX + 3 + 7 - 2, boxY + 8 + 40 * i, 0);
			} else {
				g.drawImage(canvas.cardImages[i], boxX + 3 + 7, boxY + 8 + 40 * i, 0);
			}

			int hpWidth;
			// Bar width is value * 60 / max, full when equal and never below 0: HP 75 of 200 gives
			// 22 pixels.
			if (GameState.partyRoles[i].hp == gameState.calcMaxHp(GameState.partyRoles[i]))
				hpWidth = maxHpWidth;
			else
				hpWidth = GameState.partyRoles[i].hp * maxHpWidth
						/ gameState.calcMaxHp(GameState.partyRoles[i]);
			if (hpWidth < 0)
				hpWidth = 0;
			g.setColor(0xffffff);
			g.fillRect(boxX + 30 + 10, boxY + 8 + 40 * i, maxHpWidth, 5);
			g.setColor(0x0ff00);
			g.fillRect(boxX + 30 + 10, boxY + 8 + 40 * i, hpWidth, 5);
			g.setColor(0x000000);
			g.drawRoundRect(boxX + 30 + 10 - 1, boxY + 8 + 40 * i, maxHpWidth + 1, 5, 4, 4);

			int mpWidth;
			if (GameState.partyRoles[i].mp == gameState.calcMaxMp(GameState.partyRoles[i]))
				mpWidth = maxHpWidth;
			else
				mpWidth = GameState.partyRoles[i].mp * maxHpWidth
						/ gameState.calcMaxMp(GameState.partyRoles[i]);
			if (mpWidth < 0)
				mpWidth = 0;
			g.setColor(0xffffff);
			g.fillRect(boxX + 30 + 10, boxY + 24 + 40 * i, maxHpWidth, 5);
			g.setColor(0x0000ff);
			g.fillRect(boxX + 30 + 10, boxY + 24 + 40 * i, mpWidth, 5);
			g.setColor(0x000000);
			g.drawRoundRect(boxX + 30 + 10 - 1, boxY + 24 + 40 * i, maxHpWidth + 1, 5, 4, 4);

			// The current value is right-aligned at boxX + 65 and the maximum left-aligned at boxX
			// + 75, with one cell of the digit strip drawn between them.
			GameUtils.drawImageRegion(g, numberSheet, 60, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, boxX + 70,
					boxY + 15 + 40 * i, Graphics.HCENTER | Graphics.TOP);

			GameUtils.drawNumber(g, GameState.partyRoles[i].hp, boxX + 65, boxY + 15 + 40 * i, numberSheet,
					digitWidth, digitHeight, Graphics.RIGHT | Graphics.BOTTOM);
			GameUtils.drawNumber(g, gameState.calcMaxHp(GameState.partyRoles[i]), boxX + 75, boxY + 15 + 40 * i,
					numberSheet, digitWidth, digitHeight, Graphics.LEFT | Graphics.BOTTOM);

			GameUtils.drawImageRegion(g, numberSheet, 60, 0, digitWidth, digitHeight, Sprite.TRANS_NONE, boxX + 70,
					boxY + 30 + 40 * i, Graphics.HCENTER | Graphics.TOP);
			GameUtils.drawNumber(g, GameState.partyRoles[i].mp, boxX + 65, boxY + 30 + 40 * i, numberSheet,
					digitWidth, digitHeight, Graphics.RIGHT | Graphics.BOTTOM);
			GameUtils.drawNumber(g, gameState.calcMaxMp(GameState.partyRoles[i]), boxX + 75, boxY + 30 + 40 * i,
					numberSheet, digitWidth, digitHeight, Graphics.LEFT | Graphics.BOTTOM);

		}
		g.setColor(155, 255, 155);
		g.drawLine(boxX + 1, boxY + 40, boxX + boxWidth, boxY + 40);
		g.drawLine(boxX + 1, boxY + 80, boxX + boxWidth, boxY + 80);

		// The pointer is shown only during role pick, not while the refill runs or in the result
		// view.
		if (useMode != useOption5 && !useAnimating) {

			g.drawImage(handIcon, boxX + 12 + canvas.getBlinkOffset(),
					boxY + 8 + 15 + 40 * useRole - canvas.getBlinkOffset(), Graphics.RIGHT | Graphics.TOP);

		}
	}

	/**
	 * Sell box: item name, then amount / maximum between blinking arrows, then the total amount *
	 * unitCost beside a coin; amount 3 at unitCost 7 shows 21.
	 */
	private void drawSellPrompt(Graphics g, String itemName, int amount, int maxNum, int unitCost) {

		g.setColor(0x1e608e);

		int boxWidth = 130;
		int boxHeight = 90;
		int boxX = panelX + 13;
		int boxY = panelY + 45;

		UiOverlay.getInstance().drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);

		// Names wider than the box scroll using slot 0; others are centered.
		if (Screen.smallFont.stringWidth(itemName) <= boxWidth) {
			g.setColor(255, 255, 255);
			g.drawString(itemName, Screen.centerX, boxY + 2, Graphics.HCENTER | Graphics.TOP);
		} else
			drawScrollText(g, 0, itemName, boxX + 2, boxY + 2, 0xffffff);

		// The slash is centered, the maximum is left-anchored and the amount right-anchored at the
		// center, so the line reads amount / maximum.
		g.drawString("/", Screen.centerX, boxY + 4 + (Screen.fontHeight + 2), Graphics.HCENTER | Graphics.TOP);
		g.drawString(new StringBuffer().append(" ").append(maxNum).toString(), Screen.centerX,
				boxY + 4 + (Screen.fontHeight + 2), Graphics.LEFT | Graphics.TOP);
		g.drawString(new StringBuffer().append(" ").append(amount).toString(), Screen.centerX,
				boxY + 4 + (Screen.fontHeight + 2), Graphics.RIGHT | Graphics.TOP);

		GameUtils.drawImageRegion(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), Sprite.TRANS_NONE,
				Screen.centerX - 30 + canvas.getBlinkOffset(), boxY + 9 + (Screen.fontHeight + 2),
				Graphics.RIGHT | Graphics.TOP);
		GameUtils.drawImageRegion(g, arrowIcon, 0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), Sprite.TRANS_ROT180,
				Screen.centerX + 30 - canvas.getBlinkOffset(), boxY + 9 + (Screen.fontHeight + 2),
				Graphics.LEFT | Graphics.TOP);

		g.setColor(0x1e000e);

		UiOverlay.getInstance().drawRoundedPanel(g, boxX + (boxWidth >> 2) + 2, boxY + 7 + (Screen.fontHeight + 2) * 2,
				boxWidth >> 1, 10, 8);

		// On wider screens the prompt's coin is hidden while the sold coin flies, since paint
		// draws that one.
		if (Screen.width <= 176 || !dirty)
			g.drawImage(moneyIcon, boxX + 14, boxY + 4 + (Screen.fontHeight + 2) * 2, 0);

		GameUtils.drawNumber(g, amount * unitCost, boxX + 62, boxY + 9 + (Screen.fontHeight + 2) * 2, canvas.numberImage,
				canvas.digitWidth, canvas.digitHeight, Graphics.HCENTER);
	}

	private void drawDiscardPrompt(Graphics g) {
		// Confirm in any discard mode removes the whole entry.
		g.setColor(0x1e608e);
		int boxWidth = 130;
		int boxHeight = 85;
		int boxX = panelX + 13;
		int boxY = panelY + 45;
		UiOverlay.getInstance().drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);
		g.setColor(255, 0, 0);
		g.drawString("确定要丢弃?", Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.BASELINE);
	}

	/**
	 * Comparison shown before equipping: the role's card and name banner, then six stat icons,
	 * each one sixth of attrIcons' width, in two columns of three. Each icon is paired with
	 * drawStatCompare against the item the role already has in selectedItem's slot, which may be
	 * null.
	 */
	private void drawEquipPanel(Graphics g) {

		g.setColor(0x1e608e);
		int boxWidth = 120;
		int boxHeight = 100;
		int boxX = Screen.centerX - boxWidth / 2;
		int boxY = Screen.centerY - boxHeight / 2;
		UiOverlay.getInstance().drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);
		g.setColor(255, 255, 255);
		g.drawImage(canvas.cardImages[equipRole], boxX + 20, boxY + 2, 0);
		GameUtils.drawImageRegion(g, canvas.battleNameBanner, canvas.cardTypeIndex[equipRole] * 37, 0, 37, 13,
				Sprite.TRANS_NONE, boxX + 6 + 40, boxY + 6, 0);

		// Without a picked item only a console line is printed.
		if (selectedItem != null) {
			CardData curEquip = GameState.partyRoles[equipRole].effects[selectedItem.slot];
			// hp
			GameUtils.drawImageRegion(g, attrIcons, 0 * attrIcons.getWidth() / 6, 0, (attrIcons.getWidth() / 6),
					attrIcons.getHeight(), Sprite.TRANS_NONE, boxX + 5, boxY + 30, 0);
			drawStatCompare(g, boxX + 30, boxY + 31, selectedItem, curEquip, 0);
			// mp
			GameUtils.drawImageRegion(g, attrIcons, 1 * attrIcons.getWidth() / 6, 0, (attrIcons.getWidth() / 6),
					attrIcons.getHeight(), Sprite.TRANS_NONE, boxX + 5, boxY + 30 + (attrIcons.getHeight() + 5) * 1,
					0);
			drawStatCompare(g, boxX + 30, boxY + 32 + (attrIcons.getHeight() + 5), selectedItem, curEquip, 1);

			// rarity
			GameUtils.drawImageRegion(g, attrIcons, 2 * attrIcons.getWidth() / 6, 0, (attrIcons.getWidth() / 6),
					attrIcons.getHeight(), Sprite.TRANS_NONE, boxX + 5, boxY + 30 + (attrIcons.getHeight() + 5) * 2,
					0);
			drawStatCompare(g, boxX + 30, boxY + 33 + (attrIcons.getHeight() + 5) * 2, selectedItem, curEquip, 2);

			// slot
			GameUtils.drawImageRegion(g, attrIcons, 3 * attrIcons.getWidth() / 6, 0, (attrIcons.getWidth() / 6),
					attrIcons.getHeight(), Sprite.TRANS_NONE, boxX + 65, boxY + 30 + (attrIcons.getHeight() + 5) * 0,
					0);
			drawStatCompare(g, boxX + 92, boxY + 31 + (attrIcons.getHeight() + 5) * 0, selectedItem, curEquip, 3);

			// group
			GameUtils.drawImageRegion(g, attrIcons, 4 * attrIcons.getWidth() / 6, 0, (attrIcons.getWidth() / 6),
					attrIcons.getHeight(), Sprite.TRANS_NONE, boxX + 65, boxY + 30 + (attrIcons.getHeight() + 5) * 1,
					0);
			drawStatCompare(g, boxX + 92, boxY + 32 + (attrIcons.getHeight() + 5) * 1, selectedItem, curEquip, 4);

			// sortOrder
			GameUtils.drawImageRegion(g, attrIcons, 5 * attrIcons.getWidth() / 6, 0, (attrIcons.getWidth() / 6),
					attrIcons.getHeight(), Sprite.TRANS_NONE, boxX + 65, boxY + 30 + (attrIcons.getHeight() + 5) * 2,
					0);
			drawStatCompare(g, boxX + 92, boxY + 33 + (attrIcons.getHeight() + 5) * 2, selectedItem, curEquip, 5);
		} else
			System.out.println("curEquip=null");
	}

	// 计算道具恢复的hp/mp,并消耗一个道具
	private void applyItem(int hpEffect, int mpEffect, int elementEffect, int finishEffect) {
		// Flat amounts take priority over percentages of the maximum, and the result is capped at
		// what is missing. Max HP 200, HP 150 and 50 percent give 100, capped to 50; MP follows
		// the same rules.
		hpGain = 0;
		mpGain = 0;
		if (hpEffect != 0) {
			hpGain = hpEffect;
			System.out.println(new StringBuffer().append("道具HP增加").append(hpEffect).toString());
		} else if (elementEffect != 0) {
			hpGain = (gameState.calcMaxHp(GameState.partyRoles[useRole]))
					* elementEffect / 100;
			System.out.println(new StringBuffer().append("道具HP增加").append(elementEffect)
					.append("% =").append((gameState.calcMaxHp(GameState.partyRoles[useRole]))
							* elementEffect / 100).toString());
		}
		if (hpGain != 0) {
			hpGain = ((hpGain + GameState.partyRoles[useRole].hp) > gameState
					.calcMaxHp(GameState.partyRoles[useRole])) ? (gameState
					.calcMaxHp(GameState.partyRoles[useRole]) - GameState.partyRoles[useRole].hp) : hpGain;
			System.out.println(new StringBuffer().append("实际增加hp=").append(hpGain).toString());
		}

		if (mpEffect != 0) {
			mpGain = mpEffect;
			System.out.println(new StringBuffer().append("道具MP增加").append(mpEffect).toString());
		} else if (finishEffect != 0) {
			mpGain = (gameState.calcMaxMp(GameState.partyRoles[useRole]))
					* finishEffect / 100;
			System.out.println(new StringBuffer().append("道具MP增加").append(finishEffect)
					.append("% =")
					.append((gameState.calcMaxMp(GameState.partyRoles[useRole])) * finishEffect / 100)
					.toString());
		}
		if (mpGain != 0) {
			mpGain = ((mpGain + GameState.partyRoles[useRole].mp) > gameState
					.calcMaxMp(GameState.partyRoles[useRole])) ? (gameState
					.calcMaxMp(GameState.partyRoles[useRole]) - GameState.partyRoles[useRole].mp) : mpGain;
			System.out.println(new StringBuffer().append("实际增加mp=").append(mpGain).toString());
		}

		((RecordData) (gameState.buffList.elementAt(itemCursor))).count--;
		// After one unit is taken, an emptied stack is removed and the cursor steps back into the
		// shorter list, before the refill has played.
		if (((RecordData) (gameState.buffList.elementAt(itemCursor))).count <= 0) {

			gameState.buffList.removeElementAt(itemCursor);
			useCount = gameState.buffList.size();
			if (itemCursor > 0)
				itemCursor--;
		}
		// From here updateAnimation adds hpGain and mpGain to useRole step by step.
		useAnimating = true;
	}
}

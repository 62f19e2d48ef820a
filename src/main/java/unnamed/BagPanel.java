/*
 * Runs the bag panel of the battle screen. It shows the entries of owner.battleData.buffList as a
 * 6x6 grid of icons with stack counts, a bouncing hand cursor, a scrollbar and a detail box for
 * the selected entry. handleInput moves selected in steps of one cell or one row, clamped to the
 * list size, and switches owner.menuPanel.state to MODE_MAIN or MODE_ITEM_TARGET. paint reads the
 * same selected index to place the cursor, scroll the grid and pick the detail entry. useItem
 * decrements the selected entry in GameState's buffList and removes it once its count reaches
 * zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BagPanel {
	private BattleScreen owner;
	/**
	 * Linear index into buffList. The grid row is selected / 6 and the column is selected % 6.
	 */
	public int selected;
	private int count;
	private Image scrollImage;
	private Image itemIcons;
	private Image btnBack;
	private Image btnView;
	private Image rectImage;
	private Image handImage;
	private Image slotBackground;
	private Image numberImage;
	private Image cornerTop;
	private Image cornerBottom;
	private Image frameBack;
	private Image lineRow;
	private Image lineCol;
	private int slotWidth;
	private int slotHeight;
	private int iconSize;
	private int countOffsetX;
	private int countOffsetY;
	public int originX;
	public int originY;
	public int panelWidth;
	public int panelHeight;
	/**
	 * Top pixel of the scrollbar thumb, recomputed on each paint.
	 */
	private int scrollThumbY;
	/**
	 * Marquee state for each detail line. drawItemInfo uses slot 0 for the title, 1 for HP, 2 for
	 * MP and 3 for the description. textOffsets holds the scroll position and textPauses counts
	 * the frames waited before scrolling starts.
	 */
	int lineCount;
	int[] textOffsets;
	int[] textWidths;
	int[] textPauses;

	public BagPanel(BattleScreen owner) {
		this.lineCount = 4;
		this.textOffsets = new int[this.lineCount];
		this.textWidths = new int[this.lineCount];
		this.textPauses = new int[this.lineCount];
		this.iconSize = 18;
		this.countOffsetX = 6;
		this.countOffsetY = 7;
		this.panelWidth = 146;
		this.panelHeight = 144;
		this.owner = owner;
		// Subtraction binds tighter than >>, so this centres the panel. For a 240 px screen: (240
		// - 146) >> 1 = 47.
		this.originX = Screen.width - this.panelWidth >> 1;
		// Taller screens centre the panel and then raise it by 20 px. For height 320: ((320 - 144)
		// >> 1) - 20 = 68. Smaller screens start one font line down.
		if (Screen.height > 208) {
			this.originY = (Screen.height - this.panelHeight >> 1) - 20;
		} else {
			this.originY = Screen.fontHeight;
		}

		this.loadImages();
	}

	private void loadImages() {
		this.owner.config.debugPrintln("载入背包图片资源..");
		this.slotWidth = 40;
		// Tall enough for four text lines plus 2 px, which fits the title, two stat lines and the
		// description.
		this.slotHeight = Screen.fontHeight * 4 + 2;
		if (this.owner.battleData.tiledBackgrounds) {
			// One 40 px tile; drawSlotBox repeats it three times side by side.
			this.slotBackground = GameUtils.createFilledImage(40, this.slotHeight, 0, -1627389952);
		}

		this.handImage = GameUtils.loadImage("/ui/hand.png");
		this.rectImage = GameUtils.loadImage("/ui/UI-rect0.png");
		this.numberImage = GameUtils.loadImage("/ui/number_1.png");
		this.scrollImage = GameUtils.loadImage("/ui/scrollbar.png");
		this.btnBack = GameUtils.loadImage("/ui/button_fanhui.png");
		this.btnView = GameUtils.loadImage("/ui/button_chakan.png");
		// The icon strip is only loaded while null. Each icon is an iconSize-wide cell picked by
		// an item's level.
		if (this.itemIcons == null) {
			this.itemIcons = GameUtils.loadImage("/ui/" + GameState.getInstance().listSpriteNames()[1]);
		}

		if(cornerTop==null){
			cornerTop = GameUtils.loadImage("/ui/UI-cornerTop.png");
		}
		if(cornerBottom==null){
			cornerBottom = GameUtils.loadImage("/ui/UI-cornerBottom.png");
		}
		if(frameBack==null){
			frameBack = GameUtils.loadImage("/ui/frameBack.png");
		}
		if(lineRow==null) {
			lineRow = GameUtils.loadImage("/ui/lineRow.png");
		}
		if(lineCol==null){
			lineCol = GameUtils.loadImage("/ui/lineCol.png");
		}

	}

	/**
	 * loadImages is private and only called from the constructor, so images dropped here come back
	 * only with a new BagPanel.
	 */
	public void releaseImages() {
		this.scrollImage = null;
		this.itemIcons = null;
		this.btnBack = null;
		this.btnView = null;
		this.rectImage = null;
		this.handImage = null;
		this.slotBackground = null;
		this.numberImage = null;
		this.cornerTop = null;
		this.cornerBottom = null;
		this.frameBack = null;
		this.lineRow = null;
		this.lineCol = null;
	}

	public void handleInput() {
		// Back is key -7 or a tap on the 50x20 area at the panel's bottom-right corner. The other
		// key checks below still run in this same call.
		if (this.owner.config.isKeyDown(-7) || this.owner.config.isInRect(this.originX + this.panelWidth - 50, this.originY + this.panelHeight - 15, 50, 20)) {
			this.selected = 0;
			this.owner.menuPanel.state = this.owner.menuPanel.MODE_MAIN;
		}

		// Refreshed on every call so the bounds below follow changes to the list.
		this.count = this.owner.battleData.buffList.size();
		// Up only acts when there are more than 6 items. From row 0 the selection stays put;
		// otherwise it moves one row up. For example 8 becomes 2, while 3 stays 3.
		if (this.owner.config.isKeyDown(-1) || this.owner.config.isKeyDown(116)) {
			if (this.count > 0) {
				if (this.count > 6) {
					if (this.selected > 0) {
						if (this.selected >= 6) {
							this.selected -= 6;
						}
					} else {
						this.selected = 0;
					}
				}
			}
		}

		// Down jumps a whole row when that stays inside the list, otherwise it clamps to the last
		// entry. With count 10, selected 2 becomes 8 and selected 5 becomes 9.
		if (this.owner.config.isKeyDown(-2) || this.owner.config.isKeyDown(98)) {
			if (this.count > 0) {
				if (this.selected < this.count - 1) {
					if (this.selected <= this.count - 1 - 6) {
						this.selected += 6;
					} else {
						this.selected = this.count - 1;
					}
				} else {
					this.selected = this.count - 1;
				}
			}
		}

		// Left moves linearly, so from 6 it goes to 5, the last cell of the row above. It stops at
		// 0.
		if (this.owner.config.isKeyDown(-3) || this.owner.config.isKeyDown(102)) {
			if (this.count > 0) {
				if (this.selected > 0) {
					--this.selected;
				} else {
					this.selected = 0;
				}
			}
		}

		// Right moves linearly and stops at the last entry.
		if (this.owner.config.isKeyDown(-4) || this.owner.config.isKeyDown(104)) {
			if (this.count > 0 && this.selected < this.count - 1) {
				if (this.selected < this.count - 1) {
					++this.selected;
				} else {
					this.selected = this.count - 1;
				}
			}
		}

		// Confirm is a key or a tap on the bottom-left button area. It only moves to target choice
		// when the bag holds an item, and selected is kept for that phase.
		if (this.owner.config.isKeyDown(-5) || this.owner.config.isKeyDown(103) || this.owner.config.isKeyDown(-6) || this.owner.config.isInRect(this.originX, this.originY + this.panelHeight - 15, 50, 20)) {
			if (this.count > 0) {
				this.owner.menuPanel.state = this.owner.menuPanel.MODE_ITEM_TARGET;
			}

		}
	}

	public RecordData getSelectedItem() {
		return (RecordData) this.owner.battleData.buffList.elementAt(this.selected);
	}
	//使用道具
	public void useItem() {
		// 当前选中的物品数量
		((RecordData) GameState.getInstance().buffList.elementAt(this.selected)).count--;
		// When the stack runs out, the entry is removed and the selection steps back one so it
		// stays in range. At index 0 it stays at 0.
		if (((RecordData) GameState.getInstance().buffList.elementAt(this.selected)).count <= 0) {
			GameState.getInstance().buffList.removeElementAt(this.selected);
			this.count = GameState.getInstance().buffList.size();
			if (this.selected > 0) {
				--this.selected;
			}
		}

	}

	public void onClose() {}

	public void paint(Graphics g) {
		 {
			// Six rows by six columns of 21 px cells give a 126x126 grid.
			int cellSize = 21;
			int rows = 6;
			int cols = 6;
			int gridWidth = cellSize * cols;
			int gridHeight = cellSize * rows;
			int cursorRow;

			// The frame starts 5 px left of and above the origin so the grid sits inside its
			// border.
			UiOverlay.getInstance().drawTiledFrame(g, this.originX-5, this.originY-5, this.panelWidth+3, this.panelHeight+8+5,cornerTop, cornerBottom, frameBack, lineRow, lineCol);

			// 绘制按钮区域（背景、返回、查看）（快捷键区域）
			UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.rectImage, this.originX, this.rectImage, this.originX + this.panelWidth + 2, this.originY + this.panelHeight + 8);
			UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.btnView, this.originX + 7, this.btnBack, this.originX - 5 + this.panelWidth, this.originY + this.panelHeight + 6);

			// 绘制物品网格框
			g.setColor(0);
			// The grid's top-left corner is (originX + 10, originY + 5). The lines below and the
			// icon positions use the same corner.
			g.fillRoundRect(this.originX + 10, this.originY + 5, gridWidth, gridHeight, 4, 4);
			g.setColor(7197183);
			g.drawRoundRect(this.originX + 10, this.originY + 5, gridWidth, gridHeight, 4, 4);
			g.setColor(7197183);

			// 绘制物品网格框的横线和竖线
			int j;
			for ( j = 1; j < rows; ++j) {
				g.drawLine(this.originX + 10 + 1, this.originY + 5 + j * cellSize, this.originX + 10 + gridWidth, this.originY + 5 + j * cellSize);
			}

			for ( j = 1; j < cols; ++j) {
				g.drawLine(this.originX + 11 + j * cellSize, this.originY + 5, this.originX + 11 + j * cellSize, this.originY + 5 + gridHeight);
			}

			int cursorRowOffset = 0;
			int cursorColOffset = 0;
			// Pixel offset of the cursor row within the six visible rows. When the list has
			// scrolled it is capped at the last row; for selected 40, row 6 becomes 5 * 21 = 105.
			if (this.selected / 6 < 5) {
				cursorRow = this.selected / 6 * cellSize;
			} else {
				cursorRow = 5 * cellSize;
			}
			// 绘制滚动条
			this.drawScrollbar(g, this.owner.battleData.buffList.size(), 6, 6, this.originX + this.panelWidth - 8, this.originY + 19, 100);
			if (this.owner.battleData.buffList.size() > 0) {
				// 处理滚动分页
				int startIndex;
				// First visible row. Once the selection passes row 5 the view scrolls so the
				// selected row is the bottom one. For selected 40, row 6 gives startIndex 1, which
				// shows entries 6 to 41.
				if (this.selected / 6 > 5) {
					startIndex = this.selected / 6 - 5;
				} else {
					startIndex = 0;
				}

				// Draws at most 36 cells and stops early at the end of the list.
				for (j = 0; j < 36; ++j) {
					// 下一页时越界判断
					if (j + startIndex * 6 >= this.owner.battleData.buffList.size()) {
						break;
					}
					// 绘制物品图标
					GameUtils.drawImageRegion(g, this.itemIcons, ((RecordData) this.owner.battleData.buffList.elementAt(j + startIndex * 6)).level * this.iconSize, 0, this.iconSize, this.iconSize, 0, this.originX + 12 + j % 6 * cellSize, this.originY + 7 + j / 6 * cellSize, 20);
					// 物品数量大于1则绘制数量
					int itemCount = ((RecordData) this.owner.battleData.buffList.elementAt(j + startIndex * 6)).count;
					// Single items get no number; larger stacks show their count near the cell's
					// lower-right corner.
					if (itemCount > 1) {
						GameUtils.drawNumber(g, itemCount, this.iconSize + this.originX + 18 + j % 6 * cellSize - this.countOffsetX, this.iconSize + this.originY + 8 + j / 6 * cellSize - this.countOffsetY, this.numberImage, this.countOffsetX, this.countOffsetY, 8);
					}
				}
			}

			if (this.owner.battleData.buffList.size() > 0) {
				// The detail box opens 28 px below the top of the cursor row. drawSlotBox may move
				// it left or above.
				this.drawItemInfo(g, this.originX + 13, this.originY + 28 + cursorRow, (RecordData) this.owner.battleData.buffList.elementAt(this.selected));
			}

			// Anchor 24 is TOP|RIGHT. The animation frame shifts the hand right and up together,
			// so it bobs diagonally.
			g.drawImage(this.handImage, this.originX + 16 + this.owner.getAnimFrame() + this.selected % 6 * cellSize, this.originY + 21 - this.owner.getAnimFrame() + cursorRow, 24);
		}
	}

	/**
	 * Marquee for one detail line. Text wider than the 119 px window (slotWidth * 3 - 1) is
	 * clipped to 109 px. It is drawn still for the first 16 calls on that line slot, then moves 3
	 * px left per call. Once it has fully left the window it restarts from the right edge.
	 */
	private void drawScrollText(Graphics g, int lineIndex, String text, int x, int y, int color) {
		if (text == null) {
			return;
		}

		int textWidth = Screen.smallFont.stringWidth(text);
		int windowWidth = this.slotWidth * 3 - 1;
		g.setColor(color);

		if (textWidth > windowWidth) {
			g.setClip(x, y, windowWidth - 10, this.slotHeight);

			if (this.textPauses[lineIndex] > 15) {
				g.drawString(text, this.textOffsets[lineIndex] + x, y, 0);
				if (this.textOffsets[lineIndex] > -textWidth) {
					this.textOffsets[lineIndex] -= 3;
				} else {
					this.textOffsets[lineIndex] = windowWidth;
				}
			} else {
				g.drawString(text, x, y, 0);
				++this.textPauses[lineIndex];
			}

			// Restores a full-screen clip so later drawing is not cut to the detail box.
			g.setClip(0, 0, Screen.width, Screen.height);
		} else {
			g.drawString(text, x, y, 0);
		}
	}

	/**
	 * Draws the track with caps and, only when the list exceeds one screen of cells, a thumb. For
	 * total 40 and 6 columns there are 7 rows, so the thumb is 100 / 7 = 14 px. For row 3 its top
	 * is y + 3 * 14 + 4 * (100 % 7) / 10 = y + 42.
	 */
	private void drawScrollbar(Graphics g, int total, int visibleRows, int columns, int x, int y, int height) {
		// 绘制滚动条顶部
		GameUtils.drawImageRegion(g, this.scrollImage, 0, 0, 8, 8, 0, x - 1, y, 36);
		// 绘制滚动条底部
		GameUtils.drawImageRegion(g, this.scrollImage, 0, 0, 8, 8, 3, x, y + height, 20);
		g.setColor(1975076);
		// 刷新滚动条背景
		g.fillRect(x, y, 8, height);
		g.setColor(6146028);
		// 滚动条边框
		g.drawRect(x, y, 6, height);
		// 判断是否需要滚动条
		if (total > visibleRows * columns) {
			// 光标所在行
			int row = this.selected / columns;
			int thumbHeight = height / ((total - 1) / columns + 1);
			this.scrollThumbY = y + row * thumbHeight + (row + 1) * (height % ((total - 1) / columns + 1)) / 10;
			// 滑动块
			g.setColor(14152959);
			g.fillRect(x + 1, this.scrollThumbY, 5, thumbHeight);
		}
	}

	/**
	 * Draws the title first, then one line for each non-zero HP or MP value. lineOffset grows by a
	 * font height per line drawn, so the description always follows the last stat. Flat and
	 * percent values of the same stat share a marquee slot.
	 */
	private void drawItemInfo(Graphics g, int x, int y, RecordData item) {
		// 绘制详情框
		int[] box = this.drawSlotBox(g, x, y);
		// 文字起始位置（左边）
		int textX = box[0]+5;
		int textY = box[1] + 3;
		// 绘制名称y方向偏移指针
		int lineOffset = Screen.fontHeight;
		// 绘制物品名称
		this.drawScrollText(g, 0, item.title, textX, textY, 16777215);
		if (item.hpGain != 0) {
			this.drawScrollText(g, 1, TextTables.statNames[0] + item.hpGain, textX, textY + lineOffset, 65280);
			lineOffset += Screen.fontHeight;
		}

		if (item.hpPercent != 0) {
			this.drawScrollText(g, 1, TextTables.statNames[0] + item.hpPercent + "%", textX, textY + lineOffset, 65280);
			lineOffset += Screen.fontHeight;
		}

		if (item.mpGain != 0) {
			this.drawScrollText(g, 2, TextTables.statNames[1] + item.mpGain, textX, textY + lineOffset, 65280);
			lineOffset += Screen.fontHeight;
		}

		if (item.mpPercent != 0) {
			this.drawScrollText(g, 2, TextTables.statNames[1] + item.mpPercent + "%", textX, textY + lineOffset, 65280);
			lineOffset += Screen.fontHeight;
		}
		// 物品描述
		this.drawScrollText(g, 3, item.description + "  " + item.icon, textX, textY + lineOffset, 16776960);
	}

	/**
	 * Places and draws the detail box, returning its final top-left corner. On screens 240 px or
	 * wider, x follows the column, and columns 3 to 5 open the box to the left; for column 4, x
	 * becomes x - 120 + 22 + 80 = x - 18. Rows 3 and below put the box above the cursor.
	 */
	private int[] drawSlotBox(Graphics g, int x, int y) {
		if (Screen.width >= 240) {
			// 右半边的列将详情框显示在物品的左边
			if (this.selected % 6 > 2) {
				x = x - this.slotWidth * 3 + 22;
			}
			// 动态X坐标
			x += this.selected % 6 * 20;
		}

		// 下半部分的行将详情框显示在物品上方
		if (this.selected / 6 > 2) {
			y = y - this.slotHeight - 23;
		}

		int segment;
		// 开启时使用半透明背景图，否则纯色填充
		if (this.owner.battleData.tiledBackgrounds) {
			for (segment = 0; segment < 3; ++segment) {
				// 平铺三段背景
				g.drawImage(this.slotBackground, x + segment * this.slotWidth, y, 0);
			}
		} else {
			g.setColor(1975332);
			// 边框（底部）
			g.fillRect(x, y, this.slotWidth * 3, this.slotHeight);
		}
		// 边框（阴影）
		g.setColor(535608);
		g.drawRoundRect(x, y, this.slotWidth * 3 + 1, this.slotHeight + 1, 8, 8);
		// 边框
		g.setColor(10723998);
		g.drawRoundRect(x, y, this.slotWidth * 3, this.slotHeight, 8, 8);
		// 返回x,y坐标
		return new int[]{x, y};
	}
}

/*
 * Runs a shop screen that shows a 6-column, 5-row grid of items taken from the game state's
 * equipment list or, when that is null, its buff list, with a quantity popup, gold deduction and
 * an offer to buy more gold through a GiftPackScreen. open() fills items and loads images,
 * update() handles input for the current state and render(g) draws it, while finishPurchase()
 * settles a pending gold payment. A byte state drives both update and render: idle browsing,
 * quantity selection, and the not-enough-gold confirmation. render stores the selected item's
 * price in unitPrice, which update later multiplies by quantity when buying, and selectedIndex
 * positions the grid scroll, scrollbar, hand cursor and info box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ShopScreen
{
	private InputHandler input = InputHandler.getInstance();
	private GameState gameData = GameState.getInstance();

	/**
	 * Non-null while a gold payment is in progress; while it exists and gameData.rmsReady is true,
	 * update and render hand keys and painting over to it.
	 */
	private GiftPackScreen payTask;
	/**
	 * Filled by loadItems with CardData objects from the equipment list or, failing that,
	 * RecordData objects from the buff list; hasItemsA and hasItemsB tell which cast to use.
	 */
	Vector items;
	
	/**
	 * Current mode, one of the three constants below: stateIdle browses the grid, stateSelect
	 * shows the quantity popup, stateConfirm offers to buy gold.
	 */
	private byte state;
	private final byte stateIdle = 0;
	private final byte stateSelect = 1;
	private final byte stateConfirm = 2;
	/**
	 * Index into items of the highlighted cell; its grid row is selectedIndex / colCount and its
	 * column selectedIndex % colCount.
	 */
	private int selectedIndex;
	/**
	 * Copy of selectedIndex taken at the start of update so the end of update can tell whether the
	 * selection moved.
	 */
	private int lastIndex;
	/**
	 * Purchase count in the quantity popup, kept within 1..maxQuantity and reset to 1 after buying
	 * or backing out.
	 */
	private int quantity = 1;
	/**
	 * Price of the selected item, written by render rather than update, so a buy in update uses
	 * the price drawn on the last rendered frame; 0 when the list is empty.
	 */
	private int unitPrice;
	private int maxQuantity = 99;
	
	private Image rectBg;
	private Image backButton;
	private Image buyButton;
	private Image cornerTop;
	private Image cornerBottom;
	private Image frameBack;
	private Image lineRow;
	private Image lineCol;
	private Image moneyIcon;
	private Image digitImage;
	private Image scrollbarImage;
	private Image handIcon;
	private Image cellBg;
	private Image itemSheetA;
	private Image itemSheetB;
	private Image arrowIcon;
	private Image unitPriceIcon;
	
	private int digitWidth = 6;
	private int digitHeight = 7;
	/**
	 * Info box geometry: the box is three cellWidth columns wide and cellHeight tall, both set in
	 * loadImages.
	 */
	private int cellWidth;
	private int cellHeight;
	/**
	 * Payment type handed to payTask; finishPurchase only acts on 5, the 8000-gold package.
	 */
	private int taskType;
	/**
	 * Set after a successful gold purchase and cleared when the shop is left, where it triggers
	 * keyLocked in battle or a save reminder in the scene.
	 */
	private boolean exitPending;
	private int panelWidth = 166;
	private int panelHeight = 194;
	/**
	 * Centers the 166x194 panel, nudged 5 pixels left and 2 up; e.g. on a 240x320 screen panelX =
	 * (74 >> 1) - 5 = 32 and panelY = (126 >> 1) - 2 = 61.
	 */
	private int panelX = ((Screen.width - panelWidth) >> 1) - 5;
	private int panelY = ((Screen.height - panelHeight) >> 1) - 2;
	/**
	 * Visible grid size: 5 rows of 6 columns, so 30 cells fit before the grid scrolls.
	 */
	private int rowCount = 5;
	private int colCount = 6;
	private int scrollThumbY;
	/**
	 * Per-line marquee state for drawScrollingText: slot i holds the x offset and the count of
	 * calls before scrolling starts; update replaces both arrays whenever the selection changes.
	 */
	int scrollCacheSize = 4;
	int[] scrollOffsets = new int[scrollCacheSize];
	int[] scrollTicks = new int[scrollCacheSize];
	/**
	 * Lengths of the equipment and buff arrays copied into items; at most one is nonzero after a
	 * loadItems call.
	 */
	int itemCountA;
	int itemCountB;
	boolean hasItemsA;
	boolean hasItemsB;
	
	/**
	 * Starts with an empty item list; entries are added only later by loadItems.
	 */
	public ShopScreen()
	{
        items = new Vector();
		if(items.isEmpty())
		{
			System.out.println("empty!!!!!!!");
		}
	}
	
	//模块入口初始化
	public void open()
	{
		// Items must be loaded before images because loadImages picks the icon sheets from
		// hasItemsA and hasItemsB, which loadItems sets.
		loadItems();
		loadImages();
		input.sceneReady = true;
	}
	
	/**
	 * Loads all textures plus the icon sheet for whichever list loadItems chose, and sizes the
	 * info box; it must run after loadItems since it reads hasItemsA and hasItemsB.
	 */
	public void loadImages()
	{
		rectBg = GameUtils.loadImage("/ui/UI-rect0.png");
		backButton = GameUtils.loadImage("/ui/button_fanhui.png");
		buyButton = GameUtils.loadImage("/ui/button_goumai.png");
		cornerTop = GameUtils.loadImage("/ui/UI-cornerTop.png");
		cornerBottom = GameUtils.loadImage("/ui/UI-cornerBottom.png");
		frameBack = GameUtils.loadImage("/ui/frameBack.png");
		lineRow = GameUtils.loadImage("/ui/lineRow.png");
		lineCol = GameUtils.loadImage("/ui/lineCol.png");
		moneyIcon = GameUtils.loadImage("/ui/iconMoney.png");
		digitImage = GameUtils.loadImage("/ui/number_1.png");
		scrollbarImage = GameUtils.loadImage("/ui/scrollbar.png");
		handIcon = GameUtils.loadImage("/ui/hand.png");
		arrowIcon = GameUtils.loadImage("/ui/arrow.png");
		unitPriceIcon = GameUtils.loadImage("/ui/UI-danjia.png");
		
		if(hasItemsA)
		{
			// The equipment sheet name comes from listSpriteNames()[0] and the buff sheet from
			// index 1; render cuts 18x18 icons from a single row of these sheets.
			itemSheetA = GameUtils.loadImage("/ui/" + GameState.getInstance().listSpriteNames()[0]);
		}
		if(hasItemsB)
		{
			itemSheetB = GameUtils.loadImage("/ui/" + GameState.getInstance().listSpriteNames()[1]);
		}
		cellWidth = 40;
		// Four text lines plus 2 pixels; drawItemFrame also uses this height to move the box above
		// the selection.
		cellHeight = Screen.fontHeight * 4 + 2;
		// With tiledBackgrounds a translucent black 40-pixel-wide tile is prepared and drawn three
		// times across the info box; otherwise drawItemFrame fills a solid color.
		if(gameData.tiledBackgrounds)
		{
			cellBg = GameUtils.createFilledImage(40, cellHeight, 0, 0x9F000000);
		}
	}
	
	/**
	 * Drops every image reference, empties items, clears map data and payTask; update calls it
	 * when leaving the shop, so open() must run again before the next render.
	 */
	public void releaseImages()
	{
		rectBg = null;
		backButton = null;
		buyButton = null;
		cornerTop = null;
		cornerBottom = null;
		frameBack = null;
		lineRow = null;
		lineCol = null;
		moneyIcon = null;
		digitImage = null;
		scrollbarImage = null;
		handIcon = null;
		itemSheetA = null;
		itemSheetB = null;
		arrowIcon = null;
		unitPriceIcon = null;
		if(cellBg != null){
			cellBg = null;
			System.gc();
		}
		// Emptying items here keeps a later open() from appending a second copy of the list.
		items.removeAllElements();
		GameState.getInstance().clearMapData();
		payTask = null;
	}
	
	/**
	 * Processes one frame of input for the current state, then restarts the marquee text if the
	 * selection moved and clears the input buffer.
	 */
	public void update()
	{
		// While a gold payment screen is active and rmsReady is true, it receives all key handling
		// and the shop's own state is left untouched.
		if(payTask != null && gameData.rmsReady)
		{
			payTask.handleKeys();
			return;
		}
		lastIndex = selectedIndex;
		int arrayLength = items.size();
		switch(state)
		{
			// Idle: grid navigation, the back key or the bottom-right 50x20 button to leave, and
			// the buy keys or the bottom-left button to open the quantity popup.
			case stateIdle:
				//fanhui
				if(input.isKeyDown(-7) || 
				   input.isInRect((Screen.width - 176) / 2 + 176 - 50, 
				                     (Screen.height - 204) / 2 + 204 - 20 , 50, 20))
				{
					// What follows depends on mapSession.state; only 0 and 2 are handled, and in
					// both exitPending is cleared so its lock or reminder happens once per gold
					// purchase.
					gameData.canTrade = false;
					// opened from battle
					if (gameData.mapSession.state == 0)
					{
						System.out.println("返回战斗");
						if(exitPending)
						{
                            exitPending = false;
                            gameData.keyLocked = true;       									
						}						
					} 
					else if (gameData.mapSession.state == 2) 
					{
                        System.out.println("返回场景");
                        gameData.mapSession.state = 0;
						if (exitPending) 
						{
							exitPending = false;
							UiOverlay.getInstance().showDialog(
									"请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
							UiOverlay.getInstance().showBroadcast(
                                    "系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
                        }
					}
					// Images and items are released even when mapSession.state is neither 0 nor 2.
					releaseImages();
                }
				//up
				if(input.isKeyDown(-1) || (input.isKeyDown(116))){
					// Up moves one row back only from row 1 or lower; from row 0 it does nothing,
					// and it is ignored entirely unless the list has more than rowCount (5) items.
					if (arrayLength > 0 && arrayLength > rowCount) {
						if (selectedIndex > 0) {
							if (selectedIndex >= colCount) {
								selectedIndex -= colCount;
							}
						}
						else {
							selectedIndex = 0;
						}
					}
				}
				//down
				if(input.isKeyDown(-2) || (input.isKeyDown(98))){
					if (arrayLength > 0) {
						if (selectedIndex < arrayLength - 1){
							// Down jumps a full row when that stays before the last item,
							// otherwise it lands on the last item; e.g. with 10 items, index 2
							// becomes 8 but index 3 becomes 9.
							if(selectedIndex < arrayLength - 1 - colCount){
								selectedIndex += colCount;
							}
							else {
								selectedIndex = arrayLength - 1;
							}
                        }
                    	else {
							selectedIndex = arrayLength-1;
						}
					}	
				}
				//left
				if(input.isKeyDown(-3) || (input.isKeyDown(102))){
					// Left steps back one cell, wrapping to the end of the previous row, and stops
					// at 0.
					if (arrayLength > 0) {
						if (selectedIndex > 0)
							selectedIndex -= 1;
                        else {
							selectedIndex = 0;
						}
					}	
				}
				//right
				if(input.isKeyDown(-4) || (input.isKeyDown(104))){
					// Right advances one cell, continuing across row ends, and stops at the last
					// item.
					if (arrayLength > 0 && selectedIndex < arrayLength - 1){
						if (selectedIndex < arrayLength - 1)
							selectedIndex += 1;
						else {
							selectedIndex = arrayLength - 1;
						}
					}
				}
				//goumai
				if(input.isKeyDown(-5) || input.isKeyDown(103) || 
				   input.isKeyDown(-6) ||
				   input.isInRect((Screen.width - 176) / 2, 
				                     (Screen.height - 204) / 2 + 204 - 20, 50, 20))
				{
					state = stateSelect;
				}
				break;
            // Select: touch areas mirror drawPurchasePopup's 130x90 layout, with the left 65-pixel
            // half lowering quantity, the right half raising it and the bottom corners acting as
            // buy and back.
            case stateSelect: {
                // fanhui
                if (input.isKeyDown(-7)
                        || input.isInRect(panelX + 23 + 130
                                - 50, panelY + 64 + 90 - 20, 50, 20)) {
                    state = stateIdle;
                    quantity = 1;
				}
				//left
				if(input.isKeyDown(-3) || (input.isKeyDown(102)) || 
                        input.isInRect(panelX + 23, panelY + 64, 65, 90)) {
					// Quantity wraps: going below 1 gives maxQuantity (99), and going above 99
					// gives 1.
					if (quantity > 1) {
						quantity -= 1;
					} else {
						quantity = maxQuantity;
					}
                }
                // right
                if (input.isKeyDown(-4)
                        || (input.isKeyDown(104))
                        || input.isInRect(panelX + 23 + 65, panelY + 64, 65,
                                90)) {
					if (quantity < maxQuantity) {
						quantity += 1;						
					}else {
						quantity = 1;
                    }
                }
                // goumai
                if (input.isKeyDown(-5)
                        || input.isKeyDown(103)
                        || input.isKeyDown(-6)
                        || input.isInRect(panelX + 23, panelY + 64 + 90 - 20,
                                50, 20)) {
					// Total cost uses unitPrice from the last render; e.g. price 120 with quantity
					// 5 needs 600 gold.
					if(unitPrice * quantity > gameData.gold)
					{
						UiOverlay.getInstance().showDialog("金币不够", true);
						// On builds 2 or 3 with activeRecord set, the shortage moves to the
						// buy-gold confirmation; otherwise the quantity popup stays open.
						if((GameState.buildType == 2
								|| GameState.buildType == 3) && gameData.activeRecord)
						{
							input.debugPrintln("弹出购买金币建议");
                            state = stateConfirm;								
						}
						// This break leaves the switch, so nothing is granted or charged, while
						// the scroll reset and clearInput below still run.
						break;
					}
					// The item is granted before the gold is deducted; which call is made depends
					// on the list kind loadItems chose.
					if(hasItemsA){
						CardData curItem = (CardData)items.elementAt(selectedIndex);
						UiOverlay.getInstance().showDialog("获得:" + curItem.name + "×" + quantity,
								true);
						gameData.addEquipment(curItem.type, quantity, true);
					}else if(hasItemsB){
						RecordData bookItem = (RecordData)items.elementAt(selectedIndex);
						// For buffs the dialog shows the title of the record addPotion returns
						// rather than the title of the shop entry.
						RecordData tempBook = gameData.addPotion(bookItem.typeId, quantity, true);
						UiOverlay.getInstance().showDialog("获得:" + tempBook.title + "×" + quantity,
								true);
					}
					gameData.gold -= unitPrice * quantity;
					state = stateIdle;
					quantity = 1;
				}
				break;
            }
			// Confirm: back returns to the quantity popup; accepting starts a payment screen for
			// package 5, whose result finishPurchase reads later.
			case stateConfirm:
				//fanhui
				if(input.isKeyDown(-7) || 
                        input.isInRect(panelX + 19 + 140 - 50, 
                                panelY + 35 + 120 - 20,	50, 20)) 
                {
                    state = stateSelect;
					break;
				}
                // confirm: start buying gold
                if (input.isKeyDown(-6)
                        || input.isKeyDown(-5)
                        || input.isKeyDown(103)
                        || input.isInRect(panelX + 19, panelY + 35 + 120 - 20,
                                50, 20)) {
					// Once payTask exists, update and render route to it while gameData.rmsReady
					// is true.
					payTask = new GiftPackScreen();
					taskType = 5;
					payTask.showGiftPack(taskType);
				}
				break;
		}
		// Fresh arrays restart every marquee line so the newly selected item's text begins
		// unscrolled.
		if(lastIndex != selectedIndex)
		{
			scrollOffsets = new int[scrollCacheSize];
			scrollTicks = new int[scrollCacheSize];
		}
		// Input is cleared on every path that reaches here, so each key press acts once; the early
		// return for payTask skips this.
		input.clearInput();
	}
    // jiesuancheng
    public void finishPurchase() 
    {
        // Settles a payment only once rmsReady has turned false, the same flag that otherwise
        // routes input to payTask; success adds 8000 gold, sets exitPending and returns to the
        // quantity popup so the player can retry the purchase.
        if (payTask != null && !gameData.rmsReady) 
        {
            switch (taskType)
			{
                case 5:
					if(payTask.isAvailable())
					{
						input.debugPrintln("计费成功 ID=5");
						gameData.gold += 8000;
						exitPending = true;
						state = stateSelect;
						UiOverlay.getInstance().showDialog(
								"获得8000金币", true);
					}
					else
					{
						input.debugPrintln("计费失败 ID=5");						
					}
					break;
			}
			// payTask is dropped whether the payment succeeded or failed, which returns control to
			// the shop.
			payTask = null;
		}
	}
    
    /**
     * Draws either the payment screen or the shop: frame, title, soft keys, gold and unit price
     * boxes, the grid with icons and stack counts, the hand cursor, the info box while idle and
     * the popup for the current state.
     */
    public void render(Graphics g)
	{
		if(payTask != null && gameData.rmsReady)
		{
			payTask.paint(g);
		}
		else
		{
			UiOverlay.getInstance().drawTiledFrame(g, panelX, panelY, 
					panelWidth, panelHeight, cornerTop, cornerBottom, 
					frameBack, lineRow, lineCol);			
			// gameData.mapMusic is drawn as the outlined, centered panel title.
			GameUtils.drawOutlinedText(gameData.mapMusic, panelX + 5 + (panelWidth >> 1),
					panelY + 5 + (30 - Screen.fontHeight) / 2, 
					Graphics.TOP | Graphics.HCENTER, 0xf8c939, 0xd6540b, g);
			UiOverlay.getInstance().drawSoftKeyImagesAt(g, rectBg, panelX + 5, rectBg,
					panelX + panelWidth + 5, panelY + panelHeight + 2);
			UiOverlay.getInstance().drawSoftKeyImagesAt(g, buyButton, panelX + 10,
					backButton, panelX + panelWidth, panelY + panelHeight);
			// Layout offsets relative to the panel: tempS is the gold icon's x, tempW the y of the
			// gold row, xxk the x of the number boxes, yyk the base y of the unit price row, and
			// wk and hk the size of a number box.
			int tempS = 55;
			int tempW = 170;
			int xxk = tempS + 18;
			int yyk = 58;
			int wk = 41;
			int hk = 10;
			UiOverlay.getInstance().drawFramedBox(g, panelX + 16, panelY + 35, 145, 131);
			drawScrollbar(g, items.size(), rowCount, colCount, panelX + panelWidth - 13,
					panelY + 49 + 16 + 5, 80);
			g.drawImage(moneyIcon, panelX + tempS, panelY + tempW, 0);
			UiOverlay.getInstance().drawRoundedPanel(g, panelX + xxk, panelY + tempW + 2, wk, hk, 6);
			GameUtils.drawNumber(g, gameData.gold, panelX + xxk + (wk >> 1), panelY + tempW + 4,
					digitImage, digitWidth, digitHeight, 1);
			UiOverlay.getInstance().drawFramedBox(g, panelX + xxk - 25, panelY + yyk - 23 + 4, 80, 12);
			g.drawImage(unitPriceIcon, panelX + xxk - 1, panelY + yyk - 22 + 4,
					Graphics.TOP | Graphics.RIGHT);
			UiOverlay.getInstance().drawRoundedPanel(g, panelX + xxk, panelY + yyk + 2 - 24 + 4, wk, hk, 6);
			// unitPrice is refreshed here on every shop frame from the selected item, and update's
			// purchase reads it from here.
			if (items.size() > 0) {
                if (hasItemsA) {
                    unitPrice = ((CardData) items.elementAt(selectedIndex)).price;
				} else if (hasItemsB) {
                    unitPrice = ((RecordData) items.elementAt(selectedIndex)).cost;
				}
			} else {
                unitPrice = 0;
			}
            GameUtils.drawNumber(g, unitPrice, panelX + xxk + (wk >> 1), panelY
                    + yyk + 8 - 24, digitImage, digitWidth, digitHeight,
                    1);

			// Cells are 21 pixels with a 1-pixel border, giving a 127x106 grid for 6 columns and 5
			// rows.
			int cellSizeM = 21;
			int sizeFX = cellSizeM * colCount + 1;
			int sizeFY = cellSizeM * rowCount + 1;
			int locX = 24;
			int locY = 56;			
			g.setColor(0);
			g.fillRoundRect(panelX + locX, panelY + locY, sizeFX, sizeFY, 4, 4);
            g.setColor(0x6dd1ff);
            g.drawRoundRect(panelX + locX, panelY + locY, sizeFX, sizeFY, 4, 4);
            g.setColor(0x6dd1ff);
			// Only inner dividers are drawn: rowCount - 1 horizontal and colCount - 1 vertical
			// lines inside the rounded outline.
			for(int i=1;i<rowCount;i++)
			{
				g.drawLine(panelX + locX + 1, panelY + locY + i * cellSizeM, panelX + locX + sizeFX, panelY + locY + i * cellSizeM);
			}
			for(int i=1;i<colCount;i++)
			{
				g.drawLine(panelX + locX + 1 + i * cellSizeM, panelY + locY, panelX + locX + 1 + i * cellSizeM, panelY + locY + sizeFY);				
			}
			int displayRowStart = 0;
            if (hasItemsA) 
            {
				if(items.size() > 0)
				{
                    // Scrolls so the selected row becomes the bottom visible row once it passes
                    // row 4; e.g. selectedIndex 32 is row 5, so displayRowStart is 1 and items 6
                    // through 35 are drawn.
                    if (selectedIndex / colCount > rowCount - 1) {
                        displayRowStart = selectedIndex / colCount
                                - (rowCount - 1);
                    }
                    // Stops at 30 cells or at the end of the list, whichever comes first; i is the
                    // on-screen cell and i + displayRowStart * colCount the item index.
                    for (int i = 0; i < rowCount * colCount
                            && i + displayRowStart * colCount < items.size(); i++) {
                        CardData cad = (CardData) items
                                .elementAt(i + displayRowStart * colCount);
                        // cad.icon selects the 18x18 frame at x = icon * 18 in itemSheetA.
                        GameUtils.drawImageRegion(g, itemSheetA, cad.icon * 18, 0, 18, 18,
                                0, panelX + 28 + i % colCount * cellSizeM,
                                panelY + 38 + 16 + 5 + i / colCount
                                        * cellSizeM, 0x14);
                        int count = cad.count;
                        // Stack counts are drawn only above 1, anchored near the cell's lower
                        // right corner.
                        if (count > 1) {
                            GameUtils.drawNumber(g, count, 18 + panelX
                                    + 34 + i % colCount * cellSizeM - digitWidth,
                                    39 + panelY + 37 + i / colCount
                                            * cellSizeM - digitHeight,
                                    digitImage, digitWidth, digitHeight, 8);
						}
					}
				}
				// On-screen row offset of the cursor, capped at the bottom row (84 pixels) because
				// the grid scrolls to keep the selection there.
				int infSfHig = 0;
                if (selectedIndex / colCount < rowCount - 1) {
                    infSfHig = selectedIndex / colCount * cellSizeM;
                } else {
                    infSfHig = (rowCount - 1) * cellSizeM;
                }
                // The info box shows only while browsing, so it never sits under the popups.
                if (items.size() > 0 && state == stateIdle) {
                    drawItemInfo(g, panelX + 25, panelY + 57 + 16 + 5 + infSfHig,
                            (CardData) items.elementAt(selectedIndex));
				}
                // The hand cursor jumps 2 pixels right and up on frames where blinkOffset is
                // nonzero.
                g
                        .drawImage(handIcon, panelX + 32 + blinkOffset()
                                + selectedIndex % colCount * cellSizeM, panelY
                                + 51 + 16 + 5 - blinkOffset() + infSfHig, 0x18);
                // In select state the popup shows the item's own price, the same value stored in
                // unitPrice above.
                switch (state) {
                    case stateSelect: {
                        CardData nameNr = (CardData) items
                                .elementAt(selectedIndex);
                        drawPurchasePopup(g, "购买<" + nameNr.name + ">",
								quantity, maxQuantity, nameNr.price);
						break;
					}
				}
			}
			// The buff branch mirrors the equipment branch, taking the icon frame from level and
			// the price from cost.
			if(hasItemsB)
			{
				if(items.size() > 0)
				{
                    if (selectedIndex / colCount > rowCount - 1) {
                        displayRowStart = selectedIndex / colCount
								- (rowCount - 1);
					}
                    for (int i = 0; i < rowCount * colCount
                            && i + displayRowStart * colCount < items.size(); i++) {
                        RecordData recAt = (RecordData) items
                                .elementAt(i + displayRowStart * colCount);
                        GameUtils.drawImageRegion(g, itemSheetB, recAt.level * 18, 0, 18, 18,
                                0, panelX + 28 + i % colCount * cellSizeM,
                                panelY + 38 + 16 + 5 + i / colCount
                                        * cellSizeM, 0x14);
                        int count = recAt.count;
						if(count > 1)
						{
							GameUtils.drawNumber(g, count, 18 + panelX + 34 + i % colCount * cellSizeM - digitWidth, 
									18 + panelY + 37 + 16 + 5 + i / colCount * cellSizeM - digitHeight, digitImage, digitWidth, digitHeight, 8);
						}
					}
				}
				int infSfHig = 0;
                if (selectedIndex / colCount < rowCount - 1) {
                    infSfHig = selectedIndex / colCount * cellSizeM;
                } else {
                    infSfHig = (rowCount - 1) * cellSizeM;
                }
                if (items.size() > 0 && state == stateIdle) {
                    drawPotionInfo(g, panelX + 25, panelY + 57 + 16 + 5 + infSfHig,
                            (RecordData) items.elementAt(selectedIndex));
				}
                g
                        .drawImage(handIcon, panelX + 32 + blinkOffset()
                                + selectedIndex % colCount * cellSizeM, panelY
                                + 51 + 16 + 5 - blinkOffset() + infSfHig, 0x18);
                switch (state) {
                    case stateSelect: {
                        RecordData byItem = (RecordData) items
                                .elementAt(selectedIndex);
                        drawPurchasePopup(g, "购买<" + byItem.title + ">",
                                quantity, maxQuantity, byItem.cost);
						break;
						}
					}
				}
			// The confirmation popup is drawn last so it covers the grid.
			if(state == stateConfirm)
				drawNotEnoughPopup(g);
		}
	}

	/**
	 * Draws the track with end caps, and a thumb only when items exceed the 30 visible cells;
	 * thumb height is the track height divided by the total row count, and its y adds a share of
	 * the leftover pixels, e.g. 40 items give 7 rows, height1 = 80 / 7 = 11, and row 6 gives
	 * scrollThumbY = y + 66 + (7 * 3) / 10 = y + 68.
	 */
	private void drawScrollbar(Graphics g, int itemCount, int row, int col, int x, int y, int height)
	{
        GameUtils.drawImageRegion(g, scrollbarImage, 0, 0, 8, 8, 0, x - 1, y,
                0x24);
        GameUtils.drawImageRegion(g, scrollbarImage, 0, 0, 8, 8, 3, x, y
                + height, 0x14);
        g.setColor(0x1e2324);
		g.fillRect(x, y, 8, height);
		g.setColor(0x5dc7ec);
		g.drawRect(x, y, 6, height);
		if(itemCount > row * col)
		{
			int height1 = height / (((itemCount - 1) / col) + 1);
			int selectedRow = selectedIndex / col;
            scrollThumbY = y + selectedRow * height1
                    + (selectedRow + 1) * (height % (((itemCount - 1) / col) + 1)) / 10;
            g.setColor(0xd7f4ff);
			g.fillRect(x + 1, scrollThumbY, 5, height1);
		}
	}

	/**
	 * Places the info box near the selection, draws its background and double rounded border and
	 * returns the adjusted top-left; on screens at least 240 wide it follows the selected column,
	 * moving 98 pixels left for columns 3 to 5, and for rows past 2 it sits cellHeight + 23 pixels
	 * higher.
	 */
	private int[] drawItemFrame(Graphics g, int x, int y)
	{
        if (Screen.width >= 240) {
            if (selectedIndex % 6 > 2) {
                x = x - cellWidth * 3 + 22;
			}
			x += selectedIndex % 6 * 21;
		}
        if (selectedIndex / 6 > 2) {
            y = y - cellHeight - 23;
        }
        if (gameData.tiledBackgrounds) {
            for (int i = 0; i < 3; i++) {
				g.drawImage(cellBg, x + cellWidth * i, y, 0);
			}
		}else{
            g.setColor(0x1e2424);
			g.fillRect(x, y, cellWidth * 3, cellHeight);
		}
        g.setColor(0x082c38);
        g.drawRoundRect(x, y, cellWidth * 3 + 1, cellHeight + 1, 8, 8);
        g.setColor(0xa3a29e);
		g.drawRoundRect(x, y, cellWidth * 3, cellHeight, 8, 8);
		return new int[]{x,y};
	}

    /**
     * Text wider than cellWidth * 3 - 1 stays still for 16 calls, then scrolls left 3 pixels per
     * call and restarts at the right edge once fully gone; index picks the slot in scrollOffsets
     * and scrollTicks, so calls with the same index share one offset, and null text draws nothing.
     */
    private void drawScrollingText(Graphics g, int index, String text, int x,
            int y, int color) {
        if (text == null) {
            return;
		}
		int nameWidth = Screen.smallFont.stringWidth(text);
		int maxWidth = cellWidth * 3 - 1;
		g.setColor(color);
        if (nameWidth > maxWidth) {
            g.setClip(x, y, maxWidth - 10, cellHeight);
            if (scrollTicks[index] > 15) {
                g.drawString(text, scrollOffsets[index] + x, y, 0);
                if (scrollOffsets[index] > -nameWidth) {
                    scrollOffsets[index] -= 3;
                } else {
                    scrollOffsets[index] = maxWidth;
                }
            } else {
				g.drawString(text,x,y,0);
				scrollTicks[index]++;
			}
            // The clip is reset to the whole screen, not to any clip the caller had set.
            g.setClip(0, 0, Screen.width, Screen.height);
        } else {
            g.drawString(text, x, y, 0);
        }
	}

	/**
	 * Fills the info box with the name in its quality color, one green line per nonzero stat, then
	 * a yellow slot line; yMove grows only when a stat is drawn, so zero stats leave no gaps.
	 */
	private void drawItemInfo(Graphics g, int infX, int infY, CardData ins)
	{
		int[] tmp = drawItemFrame(g, infX, infY);
		int basex = tmp[0] + 5;
		int basey = tmp[1] + 3;
		int yMove = Screen.fontHeight;
		drawScrollingText(g, 0, ins.name, basex, basey, LevelConfig.colors[ins.quality]);
        if (ins.hp != 0) {
            drawScrollingText(g, 1, TextTables.statNames[0] + ins.hp, basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.mp != 0) {
            drawScrollingText(g, 2, TextTables.statNames[1] + ins.mp, basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.attack != 0) {
            drawScrollingText(g, 2, TextTables.statNames[2] + ins.attack, basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.defense != 0) {
            drawScrollingText(g, 2, TextTables.statNames[3] + ins.defense, basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.crit != 0) {
            drawScrollingText(g, 2, TextTables.statNames[4] + ins.crit, basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.dodge != 0) {
            drawScrollingText(g, 2, TextTables.statNames[5] + ins.dodge, basex,
                    basey + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
        }
		String sldef = TextTables.equipmentSlots[ins.slot];
		// exclusiveRole 1 to 3 appends the matching pet name with the exclusive marker; any other
		// value leaves just the slot name.
		switch(ins.exclusiveRole)
		{
            case 1:
                sldef = TextTables.equipmentSlots[ins.slot] + "("
                        + TextTables.petNames[0] + "专属)";
				break;
            case 2:
                sldef = TextTables.equipmentSlots[ins.slot] + "("
                        + TextTables.petNames[1] + "专属)";
				break;
            case 3:
                sldef = TextTables.equipmentSlots[ins.slot] + "("
                        + TextTables.petNames[2] + "专属)";
				break;
			default:
				;
		}
        drawScrollingText(g, 3, sldef + "  " + ins.description, basex, basey
                + yMove, 0xffff00);
	}

	/**
	 * Same layout for buffs: a white title, flat and percent gains for the first two stats with a
	 * % suffix on percents, then description and icon in yellow.
	 */
	private void drawPotionInfo(Graphics g, int infX, int infY, RecordData ins)
	{
		int[] tmp = drawItemFrame(g, infX, infY);
		int basex = tmp[0] + 5;
		int basey = tmp[1] + 3;
		int yMove = Screen.fontHeight;
        drawScrollingText(g, 0, ins.title, basex, basey, 0xffffff);
        if (ins.hpGain != 0) {
            drawScrollingText(g, 1, TextTables.statNames[0] + ins.hpGain, basex,
                    basey + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.hpPercent != 0) {
            drawScrollingText(g, 1, TextTables.statNames[0] + ins.hpPercent + "%", basex,
                    basey + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.mpGain != 0) {
            drawScrollingText(g, 2, TextTables.statNames[1] + ins.mpGain, basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        if (ins.mpPercent != 0) {
            drawScrollingText(g, 2, TextTables.statNames[1] + ins.mpPercent + "%", basex, basey
                    + yMove, 0x00ff00);
			yMove += Screen.fontHeight;
		}
        drawScrollingText(g, 3, ins.description + "  " + ins.icon, basex, basey
                + yMove, 0xffff00);
	}

    /**
     * Draws the quantity popup at the 130x90 rectangle that update uses for its touch areas; the
     * title is centered when it fits and otherwise scrolls in marquee slot 0, the count reads
     * current / max around Screen.centerX between blinking arrows, and the total below is currentQ
     * times unitPrice.
     */
    private void drawPurchasePopup(Graphics g, String action,
            int currentQ, int maxQ, int unitPrice) {
		g.setColor(0x1e608e);
        int pWidth = 130;
        int pHeight = 90;
		int x = panelX + 23;
		int y = panelY + 64;
		//ins panel
        UiOverlay.getInstance().drawFramedBox(g, x, y, pWidth, pHeight);
        if (Screen.smallFont.stringWidth(action) <= pWidth) {
            g.setColor(0xffffff);
            g.drawString(action, Screen.centerX, y + 2, Graphics.HCENTER
                    | Graphics.TOP);
        }else{
            drawScrollingText(g, 0, action, x + 2, y + 2, 0xffffff);
		}
		//nums

        g.drawString("/", Screen.centerX, y + 4 + Screen.fontHeight + 2,
                Graphics.HCENTER | Graphics.TOP);
        g.drawString(" " + maxQ, Screen.centerX, y + 4 + Screen.fontHeight + 2,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(" " + currentQ, Screen.centerX, y + 4 + Screen.fontHeight
                + 2, Graphics.TOP | Graphics.RIGHT);
        // arrow
        GameUtils.drawImageRegion(g, arrowIcon, 0, 0, arrowIcon.getWidth(),
                arrowIcon.getHeight(), 0, Screen.centerX - 30 + blinkOffset(), y
                        + 9 + Screen.fontHeight + 2, 0x18);
        GameUtils
                .drawImageRegion(g, arrowIcon, 0, 0, arrowIcon.getWidth(),
                        arrowIcon.getHeight(), 3, Screen.centerX + 30
                                - blinkOffset(), y + 9 + Screen.fontHeight + 2, 0x14);
		//price
        g.setColor(0x1e000e);
        UiOverlay.getInstance().drawRoundedPanel(g, x + (pWidth >> 2) + 2,
                y + 7 + (Screen.fontHeight + 2) * 2, (pWidth >> 1), 10, 8);
        g.drawImage(moneyIcon, x + 14, y + 4 + (Screen.fontHeight + 2) * 2, 0);
        GameUtils.drawNumber(g, currentQ * unitPrice, x + 62, y + 9
                + (Screen.fontHeight + 2) * 2, digitImage, digitWidth,
                digitHeight, 1);

        UiOverlay.getInstance().drawSoftKeyImagesAt(g, rectBg, x, rectBg, x + pWidth, y + pHeight);
        UiOverlay.getInstance().drawSoftKeyImagesAt(g, buyButton, x + 5, backButton, x + pWidth - 5,
                y + pHeight - 1);
	}

	/**
	 * Draws the 140x120 buy-gold prompt at the rectangle that update's stateConfirm touch areas
	 * use, with its two text lines meeting at the box's vertical center.
	 */
	private void drawNotEnoughPopup(Graphics g)
	{
		g.setColor(0x1e608e);
		int pWidth = 140;
		int pHeight = 120;
		int x = panelX + 19;
		int y = panelY + 35;
		//ins panel
        UiOverlay.getInstance().drawFramedBox(g, x, y, pWidth, pHeight);
		g.setColor(255, 255, 255);
		g.drawString("金币不够？", x + pWidth / 2, y + pHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
		g.drawString("立刻购买金币?", x + pWidth / 2, y + pHeight / 2, Graphics.HCENTER | Graphics.TOP);
		//soft key
		UiOverlay.getInstance().drawSoftKeyImagesAt(g, rectBg, x, rectBg, x + pWidth,
				y + pHeight);
		UiOverlay.getInstance().drawSoftKeyImagesAt(g, buyButton, x + 5, backButton, x + pWidth - 5,
				y + pHeight - 1);
	}

	/**
	 * Copies the equipment array into items when it is non-null, otherwise the buff array; it
	 * appends to items, which only releaseImages empties.
	 */
	public void loadItems()
	{
		itemCountA = 0;
		itemCountB = 0;
		if(GameState.getInstance().equipments != null)
		{
			itemCountA = GameState.getInstance().equipments.length;
			hasItemsA = true;
		}
		if(GameState.getInstance().buffs != null && !hasItemsA)
		{
			itemCountB = GameState.getInstance().buffs.length;
			hasItemsB = true;
		}
		for(int i=0;i<itemCountA;i++)
		{
			items.addElement(GameState.getInstance().equipments[i]);
		}
		for(int i=0;i<itemCountB;i++)
		{
			items.addElement(GameState.getInstance().buffs[i]);
		}
	}

    /**
     * Returns 2 on every fourth input tick and 0 otherwise, giving the cursor and the arrows a
     * periodic 2-pixel jump.
     */
    public int blinkOffset() {
        return (input.getTicks() % 4 == 0 ? 2 : 0);
	}
}

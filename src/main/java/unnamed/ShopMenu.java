/*
 * Runs the in-game shop of six paid offers. update moves a wrapping selection and handles back,
 * and confirm calls startPayment, which creates a GiftPackScreen. While that screen exists and
 * player.rmsReady is true, update and paint hand everything to it. purchaseSelected acts when the
 * screen exists and rmsReady is false: it checks payment.isAvailable, grants the reward for
 * selectedIndex, sets needsSave and drops the screen. needsSave makes the next exit show a save
 * reminder.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {
    private InputHandler input = InputHandler.getInstance();
    private GameState player = GameState.getInstance();
    private GiftPackScreen payment;
    /**
     * Set by any successful purchase and cleared when the reminder is shown on exit.
     */
    private boolean needsSave;
    /**
     * Wraps in both directions over optionCount entries.
     */
    private byte selectedIndex;
    private byte optionCount;
    private String[] optionNames;
    private String maxOwnedText;
    private String ownedText;
    private Image confirmButton;
    private Image backButton;
    private Image rectImage;
    private Image cornerTop;
    private Image cornerBottom;
    private Image frameBack;
    private Image lineRow;
    private Image lineCol;
    private final int rowCount;
    private final int columnCount;
    private final int minLevel;
    private final int goldReward;
    /**
     * Options 0 and 3 each grant one of every equipment ID here. Option 0 also grants five of each
     * ID in bonusItemIds.
     */
    private final int[] bundleItemIds;
    private final int[] bonusItemIds;
    private final int goldBonus;

    public ShopMenu() {
        this.rowCount = 3;
        this.columnCount = 2;
        this.minLevel = 2;
        // 礼包提供的金币
        this.goldReward = 8000;
        // 大礼包包含的装备ID列表
        this.bundleItemIds = new int[]{143, 79, 99, 119, 139};
        // 大礼包包含的药品ID列表
        this.bonusItemIds = new int[]{20, 26};
        // 礼包包含的额外金币
        this.goldBonus = 10000;

        initOptions();
        loadImages();
    }

    public void initOptions() {
        // The label value is min(totalKills + 2, 2). With totalKills 0 it reads 2, and it stays 2
        // after a purchase raises totalKills.
        int multiple = player.totalKills + 2;
        if (multiple > 2) {
            multiple = 2;
        }

        this.optionNames = new String[]{"豪华大礼包", "驾驶机械鸟", "连升3级 ", "极品套装", multiple + "倍经验 ", "获得金钱8000"};
        this.maxOwnedText = "不能再购买更多";
        this.ownedText = "已经购买！";
        // Six entries; navigation and paint both use this as their bound.
        this.optionCount = (byte) this.optionNames.length;
    }

    private void loadImages() {
        this.backButton = GameUtils.loadImage("/ui/button_fanhui.png");
        this.confirmButton = GameUtils.loadImage("/ui/button_queding.png");
        this.rectImage = GameUtils.loadImage("/ui/UI-rect0.png");
        this.cornerTop = GameUtils.loadImage("/ui/UI-cornerTop.png");
        this.cornerBottom = GameUtils.loadImage("/ui/UI-cornerBottom.png");
        this.frameBack = GameUtils.loadImage("/ui/frameBack.png");
        this.lineRow = GameUtils.loadImage("/ui/lineRow.png");
        this.lineCol = GameUtils.loadImage("/ui/lineCol.png");
    }

    /**
     * Called from update when leaving the shop. It also drops the labels and any pending payment
     * screen.
     */
    public void releaseImages() {
        this.optionNames = null;
        this.ownedText = null;
        this.payment = null;
        this.confirmButton = null;
        this.backButton = null;
        this.cornerTop = null;
        this.cornerBottom = null;
        this.frameBack = null;
        this.lineRow = null;
        this.lineCol = null;
        this.rectImage = null;
    }

    public void update() {
        // 当rmsReady为true时，允许计费屏幕处理按键
        if (this.payment != null && player.rmsReady) {
            this.payment.handleKeys();
        } else {
            // Back is key -7 or a tap on the bottom-right 50x20 of a centred 176x204 area. It
            // closes the menu by clearing inMenu and resetting the map session state.
            if (this.input.isKeyDown(-7) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
                this.selectedIndex = 0;
                player.inMenu = false;
                player.mapSession.state = 0;

                // The reminder appears once per exit and only after at least one successful
                // purchase.
                if (this.needsSave) {
                    this.needsSave = false;
                    UiOverlay.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
                    UiOverlay.getInstance().showBroadcast("系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
                }

                // The rest of update still runs in this call after the images are dropped.
                this.releaseImages();
            }

            // Up from the first entry wraps to the last.
            if (this.input.isKeyDown(-1) || this.input.isKeyDown(116)) {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                } else {
                    this.selectedIndex = (byte) (this.optionCount - 1);
                }
            }

            // Down from the last entry wraps to the first.
            if (this.input.isKeyDown(-2) || this.input.isKeyDown(98)) {
                if (this.selectedIndex < this.optionCount - 1) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 0;
                }
            }

            if (this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isKeyDown(-6) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
                // Options 0 and 1 can be bought once, guarded by hasGuard and hasPet. Option 4 is
                // refused once totalKills reaches 2. Options 2, 3 and 5 can be bought again.
                switch (this.selectedIndex) {
                    case 0:
                        if (player.hasGuard) {
                            UiOverlay.getInstance().showDialog(this.ownedText, true);
                        } else {
                            this.startPayment(0);
                        }
                        break;
                    case 1:
                        if (player.hasPet) {
                            UiOverlay.getInstance().showDialog(this.ownedText, true);
                        } else {
                            this.startPayment(1);
                        }
                        break;
                    case 2:
                        this.startPayment(2);
                        break;
                    case 3:
                        this.startPayment(3);
                        break;
                    case 4:
                        if (player.totalKills >= 2) {
                            UiOverlay.getInstance().showDialog(this.maxOwnedText, true);
                        } else {
                            this.startPayment(4);
                        }
                        break;
                    case 5:
                        this.startPayment(5);
                }
            }

            // Clears input so each press is handled in only one frame.
            this.input.clearInput();
        }
    }

    public void purchaseSelected() {
        // Only runs between a startPayment and the payment screen's result, with rmsReady false.
        // selectedIndex still names the offer that was confirmed.
        if (this.payment != null && !player.rmsReady) {
            switch (this.selectedIndex) {
                case 0:
                    if (this.payment.isAvailable()) {
                        this.input.debugPrintln("计费成功 ID=0");
                        this.needsSave = true;
                        UiOverlay.getInstance().showDialog("道具购买成功，请到背包中查看", true);
                        player.hasGuard = true;

                        // Option 0 gives every bundle equipment piece, five of each bonus potion
                        // and 10000 gold, and marks hasGuard so it cannot be bought again.
                        for (int i = 0; i < this.bundleItemIds.length; ++i) {
                            player.addEquipment(this.bundleItemIds[i], 1, true);
                        }

                        for (int i = 0; i < this.bonusItemIds.length; ++i) {
                            player.addPotion(this.bonusItemIds[i], 5, true);
                        }

                        player.gold += 10000;
                    } else {
                        this.input.debugPrintln("计费失败 ID=0");
                    }
                    break;
                case 1:
                    if (this.payment.isAvailable()) {
                        this.input.debugPrintln("计费成功 ID=1");
                        player.hasPet = true;
                        this.needsSave = true;
                        if (Screen.touchMode) {
                            UiOverlay.getInstance().showDialog("获得神兽，点击屏幕左上角开启/关闭飞行", true);
                        } else {
                            UiOverlay.getInstance().showDialog("获得神兽，*键开启/关闭飞行", true);
                        }
                    } else {
                        this.input.debugPrintln("计费失败 ID=1");
                    }
                    break;
                case 2:
                    if (this.payment.isAvailable()) {
                        this.input.debugPrintln("计费成功 ID=2");
                        this.needsSave = true;

                        // Runs three passes. Each pass revives every party member, adds level * 10
                        // exp and calls levelUp; levelUp decides how many levels each pass yields.
                        for (int i = 0; i < 3; ++i) {
                            for (int j = 0; j < GameState.partyRoles.length; ++j) {
                                (GameState.partyRoles[j]).dead = false;
                                (GameState.partyRoles[j]).exp = (GameState.partyRoles[j]).exp + 
                                        (GameState.partyRoles[j]).level * 10;
                                player.levelUp(GameState.partyRoles[j]);
                            }
                        }

                        UiOverlay.getInstance().showDialog("小队所有成员提高了3级", true);
                    } else {
                        this.input.debugPrintln("计费失败 ID=2");
                    }
                    break;
                case 3:
                    if (this.payment.isAvailable()) {
                        // Option 3 grants the same equipment set as option 0 and sets hasMount.
                        for (int i = 0; i < this.bundleItemIds.length; ++i) {
                            player.addEquipment(this.bundleItemIds[i], 1, true);
                        }

                        player.hasMount = true;
                        this.input.debugPrintln("计费成功 ID=3");
                        this.needsSave = true;
                        UiOverlay.getInstance().showDialog("道具购买成功，请到背包中查看", true);
                    } else {
                        this.input.debugPrintln("计费失败 ID=3");
                    }
                    break;
                case 4:
                    if (this.payment.isAvailable()) {
                        this.input.debugPrintln("计费成功 ID=4");
                        this.needsSave = true;
                        // Adding 2 to totalKills makes option 4 refuse further purchases.
                        // initOptions then rebuilds the labels.
                        player.totalKills += 2;
                        UiOverlay.getInstance().showDialog(player.totalKills + "倍经验开启", true);
                        this.initOptions();
                    } else {
                        this.input.debugPrintln("计费失败 ID=4");
                    }
                    break;
                case 5:
                    if (this.payment.isAvailable()) {
                        this.input.debugPrintln("计费成功 ID=5");
                        this.needsSave = true;
                        player.gold += 8000;
                        UiOverlay.getInstance().showDialog("获得8000金币", true);
                    } else {
                        this.input.debugPrintln("计费失败 ID=5");
                    }
            }

            // Dropped whether the payment succeeded or not, so update and paint return to the
            // menu.
            this.payment = null;
        }
    }

    public void paint(Graphics g) {
        if (this.payment != null && player.rmsReady) {
            this.payment.paint(g);
        } else {
            // Centres a 176x204 menu; on a 240x320 screen the corner is (32, 58). Screens 360 px
            // or wider use a 211x244 menu with larger option rows.
            int menuX = Screen.width - 176 >> 1;
            int menuY = Screen.height - 204 >> 1;
            int topMenuWidth = 166;
            int topMenuHeight = 194;
            int optionWidth = 130;
            int optionHeight = 20;
            int optionSpacing = optionHeight + 3;
            int optionYOffset = 35;

            if (Screen.width >= 360) {
                menuX = Screen.width - 211 >> 1;
                menuY = Screen.height - 244 >> 1;
                topMenuWidth = 201;
                topMenuHeight = 234;
                optionWidth = 160;
                optionHeight = 25;
                optionSpacing = optionHeight + 5;
                optionYOffset = 35;
            }

            UiOverlay.getInstance().drawTiledFrame(g, menuX, menuY, topMenuWidth, topMenuHeight,
                    this.cornerTop, this.cornerBottom, this.frameBack, this.lineRow, this.lineCol);
            UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.rectImage, menuX + 10, this.rectImage, menuX + topMenuWidth, menuY + topMenuHeight + 2);
            UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.confirmButton, menuX + 15, this.backButton, menuX - 8 + topMenuWidth, menuY + topMenuHeight + 1);

            // Anchor 17 is TOP|HCENTER, so the title is centred on Screen.centerX.
            GameUtils.drawOutlinedText("游戏商城", Screen.centerX, menuY + 10, 17, 16777215, 0, g);

            // Option rows are centred on the screen, not on the frame.
            int optionX = Screen.width - optionWidth >> 1;

            for (int i = 0; i < this.optionCount; ++i) {
                UiOverlay.getInstance().drawRoundedPanel(g, optionX, menuY + optionYOffset + i * optionSpacing, optionWidth, optionHeight, 6);

                g.setColor(5921370);
                g.fillRoundRect(optionX + 1, menuY + 1 + optionYOffset + i * optionSpacing, optionWidth - 1, optionHeight - 1, 3, 3);

                g.setColor(255, 255, 255);
                g.drawString(this.optionNames[i], (Screen.width - optionWidth >> 1) + 5, 
                        menuY + optionYOffset + 2 + i * optionSpacing, 0);

                // The selected option is drawn a second time in green over its white text.
                if (this.selectedIndex == i) {
                    g.setColor(0, 255, 0);
                    g.drawString(this.optionNames[i], (Screen.width - optionWidth >> 1) + 5, 
                            menuY + optionYOffset + 2 + i * optionSpacing, 0);
                }
            }
        }
    }

    /**
     * Each confirm creates a new payment screen for the chosen offer index. From here update and
     * paint hand control to it while rmsReady is true.
     */
    private void startPayment(int optionIndex) {
        this.payment = new GiftPackScreen();
        this.payment.showGiftPack(optionIndex);
    }
}

/*
 * Runs a menu strip that slides up from the bottom of the screen and scrolls sideways through five
 * tab cells. Tabs 0 and 1 switch it to a carousel of party cards, and confirming a card opens a
 * status panel (state 10) or an equip panel (state 11); tabs 2 to 4 hand control to an inventory,
 * task or help panel. The byte state picks the branch that update (keys), animate (motion and
 * timers) and paint (drawing) take. Sub-panels get this object and read its shared images and
 * layout fields, and TaskPanel sets state back to -1 when it finishes. Closing slides the strip
 * off the bottom, resets the map session's state and releases every panel and image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle menu overlay.
 */
public final class BattleMenu {
    /**
     * -1 is the tab strip, 0 and 1 the card carousels, 2 to 4 the panel of the confirmed tab, and
     * 10 and 11 the status and equip panels opened from a card.
     */
    public byte state = -1;
    private InputHandler input = InputHandler.getInstance();
    public GameState gameState = GameState.getInstance();
    private StatusPanel statusPanel;
    private EquipPanel equipPanel;
    private InventoryScreen detailPanel;
    private TaskPanel taskPanel;
    private HelpScreen settingsPanel;
    public HudLayer hud;
    /**
     * Recomputed on every animate call: false for states -1, 0 and 1, true for the rest.
     */
    public boolean inSubPanel;
    /**
     * Ranges 0 to 4 and wraps at both ends; confirming copies it straight into state, so the tab
     * index is also the state number.
     */
    public byte selectedTab;
    /**
     * Index into cardImages and cardTypeIndex; wraps at both ends and goes back to 0 when a
     * carousel is left.
     */
    public byte selectedCard;
    private Image frameImage;
    private Image frameEdgeImage;
    private Image frameOverlayImage;
    private Image menuBackgroundImage;
    private Image menuLabelImage;
    private Image selectionImage;
    public Image[] cardImages;
    public Image nameBanner;
    public Image battleNameBanner;
    public Image backButtonImage;
    public Image okButtonImage;
    public Image scrollbarImage;
    public Image extraImage;
    public Image numberImage;
    public Image cornerTopImage;
    public Image cornerBottomImage;
    public Image frameBackImage;
    public Image lineRowImage;
    public Image lineColImage;
    public Image rectImage;
    /**
     * Per party role, 0, 1 or 2 for the pet name its label matches, used as the 35-pixel column of
     * nameBanner; a label matching none keeps the array default of 0.
     */
    public int[] cardTypeIndex;
    /**
     * One fifth of the menu background's width: the width of a tab cell, the spacing of cards, and
     * the value slideOffset reaches when no slide is running.
     */
    private int cellWidth;
    /**
     * Top of the strip: starts at Screen.height, fully below the screen, and rests at three
     * quarters of the height.
     */
    private int panelY;
    /**
     * Step per animate call for sliding in and out. Example: height 320 gives rest 240 and step
     * (320 - 240) / 3 = 26, so panelY goes 320, 294, 268, 242, then 216, which is clamped to 240.
     */
    private int slideStep;
    /**
     * Set by the -7 key on the strip; from then on the strip takes no keys, and animate slides it
     * down and releases everything.
     */
    private boolean closing;
    public int digitWidth = 6;
    public int digitHeight = 7;
    public int padding = 18;
    String[] extraFileNames;
    /**
     * paint draws hintText while this is set; animate clears it after hintTimer has counted up to
     * 10.
     */
    boolean showHint;
    /**
     * Set in the constructor; while false, update and paint do nothing and animate only recomputes
     * inSubPanel.
     */
    boolean active;
    public String hintText;
    public int hintTimer = 0;
    /**
     * Counts from 0 up to cellWidth while a slide runs; equal to cellWidth means idle, which is
     * required before another left or right press is taken and before the highlight and label are
     * drawn.
     */
    int slideOffset;
    /**
     * 0 before any move, 1 after a move to the left, 2 after a move to the right. It is never
     * reset, but once slideOffset equals cellWidth the formulas for 1 and 2 place every cell where
     * 0 would.
     */
    byte slideDirection = 0;
    /**
     * Size and centred corner of the box that sub-panels draw into and around.
     */
    public int panelWidth = 166;
    public int panelHeight = 194;
    public int panelX;
    public int panelTop;

    public BattleMenu() {
        this.initLayout();
        this.active = true;
    }

    /**
     * Subtraction binds tighter than the shift, so this is (width - 176) / 2; width 240 gives
     * panelX 32. Each call also resets state, reloads every image and makes a new HudLayer.
     */
    public void initLayout() {
        this.panelX = Screen.width - 176 >> 1;
        this.panelTop = Screen.height - 204 >> 1;
        this.panelY = Screen.height;
        this.slideStep = (Screen.height - Screen.height * 3 / 4) / 3;
        this.state = -1;
        this.loadImages();
        this.hud = new HudLayer();
    }

    private void loadImages() {
        this.frameImage = GameUtils.loadImage("/battle/UI-kuan.png");
        this.frameEdgeImage = GameUtils.loadImage("/battle/UI-kuan0.png");
        // The overlay exists only with tiledBackgrounds, and drawFrame and releaseResources test
        // the same flag before they touch it.
        if (this.gameState.tiledBackgrounds) {
            this.frameOverlayImage = GameUtils.createFilledImage(Screen.centerX - 4, 16, 0, 0x5F000000);
        }
        this.menuBackgroundImage = GameUtils.loadImage("/ui/UI-zhucaidan.png");
        this.menuLabelImage = GameUtils.loadImage("/ui/UI-zhucaidanzi.png");
        // The background strip holds the five tab cells side by side, so its width split five ways
        // is one cell.
        this.cellWidth = this.menuBackgroundImage.getWidth() / 5;
        // Starting at cellWidth marks the strip as idle, so the first left or right press is
        // taken.
        this.slideOffset = this.cellWidth;
        this.selectionImage = GameUtils.loadImage("/ui/UI-kuan1.png");
        // One card image and one type index per party role, in the order of GameState.partyRoles;
        // the image path is built from the role's tooltip.
        this.cardImages = new Image[GameState.partyRoles.length];
        this.cardTypeIndex = new int[GameState.partyRoles.length];
        for(int i = 0; i < GameState.partyRoles.length; ++i) {
            System.out.println(GameState.partyRoles[i].tooltip);
            this.cardImages[i] = GameUtils.loadImage(new StringBuffer().append("/battle/").append(GameState.partyRoles[i].tooltip).toString());
            System.out.println(GameState.partyRoles[i].label);
            // The role's label is compared with the first three pet names to choose its banner
            // column.
            if(GameState.partyRoles[i].label.equals(TextTables.petNames[0])) {
                this.cardTypeIndex[i] = 0;
            } else if(GameState.partyRoles[i].label.equals(TextTables.petNames[1])) {
                this.cardTypeIndex[i] = 1;
            } else if(GameState.partyRoles[i].label.equals(TextTables.petNames[2])) {
                this.cardTypeIndex[i] = 2;
            }
        }
        this.nameBanner = GameUtils.loadImage("/ui/UI-mingzi.png");
        this.battleNameBanner = GameUtils.loadImage("/battle/UI-mingzi.png");
        this.cornerTopImage = GameUtils.loadImage("/ui/UI-cornerTop.png");
        this.cornerBottomImage = GameUtils.loadImage("/ui/UI-cornerBottom.png");
        this.frameBackImage = GameUtils.loadImage("/ui/frameBack.png");
        this.lineRowImage = GameUtils.loadImage("/ui/lineRow.png");
        this.lineColImage = GameUtils.loadImage("/ui/lineCol.png");
        this.backButtonImage = GameUtils.loadImage("/ui/button_fanhui.png");
        this.okButtonImage = GameUtils.loadImage("/ui/button_queding.png");
        this.scrollbarImage = GameUtils.loadImage("/ui/scrollbar.png");
        this.rectImage = GameUtils.loadImage("/ui/UI-rect0.png");
        this.numberImage = GameUtils.loadImage("/ui/number_1.png");
        // Only the first listed sprite name is loaded as extraImage.
        this.extraFileNames = GameState.getInstance().listSpriteNames();
        this.extraImage = GameUtils.loadImage(new StringBuffer().append("/ui/").append(this.extraFileNames[0]).toString());
    }

    /**
     * Called from animate once the closing slide has moved the strip off the screen; every panel
     * is released (the help panel is hidden) and every image and array reference is dropped.
     */
    public void releaseResources() {
        if (this.statusPanel != null) {
            this.statusPanel.release();
            this.statusPanel = null;
        }
        if (this.equipPanel != null) {
            this.equipPanel.release();
            this.equipPanel = null;
        }
        if (this.detailPanel != null) {
            this.detailPanel.release();
            this.detailPanel = null;
        }
        if (this.taskPanel != null) {
            this.taskPanel.release();
            this.taskPanel = null;
        }
        if (this.settingsPanel != null) {
            this.settingsPanel.hide();
            this.settingsPanel = null;
        }
        this.frameImage = null;
        this.frameEdgeImage = null;
        if (this.gameState.tiledBackgrounds) {
            this.frameOverlayImage = null;
        }
        this.menuBackgroundImage = null;
        this.menuLabelImage = null;
        this.selectionImage = null;
        this.scrollbarImage = null;
        this.cardImages = null;
        this.cardTypeIndex = null;
        this.nameBanner = null;
        this.battleNameBanner = null;
        this.cornerTopImage = null;
        this.cornerBottomImage = null;
        this.frameBackImage = null;
        this.lineRowImage = null;
        this.lineColImage = null;
        this.rectImage = null;
        this.numberImage = null;
        this.extraFileNames = null;
        this.extraImage = null;
    }

    /**
     * States -1, 0 and 1 read keys here; the other states pass input to the panel that was created
     * when they were entered.
     */
    public void update() {
        if(!this.active) {
        } else {
            switch(this.state) {
                case -1:
                    // Keys act only while the strip rests at three quarters of the height; during
                    // a slide they are still cleared below, so they are dropped.
                    if(this.panelY == Screen.height * 3 / 4) {
                        // closing is tested right after, so a back press blocks every other key in
                        // the same frame.
                        if(this.input.isKeyDown(-7)) {
                            this.closing = true;
                        }
                        if(!this.closing) {
                            // Left is -3 or 102, right -4 or 104, and confirm -5, 103 or -6. The
                            // slideOffset test allows one tab move per finished slide; moving left
                            // from 0 wraps to 4.
                            if((this.input.isKeyDown(-3) || this.input.isKeyDown(102)) && this.slideOffset == this.cellWidth) {
                                if(this.selectedTab > 0) {
                                    --this.selectedTab;
                                } else {
                                    this.selectedTab = 4;
                                }
                                this.slideOffset = 0;
                                this.slideDirection = 1;
                            }
                            if((this.input.isKeyDown(-4) || this.input.isKeyDown(104)) && this.slideOffset == this.cellWidth) {
                                if(this.selectedTab < 4) {
                                    ++this.selectedTab;
                                } else {
                                    this.selectedTab = 0;
                                }
                                this.slideOffset = 0;
                                this.slideDirection = 2;
                            }
                            if(this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isKeyDown(-6)) {
                                // Tabs 2 to 4 create their panel on first use and reuse it later;
                                // tabs 0 and 1 need no setup because the carousel is drawn by this
                                // class.
                                switch(this.selectedTab) {
                                    case 2:
                                        if(this.detailPanel == null) {
                                            this.detailPanel = new InventoryScreen(this);
                                        }
                                        this.detailPanel.refresh();
                                        break;
                                    case 3:
                                        if(this.taskPanel == null) {
                                            this.taskPanel = new TaskPanel(this);
                                        }
                                        this.taskPanel.open();
                                        break;
                                    case 4:
                                        if(this.settingsPanel == null) {
                                            this.settingsPanel = new HelpScreen(this);
                                        }
                                        this.settingsPanel.show();
                                }
                                this.state = (byte)this.selectedTab;
                            }
                        }
                    }
                    // Input is cleared on every strip frame, whether or not a key was acted on.
                    this.input.clearInput();
                    break;
                case 0:
                    if(this.input.isKeyDown(-7)) {
                        this.selectedCard = 0;
                        this.state = -1;
                    }
                    if((this.input.isKeyDown(-3) || this.input.isKeyDown(102)) && this.slideOffset == this.cellWidth) {
                        if(this.selectedCard > 0) {
                            --this.selectedCard;
                        } else {
                            // Moving left from the first card wraps to the last one.
                            this.selectedCard = (byte)(this.cardImages.length - 1);
                        }
                        this.slideOffset = 0;
                        this.slideDirection = 1;
                    }
                    if((this.input.isKeyDown(-4) || this.input.isKeyDown(104)) && this.slideOffset == this.cellWidth) {
                        if(this.selectedCard < this.cardImages.length - 1) {
                            ++this.selectedCard;
                        } else {
                            this.selectedCard = 0;
                        }
                        this.slideOffset = 0;
                        this.slideDirection = 2;
                    }
                    // These states are entered only here, right after the panel is created, so the
                    // panel fields are non-null in cases 10 and 11.
                    if(this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isKeyDown(-6)) {
                        if(this.statusPanel == null) {
                            this.statusPanel = new StatusPanel(this);
                        }
                        this.statusPanel.open();
                        this.state = 10;
                    }
                    this.input.clearInput();
                    break;
                // Same carousel as case 0, but confirming opens the equip panel in state 11.
                case 1:
                    if(this.input.isKeyDown(-7)) {
                        this.selectedCard = 0;
                        this.state = -1;
                    }
                    if((this.input.isKeyDown(-3) || this.input.isKeyDown(102)) && this.slideOffset == this.cellWidth) {
                        if(this.selectedCard > 0) {
                            --this.selectedCard;
                        } else {
                            this.selectedCard = (byte)(this.cardImages.length - 1);
                        }
                        this.slideOffset = 0;
                        this.slideDirection = 1;
                    }
                    if((this.input.isKeyDown(-4) || this.input.isKeyDown(104)) && this.slideOffset == this.cellWidth) {
                        if(this.selectedCard < this.cardImages.length - 1) {
                            ++this.selectedCard;
                        } else {
                            this.selectedCard = 0;
                        }
                        this.slideOffset = 0;
                        this.slideDirection = 2;
                    }
                    if(this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isKeyDown(-6)) {
                        if(this.equipPanel == null) {
                            this.equipPanel = new EquipPanel(this);
                        }
                        this.equipPanel.open();
                        this.state = 11;
                    }
                    input.clearInput();
                    break;
                case 2:
                    this.detailPanel.handleInput();
                    break;
                case 3:
                    this.taskPanel.update();
                    break;
                case 4:
                    this.settingsPanel.handleInput();
                    break;
                case 10:
                    this.statusPanel.handleInput();
                    break;
                case 11:
                    this.equipPanel.update();
                    break;
                default:
                    return;
            }
            return;
        }
    }

    public void animate() {
        switch(state) {
            case -1:
            case 0:
            case 1:
                this.inSubPanel = false;
                break;
            default:
                this.inSubPanel = true;
        }
        if(!this.active) {
        } else {
            // Each call adds a quarter cell and clamps at cellWidth. Example: cellWidth 45 gives
            // steps of 11, so 0, 11, 22, 33, 44, 45.
            if(this.slideOffset < this.cellWidth) {
                this.slideOffset += this.cellWidth / 4;
                if(this.slideOffset > this.cellWidth) {
                    this.slideOffset = this.cellWidth;
                }
            }
            if(this.showHint) {
                // With hintTimer at 0, ten calls raise it to 10 and the eleventh clears the hint.
                if(this.hintTimer < 10) {
                    ++this.hintTimer;
                } else {
                    this.showHint = false;
                    this.hintTimer = 0;
                }
            }
            switch(this.state) {
                case -1:
                    // Once the strip is below the screen, canLoad is cleared, the map session's
                    // state goes back to 0 and everything is released.
                    if(this.closing) {
                        if(this.panelY < Screen.height) {
                            this.panelY += this.slideStep;
                        } else {
                            this.gameState.canLoad = false;
                            ActionState state = this.gameState.mapSession;
                            state.state = 0;
                            this.releaseResources();
                        }
                    } else if(this.panelY > Screen.height * 3 / 4) {
                        this.panelY -= this.slideStep;
                        if(this.panelY < Screen.height * 3 / 4) {
                            this.panelY = Screen.height * 3 / 4;
                        }
                    }
                // Case -1 falls through to the shared break; the carousels need no extra
                // animation.
                case 0:
                case 1:
                default:
                    break;
                case 2:
                    this.detailPanel.updateAnimation();
                    break;
                case 3:
                    this.taskPanel.animate();
                    break;
                case 4:
                    this.settingsPanel.tick();
                    break;
                case 10:
                    this.statusPanel.updateSlide();
                    break;
                case 11:
                    this.equipPanel.updateSelection();
                    break;
            }
        }
    }

    public void paint(Graphics graphics) {
        int i;
        if(!this.active) {
        } else {
            switch(this.state) {
                case -1:
                    // Drawn only when idle: the selection image goes bottom-centred above the
                    // strip, with the 23 by 11 label column of the selected tab.
                    if(this.slideOffset == this.cellWidth) {
                        graphics.drawImage(this.selectionImage, Screen.centerX, this.panelY - 3, 33);
                        GameUtils.drawImageRegion(graphics, this.menuLabelImage, this.selectedTab * 23, 0, 23, 11, 0, Screen.centerX, this.panelY - 10, 33);
                    }
                    i = 0;
                    while(i < 5) {
                        switch(this.slideDirection) {
                            case 0:
                                // Cell i goes at centerX + (i - selectedTab) * cellWidth, so the
                                // selected cell is centred. Example: centerX 120, cellWidth 45,
                                // selectedTab 2 puts cell 0 at 30, cell 2 at 120 and cell 4 at
                                // 210.
                                GameUtils.drawImageRegion(graphics, this.menuBackgroundImage, i * this.cellWidth, 0, this.cellWidth, this.menuBackgroundImage.getHeight(), 0, Screen.centerX + i * this.cellWidth - this.selectedTab * this.cellWidth, this.panelY, 17);
                                break;
                            case 1:
                                // After a move left, slideOffset 0 keeps the previously selected
                                // cell (selectedTab + 1) centred, and the strip moves right until
                                // the new one is.
                                GameUtils.drawImageRegion(graphics, this.menuBackgroundImage, i * this.cellWidth, 0, this.cellWidth, this.menuBackgroundImage.getHeight(), 0, Screen.centerX + i * this.cellWidth - (this.selectedTab + 1) * this.cellWidth + this.slideOffset, this.panelY, 17);
                                break;
                            case 2:
                                // Mirror of the case above: the old cell (selectedTab - 1) starts
                                // centred and the strip moves left.
                                GameUtils.drawImageRegion(graphics, this.menuBackgroundImage, i * this.cellWidth, 0, this.cellWidth, this.menuBackgroundImage.getHeight(), 0, Screen.centerX + i * this.cellWidth - (this.selectedTab - 1) * this.cellWidth - this.slideOffset, this.panelY, 17);
                                break;
                        }
                        ++i;
                    }
                    this.drawFrame(graphics);
                    break;
                case 0:
                case 1:
                    if(this.slideOffset == this.cellWidth) {
                        graphics.drawImage(this.selectionImage, Screen.centerX, this.panelY - 3, 33);
                        // The banner column comes from the card's type index, 35 pixels wide and
                        // 11 high.
                        GameUtils.drawImageRegion(graphics, this.nameBanner, this.cardTypeIndex[this.selectedCard] * 35, 0, 35, 11, 0, Screen.centerX, this.panelY - 10, 33);
                    }
                    i = 0;
                    while(i < this.cardImages.length) {
                        switch(this.slideDirection) {
                            case 0:
                                // Cards use the same centring and slide formulas as the tabs, 3
                                // pixels below the strip top.
                                GameUtils.drawImage(graphics, this.cardImages[i], Screen.centerX + i * this.cellWidth - this.selectedCard * this.cellWidth, this.panelY + 3, 17);
                                break;
                            case 1:
                                GameUtils.drawImage(graphics, this.cardImages[i], Screen.centerX + i * this.cellWidth - (this.selectedCard + 1) * this.cellWidth + this.slideOffset, this.panelY + 3, 17);
                                break;
                            case 2:
                                GameUtils.drawImage(graphics, this.cardImages[i], Screen.centerX + i * this.cellWidth - (this.selectedCard - 1) * this.cellWidth - this.slideOffset, this.panelY + 3, 17);
                                break;
                        }
                        ++i;
                    }
                    this.drawFrame(graphics);
                    break;
                case 2:
                    this.detailPanel.paint(graphics, this.panelX + 10, this.panelTop + 10);
                    break;
                case 3:
                    this.taskPanel.paint(graphics, this.panelX + 10, this.panelTop + 10);
                    break;
                case 4:
                    this.settingsPanel.paint(graphics, this.panelX + 10, this.panelTop + 10);
                    break;
                case 10:
                    this.statusPanel.render(graphics, this.panelX + 10, this.panelTop + 10);
                    break;
                case 11:
                    this.equipPanel.paint(graphics, this.panelX + 10, this.panelTop + 10);
                    break;
                default:
                    break;
            }
            // The hint is drawn at the screen centre after whatever the current state painted.
            if(this.showHint) {
                GameUtils.drawOutlinedText(this.hintText, Screen.width >> 1, Screen.height >> 1, 0xFF0000, 0xFFFFFF, 17, graphics);
            }
        }
    }

    /**
     * Edge pieces hug the centre cell at centerX plus or minus cellWidth, with mirrored copies on
     * the right. Outer edge pieces are added only on screens at least 320 wide, and outer frame
     * pieces only on screens at least 240 wide.
     */
    private void drawFrame(Graphics graphics) {
        if(this.gameState.tiledBackgrounds) {
            GameUtils.drawImage(graphics, this.frameOverlayImage, -18, this.panelY + 6, 0);
            GameUtils.drawImage(graphics, this.frameOverlayImage, Screen.width + 18, this.panelY + 6, 24);
        }
        if(Screen.width >= 320) {
            GameUtils.drawImageRegion(graphics, this.frameEdgeImage, 0, 0, this.frameEdgeImage.getWidth(), this.frameEdgeImage.getHeight(), 2, 10, this.panelY + 2, 20);
            GameUtils.drawImage(graphics, this.frameEdgeImage, Screen.width - 10, this.panelY + 2, 24);
        }
        GameUtils.drawImage(graphics, this.frameEdgeImage, Screen.centerX - this.cellWidth + 5, this.panelY + 2, 24);
        GameUtils.drawImageRegion(graphics, this.frameEdgeImage, 0, 0, this.frameEdgeImage.getWidth(), this.frameEdgeImage.getHeight(), 2, Screen.centerX + this.cellWidth - 5, this.panelY + 2, 20);
        // The two centre frame pieces move inward by getBlinkOffset, so they twitch on some ticks.
        GameUtils.drawImage(graphics, this.frameImage, Screen.centerX - this.cellWidth + 4 + this.getBlinkOffset(), this.panelY - 3, 20);
        GameUtils.drawImageRegion(graphics, this.frameImage, 0, 0, this.frameImage.getWidth(), this.frameImage.getHeight(), 2, Screen.centerX + this.cellWidth - 4 - this.getBlinkOffset(), this.panelY - 3, 24);
        if(Screen.width >= 240) {
            GameUtils.drawImage(graphics, this.frameImage, Screen.width - 11, this.panelY - 3, 20);
            GameUtils.drawImageRegion(graphics, this.frameImage, 0, 0, this.frameImage.getWidth(), this.frameImage.getHeight(), 2, 11, this.panelY - 3, 24);
        }
        UiOverlay.getInstance().drawSoftKeyImages(graphics, this.okButtonImage, this.backButtonImage);
    }

    /**
     * Returns 2 when the input tick count is a multiple of 4 and 0 otherwise.
     */
    public int getBlinkOffset() {
        if(this.input.getTicks() % 4 == 0) {
            return 2;
        }
        return 0;
    }

}

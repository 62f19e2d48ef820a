/*
 * Draws the battle screen's status area: a top banner with a message that scrolls when it is wider
 * than the screen, and a bottom strip with hero portraits, name tags and HP/MP bars with their
 * numbers. The constructor loads every image once. Each frame, updateText picks either a
 * short-lived pending message or the default one and stores it in currentText, which paint then
 * draws before drawing the unit strip. Hero data is read from the BattleScreen passed in, and max
 * HP/MP come from the GameState singleton. release drops all images and the battle reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusBar {
    /**
     * Shared game state; this class uses it only for calcMaxHp and calcMaxMp.
     */
    private GameState game = GameState.getInstance();
    private BattleScreen battle;
    /**
     * Size of the bar frame image; both bar fills are cropped to a share of barWidth.
     */
    private int barWidth;
    private int barHeight;
    /**
     * One cell of the number sheet, which is split into 11 equal columns; the HP bar draws column
     * 10 between the current and max values.
     */
    private int digitWidth;
    private int digitHeight;
    private String currentText = "";

    public Image backgroundImage;
    private Image hpBarFill;
    private Image mpBarFill;
    private Image barFrame;
    private Image numberSheet;
    private Image boardImage;

    /**
     * scrollDelay counts frames waited before an over-wide message starts scrolling; scrollOffset
     * is the message's x position and starts at 0, so the text first appears left-aligned.
     */
    int scrollDelay;
    int scrollOffset;
    private String defaultText;
    /**
     * Set by setPendingText and cleared by updateText once the pending message has had its time on
     * screen.
     */
    private boolean hasPendingText;
    private String pendingText;
    /**
     * Counts updateText calls while a pending message is up; a byte is enough because it never
     * goes past 20.
     */
    private byte frameCounter;

    public StatusBar(BattleScreen battle) {
        this.battle = battle;
        initLayout();
        loadImages();
    }

    private void initLayout() {
    }

    private void loadImages() {
        // With tiled backgrounds the banner uses a prebuilt image half the screen wide, which
        // drawTopBanner draws twice side by side.
        if (GameState.getInstance().tiledBackgrounds) {
            backgroundImage = GameUtils.createFilledImage(Screen.centerX,
                    Screen.fontHeight + 4,
                    0,
                    0x5F00 << 16);
        }
        // The board graphic is loaded only on screens wider than 176; narrower screens draw a flat
        // coloured strip, so boardImage stays null there.
        if (Screen.width > 176) {
            boardImage = GameUtils.loadImage("/battle/UI_board.png");
        }
        hpBarFill = GameUtils.loadImage("/ui/UI-kuan5.png");
        mpBarFill = GameUtils.loadImage("/ui/UI-kuan6.png");
        barFrame = GameUtils.loadImage("/ui/UI-kuan8.png");
        // All bars share the frame's size; each fill is cropped to a width measured against it.
        barWidth = barFrame.getWidth();
        barHeight = barFrame.getHeight();

        numberSheet = GameUtils.loadImage("/battle/UI-kuan8.png");
        // Example: a sheet 110 pixels wide gives 10-pixel digit cells.
        digitWidth = numberSheet.getWidth() / 11;
        digitHeight = numberSheet.getHeight();
    }

    /**
     * Chooses currentText for the next paint. A pending message stays up for 21 calls: the counter
     * rises from 0 to 20, and the call that finds 20 still shows it while clearing the flag, so
     * the default comes back on the call after that. A new setPendingText during that window does
     * not restart the counter.
     */
    public void updateText() {
        if (this.hasPendingText) {
            this.currentText = this.pendingText;
            if (this.frameCounter < 20) {
                this.frameCounter++;
            }
            else {
                this.frameCounter = 0;
                this.hasPendingText = false;
            }
        }
        else {
            // defaultText may be null; drawTopBanner then draws no text.
            this.currentText = this.defaultText;
        }
    }

    public void paint(Graphics g) {
        drawTopBanner(g);
        drawUnitBars(g);
    }

    /**
     * In the flat case the banner is fontHeight + 2 tall, and text is drawn 2 pixels down from the
     * top.
     */
    private void drawTopBanner(Graphics g) {
        if (GameState.getInstance().tiledBackgrounds) {
            g.drawImage(this.backgroundImage, 0, 0, 0);
            g.drawImage(this.backgroundImage, Screen.centerX, 0, 0);
        }
        else {
            g.setColor(4067847);
            g.fillRect(0, 0, Screen.width, Screen.fontHeight + 2);
        }
        int textX = Screen.centerX;
        g.setColor(16777215);
        if (this.currentText != null) {
            int textWidth = Screen.smallFont.stringWidth(this.currentText);
            // Messages wider than the screen become a marquee: after more than 25 frames of
            // waiting, the text moves 2 pixels left each frame until its offset is no longer above
            // -textWidth, then restarts at the right edge. Example: a 300-pixel message goes from
            // 0 to -300 in 150 frames, then reappears at x = Screen.width.
            if (textWidth > Screen.width) {
                g.drawString(this.currentText, this.scrollOffset, 2, 20);
                if (this.scrollDelay > 25) {
                    if (this.scrollOffset > -textWidth) {
                        this.scrollOffset -= 2;
                    }
                    else {
                        this.scrollOffset = Screen.width;
                    }
                }
                else {
                    this.scrollDelay++;
                }
            }
            else {
                // Anchor 17 is TOP|HCENTER, so short messages are centred on Screen.centerX.
                g.drawString(this.currentText, textX, 2, 17);
            }
        }
    }

    /**
     * The bottom background is drawn first so that the portraits and bars painted afterwards sit
     * on top of it.
     */
    private void drawUnitBars(Graphics g) {
        if (Screen.width <= 176) {
            // gapHeight is the height of the bottom panel; a black line and a coloured line above
            // it form a two-pixel border. Nothing is drawn when it is zero or less.
            if (LevelConfig.gapHeight > 0) {
                g.setColor(0);
                g.drawLine(0,
                        Screen.height - LevelConfig.gapHeight - 2,
                        Screen.width,
                        Screen.height - LevelConfig.gapHeight - 2);
                g.setColor(10122254);
                g.drawLine(0,
                        Screen.height - LevelConfig.gapHeight - 1,
                        Screen.width,
                        Screen.height - LevelConfig.gapHeight - 1);
                g.setColor(4067847);
                g.fillRect(0,
                        Screen.height - LevelConfig.gapHeight,
                        Screen.width,
                        LevelConfig.gapHeight);
            }
        }
        else if (this.boardImage != null) {
            // Board tiles are laid left to right, anchored at the screen's bottom edge, and one
            // extra tile covers any remainder: width 240 with 100-pixel tiles draws three. Odd
            // tiles go through drawImageRegion with transform 2, alternating with the plain even
            // ones.
            int tileIndex = 0;
            for (; tileIndex < Screen.width / this.boardImage.getWidth() +
                    1; tileIndex++) {
                if (tileIndex % 2 == 0) {
                    GameUtils.drawImage(g,
                            this.boardImage,
                            tileIndex * this.boardImage.getWidth(),
                            Screen.height,
                            36);
                }
                else {
                    GameUtils.drawImageRegion(g,
                            this.boardImage,
                            0,
                            0,
                            this.boardImage.getWidth(),
                            this.boardImage.getHeight(),
                            2,
                            tileIndex * this.boardImage.getWidth(),
                            Screen.height,
                            36);
                }
            }
        }
        for (int heroIndex = 0; heroIndex < this.battle.heroCount; heroIndex++) {
            // Screens 240 or more tall show every hero, each column shifted right by
            // Screen.thirdWidth times the hero index.
            if (Screen.height >= 240) {
                this.battle.heroes[heroIndex].drawCharacterImage(g,
                        LevelConfig.startX + heroIndex * Screen.thirdWidth,
                        LevelConfig.playerY,
                        0);
                this.battle.heroes[heroIndex].drawNameTag(g,
                        LevelConfig.jumpHeight + heroIndex * Screen.thirdWidth,
                        LevelConfig.targetY,
                        17);
                this.drawHpBar(g,
                        LevelConfig.stepHeight + heroIndex * Screen.thirdWidth,
                        LevelConfig.groundY,
                        this.battle.heroes[heroIndex].character);
                this.drawMpBar(g,
                        LevelConfig.groundStep + heroIndex * Screen.thirdWidth,
                        LevelConfig.limitX,
                        this.battle.heroes[heroIndex].character);
            }
            else {
                // Small screens show only the hero whose turn it is
                boolean isEnemyTarget = this.battle.phase == 3 &&
                        this.battle.enemies[this.battle.enemyTurn].targetIndex ==
                        heroIndex;
                // While phase is 3, the hero shown is the one the acting enemy targets; in any
                // other phase it is the hero whose turn it is. The chosen hero is always drawn at
                // the first column's position.
                boolean isPlayerPhase = this.battle.phase != 3 &&
                        this.battle.heroTurn == heroIndex;

                if (isEnemyTarget || isPlayerPhase) {
                    this.battle.heroes[heroIndex].drawCharacterImage(g,
                            LevelConfig.startX,
                            LevelConfig.playerY,
                            0);
                    this.battle.heroes[heroIndex].drawNameTag(g,
                            LevelConfig.jumpHeight,
                            LevelConfig.targetY,
                            17);
                    this.drawHpBar(g,
                            LevelConfig.stepHeight,
                            LevelConfig.groundY,
                            this.battle.heroes[heroIndex].character);
                    this.drawMpBar(g,
                            LevelConfig.groundStep,
                            LevelConfig.limitX,
                            this.battle.heroes[heroIndex].character);
                }
            }
        }
    }

    /**
     * Draws the frame, then the HP fill cropped to the current share of barWidth, then the current
     * and max numbers. Example: 30 of 120 HP on a 48-pixel bar gives 30 * 48 / 120 = 12 pixels. At
     * full HP the division is skipped and the whole width is used.
     */
    private void drawHpBar(Graphics g, int x, int y, Sprite unit) {
        int currentHp = unit.hp;
        int maxHp = 0;
        int hpBarFillWidth;

        if (currentHp == this.game.calcMaxHp(unit)) {
            hpBarFillWidth = this.barWidth;
        }
        else {
            maxHp = this.game.calcMaxHp(unit);
            // Guards the division when a unit's max HP is 0.
            if (maxHp == 0) {
                maxHp = 1;
            }

            hpBarFillWidth = currentHp * this.barWidth / maxHp;
        }

        // Negative HP would give a negative crop width, so it is clamped to an empty fill.
        if (hpBarFillWidth < 0) {
            hpBarFillWidth = 0;
        }


        GameUtils.drawImage(g, this.barFrame, x, y, 20);
        GameUtils.drawImageRegion(g,
                this.hpBarFill,
                0,
                0,
                hpBarFillWidth,
                this.barHeight,
                0,
                x,
                y,
                0);

        // The number shows 0 rather than a negative value.
        int displayHp = unit.hp;
        if (displayHp < 0) {
            displayHp = 0;
        }

        maxHp = this.game.calcMaxHp(unit);

        // The separator and numbers are placed from LevelConfig.groundY, which both callers also
        // pass as y. The separator is centred on the bar's midpoint; the current value is drawn 5
        // pixels left of it with anchor 40 and the maximum 2 pixels right of it with anchor 36.
        GameUtils.drawImageRegion(g,
                this.numberSheet,
                this.digitWidth * 10,
                0,
                this.digitWidth,
                this.digitHeight,
                0,
                x + (this.barWidth >> 1),
                LevelConfig.groundY + this.digitHeight - 8,
                33);

        GameUtils.drawNumber(g,
                displayHp,
                x + (this.barWidth >> 1) - 5,
                LevelConfig.groundY - 8,
                this.numberSheet,
                this.digitWidth,
                this.digitHeight,
                40);
        GameUtils.drawNumber(g,
                maxHp,
                x + (this.barWidth >> 1) + 2,
                LevelConfig.groundY - 8,
                this.numberSheet,
                this.digitWidth,
                this.digitHeight,
                36);
    }

    /**
     * Works the same way as drawHpBar but uses mp, calcMaxMp and the MP fill image, with the same
     * zero-max guard and negative clamp.
     */
    private void drawMpBar(Graphics g, int x, int y, Sprite unit) {
        int currentMp = unit.mp;
        int maxMp = 0;
        int mpBarFillWidth;

        if (currentMp == this.game.calcMaxMp(unit)) {
            mpBarFillWidth = this.barWidth;
        }
        else {
            maxMp = this.game.calcMaxMp(unit);
            if (maxMp == 0) {
                maxMp = 1;
            }

            mpBarFillWidth = currentMp * this.barWidth / maxMp;
        }

        if (mpBarFillWidth < 0) {
            mpBarFillWidth = 0;
        }


        GameUtils.drawImage(g, this.barFrame, x, y, 20);
        GameUtils.drawImageRegion(g,
                this.mpBarFill,
                0,
                0,
                mpBarFillWidth,
                this.barHeight,
                0,
                x,
                y,
                0);

        int displayMp = unit.mp;
        if (displayMp < 0) {
            displayMp = 0;
        }

        maxMp = this.game.calcMaxMp(unit);

        // The MP separator is cut from source x 60 of the number sheet and placed digitHeight * 2
        // + 1 below groundY, under the HP row.
        GameUtils.drawImageRegion(g,
                this.numberSheet,
                60,
                0,
                this.digitWidth,
                this.digitHeight,
                0,
                x + (this.barWidth >> 1),
                LevelConfig.groundY + this.digitHeight * 2 + 1,
                33);

        // Both MP numbers sit on one row at LevelConfig.limitX + 22, which callers also pass as
        // the bar's y.
        GameUtils.drawNumber(g,
                displayMp,
                x + (this.barWidth >> 1) - 5,
                LevelConfig.limitX - 29 + 15 + 7,
                this.numberSheet,
                this.digitWidth,
                this.digitHeight,
                40);
        GameUtils.drawNumber(g,
                maxMp,
                x + (this.barWidth >> 1) + 2,
                LevelConfig.limitX - 29 + 15 + 7,
                this.numberSheet,
                this.digitWidth,
                this.digitHeight,
                36);
    }

    /**
     * Shown whenever no pending message is active; takes effect at the next updateText.
     */
    public void setDefaultText(String text) {
        this.defaultText = text;
    }

    /**
     * Replaces the shown text for a limited number of updateText calls; see updateText.
     */
    public void setPendingText(String text) {
        this.hasPendingText = true;
        this.pendingText = text;
    }

    /**
     * Drops the battle reference and all images so they can be garbage-collected. paint must not
     * be called afterwards, because drawUnitBars reads the now-null battle.
     */
    public void release() {
        this.battle = null;
        this.backgroundImage = null;
        this.hpBarFill = null;
        this.mpBarFill = null;
        this.barFrame = null;
        this.numberSheet = null;
        this.boardImage = null;
    }
}

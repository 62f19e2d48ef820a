/*
 * Draws and drives a status card for one party member inside a battle menu. The card shows a
 * clipped portrait whose sprite slides in when the card changes, attack, defense, crit and dodge
 * values, level, hp, mp and exp bars, and gold. open() puts the panel off-screen to the left, and
 * render() then moves panelX toward the caller's targetX. handleInput() cycles
 * BattleMenu.selectedCard or starts closing, and updateSlide() steps the sprite slide; while
 * closing it moves the panel right and finally sets menu.state to 0. Layout, frame art and digit
 * images come from the BattleMenu, and stats come from the GameState singleton.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusPanel
{
  /**
   * Shared with the caller: this panel reads its layout fields and images and writes selectedCard
   * and state.
   */
  private BattleMenu menu;
  private InputHandler input = InputHandler.getInstance();
  private GameState gameData = GameState.getInstance();
  private Image arrowImage;
  private Image barBg;
  private Image barFrame;
  private Image barFill;
  private Image barBar;
  private Image attrImage;
  private Image levelImage;
  private Image numImage;
  private Image moneyImage;
  /**
   * Set by handleInput; once it is true, input is ignored and updateSlide moves the panel out
   * instead of render moving it in.
   */
  private boolean closing;
  /**
   * Left edge of the panel; open() sets it to -panelWidth so the panel starts fully off-screen.
   */
  private int panelX;
  /**
   * Pixels moved per frame in either direction; on a 240-wide screen it is 60.
   */
  private int slideStep;
  /**
   * Sprite slide: arrowOffset is added to the portrait x and shrinks by arrowStep on each
   * updateSlide until it is exactly 0 (20, 18, ... 0 in ten calls), then it and arrowFrame reset
   * to 0. The offset must stay a multiple of the step, or the zero test never stops it.
   */
  int arrowOffset = 20;
  int arrowStep = 2;
  int arrowFrame = 6;
  
  public StatusPanel(BattleMenu menu)
  {
    this.menu = menu;
    loadImages();
  }
  
  /**
   * Call before the first render, because render only slides panelX in from wherever it already
   * is.
   */
  public void open()
  {
    this.closing = false;
    this.panelX = (-this.menu.panelWidth);
    this.slideStep = (Screen.width / 4);
  }
  
  private void loadImages()
  {
    this.arrowImage = GameUtils.loadImage("/ui/arrow.png");
    this.barBg = GameUtils.loadImage("/ui/UI-kuan5.png");
    this.barFrame = GameUtils.loadImage("/ui/UI-kuan6.png");
    this.barFill = GameUtils.loadImage("/ui/UI-kuan7.png");
    this.barBar = GameUtils.loadImage("/ui/UI-kuan8.png");
    this.attrImage = GameUtils.loadImage("/ui/UI-shuxing.png");
    this.levelImage = GameUtils.loadImage("/ui/UI-strLevel.png");
    this.numImage = GameUtils.loadImage("/ui/UI-num0.png");
    this.moneyImage = GameUtils.loadImage("/ui/iconMoney.png");
  }
  
  /**
   * After this the menu is null, so render, handleInput and updateSlide must not run again.
   */
  public void release()
  {
    this.menu = null;
    this.arrowImage = null;
    this.barBg = null;
    this.barFrame = null;
    this.barFill = null;
    this.barBar = null;
    this.attrImage = null;
    this.levelImage = null;
    this.numImage = null;
    this.moneyImage = null;
  }
  
  public void handleInput()
  {
    if (!this.closing) {
      // A tap in the 50x20 box at the bottom-left of a 176x204 area centred on the screen also
      // closes the panel; on a 240x320 screen that box starts at (32, 242).
      if ((this.input.isKeyDown(-5)) || (this.input.isKeyDown(103)) || (this.input.isKeyDown(-6)) || (this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20)))
      {
        this.closing = true;
      }
      // The matching box on the right edge (x + 126) also closes. The card-cycling branches below
      // hang off this test, so they only run when this close input is absent.
      if ((this.input.isKeyDown(-7)) || (this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)))
      {
        this.closing = true;
      }
      else if ((this.input.isKeyDown(102)) || (this.input.isKeyDown(-3)))
      {
        this.arrowFrame = 6;
        this.arrowOffset = 20;
        this.arrowStep = 2;
        // Wraps around the party: with two members, 0 steps to 1 and 1 steps to 0. The byte cast
        // limits the party to 127 members.
        if (this.menu.selectedCard > 0) {
          this.menu.selectedCard = ((byte)(this.menu.selectedCard - 1));
        } else {
          this.menu.selectedCard = ((byte)(GameState.partyRoles.length - 1));
        }
      }
      else if ((this.input.isKeyDown(104)) || (this.input.isKeyDown(-4)))
      {
        this.arrowFrame = 7;
        this.arrowOffset = -20;
        this.arrowStep = -2;
        if (this.menu.selectedCard < GameState.partyRoles.length - 1) {
          this.menu.selectedCard = ((byte)(this.menu.selectedCard + 1));
        } else {
          this.menu.selectedCard = 0;
        }
      }
    }
    // Cleared on every call, closing included, so presses made during the slide-out are not kept
    // for later.
    this.input.clearInput();
  }
  
  /**
   * Works with render: render only moves panelX up to targetX, so the move past it and off the
   * right edge happens here.
   */
  public void updateSlide()
  {
    if (Math.abs(this.arrowOffset) > 0) {
      this.arrowOffset -= this.arrowStep;
    } else {
      this.arrowOffset = (this.arrowFrame = 0);
    }
    if (this.closing) {
      // Screens 176 wide or less close at once, just as render skips the slide-in there. Otherwise
      // the state only changes once panelX reaches Screen.width.
      if (Screen.width <= 176) {
        this.menu.state = 0;
      } else if (this.panelX < Screen.width) {
        this.panelX += this.slideStep;
      } else {
        this.menu.state = 0;
      }
    }
  }
  
  /**
   * Every part is drawn relative to y4. While panelX is below targetX it advances by slideStep and
   * is clamped: from -176 with step 60 and targetX 8 it goes -116, -56, 4, then 8.
   */
  public void render(Graphics g, int targetX, int y4)
  {
    if (Screen.width <= 176) {
      this.panelX = targetX;
    } else if (this.panelX < targetX) {
      this.panelX += this.slideStep;
      if (this.panelX > targetX) {
        this.panelX = targetX;
      }
    }

    UiOverlay overlay = UiOverlay.getInstance();
    overlay.drawTiledFrame(g, this.panelX - 10, this.menu.panelTop, this.menu.panelWidth, this.menu.panelHeight, this.menu.cornerTopImage, this.menu.cornerBottomImage, this.menu.frameBackImage, this.menu.lineRowImage, this.menu.lineColImage);

    overlay.drawSoftKeyImagesAt(g, this.menu.rectImage, this.panelX - 2, this.menu.rectImage, this.panelX - 8 + this.menu.panelWidth, this.menu.panelTop + this.menu.panelHeight + 2);
    overlay.drawSoftKeyImagesAt(g, this.menu.okButtonImage, this.panelX + 5, this.menu.backButtonImage, this.panelX - 15 + this.menu.panelWidth, this.menu.panelTop + this.menu.panelHeight + 1);

    Sprite d = GameState.partyRoles[this.menu.selectedCard];
    int x = 8;
    int y = 9;
    int w = 43;
    int h = 63;

    g.setColor(9034751);
    g.fillRoundRect(this.panelX + x + 1, y4 + y, w - 1, h, 8, 8);
    g.setColor(732796);
    g.drawRoundRect(this.panelX + x, y4 + y, w, h, 8, 8);
    g.setColor(3312604);
    g.drawRoundRect(this.panelX + x + 2, y4 + y + 2, w - 4, h - 4, 8, 8);
    // Clips to the inside of the portrait box so the sliding sprite is cut at its edges. The clip
    // is reset to the full screen right after, or every later draw would be cut too.
    g.setClip(this.panelX + x + 1, y4 + y + 1, w - 3, h - 3);
    // The sprite is drawn 55 pixels lower (y + 105 instead of y + 50) only when its label matches
    // petNames[0] and gameData.hasSkill is set.
    if (d.label.equals(TextTables.petNames[0]))
    {
      if (this.gameData.hasSkill) {
        d.animator.drawFrame(g, this.arrowFrame, this.panelX + x + 22 + this.arrowOffset, y4 + y + 105, false);
      } else {
        d.animator.drawFrame(g, this.arrowFrame, this.panelX + x + 22 + this.arrowOffset, y4 + y + 50, false);
      }
    }
    else {
      d.animator.drawFrame(g, this.arrowFrame, this.panelX + x + 22 + this.arrowOffset, y4 + y + 50, false);
    }
    advanceAnim(d.animator, this.arrowFrame);
    g.setClip(0, 0, Screen.width, Screen.height);

    // Arrows only show when there is another member to cycle to. getBlinkOffset is added on the
    // left and subtracted on the right, so both arrows shift by the same amount in opposite
    // directions.
    if (GameState.partyRoles.length > 1)
    {
        GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, this.panelX + x - 2 + this.menu.getBlinkOffset(), y4 + y + 26, 24);
        GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 2, this.panelX + x + 2 + 43 - this.menu.getBlinkOffset(), y4 + y + 26, 20);
    }

    // Each card type owns a 37x13 cell of the banner strip, so type 2 is cut from x 74.
    GameUtils.drawImageRegion(g, this.menu.battleNameBanner, this.menu.cardTypeIndex[this.menu.selectedCard] * 37, 0, 37, 13, 0, this.panelX + x + 22, y4 + y + 68, 17);

    // Four value rows follow, each 15 high with a 2-pixel gap, so row k starts at y4 + 5 + 17k.
    // Their labels are 25-wide cells of attrImage at x 0, 25, 50 and 75.
    int attrX = 62;
    int barY = 5;
    int barW = 43;
    int barH = 15;
    int valX = 108;

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + attrX + 1, y4 + barY, barW - 1, barH, 8);
    g.setColor(3312604);
    g.fillRoundRect(this.panelX + valX + 1, y4 + barY, barW - 1, barH, 8, 8);
    g.setColor(732796);
    g.drawRoundRect(this.panelX + valX, y4 + barY, barW, barH, 8, 8);
    GameUtils.drawImageRegion(g, this.attrImage, 0, 0, 25, 13, 0, this.panelX + attrX + (barW >> 1), y4 + barY + (barH >> 1), 3);
    GameUtils.drawNumber(g, this.gameData.calcAttack(d), this.panelX + valX + 5, y4 + barY + 5, this.menu.numberImage, this.menu.digitWidth, this.menu.digitHeight, 20);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + attrX, y4 + barY + 2 + barH, barW, barH, 8);
    g.setColor(3312604);
    g.fillRoundRect(this.panelX + valX + 1, y4 + barY + 2 + barH, barW - 1, barH, 8, 8);
    g.setColor(732796);
    g.drawRoundRect(this.panelX + valX, y4 + barY + 2 + barH, barW, barH, 8, 8);
    GameUtils.drawImageRegion(g, this.attrImage, 25, 0, 25, 13, 0, this.panelX + attrX + (barW >> 1), y4 + barY + 2 + barH + (barH >> 1), 3);
    GameUtils.drawNumber(g, this.gameData.calcDefense(d), this.panelX + valX + 5, y4 + barY + 2 + barH + 5, this.menu.numberImage, this.menu.digitWidth, this.menu.digitHeight, 20);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + attrX, y4 + barY + 4 + 2 * barH, barW, barH, 8);
    g.setColor(3312604);
    g.fillRoundRect(this.panelX + valX + 1, y4 + barY + 4 + 2 * barH, barW - 1, barH, 8, 8);
    g.setColor(732796);
    g.drawRoundRect(this.panelX + valX, y4 + barY + 4 + 2 * barH, barW, barH, 8, 8);
    GameUtils.drawImageRegion(g, this.attrImage, 50, 0, 25, 13, 0, this.panelX + attrX + (barW >> 1), y4 + barY + 4 + 2 * barH + (barH >> 1), 3);
    GameUtils.drawNumber(g, this.gameData.calcCrit(d), this.panelX + valX + 5, y4 + barY + 4 + 2 * barH + 5, this.menu.numberImage, this.menu.digitWidth, this.menu.digitHeight, 20);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + attrX, y4 + barY + 6 + 3 * barH, barW, barH, 8);

    g.setColor(3312604);
    g.fillRoundRect(this.panelX + valX + 1, y4 + barY + 6 + 3 * barH, barW - 1, barH, 8, 8);
    g.setColor(732796);
    g.drawRoundRect(this.panelX + valX, y4 + barY + 6 + 3 * barH, barW, barH, 8, 8);

    GameUtils.drawImageRegion(g, this.attrImage, 75, 0, 25, 13, 0, this.panelX + attrX + (barW >> 1), y4 + barY + 6 + 3 * barH + (barH >> 1), 3);

    GameUtils.drawNumber(g, this.gameData.calcDodge(d), this.panelX + valX + 5, y4 + barY + 6 + 3 * barH + 5, this.menu.numberImage, this.menu.digitWidth, this.menu.digitHeight, 20);

    g.drawImage(this.menu.rectImage, this.panelX + attrX, y4 + barY + 8 + 4 * barH, 0);

    g.drawImage(this.levelImage, this.panelX + attrX + 22, y4 + barY + 8 + 4 * barH + 9, 3);

    g.drawImage(this.menu.rectImage, this.panelX + valX, y4 + barY + 8 + 4 * barH, 0);

    // numImage holds ten digits side by side, so each digit is a tenth of its width.
    GameUtils.drawNumber(g, d.level, this.panelX + valX + 22, y4 + barY + 8 + 4 * barH + 4, this.numImage, this.numImage.getWidth() / 10, this.numImage.getHeight(), 1);

    UiOverlay.getInstance().drawFramedBox(g, this.panelX + 6, y4 + 98, 143, 62);

    int panelIconX = 10;
    int panelBarY = 100;
    int barX = panelIconX + 45 + 2;
    int barXPos = panelBarY;
    int barTrackW = 87;
    int barTrackH = 16;
    // Full fill width of every bar, taken from barBg. The hp, mp and exp rows below sit 20 pixels
    // apart and use attrImage cells at 100, 125 and 150.
    int barFillW = this.barBg.getWidth();

    g.drawImage(this.menu.rectImage, this.panelX + panelIconX, y4 + panelBarY, 0);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + barX, y4 + barXPos, barTrackW, barTrackH, 10);

    GameUtils.drawImageRegion(g, this.attrImage, 100, 0, 25, 13, 0, this.panelX + panelIconX + 22, y4 + panelBarY + 9, 3);

    int fillW;
    // Fill is current over max times full width: 30 of 120 hp with a 60-wide bar gives 15. The
    // equality test skips the division, which also covers a max of 0 with a current of 0.
    if (d.hp == this.gameData.calcMaxHp(d)) {
      fillW = barFillW;
    } else {
      fillW = d.hp * barFillW / this.gameData.calcMaxHp(d);
    }
    g.drawImage(this.barBar, this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1, 0);

    // Clips to the fill width so the full bar image shows only up to that width; barBar is drawn
    // first, unclipped, underneath it.
    g.setClip(this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1, fillW, this.barBg.getHeight());

    g.drawImage(this.barBg, this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1, 0);

    g.setClip(0, 0, Screen.width, Screen.height);

    GameUtils.drawNumber(g, d.hp, this.panelX + barX + (barTrackW >> 1) - 4, y4 + barXPos + 3, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 24);

    // Between current and maximum, a digitWidth-wide cell of numberImage starting at x 60 is drawn
    // at the track centre. The current value is placed 4 pixels left of centre and the maximum 2
    // pixels right.
    GameUtils.drawImageRegion(g, this.menu.numberImage, 60, 0, this.menu.digitWidth, this.menu.digitWidth, 0, this.panelX + barX + (barTrackW >> 1), y4 + barXPos + 3, 17);

    GameUtils.drawNumber(g, this.gameData.calcMaxHp(d), this.panelX + barX + (barTrackW >> 1) + 2, y4 + barXPos + 3, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 20);

    g.drawImage(this.menu.rectImage, this.panelX + panelIconX, y4 + panelBarY + 2 + 18, 0);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + barX, y4 + barXPos + 20, barTrackW, barTrackH, 10);

    GameUtils.drawImageRegion(g, this.attrImage, 125, 0, 25, 13, 0, this.panelX + panelIconX + 22, y4 + panelBarY + 9 + 20, 3);

    int fillW2;
    if (d.mp == this.gameData.calcMaxMp(d)) {
      fillW2 = barFillW;
    } else {
      fillW2 = d.mp * barFillW / this.gameData.calcMaxMp(d);
    }
    // The mp row repeats the hp steps, with barFrame as its fill image, still clipped to barBg's
    // height.
    g.drawImage(this.barBar, this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1 + 20, 0);

    g.setClip(this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1 + 20, fillW2, this.barBg.getHeight());

    g.drawImage(this.barFrame, this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1 + 20, 0);

    g.setClip(0, 0, Screen.width, Screen.height);

    GameUtils.drawNumber(g, d.mp, this.panelX + barX + (barTrackW >> 1) - 4, y4 + barXPos + 3 + 20, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 24);

    GameUtils.drawImageRegion(g, this.menu.numberImage, 60, 0, this.menu.digitWidth, this.menu.digitWidth, 0, this.panelX + barX + (barTrackW >> 1), y4 + barXPos + 3 + 20, 17);

    GameUtils.drawNumber(g, this.gameData.calcMaxMp(d), this.panelX + barX + (barTrackW >> 1) + 2, y4 + barXPos + 3 + 20, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 20);

    g.drawImage(this.menu.rectImage, this.panelX + panelIconX, y4 + panelBarY + 40, 0);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + barX, y4 + barXPos + 40, barTrackW, barTrackH, 10);

    GameUtils.drawImageRegion(g, this.attrImage, 150, 0, 25, 13, 0, this.panelX + panelIconX + 22, y4 + panelBarY + 9 + 40, 3);

    int fillW3;
    // The exp row measures against requiredExp and fills with barFill.
    if (d.exp == d.requiredExp) {
      fillW3 = barFillW;
    } else {
      fillW3 = d.exp * barFillW / d.requiredExp;
    }
    g.drawImage(this.barBar, this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1 + 40, 0);

    g.setClip(this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1 + 40, fillW3, this.barBg.getHeight());

    g.drawImage(this.barFill, this.panelX + barX + 12, y4 + barXPos + (barTrackH >> 1) + 1 + 40, 0);

    g.setClip(0, 0, Screen.width, Screen.height);

    GameUtils.drawNumber(g, d.exp, this.panelX + barX + (barTrackW >> 1) - 4, y4 + barXPos + 3 + 40, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 24);

    GameUtils.drawImageRegion(g, this.menu.numberImage, 60, 0, this.menu.digitWidth, this.menu.digitWidth, 0, this.panelX + barX + (barTrackW >> 1), y4 + barXPos + 3 + 40, 17);

    GameUtils.drawNumber(g, d.requiredExp, this.panelX + barX + (barTrackW >> 1) + 2, y4 + barXPos + 3 + 40, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 20);

    // The gold line: icon at x 46, a 41x10 box beside it, and the amount drawn from the box's
    // centre x.
    int moneyX = 46;
    int moneyY = 165;
    int moneyBoxX = moneyX + 18;
    int moneyBoxY = moneyY;
    int moneyBoxW = 41;
    int moneyBoxH = 10;

    g.drawImage(this.moneyImage, this.panelX + moneyX, y4 + moneyY, 0);

    UiOverlay.getInstance().drawRoundedPanel(g, this.panelX + moneyBoxX, y4 + moneyBoxY + 2, moneyBoxW, moneyBoxH, 6);

    GameUtils.drawNumber(g, this.gameData.gold, this.panelX + moneyBoxX + (moneyBoxW >> 1), y4 + moneyBoxY + 4, this.menu.numberImage, this.menu.digitWidth, this.menu.digitWidth, 1);
  }

  /**
   * Steps the animator once per render, with the same frame type that was just drawn; nothing
   * happens when there is no animator.
   */
  private void advanceAnim(AnimPlayer anim, int type) {
    if (anim != null) anim.nextFrame(type);
  }
}

/*
 * Runs the equipment screen for one party member inside the battle menu. It has two modes: in mode
 * 0 the player moves a hand between five slot positions and cycles through party members, and in
 * mode 1 every equipList item for the chosen slot is moved into pendingItems and shown in a
 * six-column grid. Confirming in mode 1 equips the item, returning any item it replaces to that
 * list. Leaving mode 1 by either path appends all of pendingItems back to gameData.equipList. Each
 * frame, update reads input, updateSelection slides the panel out or refreshes the highlighted
 * item, and paint draws it. open must run before these, because it creates the role animation.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EquipPanel
{
  // 角色装备界面

  private BattleMenu battleInfo;
  private GameState gameData = GameState.getInstance();
  private InputHandler input = InputHandler.getInstance();
  /**
   * The item under the hand in mode 1, taken from pendingItems[itemIndex] by updateSelection, or
   * null when the list is empty. update reads it for the role check and paint reads it for the
   * stat comparison.
   */
  private CardData selected;
  private AnimPlayer animation;
  /**
   * 0 is slot browsing and 1 is the item list; update, updateSelection and paint all switch on
   * this value.
   */
  private byte mode;
  private final byte slotMode = 0;
  private final byte itemMode = 1;
  /**
   * Index into GameState.partyRoles of the role being equipped; kept equal to
   * battleInfo.selectedCard.
   */
  private byte partIndex;
  /**
   * Slot 0..4 under the hand. It indexes both slotPositions and role.effects, and items are
   * matched to it by CardData.slot.
   */
  private byte slot = 2;
  /**
   * Position in pendingItems; the grid row is itemIndex / 6 and the column is itemIndex % 6.
   */
  private int itemIndex;
  /**
   * Holds the chosen slot's items while in mode 1, after they are removed from gameData.equipList;
   * every exit from mode 1 moves them back.
   */
  private Vector pendingItems;
  private int itemCount;
  private Image backImage;
  private Image iconImage;
  private Image handImage;
  private Image cellImage;
  private Image arrowImage;
  private Image arrow2Image;
  private Image buttonImage;
  private Image attrImage;
  /**
   * The info popup is three cellWidth columns wide (120 px) and cellHeight tall.
   */
  private int cellWidth;
  private int cellHeight;
  /**
   * Set by the back key or tap. After that, update ignores other keys and updateSelection slides
   * the panel off to the left.
   */
  private boolean closing;
  /**
   * Panel left edge. It starts at Screen.width and moves toward the paint x by slideStep per
   * frame; for example, a 240-wide screen gives a step of 60, so the panel arrives in four frames.
   */
  private int panelX;
  private int slideStep;
  private int highlightY;
  /**
   * Anchor of each slot relative to the panel. The array index matches the slot number,
   * role.effects and the icon row in partIcon.png.
   */
  private int[][] slotPositions = { { 77, 35 }, { 36, 50 }, { 36, 80 }, { 117, 50 }, { 117, 80 } };
  /**
   * One marquee state for each drawText id 0..3.
   */
  int slotCount = 4;
  int[] textOffsets;
  int[] textPauses;

  /**
   * Loads the images once. open must still be called before the panel is updated or painted.
   */
  public EquipPanel(BattleMenu parent)
  {
    textOffsets = new int[slotCount];
    textPauses = new int[slotCount];
    battleInfo = parent;
    loadImages();
  }

  /**
   * Starts the panel closed to the right of the screen so paint can slide it in.
   */
  public void open()
  {
    closing = false;
    partIndex = battleInfo.selectedCard;
    panelX = Screen.width;
    slideStep = Screen.width / 4;
    animation = new AnimPlayer(GameState.partyRoles[battleInfo.selectedCard].caption, "/battle/");
  }

  private void loadImages()
  {
    pendingItems = new Vector();
    cellWidth = 40;
    // Room for four font lines plus two pixels.
    cellHeight = Screen.fontHeight * 4 + 2;
    // On this path a 40-wide prefilled strip is built once and tiled three times per popup;
    // otherwise the popups use fillRect.
    if (gameData.tiledBackgrounds)
      cellImage = GameUtils.createFilledImage(40, cellHeight, 0, -1627389952);
    iconImage = GameUtils.loadImage("/ui/partIcon.png");
    handImage = GameUtils.loadImage("/ui/hand.png");
    arrow2Image = GameUtils.loadImage("/ui/arrow2.png");
    buttonImage = GameUtils.loadImage("/ui/button_genghuan.png");
    attrImage = GameUtils.loadImage("/ui/UI-shuxing.png");
    arrowImage = GameUtils.loadImage("/ui/arrow.png");
    backImage = GameUtils.loadImage("/ui/UI-equipBack.png");
  }

  /**
   * Drops images and pending items. animation.dispose needs open to have run first, since open
   * creates the animation.
   */
  public void release()
  {
    if (cellImage != null)
    {
      cellImage = null;
      System.gc();
    }
    pendingItems.removeAllElements();
    pendingItems = null;
    battleInfo = null;
    iconImage = null;
    handImage = null;
    arrow2Image = null;
    buttonImage = null;
    animation.dispose();
    animation = null;
    attrImage = null;
    arrowImage = null;
    backImage = null;
  }

  /**
   * Handles one frame of input for the current mode. It ends with clearInput, so each press acts
   * only once.
   */
  public void update()
  {
    switch (mode)
    {
    case 0:
      // Back is key -7 or a tap on the 50x20 area at the bottom right of a 176x204 panel centred
      // on the screen. On a 240x320 screen that area's corner is (158, 244).
      if ((this.input.isKeyDown(-7)) || (this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)))
        closing = true;
      // Once closing, the remaining keys are skipped and control goes straight to clearInput.
      if (closing)
        break;
      // Up wraps from slot 0 to slot 4, and down at 149 wraps from 4 to 0.
      if ((this.input.isKeyDown(-1)) || (this.input.isKeyDown(116)))
      {
        if (slot > 0)
          slot = (byte)(slot - 1);
        else
          slot = 4;
      }
      if ((this.input.isKeyDown(-2)) || (this.input.isKeyDown(98)))
      {
        if (slot < 4)
          slot = (byte)(slot + 1);
        else
          slot = 0;
      }
      // Steps to the previous role, wrapping to the last one, and builds a new animation from that
      // role's caption; the branch at 166 does the same in the other direction.
      if ((this.input.isKeyDown(-3)) || (this.input.isKeyDown(102)))
      {
        if (battleInfo.selectedCard > 0)
          battleInfo.selectedCard = (byte)(battleInfo.selectedCard - 1);
        else
          battleInfo.selectedCard = (byte)(GameState.partyRoles.length - 1);

        partIndex = battleInfo.selectedCard;
        animation = new AnimPlayer(GameState.partyRoles[battleInfo.selectedCard].caption, "/battle/");
      }
      if ((this.input.isKeyDown(-4)) || (this.input.isKeyDown(104)))
      {
        if (battleInfo.selectedCard < GameState.partyRoles.length - 1)
          battleInfo.selectedCard = (byte)(battleInfo.selectedCard + 1);
        else
          battleInfo.selectedCard = 0;

        partIndex = battleInfo.selectedCard;
        animation = new AnimPlayer(GameState.partyRoles[battleInfo.selectedCard].caption, "/battle/");
      }
      // Without a confirm key (-6, -5, 103) or a tap on the bottom-left area, the screen stays in
      // slot mode.
      if ((!this.input.isKeyDown(-6)) && (!this.input.isKeyDown(-5)) && (!this.input.isKeyDown(103)) && (!this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 25, 50, 20)))
        break;
      // Moves each equipList entry of this slot into pendingItems. The i-- keeps the element that
      // shifts into position i from being skipped: with [A2, B2, C1] and slot 2, A is taken, the
      // list becomes [B, C], and index 0 is checked again, so B is taken too.
      for (int i = 0; i < gameData.equipList.size(); i++)
      {
        CardData ed = (CardData)gameData.equipList.elementAt(i);
        if (ed.slot != slot)
          continue;
        pendingItems.addElement(ed);
        gameData.equipList.removeElementAt(i);
        i--;
      }
      itemCount = pendingItems.size();
      mode = 1;
      break;
    case 1:
      // Cancel appends all pending items back to the end of equipList and returns to slot mode.
      // The case carries on this frame with an empty list, so the itemCount guards below do
      // nothing.
      if ((this.input.isKeyDown(-7)) || (this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 25, 50, 20)))
      {
        for (int i = 0; i < pendingItems.size(); i++)
        {
          CardData it = (CardData)pendingItems.elementAt(i);
          gameData.equipList.addElement(it);
        }
        pendingItems.removeAllElements();
        itemIndex = 0;
        mode = 0;
      }
      itemCount = pendingItems.size();

      // Up moves back one row only when there are more than six items and the index is at row 1 or
      // lower; for example, 8 becomes 2 and 3 stays 3.
      if (((this.input.isKeyDown(-1)) || (this.input.isKeyDown(116))) && (itemCount > 0) && (itemCount > 6))
      {
        if (itemIndex > 0)
        {
          if (itemIndex >= 6)
            itemIndex -= 6;
        }
        else
        {
          itemIndex = 0;
        }
      }

      // Down moves one row, or jumps to the last item when no full row is left below. With 10
      // items, index 2 becomes 8 and index 5 becomes 9.
      if (((this.input.isKeyDown(-2)) || (this.input.isKeyDown(98))) && (itemCount > 0))
      {
        if (itemIndex < itemCount - 1)
        {
          if (itemIndex <= itemCount - 1 - 6)
            itemIndex += 6;
          else
            itemIndex = (itemCount - 1);
        }
        else
        {
          itemIndex = (itemCount - 1);
        }
      }

      // Left stops at 0, and right at 244 stops at the last item.
      if (((this.input.isKeyDown(-3)) || (this.input.isKeyDown(102))) && (itemCount > 0))
      {
        if (itemIndex > 0)
        {
          itemIndex -= 1;
        }
        else
        {
          itemIndex = 0;
        }
      }

      if (((this.input.isKeyDown(-4)) || (this.input.isKeyDown(104))) && (itemCount > 0) && (itemIndex < itemCount - 1))
      {
        if (itemIndex < itemCount - 1)
        {
          itemIndex += 1;
        }
        else
        {
          itemIndex = (itemCount - 1);
        }
      }

      if ((!this.input.isKeyDown(-6)) && (!this.input.isKeyDown(-5)) && (!this.input.isKeyDown(103)) && (!this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20)))
        break;
      // With nothing listed, confirm does nothing.
      if (itemCount <= 0)
        break;
      {
        CardData ed = (CardData)pendingItems.elementAt(itemIndex);
        // An exclusiveRole of 0 lets any role equip the item. Otherwise the role's counter must
        // equal exclusiveRole - 1, so for example 2 matches counter 1.
        if ((selected.exclusiveRole == 0) || (GameState.partyRoles[partIndex].counter == selected.exclusiveRole - 1))
        {
          // An item already in that slot goes back to pendingItems through addItem, which adds 1
          // to a same-type stack or appends a card read fresh from the data file.
          if (GameState.partyRoles[partIndex].effects[ed.slot] != null)
          {
            addItem(GameState.partyRoles[partIndex].effects[ed.slot].type, 1, true);
            itemCount = pendingItems.size();
          }
          GameState.partyRoles[partIndex].effects[ed.slot] = ed;
          // Stats are clamped after every equipment change.
          gameData.clampStats(GameState.partyRoles[partIndex]);
          // Equipping uses one unit of the stack. An emptied stack is removed, and the index steps
          // back so it stays within the list.
          ed.count -= 1;
          if (ed.count <= 0)
          {
            pendingItems.removeElementAt(itemIndex);
            itemCount = pendingItems.size();
            if (itemIndex > 0)
              itemIndex -= 1;
          }
          // After equipping, the whole pending list returns to equipList and the screen goes back
          // to slot mode.
          for (int i = 0; i < pendingItems.size(); i++)
          {
            CardData it = (CardData)pendingItems.elementAt(i);
            gameData.equipList.addElement(it);
          }
          pendingItems.removeAllElements();
          itemIndex = 0;
          mode = 0;

          break;
        }
        // On a role mismatch a dialog is shown and the screen stays in item mode.
        UiOverlay.getInstance().showDialog("不能装备给此角色", true);

        break;
      }
    }

    this.input.clearInput();
  }

  /**
   * Runs the per-frame logic that does not depend on input.
   */
  public void updateSelection()
  {
    switch (mode)
    {
    case 0:
      if (closing)
      {
        // On screens wider than 176 the panel slides left until it is fully past -panelWidth, and
        // then the battle menu goes to state 1; narrow screens switch state at once.
        if (Screen.width > 176)
        {
          if (panelX > - battleInfo.panelWidth)
          {
            panelX -= slideStep;
          }
          else
          {
            battleInfo.state = 1;
          }
        }
        else
        {
          battleInfo.state = 1;
        }
      }
      break;
    case 1:
      // Refreshed each frame, so selected follows itemIndex one frame after a key press; it is
      // null on an empty list, and paint then skips the comparison.
      itemCount = pendingItems.size();
      if (itemCount > 0)
        selected = ((CardData)pendingItems.elementAt(itemIndex));
      else
        selected = null;
      break;
    }
  }

  public void paint(Graphics g, int px, int py)
  {
    // While the panel is open, narrow screens snap it to px; wider screens slide it left and clamp
    // it at px.
    if (!closing)
    {
      if (Screen.width <= 176)
      {
        panelX = px;
      }
      else if (panelX > px)
      {
        panelX -= slideStep;
        if (panelX < px)
          panelX = px;
      }
    }

    UiOverlay.getInstance().drawTiledFrame(g, panelX - 10, battleInfo.panelTop, battleInfo.panelWidth, battleInfo.panelHeight, battleInfo.cornerTopImage, battleInfo.cornerBottomImage, battleInfo.frameBackImage, battleInfo.lineRowImage, battleInfo.lineColImage);
    UiOverlay.getInstance().drawSoftKeyImagesAt(g, battleInfo.rectImage, panelX - 2, battleInfo.rectImage, panelX - 6 - 2 + battleInfo.panelWidth, battleInfo.panelTop + battleInfo.panelHeight + 2);

    UiOverlay.getInstance().drawSoftKeyImagesAt(g, buttonImage, panelX + 5, battleInfo.backButtonImage, panelX - 15 + battleInfo.panelWidth, battleInfo.panelTop + battleInfo.panelHeight + 1);

    int boxX2 = 12;
    int boxY2 = 1;
    UiOverlay.getInstance().drawFramedBox(g, panelX + boxX2, py + boxY2, 134, 97);
    // Anchor 24 is RIGHT|TOP, so the image ends at the centre of the 134-wide box (12 + 67). The
    // 63x99 region at 358 starts there with LEFT|TOP and transform 2, which fills the right half.
    g.drawImage(backImage, panelX + boxX2 + 67, py + boxY2, 24);
    GameUtils.drawImageRegion(g, backImage, 0, 0, 63, 99, 2, panelX + boxX2 + 67, py + boxY2, 20);

    // The role-switch arrows appear only when there is more than one role and only in slot mode.
    if ((GameState.partyRoles.length > 1) && (mode == 0))
    {
      g.drawImage(arrowImage, panelX + boxX2 - 5 - battleInfo.getBlinkOffset(), py + boxY2 + 48, 24);
      GameUtils.drawImageRegion(g, arrowImage, 0, 0, 9, 11, 2, panelX + boxX2 + 134 + 5 + battleInfo.getBlinkOffset(), py + boxY2 + 48, 20);
    }

    int boxX3 = 5;
    int boxY3 = 106;
    UiOverlay.getInstance().drawFramedBox(g, panelX + boxX3, py + boxY3, 147, 55);
    // Six 25x13 labels are taken left to right from attrImage, in two columns 76 px apart with
    // rows 17 px apart. The value panels below use the same spacing, since boxH4 + 5 = 17.
    GameUtils.drawImageRegion(g, attrImage, 0, 0, 25, 13, 0, panelX + boxX3 + 12, py + boxY3 + 10, 3);
    GameUtils.drawImageRegion(g, attrImage, 25, 0, 25, 13, 0, panelX + boxX3 + 12, py + boxY3 + 10 + 17, 3);
    GameUtils.drawImageRegion(g, attrImage, 50, 0, 25, 13, 0, panelX + boxX3 + 12, py + boxY3 + 10 + 34, 3);
    GameUtils.drawImageRegion(g, attrImage, 75, 0, 25, 13, 0, panelX + boxX3 + 12 + 76, py + boxY3 + 10, 3);
    GameUtils.drawImageRegion(g, attrImage, 100, 0, 25, 13, 0, panelX + boxX3 + 12 + 76, py + boxY3 + 10 + 17, 3);
    GameUtils.drawImageRegion(g, attrImage, 125, 0, 25, 13, 0, panelX + boxX3 + 12 + 76, py + boxY3 + 10 + 34, 3);

    int boxX4 = 32;
    int boxY4 = 110;
    int boxW4 = 43;
    int boxH4 = 12;
    UiOverlay.getInstance().drawRoundedPanel(g, panelX + boxX4, py + boxY4, boxW4, boxH4, 8);
    UiOverlay.getInstance().drawRoundedPanel(g, panelX + boxX4, py + boxY4 + (boxH4 + 5), boxW4, boxH4, 8);
    UiOverlay.getInstance().drawRoundedPanel(g, panelX + boxX4, py + boxY4 + (boxH4 + 5) * 2, boxW4, boxH4, 8);
    UiOverlay.getInstance().drawRoundedPanel(g, panelX + boxX4 + 76, py + boxY4, boxW4, boxH4, 8);
    UiOverlay.getInstance().drawRoundedPanel(g, panelX + boxX4 + 76, py + boxY4 + (boxH4 + 5), boxW4, boxH4, 8);
    UiOverlay.getInstance().drawRoundedPanel(g, panelX + boxX4 + 76, py + boxY4 + (boxH4 + 5) * 2, boxW4, boxH4, 8);

    Sprite role = GameState.partyRoles[partIndex];
    // Slot mode shows totals: attack, defense and crit on the left, and dodge, max HP and max MP
    // on the right. Item mode shows differences in the same places instead.
    if (mode == 0)
    {
      GameUtils.drawNumber(g, gameData.calcAttack(role), panelX + boxX4 + 5, py + boxY4 + 3, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      GameUtils.drawNumber(g, gameData.calcDefense(role), panelX + boxX4 + 5, py + boxY4 + (boxH4 + 5) + 3, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      GameUtils.drawNumber(g, gameData.calcCrit(role), panelX + boxX4 + 5, py + boxY4 + (boxH4 + 5) * 2 + 3, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      GameUtils.drawNumber(g, gameData.calcDodge(role), panelX + boxX4 + 76 + 5, py + boxY4 + 3, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      GameUtils.drawNumber(g, gameData.calcMaxHp(role), panelX + boxX4 + 76 + 5, py + boxY4 + (boxH4 + 5) + 3, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      GameUtils.drawNumber(g, gameData.calcMaxMp(role), panelX + boxX4 + 76 + 5, py + boxY4 + (boxH4 + 5) * 2 + 3, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
    }

    int i;
    switch (mode)
    {
    case 0:
      // Frame 7 of the role animation is drawn and then advanced.
      animation.drawFrame(g, 7, panelX + 77, py + 97, false);
      animation.nextFrame(7);

      // The role name banner is a 37-wide region chosen by that role's cardTypeIndex.
      GameUtils.drawImageRegion(g, battleInfo.battleNameBanner, battleInfo.cardTypeIndex[battleInfo.selectedCard] * 37, 0, 37, 13, 0, panelX + boxX2 + 66, py, 17);
      for (i = 0; i < slotPositions.length; i++)
      {
        g.setColor(0);
        // Each slot gets a dark rounded backing and the placeholder icon from row i of
        // partIcon.png, which has 16 px rows.
        g.fillRoundRect(panelX + slotPositions[i][0] - 12, py + slotPositions[i][1] - 20, 23, 23, 6, 6);
        g.setColor(10723998);
        g.drawRoundRect(panelX + slotPositions[i][0] - 11, py + slotPositions[i][1] - 19, 20, 20, 4, 4);

        GameUtils.drawImageRegion(g, iconImage, 0, i * 16, 16, 16, 0, panelX + slotPositions[i][0], py + slotPositions[i][1], 33);
      }

      // Equipped items draw over their slot placeholders. battleInfo.padding is both the icon size
      // and the stride in extraImage.
      for (i = 0; i < role.effects.length; i++)
      {
        if (role.effects[i] == null)
          continue;
        GameUtils.drawImageRegion(g, battleInfo.extraImage, role.effects[i].icon * battleInfo.padding, 0, battleInfo.padding, battleInfo.padding, 0, panelX + slotPositions[i][0], py + slotPositions[i][1], 33);
      }

      g.drawImage(handImage, panelX + slotPositions[this.slot][0] + battleInfo.getBlinkOffset(), py + slotPositions[this.slot][1] - 4 - battleInfo.getBlinkOffset(), 24);

      // The detail popup waits until the panel has finished sliding in (panelX == px).
      if ((role.effects[slot] != null) && (panelX == px))
        drawItemInfo(g, panelX + slotPositions[this.slot][0], py + slotPositions[this.slot][1], role.effects[slot]);
      break;
    case 1:
      int beginLine = 0;
      int beginCell = 0;
      int scrollY = 0;

      // The pointer and popup move down one 21 px row for each row, capped at 42 because the grid
      // shows three rows. Index 14 (row 2) and index 20 (row 3) both give 42.
      if (itemIndex / 6 < 2)
        scrollY = itemIndex / 6 * 21;
      else
        scrollY = 42;

      drawItemPanel(g, panelX);

      if (pendingItems.size() > 0)
      {
        // Scrolling begins after row 2: at row 3 beginLine is 1, so rows 1 to 3 are shown and the
        // cursor sits on the third visible row.
        if (itemIndex / 6 > 2)
          beginLine = itemIndex / 6 - 2;
        else
          beginLine = 0;
        // At most 18 cells (three rows of six) are drawn, starting at beginLine * 6.
        for (i = 0; (i < 18) && (i + beginLine * 6 < itemCount); i++)
        {
          CardData it = (CardData)pendingItems.elementAt(i + beginLine * 6);

          GameUtils.drawImageRegion(g, battleInfo.extraImage, it.icon * battleInfo.padding, 0, battleInfo.padding, battleInfo.padding, 0, panelX + 15 + 2 + i % 6 * 21, battleInfo.panelTop + 4 + 28 + 2 + i / 6 * 21, 20);
          int num = it.count;
          // A stack count is drawn only when it is above 1.
          if (num > 1)
          {
            GameUtils.drawNumber(g, num, panelX + battleInfo.padding + 2 + 20 - battleInfo.digitWidth + i % 6 * 21, battleInfo.panelTop + battleInfo.padding + 4 + 30 - battleInfo.digitHeight + i / 6 * 21, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 8);
          }
        }

      }

      if (selected != null)
      {
        // Comparison type codes are 0 for HP, 1 for MP, 2 for attack, 3 for defense, 4 for crit
        // and 5 for dodge, placed to match the slot-mode totals.
        drawCompare(g, panelX + boxX4 + 5, py + boxY4 + 3, selected, role.effects[selected.slot], 2);
        drawCompare(g, panelX + boxX4 + 5, py + boxY4 + (boxH4 + 5) + 3, selected, role.effects[selected.slot], 3);
        drawCompare(g, panelX + boxX4 + 5, py + boxY4 + (boxH4 + 5) * 2 + 3, selected, role.effects[selected.slot], 4);
        drawCompare(g, panelX + boxX4 + 76 + 5, py + boxY4 + 3, selected, role.effects[selected.slot], 5);
        drawCompare(g, panelX + boxX4 + 76 + 5, py + boxY4 + (boxH4 + 5) + 3, selected, role.effects[selected.slot], 0);
        drawCompare(g, panelX + boxX4 + 76 + 5, py + boxY4 + (boxH4 + 5) * 2 + 3, selected, role.effects[selected.slot], 1);
      }

      if (pendingItems.size() > 0)
      {
        drawEquipInfo(g, panelX - 10 + 15 + 10, battleInfo.panelTop + 4 + 12 + 36 + scrollY, (CardData)pendingItems.elementAt(itemIndex));
      }
      // The hand points at the current column; its row offset is the same scrollY the popup uses.
      g.drawImage(handImage, panelX + 4 + 15 + 5 + battleInfo.getBlinkOffset() + itemIndex % 6 * 21, battleInfo.panelTop + 30 + 18 + 2 - 5 - battleInfo.getBlinkOffset() + scrollY, 24);
    }
  }

  /**
   * Draws the 6x3 grid of 21 px cells with divider lines between rows and columns, then the
   * scrollbar for itemCount.
   */
  private void drawItemPanel(Graphics g, int px)
  {
    int offset = 4;

    UiOverlay.getInstance().drawFramedBox(g, px - 10 + 15, battleInfo.panelTop + 18 + offset, battleInfo.panelWidth - 20, battleInfo.panelHeight - 110);

    int cellS = 21;
    int w = cellS * 6;
    int h = cellS * 3;
    g.setColor(0);
    g.fillRoundRect(px + 14, battleInfo.panelTop + 27 + offset, w, h, 6, 6);
    g.setColor(7197183);
    g.drawRoundRect(px + 14, battleInfo.panelTop + 27 + offset, w, h, 6, 6);
    g.setColor(7197183);
    for (int j = 1; j < 3; j++)
      g.drawLine(px + 15, battleInfo.panelTop + offset + 28 + j * cellS, px + 14 + w, battleInfo.panelTop + offset + 28 + j * cellS);

    for (int j = 1; j < 6; j++)
      g.drawLine(px + 15 + j * cellS, battleInfo.panelTop + offset + 28, px + 15 + j * cellS, battleInfo.panelTop + offset + 27 + h);

    drawBar(g, itemCount, 3, 6, px - 24 + battleInfo.panelWidth, battleInfo.panelTop + 43, 40);
  }

  /**
   * Draws the scrollbar. The thumb appears only when total exceeds visibleRow * col. Its height is
   * height divided by the total row count, and its position adds a tenth of the leftover per row.
   * With 40 items, 7 rows and height 40, each step is 5 px, so row 3 starts at y + 15 + 2.
   */
  private void drawBar(Graphics g, int total, int visibleRow, int col, int x, int y, int height)
  {
    // The end caps are 8x8 cuts from scrollbarImage: LEFT|BOTTOM above the track, and flipped with
    // transform 3 below it.
    GameUtils.drawImageRegion(g, battleInfo.scrollbarImage, 0, 0, 8, 8, 0, x - 1, y, 36);

    GameUtils.drawImageRegion(g, battleInfo.scrollbarImage, 0, 0, 8, 8, 3, x, y + height, 20);
    g.setColor(1975076);
    g.fillRect(x, y, 8, height);
    g.setColor(6146028);
    g.drawRect(x, y, 6, height);

    if (total > visibleRow * col)
    {
      int curRow = itemIndex / col;
      int curHeight = height / ((total - 1) / col + 1);
      this.highlightY = y + curRow * curHeight + (curRow + 1) * (height % ((total - 1) / col + 1)) / 10;

      g.setColor(14152959);
      g.fillRect(x + 1, this.highlightY, 5, curHeight);
    }
  }

  /**
   * Shows the popup for an equipped item, keeping the 120-wide box on screen. On screens 240 or
   * wider, a box in the right half is pushed left to fit, for example x 200 on width 240 becomes
   * 119. A box in the left half is placed at 0 when x is under 120, and otherwise at x - 120.
   * Narrower screens snap it to the left or right edge.
   */
  private void drawItemInfo(Graphics g, int x, int y, CardData ed)
  {
    if (Screen.width >= 240)
    {
      if (x >= Screen.centerX)
      {
        if (x + 120 > Screen.width)
          x = (x - (x + 120 - Screen.width) - 1);
      }
      else
        if (120 - x > 0)
          x = 0;
        else
          x -= 120;
    }
    else
    {
      if (x >= Screen.centerX)
        x = (Screen.width - 120 - 1);
      else
        x = 0;
    }

    if (gameData.tiledBackgrounds)
    {
      for (int i = 0; i < 3; i++)
        g.drawImage(cellImage, x + cellWidth * i, y, 0);
    }
    else
    {
      g.setColor(1975332);
      g.fillRect(x, y, cellWidth * 3, cellHeight);
    }

    g.setColor(535608);
    // Two outlines are drawn, the outer one a pixel larger.
    g.drawRoundRect(x, y, cellWidth * 3 + 1, cellHeight + 1, 8, 8);
    g.setColor(10723998);
    g.drawRoundRect(x, y, cellWidth * 3, cellHeight, 8, 8);
    x += 5;
    y += 3;
    int dy = Screen.fontHeight;
    // The name is drawn in its quality colour. Only nonzero stats follow, each taking a line, and
    // the slot name with the description comes last. All stat lines share marquee id 2.
    drawText(g, 0, ed.name, x, y, LevelConfig.colors[ed.quality]);
    if (ed.hp != 0)
    {
      drawText(g, 1, TextTables.statNames[0] + ed.hp, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.mp != 0)
    {
      drawText(g, 2, TextTables.statNames[1] + ed.mp, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.attack != 0)
    {
      drawText(g, 2, TextTables.statNames[2] + ed.attack, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.defense != 0)
    {
      drawText(g, 2, TextTables.statNames[3] + ed.defense, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.crit != 0)
    {
      drawText(g, 2, TextTables.statNames[4] + ed.crit, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.dodge != 0)
    {
      drawText(g, 2, TextTables.statNames[5] + ed.dodge, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    drawText(g, 3, TextTables.equipmentSlots[ed.slot] + "  " + ed.description, x, y + dy, 16776960);
  }

  /**
   * Draws the same text as drawItemInfo, but for a grid item, with the box placed by drawInfoBox.
   * For exclusiveRole 1 to 3 the footer also names petNames[exclusiveRole - 1].
   */
  private void drawEquipInfo(Graphics g, int x, int y, CardData ed)
  {
    int[] vPos = drawInfoBox(g, x, y);
    x = vPos[0];
    y = vPos[1];
    x += 5;
    y += 3;
    int dy = Screen.fontHeight;
    drawText(g, 0, ed.name, x, y, LevelConfig.colors[ed.quality]);
    if (ed.hp != 0)
    {
      drawText(g, 1, TextTables.statNames[0] + ed.hp, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.mp != 0)
    {
      drawText(g, 2, TextTables.statNames[1] + ed.mp, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.attack != 0)
    {
      drawText(g, 2, TextTables.statNames[2] + ed.attack, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.defense != 0)
    {
      drawText(g, 2, TextTables.statNames[3] + ed.defense, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.crit != 0)
    {
      drawText(g, 2, TextTables.statNames[4] + ed.crit, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    if (ed.dodge != 0)
    {
      drawText(g, 2, TextTables.statNames[5] + ed.dodge, x, y + dy, 65280);
      dy += Screen.fontHeight;
    }
    String tmpStr = TextTables.equipmentSlots[ed.slot];
    switch (ed.exclusiveRole)
    {
    case 1:
      tmpStr = TextTables.equipmentSlots[ed.slot] + "(" + TextTables.petNames[0] + "专属)";
      break;
    case 2:
      tmpStr = TextTables.equipmentSlots[ed.slot] + "(" + TextTables.petNames[1] + "专属)";
      break;
    case 3:
      tmpStr = TextTables.equipmentSlots[ed.slot] + "(" + TextTables.petNames[2] + "专属)";
      break;
    }
    drawText(g, 3, tmpStr + "  " + ed.description, x, y + dy, 16776960);
  }

  /**
   * Places and draws the popup frame and returns its origin. On screens 240 or wider it lines up
   * with the cell's column, and for columns 3 to 5 it reaches to the left: column 4 gives x - 120
   * + 21 + 84 = x - 15. Screens 300 or taller always put it above the cell, screens from 240 to
   * 299 do so only past row 1, and otherwise it stays below.
   */
  private int[] drawInfoBox(Graphics g, int x, int y)
  {
    if (Screen.width >= 240)
    {
      if (itemIndex % 6 > 2)
        x = x - cellWidth * 3 + 21;
      x += itemIndex % 6 * 21;
    }

    if (Screen.height >= 300)
      y = y - cellHeight - 21;
    else if ((Screen.height >= 240) && (Screen.height < 300) && (itemIndex / 6 > 1))
      y = y - cellHeight - 21;

    if (gameData.tiledBackgrounds)
    {
      for (int i = 0; i < 3; i++)
        g.drawImage(cellImage, x + cellWidth * i, y, 0);
    }
    else
    {
      g.setColor(1975332);
      g.fillRect(x, y, cellWidth * 3, cellHeight);
    }

    g.setColor(535608);
    g.drawRoundRect(x, y, cellWidth * 3 + 1, cellHeight + 1, 8, 8);
    g.setColor(10723998);
    g.drawRoundRect(x, y, cellWidth * 3, cellHeight, 8, 8);
    return new int[] { x, y };
  }

  /**
   * With no old card, it shows the new value with the up arrow if it is nonzero. Otherwise it
   * shows the difference: the up arrow (left 7 px of arrow2Image) when the new card is higher, the
   * down arrow (the next 7 px) when it is lower, and nothing when they are equal. New attack 12
   * against old 9 shows up 3.
   */
  private void drawCompare(Graphics g, int x, int y, CardData newCard, CardData oldCard, int type)
  {
    int n1 = 0;
    int n2 = 0;
    int w = 7;
    int h = 9;
    if (oldCard == null)
    {
      switch (type)
      {
      case 0:
        n1 = newCard.hp;
        break;
      case 1:
        n1 = newCard.mp;
        break;
      case 2:
        n1 = newCard.attack;
        break;
      case 3:
        n1 = newCard.defense;
        break;
      case 4:
        n1 = newCard.crit;
        break;
      case 5:
        n1 = newCard.dodge;
      }
      if (n1 != 0)
      {
        GameUtils.drawImageRegion(g, arrow2Image, 0, 0, w, h, 0, x - 2, y - 2, 20);
        GameUtils.drawNumber(g, n1, x + w - 1, y, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      }
    }
    else
    {
      switch (type)
      {
      case 0:
        n1 = newCard.hp;
        n2 = oldCard.hp;
        break;
      case 1:
        n1 = newCard.mp;
        n2 = oldCard.mp;
        break;
      case 2:
        n1 = newCard.attack;
        n2 = oldCard.attack;
        break;
      case 3:
        n1 = newCard.defense;
        n2 = oldCard.defense;
        break;
      case 4:
        n1 = newCard.crit;
        n2 = oldCard.crit;
        break;
      case 5:
        n1 = newCard.dodge;
        n2 = oldCard.dodge;
      }
      if (n1 > n2)
      {
        GameUtils.drawImageRegion(g, arrow2Image, 0, 0, w, h, 0, x - 2, y - 2, 20);
        GameUtils.drawNumber(g, n1 - n2, x + w - 1, y, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      }
      else if (n1 < n2)
      {
        GameUtils.drawImageRegion(g, arrow2Image, w, 0, w, h, 0, x - 2, y - 1, 20);
        GameUtils.drawNumber(g, n2 - n1, x + w - 1, y, battleInfo.numberImage, battleInfo.digitWidth, battleInfo.digitHeight, 20);
      }
    }
  }

  /**
   * Text wider than 119 px becomes a marquee clipped to 109 px. It holds still for 16 calls, then
   * moves 3 px left per call until it is past -textW, restarts from maxW, and resets the clip to
   * the full screen. The state is kept per id and is not reset when the item changes.
   */
  private void drawText(Graphics g, int id, String text, int x, int y, int color)
  {
    if (text == null)
      return;
    int textW = Screen.smallFont.stringWidth(text);
    int maxW = cellWidth * 3 - 1;
    g.setColor(color);
    if (textW > maxW)
    {
      g.setClip(x, y, maxW - 10, cellHeight);
      if (textPauses[id] > 15)
      {
        g.drawString(text, x + textOffsets[id], y, 0);
        if (textOffsets[id] > -textW)
          textOffsets[id] -= 3;
        else
          textOffsets[id] = maxW;
      }
      else
      {
        g.drawString(text, x, y, 0);
        textPauses[id] += 1;
      }
      g.setClip(0, 0, Screen.width, Screen.height);
    }
    else
    {
      g.drawString(text, x, y, 0);
    }
  }

  // 从数据文件读取物品; addToList 时合并到待选列表中已有的同类物品
  public CardData addItem(int type, int count, boolean addToList)
  {
    // Each call opens the data file again and parses the record for this type.
    DataFile reader = new DataFile("/data/data03.dat");
    CardData card = new CardData();
    card.readFrom(reader.parseRecord(type));
    card.type = type;
    int reachedEnd = 0;
    if (addToList)
    {
      // With an empty list the card is appended with the given count.
      if (pendingItems.size() <= 0)
      {
        card.count = count;
        pendingItems.addElement(card);
        return card;
      }
      // A match adds count to the existing stack and returns the newly read card, not the stack.
      // When the last element is reached without a match, the card is appended.
      for (int i = 0; i < pendingItems.size(); i++)
      {
        if (((CardData)pendingItems.elementAt(i)).type == card.type)
        {
          ((CardData)pendingItems.elementAt(i)).count += count;
          return card;
        }
        if (i == pendingItems.size() - 1)
        {
          reachedEnd = 1;
          break;
        }
      }
      if (reachedEnd != 0)
      {
        card.count = count;
        pendingItems.addElement(card);
        return card;
      }
    }
    // When addToList is false, the card comes back without count being applied.
    System.gc();
    return card;
  }
}

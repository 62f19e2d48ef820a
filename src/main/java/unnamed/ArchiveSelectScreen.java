/*
 * Runs a save/load slot picker over a centered 176x204 panel. open sets the mode and slot count: 0
 * writes a slot, 1 reads one, and 3 is the overwrite question reached from 0. Each frame, update
 * turns keys and isInRect hits into a selection, a close, or a pending request, and tick then
 * carries that request out through GameState. A save commits on the second tick after the request,
 * and render shows a busy box while savePending is set; a load runs on the first tick. Callers
 * poll isOpen to learn when the picker was dismissed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ArchiveSelectScreen
{
  byte mode;
  private final byte stateSlotSelect = 0;
  private final byte stateConfirm = 1;
  private final byte stateOverwrite = 3;
  private boolean savePending;
  private boolean loadPending;
  private int slotCount;
  private boolean open;
  private byte selectedSlot;
  private InputHandler input;
  private int waitFrames;

  public ArchiveSelectScreen() {
    this.input = InputHandler.getInstance();
  }

  public void open(byte mode, int slotCount, boolean open) {
    this.mode = mode;
    this.selectedSlot = 0;
    this.slotCount = slotCount;
    this.open = open;

    GameState.getInstance().loadRecordSlot();
  }

  public void update()
  {
    switch (this.mode) {
    case 0:
    case 1:
      // The panel origin is ((width-176)/2, (height-204)/2), and row i is 160x52 starting at
      // (origin.x+5, origin.y+15+52*i). On a 240x320 screen, row 1 spans x 37..197 and y 125..177.
      // Only rows 0..2 are tested here, whatever slotCount is.
      if (this.input.isInRect((Screen.width - 176) / 2 + 5, (Screen.height - 204) / 2 + 15 + 0, 160, 52)) {
        this.selectedSlot = 0;
      } else if (this.input.isInRect((Screen.width - 176) / 2 + 5, (Screen.height - 204) / 2 + 15 + 52, 160, 52)) {
        this.selectedSlot = 1;
      }
      else if (this.input.isInRect((Screen.width - 176) / 2 + 5, (Screen.height - 204) / 2 + 15 + 104, 160, 52)) {
        this.selectedSlot = 2;
      }break;
    default:
      break;
    }
    switch (this.mode) {
    case 0:
      // Key -7 or the 50x20 area at the panel's bottom-right corner closes the picker and resets
      // the selection to 0.
      if (this.input.isKeyDown(-7) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
        this.open = false;
        this.selectedSlot = 0;
      }
      else if ((this.input.isKeyDown(-1)) || (this.input.isKeyDown(116))) {
        if (this.selectedSlot > 0)
          this.selectedSlot = (byte)(this.selectedSlot - 1);
      }
      else if ((this.input.isKeyDown(-2)) || (this.input.isKeyDown(98))) {
        if (this.selectedSlot < this.slotCount - 1)
          this.selectedSlot = (byte)(this.selectedSlot + 1);
      }
      else if ((this.input.isKeyDown(-5)) || (this.input.isKeyDown(103)) || (this.input.isKeyDown(-6)) || (this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20))
        || (this.input.isInRect((Screen.width - 176) / 2 + 5, (Screen.height - 204) / 2 + 15 + this.selectedSlot * 52, 160, 52))) {
        if (GameState.getInstance().savedFlags[this.selectedSlot] == 1)
          this.mode = 3;
        else {
          this.savePending = true;
        }
      }break;
    case 1:
      if (this.input.isKeyDown(-7) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
        this.open = false;
        this.selectedSlot = 0;
      }
      else if ((this.input.isKeyDown(-1)) || (this.input.isKeyDown(116))) {
        if (this.selectedSlot > 0)
          this.selectedSlot = (byte)(this.selectedSlot - 1);
      }
      else if ((this.input.isKeyDown(-2)) || (this.input.isKeyDown(98))) {
        if (this.selectedSlot < this.slotCount - 1)
          this.selectedSlot = (byte)(this.selectedSlot + 1);
      }
      else if ((this.input.isKeyDown(-5)) || (this.input.isKeyDown(103)) || (this.input.isKeyDown(-6)) || (this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20))
        || (this.input.isInRect((Screen.width - 176) / 2 + 5, (Screen.height - 204) / 2 + 15 + this.selectedSlot * 52, 160, 52))) {
        // Only an occupied slot starts a load; confirming an empty slot just closes the picker.
        if (GameState.getInstance().savedFlags[this.selectedSlot] == 1)
          this.loadPending = true;
        else {
          this.open = false;
          this.selectedSlot = 0;
        }
      }break;
    // Here confirm reacts only to keys and the bottom-left area, not to row rectangles, and cancel
    // returns to mode 0 without closing.
    case 3:
      if (this.input.isKeyDown(-7) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20))
        this.mode = 0;
      if ((this.input.isKeyDown(-5)) || (this.input.isKeyDown(103)) || (this.input.isKeyDown(-6)) || (this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20))) {
        this.savePending = true;
      }break;
    }
    this.input.clearInput();
  }

  public boolean isOpen() {
    return this.open;
  }

  /**
   * With waitFrames at 0, the first tick of a pending save only raises it to 1. The next tick
   * commits and resets it, so savePending, and the busy box drawn for it, lasts at least one tick.
   */
  public void tick() {
    switch (this.mode) {
    case 0:
      if (this.savePending) {
        if (this.waitFrames < 1) {
          this.waitFrames++;
        } else {
          this.savePending = false;
          this.waitFrames = 0;
          commitSlot();
        }
      }
      break;

    case 1:
      if (this.loadPending) {
        this.loadPending = false;
        // The camera of any current map session is released before loadGame reads the chosen slot.
        GameState.getInstance().newGame = true;
        if (GameState.getInstance().mapSession != null)
          GameState.getInstance().mapSession.camera.release();
        GameState.getInstance().loadGame(this.selectedSlot);
        GameState.getInstance().loadActiveFlag();
        GameState.getInstance().setCursorStyle((byte)4);

        UiOverlay.getInstance().clearBroadcast();
      }

      break;
    case 3:
      if (this.savePending) {
        if (this.waitFrames < 1) {
          this.waitFrames++;
        } else {
          this.savePending = false;
          this.waitFrames = 0;
          commitSlot();
          this.mode = 0;
        }
      }break;
    }
  }

  /**
   * Draws slotCount rows, using the argument rather than the field. Row i's box top is
   * y_offset+10+54*i (48 high plus a 6px gap), so row 2 starts at y_offset+118. The selected row
   * gets a rounded outline one pixel up and left, plus green text. Anchor 17 is HCENTER|TOP, so
   * text centers on the screen's middle column.
   */
  public void render(Graphics g, int slotCount, int x_offset, int y_offset) { int xpos = x_offset - 5;
    int boxWidth = 155;
    int boxHeight = 48;
    int padding = 5;
    int spacing = 10;
    int textPadding = 6;

    for (int i = 0; i < slotCount; i++) {
      UiOverlay.getInstance().drawFramedBox(g, xpos + padding + 1, y_offset + spacing + i * (boxHeight + 6) + 1, boxWidth, boxHeight);
      if (i == this.selectedSlot) {
        g.setColor(5921370);
        g.drawRoundRect(xpos + padding, y_offset + spacing + i * (boxHeight + 6), boxWidth + 1, boxHeight + 1, 4, 4);
        g.setColor(0, 255, 0);
      } else {
        g.setColor(255, 255, 255);
      }

      if (GameState.getInstance().rmsReading) {
        if (GameState.getInstance().savedFlags[i] == 1) {
          String saveName = GameState.getInstance().savedNames[i];

          // Values are concatenated as stored, with no padding added here: month 3, day 7 and time
          // 9, 5, 2 give 3/7 9:5:2.
          String saveMeta = GameState.getInstance().savedMonths[i] + "/" + GameState.getInstance().savedDays[i] + " " + GameState.getInstance().savedHours[i] + ":" + GameState.getInstance().savedMinutes[i] + ":" + GameState.getInstance().savedSeconds[i];

          g.drawString(saveName, Screen.width >> 1, y_offset + spacing + textPadding + i * (boxHeight + 6) + Screen.frameCounter, 17);

          g.drawString(saveMeta, Screen.width >> 1, y_offset + spacing + textPadding + i * (boxHeight + 6) + Screen.fontHeight + Screen.frameCounter, 17);
        } else {
          g.drawString(new StringBuffer().append("存档").append(i + 1).append(":空").toString(), Screen.width >> 1, y_offset + spacing + 10 + i * (boxHeight + 6) + Screen.frameCounter, 17);
        }
      }
      else
        g.drawString(new StringBuffer().append("存档").append(i + 1).append(":空").toString(), Screen.width >> 1, y_offset + spacing + 10 + i * (boxHeight + 6) + Screen.frameCounter, 17);
    }

    // The busy box takes priority over the overwrite dialog. Its width is the text width plus 60,
    // and since minus binds tighter than the shift, the x is (width - boxW)/2: width 240 with boxW
    // 140 gives x 50.
    if (this.savePending) {
      String msg = "存档中请稍后...";
      int boxW = Screen.smallFont.stringWidth(msg) + 60;

      g.setFont(Screen.smallFont);
      g.setColor(255, 255, 225);
      g.fillRect(Screen.width - boxW >> 1, Screen.centerY - (Screen.fontHeight >> 1) - 5, boxW, Screen.fontHeight + 10);
      g.setColor(74, 121, 9);
      g.drawRect(Screen.width - boxW >> 1, Screen.centerY - (Screen.fontHeight >> 1) - 5, boxW, Screen.fontHeight + 10);
      g.setColor(255, 102, 9);

      g.drawString(msg, Screen.centerX, Screen.centerY + 1 - (Screen.fontHeight >> 1), 17);
    }
    else if (this.mode == 3) {
      renderOverwriteDialog(g);
    }
  }

  private void renderOverwriteDialog(Graphics g)
  {
    int boxWidth = 136;
    int boxHeight = 104;
    // As above, the shift halves the difference: on a 240x320 screen the 136x104 box starts at
    // (52, 108), 20 and 50 px inside the panel.
    int xpos = (Screen.width - 176 >> 1) + 20;
    int ypos = (Screen.height - 204 >> 1) + 50;

    UiOverlay.getInstance().drawFramedBox(g, xpos, ypos, boxWidth, boxHeight);
    g.setColor(255, 0, 0);
    g.drawString("是否覆盖当", Screen.centerX, Screen.centerY - Screen.fontHeight, 17);
    g.drawString("前记录?", Screen.centerX, Screen.centerY, 17);
  }

  /**
   * Writes the slot through saveRecordSlot and saveGame, then repeats the loadRecordSlot call that
   * open makes.
   */
  private void commitSlot() {
    GameState.getInstance().saveRecordSlot(this.selectedSlot);
    GameState.getInstance().saveGame(this.selectedSlot);
    GameState.getInstance().loadRecordSlot();
    UiOverlay.getInstance().clearBroadcast();
  }
}

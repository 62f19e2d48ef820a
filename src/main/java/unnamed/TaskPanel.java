/*
 * Lists the titles from GameState.taskList in a scrolling window and, on confirm, wraps the chosen
 * task's text into lines to scroll with up and down. open must run first, because it builds the
 * title array and the sliding and row sizes. update reads keys and sets finished, animate then
 * slides the panel off to the right and returns the owning BattleMenu to state -1, and paint
 * slides the panel in from the left and draws the list or text with a scrollbar. Frame, button and
 * scrollbar images come from the owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** Quest log sub-panel: a task list and, once a task is chosen, its text. */
public class TaskPanel {
    private BattleMenu owner;
    private InputHandler input = InputHandler.getInstance();
    /**
     * 0 shows the title list and 1 the selected task's text.
     */
    private int state;
    private final int modeList = 0;
    private final int modeText = 1;
    /**
     * Index into taskTitles, moved one step per key and clamped at both ends.
     */
    private int selectedIndex;
    /**
     * Row within the visible window that is highlighted, from 0 to visibleRows - 1.
     */
    private int visibleSelection;
    /**
     * Number of wrapped text lines scrolled off the top in text mode.
     */
    private int textScroll;
    private boolean finished;
    private int panelX;
    private int slideSpeed;
    /**
     * Six rows normally, five on screens at least 360 wide, where rows are taller.
     */
    private int visibleRows = 6;
    private int lineHeight;
    /**
     * Text lines that fit in the text area. Example: panel height 146 and a 16-pixel font give
     * (146 - 10) / 16 = 8.
     */
    private int maxRows;
    private String[] taskTitles;
    private String[] taskLines;
    /**
     * Sideways scroll in pixels of the highlighted title; reset to 0 whenever the selection moves.
     */
    private int textClipOffset;
    /**
     * Title index drawn in the top row.
     */
    private int firstVisible;
    private int panelWidth = 140;
    private int panelHeight = 146;
    private int scrollThumbY;
    private int textThumbY;

    public TaskPanel(BattleMenu menu) {
        this.owner = menu;
    }

    public void open() {
        this.finished = false;
        // Starts one owner panel width left of the screen edge; paint slides it right by a quarter
        // of the screen width per call.
        this.panelX = -this.owner.panelWidth;
        this.slideSpeed = Screen.width / 4;
        this.lineHeight = Screen.fontHeight;
        this.maxRows = (this.panelHeight - 10) / this.lineHeight;
        this.taskTitles = new String[GameState.getInstance().taskList.size()];
        for(int i = 0; i < GameState.getInstance().taskList.size(); ++i) {
            this.taskTitles[i] = ((PairData)GameState.getInstance().taskList.elementAt(i)).label;
        }
        if(Screen.width >= 360) {
            this.visibleRows = 5;
        }
    }

    public void release() {
        this.owner = null;
        this.taskTitles = null;
    }

    public void update() {
        if(!this.finished) {
            switch(this.state) {
                case 0:
                    // Back is the -7 key or a tap on the 50 by 20 area at the bottom right of the
                    // centred 176 by 204 box. Example: a 240 by 320 screen gives x 158, y 242.
                    if(this.input.isKeyDown(-7) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
                        this.finished = true;
                        break;
                    }
                    // Up is -1 or 116 and is handled in the else branch below; down is -2 or 98.
                    if(!this.input.isKeyDown(-1) && !this.input.isKeyDown(116)) {
                        if(this.input.isKeyDown(-2) || this.input.isKeyDown(98)) {
                            if(this.selectedIndex < this.taskTitles.length - 1) {
                                ++this.selectedIndex;
                            } else {
                                this.selectedIndex = this.taskTitles.length - 1;
                            }
                            this.textClipOffset = 0;
                            // The window moves down only once the selection is past the last
                            // visible row and titles remain below it.
                            if(this.selectedIndex > this.visibleRows - 1 && this.firstVisible < this.taskTitles.length - this.visibleRows) {
                                ++this.firstVisible;
                            }
                            // With fewer titles than rows, the highlight stops at the last title.
                            int lastRow = this.visibleRows - 1;
                            if(this.taskTitles.length < this.visibleRows) {
                                lastRow = this.taskTitles.length - 1;
                            }
                            if(this.selectedIndex <= this.visibleRows - 1) {
                                if(this.visibleSelection < lastRow) {
                                    ++this.visibleSelection;
                                } else {
                                    this.visibleSelection = lastRow;
                                }
                            }
                        } else if((this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isKeyDown(-6) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) && this.taskTitles.length > 0) {
                            this.state = 1;
                            this.taskLines = GameUtils.splitAndWrap(((PairData)GameState.getInstance().taskList.elementAt(this.selectedIndex)).value, "\r\n", this.panelWidth - 10);
                        }
                    } else {
                        if(this.selectedIndex > 0) {
                            --this.selectedIndex;
                        } else {
                            this.selectedIndex = 0;
                        }
                        this.textClipOffset = 0;
                        if(this.selectedIndex >= this.visibleRows - 1) {
                            --this.firstVisible;
                        }
                        if(this.selectedIndex < this.visibleRows - 1) {
                            if(this.visibleSelection > 0) {
                                --this.visibleSelection;
                            } else {
                                this.visibleSelection = 0;
                            }
                        }
                    }
                    break;
                case 1:
                    // In text mode, back, confirm or a tap on either soft-key area returns to the
                    // list and resets the text and thumb positions.
                    if(this.input.isKeyDown(-7) || this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isKeyDown(-6) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
                        this.state = 0;
                        this.textScroll = 0;
                        this.textThumbY = 0;
                        break;
                    }
                    if(!this.input.isKeyDown(-1) && !this.input.isKeyDown(116)) {
                        // Scrolls down only if the text is longer than the area and stops at
                        // length - maxRows. Example: 12 lines with maxRows 8 allow textScroll 0 to
                        // 4.
                        if((this.input.isKeyDown(-2) || this.input.isKeyDown(98)) && this.taskLines.length > (this.panelHeight - 10) / this.lineHeight && this.textScroll < this.taskLines.length - this.maxRows) {
                            ++this.textScroll;
                        }
                    } else if(this.taskLines.length > (this.panelHeight - 10) / this.lineHeight && this.textScroll > 0) {
                        --this.textScroll;
                    }
                    break;
            }
        }
        // Input is cleared on every call, even after the panel has finished.
        this.input.clearInput();
    }

    public void animate() {
        if(this.finished) {
            // Screens at most 176 wide skip the slide and return to the strip at once.
            if(Screen.width <= 176) {
                this.owner.state = -1;
            } else if(this.panelX < Screen.width) {
                this.panelX += this.slideSpeed;
            } else {
                this.owner.state = -1;
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        int rowHeight;
        int rowStride;
        int listX;
        int listY;
        int rowWidth;
        if(Screen.width <= 176) {
            // x is the rest position the owner passes in; narrow screens snap to it, others slide
            // in and clamp at it.
            this.panelX = x;
        } else if(this.panelX < x) {
            this.panelX += this.slideSpeed;
            if(this.panelX > x) {
                this.panelX = x;
            }
        }
        // The frame is drawn 10 pixels left of panelX, so at rest it lines up with the owner's
        // panelX (the owner passes panelX + 10).
        UiOverlay.getInstance().drawTiledFrame(g, this.panelX - 10, this.owner.panelTop, this.owner.panelWidth, this.owner.panelHeight, this.owner.cornerTopImage, this.owner.cornerBottomImage, this.owner.frameBackImage, this.owner.lineRowImage, this.owner.lineColImage);
        UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.owner.rectImage, this.panelX - 2, this.owner.rectImage, this.panelX - 8 + this.owner.panelWidth, this.owner.panelTop + this.owner.panelHeight + 2);
        UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.owner.okButtonImage, this.panelX + 5, this.owner.backButtonImage, this.panelX - 15 + this.owner.panelWidth, this.owner.panelTop + this.owner.panelHeight + 1);
        // Rows are 20 pixels high with a 3-pixel gap, or 25 high on screens at least 360 wide.
        rowHeight = 20;
        rowStride = rowHeight + 3;
        listX = this.panelX + 10;
        listY = this.owner.panelTop + 30;
        rowWidth = 130;
        if(Screen.width >= 360) {
            rowHeight = 25;
            rowStride = rowHeight + 3;
        }
        UiOverlay.getInstance().drawFramedBox(g, listX - 5, listY - 5, this.panelWidth, this.panelHeight);
        switch(this.state) {
            case 0:
                // Every visible row gets its background, even when there are fewer titles than
                // rows.
                for(int row = 0; row < this.visibleRows; ++row) {
                    UiOverlay.getInstance().drawRoundedPanel(g, listX, listY + row * rowStride, rowWidth, rowHeight, 6);
                    g.setColor(5921370);
                    g.fillRoundRect(listX + 1, listY + 1 + row * rowStride, rowWidth - 1, rowHeight - 1, 3, 3);
                }
                if(this.taskTitles.length > 0) {
                    int row = 0;
                    int index = this.firstVisible;
                    while(index < this.firstVisible + this.visibleRows && index < this.taskTitles.length) {
                        if(this.visibleSelection == row) {
                            g.setColor(0, 255, 0);
                            // Scroll the selected title sideways when it is wider than the row
                            if(Screen.smallFont.stringWidth(this.taskTitles[index]) > rowWidth - 6) {
                                // The offset grows one pixel per paint until the whole title has
                                // passed, then restarts at -rowWidth so the text comes back in
                                // from the right.
                                if(this.textClipOffset < Screen.smallFont.stringWidth(this.taskTitles[index])) {
                                    ++this.textClipOffset;
                                } else {
                                    this.textClipOffset = -rowWidth;
                                }
                            }
                            // Drawing is clipped to the row so long titles are cut, then the clip
                            // is reset to the full screen.
                            g.setClip(listX + 4, listY + (rowHeight - Screen.fontHeight >> 1) + row * rowStride, rowWidth - 6, rowHeight);
                            g.drawString(this.taskTitles[index], listX + 4 - this.textClipOffset, listY + 1 + (rowHeight - Screen.fontHeight >> 1) + row * rowStride, 0);
                            g.setClip(0, 0, Screen.width, Screen.height);
                        } else {
                            g.setColor(255, 255, 255);
                            g.setClip(listX + 4, listY + (rowHeight - Screen.fontHeight >> 1) + row * rowStride, rowWidth - 6, rowHeight);
                            g.drawString(this.taskTitles[index], listX + 4, listY + 1 + (rowHeight - Screen.fontHeight >> 1) + row * rowStride, 0);
                            g.setClip(0, 0, Screen.width, Screen.height);
                        }
                        ++row;
                        ++index;
                    }
                } else {
                    g.setColor(255, 255, 255);
                    // Placeholder text is drawn in the first row when the task list is empty.
                    g.drawString("\u6682\u65e0\u4efb\u52a1", listX + 4, listY + 1 + (rowHeight - Screen.fontHeight >> 1) + 0 * rowStride, 0);
                }
                this.drawTaskScrollBar(g, this.taskTitles.length, listX + rowWidth + 8, listY + 10, 116);
                break;
            case 1:
                // Text is clipped to the panel, and each line moves up by textScroll line heights.
                g.setClip(listX, listY, this.panelWidth - 10, this.panelHeight - 10);
                g.setColor(255, 255, 255);
                for(int line = 0; line < this.taskLines.length; ++line) {
                    g.drawString(this.taskLines[line], listX, listY + line * this.lineHeight - this.textScroll * this.lineHeight, 0);
                }
                g.setClip(0, 0, Screen.width, Screen.height);
                this.drawMessageScrollBar(g, this.taskLines.length, listX + rowWidth + 8, listY + 10, 116);
        }
    }

    /**
     * The thumb is drawn only when there are more titles than rows; its height is height / total,
     * and the remainder is spread over the positions. Example: height 116 and 10 titles give thumb
     * 11 and remainder 6, so index 9 sits at 99 + 6 = 105 and ends at 116.
     */
    private void drawTaskScrollBar(Graphics g, int total, int x, int y, int height) {
        GameUtils.drawImageRegion(g, this.owner.scrollbarImage, 0, 0, 8, 8, 0, x - 1, y, 36);
        GameUtils.drawImageRegion(g, this.owner.scrollbarImage, 0, 0, 8, 8, 3, x, y + height, 20);
        g.setColor(1975076);
        g.fillRect(x, y, 8, height);
        g.setColor(6146028);
        g.drawRect(x, y, 6, height);
        if(total > this.visibleRows) {
            int thumbHeight = height / total;
            int remainder = height % total;
            int extra = (this.selectedIndex + 1) * remainder / total;
            this.scrollThumbY = y + this.selectedIndex * thumbHeight + extra;
            g.setColor(14152959);
            g.fillRect(x + 1, this.scrollThumbY, 5, thumbHeight);
        }
    }

    /**
     * There are total - maxRows + 1 scroll positions. Example: 12 lines and maxRows 8 give 5
     * positions and thumb 23 with remainder 1, so textScroll 4 sits at 92 + 1 = 93 and ends at
     * 116.
     */
    private void drawMessageScrollBar(Graphics g, int total, int x, int y, int height) {
        GameUtils.drawImageRegion(g, this.owner.scrollbarImage, 0, 0, 8, 8, 0, x - 1, y, 36);
        GameUtils.drawImageRegion(g, this.owner.scrollbarImage, 0, 0, 8, 8, 3, x, y + height, 20);
        g.setColor(1975076);
        g.fillRect(x, y, 8, height);
        g.setColor(6146028);
        g.drawRect(x, y, 6, height);
        if(total > this.maxRows) {
            int thumbHeight = height / (total - this.maxRows + 1);
            int remainder = height % (total - this.maxRows + 1);
            int extra = (this.textScroll + 1) * remainder / (total - this.maxRows + 1);
            this.textThumbY = y + this.textScroll * thumbHeight + extra;
            g.setColor(14152959);
            g.fillRect(x + 1, this.textThumbY, 5, thumbHeight);
        }
    }
}

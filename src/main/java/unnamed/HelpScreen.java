/*
 * Runs an in-game pause panel that slides in, lists up to five actions, and swaps in a sub-view
 * when one is chosen: save/load slots, the settings dialog, a scrolling help text, or a prompt to
 * go back to the title. The constructor loads text and images, and show() must run before the
 * first frame because it builds the settings dialog and places the panel off-screen. After that,
 * each frame calls handleInput, tick and paint. The `confirming` flag picks between the list and a
 * sub-view, and `state` picks which sub-view. While closing, the panel slides left and then sets
 * the owning menu's state to -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen
{
    /**
     * Shared input singleton; every branch reads keys or touch rectangles from it and most clear
     * it afterwards.
     */
    private InputHandler input = InputHandler.getInstance();
    /**
     * Slot view for saving and loading; it is opened with stateSave or stateLoad, and tick copies
     * its open flag back into `confirming`.
     */
    private ArchiveSelectScreen cursor;
    private BattleMenu menu;
    private SettingsDialog settingsDialog;
    /**
     * Current sub-view; the values below are the cases switched on in handleInput and paint.
     */
    public byte state;
    public final byte stateSave = 0;
    public final byte stateLoad = 1;
    public final byte stateSettings = 2;
    public final byte stateInfo = 3;
    public final byte stateBuy = 4;
    public final byte stateExit = 5;
    /**
     * True while a sub-view replaces the item list; the list is neither drawn nor navigated while
     * it is set.
     */
    private boolean confirming;
    private byte itemCount;
    private byte selectedIndex = 0;
    /**
     * Maps list position to item id; the id picks both the action and the icon column, so
     * positions and ids differ when an item is dropped.
     */
    private byte[] itemIds;
    private Image arrowImage;
    private Image itemBackground;
    private Image selectedBackground;
    private Image itemIcon;
    private Image selectedIcon;
    private boolean closing;
    private int panelX;
    /**
     * Pixels the panel moves per frame when sliding in (paint) or out (tick).
     */
    private int scrollStep;
    String[] helpLines;
    private String helpKey;
    /**
     * Vertical scroll of the help text in pixels, moved in steps of 20 and reset to 0 when the
     * help view closes.
     */
    int pageOffset;
    private String[] confirmLines;

    public HelpScreen(BattleMenu menu)
    {
        this.helpKey = "help_nokia";
        this.menu = menu;
        this.cursor = new ArchiveSelectScreen();
        // Starts at 0, the initial selectedIndex, which equals stateSave.
        this.state = this.selectedIndex;
        // Without sound support the settings item (id 2) is left out, giving four entries; paint
        // then starts the list lower.
        if(GameState.getInstance().soundSupported)
        {
            this.itemCount = 5;
            this.itemIds = new byte[] { 0, 1, 2, 3, 4 };
        }
        else
        {
            this.itemCount = 4;
            this.itemIds = new byte[] { 0, 1, 3, 4 };
        }
        this.loadHelpText();
    }

    public void show()
    {
        // Built fresh on every show; its 176x204 size matches the centred box that the touch
        // rectangles in handleInput are computed from.
        this.settingsDialog = new SettingsDialog(176, 204);
        this.closing = false;
        // Panel starts at the right screen edge and moves a quarter of the width per frame; at
        // width 240 the step is 60, so it reaches a target of 0 in four frames.
        this.panelX = Screen.width;
        this.scrollStep = Screen.width / 4;
    }

    /**
     * Builds the help text from the intro block plus one help block, picked first by buildType (0
     * or 1 use the free tags, anything else the sms tags) and then narrowed by helpKey. It also
     * wraps the exit prompt and loads the list images.
     */
    private void loadHelpText()
    {
        StringBuffer fullText = new StringBuffer();
        String text = GameUtils.readTextResource("/doc/info.txt");
        String intro = GameUtils.substringBetween(text, "<introduction:>", "<introduction/>");
        String help = "";
        if(GameState.buildType == 0 || GameState.buildType == 1)
        {
            help = GameUtils.substringBetween(text, "<help_free:>", "<help_free/>");
        }
        else
        {
            help = GameUtils.substringBetween(text, "<help_sms:>", "<help_sms/>");
        }
        // Second narrowing: keeps only the part between "<" + helpKey + ":>" and "<" + helpKey +
        // "/>" inside the chosen help block.
        help = GameUtils.substringBetween(help, new StringBuffer().append("<").append(this.helpKey).append(":>").toString(), new StringBuffer().append("<").append(this.helpKey).append("/>").toString());
        fullText.append(intro);
        fullText.append(help);
        // Wraps at 142 px so lines fit the 146 px help clip drawn with a 2 px left margin in
        // paintHelp.
        this.helpLines = GameUtils.splitAndWrap(fullText.toString(), "\r\n", 142);
        text = null;
        fullText = null;
        intro = null;
        // The prompt wraps to the screen width less two han characters, leaving one character of
        // margin on each side.
        this.confirmLines = GameUtils.splitAndWrap("\u662f\u5426\u56de\u5230\u6e38\u620f\u9996\u9875\u83dc\u5355?\u6e38\u620f\u672a\u4fdd\u5b58\u7684\u6570\u636e\u4f1a\u4e22\u5931!", "\r\n", Screen.width - Screen.hanCharWidth * 2);
        this.arrowImage = GameUtils.loadImage("/ui/arrow.png");
        this.itemBackground = GameUtils.loadImage("/ui/UI-caidan13.png");
        this.selectedBackground = GameUtils.loadImage("/ui/UI-caidan14.png");
        this.itemIcon = GameUtils.loadImage("/ui/UI-caidan24.png");
        this.selectedIcon = GameUtils.loadImage("/ui/UI-caidan23.png");
    }

    public void hide()
    {
        // Requires show() to have run, since settingsDialog is only created there; menu is cleared
        // too, so paint must not run after hide.
        this.settingsDialog.releaseImages();
        this.helpLines = null;
        this.menu = null;
        this.arrowImage = null;
        this.itemBackground = null;
        this.selectedBackground = null;
        this.itemIcon = null;
        this.selectedIcon = null;
    }

    /**
     * Either navigates the item list or forwards input to the open sub-view, depending on
     * `confirming`.
     */
    public void handleInput()
    {
        if(!this.confirming)
        {
            // The touch area is the bottom-right 50x20 corner of the centred 176x204 box; on a
            // 240x320 screen that is x=158, y=242.
            if(this.input.isKeyDown(-7) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20))
            {
                this.closing = true;
            }
            // Once closing starts, no further selection is taken in the frames the slide-out
            // needs.
            if(!this.closing)
            {
                // Confirm keys or the bottom-left 50x20 corner open the selected entry.
                if(this.input.isKeyDown(-6) || this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20))
                {
                    this.confirming = true;
                    // Switches on the item id, not the position, so with four items position 2
                    // still opens info (id 3).
                    switch(this.itemIds[this.selectedIndex])
                    {
                        case 0:
                            // In fastMode item 0 opens the save slots; otherwise it opens the load
                            // slots, like item 1.
                            if(GameState.getInstance().fastMode)
                            {
                                this.state = this.stateSave;
                                this.cursor.open(this.stateSave, 3, this.confirming);
                            }
                            else
                            {
                                this.state = this.stateLoad;
                                this.cursor.open(this.stateLoad, 3, this.confirming);
                            }
                            break;
                        case 1:
                            this.state = this.stateLoad;
                            this.cursor.open(this.stateLoad, 3, this.confirming);
                            break;
                        case 2:
                            this.state = this.stateSettings;
                            break;
                        case 3:
                            this.state = this.stateInfo;
                            break;
                        case 4:
                            this.state = this.stateExit;
                            break;
                    }
                }
                else if(this.input.isKeyDown(-1) || this.input.isKeyDown(116) || this.input.isInRect(0, 0, Screen.width, Screen.centerY))
                {
                    // Touching the upper half of the screen moves up; the selection wraps from the
                    // first entry to the last.
                    if(this.selectedIndex > 0)
                    {
                        this.selectedIndex--;
                    }
                    else
                    {
                        this.selectedIndex = (byte)(this.itemCount - 1);
                    }
                }
                else if(this.input.isKeyDown(-2) || this.input.isKeyDown(98) || this.input.isInRect(0, Screen.centerY, Screen.width, Screen.centerY))
                {
                    // Touching the lower half moves down; the selection wraps from the last entry
                    // back to 0.
                    if(this.selectedIndex < this.itemCount - 1)
                    {
                        this.selectedIndex++;
                    }
                    else
                    {
                        this.selectedIndex = 0;
                    }
                }
            }
            // Clears input so the same press is not handled again next frame.
            this.input.clearInput();
        }
        else
        {
            // Sub-view input; for the slot views, cursor.update handles keys and tick then ends
            // the view when the cursor closes.
            switch(this.state)
            {
                case 0:
                    this.cursor.update();
                    break;
                case 1:
                    this.cursor.update();
                    break;
                case 2:
                    // Any of these keys, or the dialog's OK/back areas, returns to the list;
                    // volume input is still processed in the same frame.
                    if(this.input.isKeyDown(-7) || this.input.isKeyDown(-6) || this.input.isKeyDown(-5) || this.input.isKeyDown(103) || this.settingsDialog.isOkPressed() || this.settingsDialog.isBackPressed())
                    {
                        this.confirming = false;
                        this.input.clearInput();
                    }
                    this.settingsDialog.handleVolumeInput();
                    break;
                case 3:
                    if(this.confirming)
                    {
                        // Either soft key or either bottom corner closes the help, resetting the
                        // scroll so it reopens at the top.
                        if(this.input.isKeyDown(-7) || this.input.isKeyDown(-6) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 204 - 20, 50, 20) || this.input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20))
                        {
                            this.confirming = false;
                            this.pageOffset = 0;
                            this.input.clearInput();
                        }
                        else if(this.input.isKeyDown(-1) || this.input.isKeyDown(116) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2, 176, 102))
                        {
                            if(this.pageOffset > 0)
                            {
                                // Scrolls up 20 px, only while the offset is positive.
                                this.pageOffset -= 20;
                            }
                        }
                        else if(this.input.isKeyDown(-2) || this.input.isKeyDown(98) || this.input.isInRect((Screen.width - 176) / 2, (Screen.height - 204) / 2 + 102, 176, 102))
                        {
                            // The down limit is (lines-2)*fontHeight+3, and steps of 20 can pass
                            // it: with 10 lines and fontHeight 12 the limit is 99, so scrolling
                            // stops at 100.
                            if(this.pageOffset < (this.helpLines.length - 2) * Screen.fontHeight + 3)
                            {
                                this.pageOffset += 20;
                            }
                        }
                    }
                    break;
                case 5:
                    // In the exit prompt one soft key returns to the title and the other only
                    // closes the prompt.
                    if(this.input.isKeyDown(-6))
                    {
                        this.returnToTitle();
                    }
                    if(this.input.isKeyDown(-7))
                    {
                        this.confirming = false;
                    }
                    this.input.clearInput();
                    break;
            }
        }
    }
    
    /**
     * Advances the slide-out while closing and keeps `confirming` in step with the slot view.
     */
    public void tick()
    {
        if(this.closing)
        {
            // Screens 176 px wide or narrower skip the animation and close at once; selectedIndex
            // is reset so the next opening starts at the first entry.
            if(Screen.width <= 176)
            {
                this.menu.state = -1;
                this.selectedIndex = 0;
            }
            else if(this.panelX > -this.menu.panelWidth)
            {
                // Moves left until the panel is fully past its own width off the left edge.
                this.panelX -= this.scrollStep;
            }
            else
            {
                this.menu.state = -1;
                this.selectedIndex = 0;
            }
        }
        switch(this.state)
        {
            case 0:
                this.cursor.tick();
                // When the slot view closes itself, `confirming` drops to false and the list
                // returns.
                this.confirming = this.cursor.isOpen();
                break;
            case 1:
                this.cursor.tick();
                this.confirming = this.cursor.isOpen();
                break;
        }
    }
    
    /**
     * Slides the panel in toward targetX while not closing, clamping so it never overshoots, then
     * draws the frame, soft keys and either the list or the active sub-view.
     */
    public void paint(Graphics g, int targetX, int y)
    {
        if(!this.closing)
        {
            if(Screen.width <= 176)
            {
                this.panelX = targetX;
            }
            else if(this.panelX > targetX)
            {
                this.panelX -= this.scrollStep;
                if(this.panelX < targetX)
                {
                    this.panelX = targetX;
                }
            }
        }
        // The frame and soft-key images all come from the owning menu, so it must still be set
        // here.
        UiOverlay.getInstance().drawTiledFrame(g, this.panelX - 10, this.menu.panelTop, this.menu.panelWidth, this.menu.panelHeight, this.menu.cornerTopImage, this.menu.cornerBottomImage, this.menu.frameBackImage, this.menu.lineRowImage, this.menu.lineColImage);
        UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.menu.rectImage, this.panelX - 2, this.menu.rectImage, this.panelX - 8 + this.menu.panelWidth, this.menu.panelTop + this.menu.panelHeight + 2);
        UiOverlay.getInstance().drawSoftKeyImagesAt(g, this.menu.okButtonImage, this.panelX + 5, this.menu.backButtonImage, this.panelX - 15 + this.menu.panelWidth, this.menu.panelTop + this.menu.panelHeight + 1);
        if(!this.confirming)
        {
            // Four entries start at 35 instead of 20 to centre the shorter list.
            int startY = 20;
            if(this.itemCount == 4)
            {
                startY = 35;
            }
            for(int i = 0; i < this.itemCount; ++i)
            {
                // Rows are spaced by background height plus 10; anchor 17 is horizontal centre and
                // top.
                g.drawImage(this.itemBackground, this.panelX - 5 + this.menu.panelWidth / 2, y + startY + (this.itemBackground.getHeight() + 10) * i, 17);
                // The icon strip holds five equal columns indexed by item id; for a 200 px strip
                // the column is 40 px, so id 3 starts at x=120.
                GameUtils.drawImageRegion(g, this.itemIcon, this.itemIds[i] * this.itemIcon.getWidth() / 5, 0, this.itemIcon.getWidth() / 5, this.itemIcon.getHeight(), 0, this.panelX - 5 + this.menu.panelWidth / 2, y + startY + 1 + (this.itemBackground.getHeight() + 10) * i, 17);
                if(i == this.selectedIndex)
                {
                    // The highlighted row is drawn again over the normal one, with the same icon
                    // column from the selected strip.
                    g.drawImage(this.selectedBackground, this.panelX - 5 + this.menu.panelWidth / 2, y + startY + (this.itemBackground.getHeight() + 10) * i, 17);
                    GameUtils.drawImageRegion(g, this.selectedIcon, this.itemIds[i] * this.itemIcon.getWidth() / 5, 0, this.itemIcon.getWidth() / 5, this.itemIcon.getHeight(), 0, this.panelX - 5 + this.menu.panelWidth / 2, y + startY + 1 + (this.itemBackground.getHeight() + 10) * i, 17);
                }
            }
        }
        else
        {
            switch(this.state)
            {
                case 0:
                    this.cursor.render(g, 3, this.panelX, y - 3);
                    break;
                case 1:
                    this.cursor.render(g, 3, this.panelX, y - 3);
                    break;
                case 2:
                    this.settingsDialog.draw(g);
                    break;
                case 3:
                    this.paintHelp(g, this.panelX, y);
                    break;
                case 5:
                    this.paintConfirm(g);
                    break;
            }
        }
    }
    
    /**
     * Draws the help box, scroll arrows and clipped text lines scrolled up by pageOffset.
     */
    private void paintHelp(Graphics g, int x, int y)
    {
        int localOffsetX = 5;
        int localOffsetY = 10;
        int clipW = 146;
        int clipH = 150;
        int lineHeight = Screen.fontHeight + 2;
        UiOverlay.getInstance().drawFramedBox(g, x + localOffsetX, y + localOffsetY, clipW, clipH);
        if(this.pageOffset > 0)
        {
            // The up arrow shows only when scrolled down, and blinks through the menu's blink
            // offset.
            GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 5, Screen.width >> 1, y + localOffsetY - 2 - this.menu.getBlinkOffset(), 33);
        }
        // Same limit as the down-scroll check in handleInput, so the down arrow disappears exactly
        // when scrolling stops.
        if(this.pageOffset < (this.helpLines.length - 2) * Screen.fontHeight + 3)
        {
            GameUtils.drawImageRegion(g, this.arrowImage, 0, 0, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 6, Screen.width >> 1, y + localOffsetY + 2 + clipH + this.menu.getBlinkOffset(), 17);
        }
        g.setClip(x + localOffsetX, y + localOffsetY, clipW, clipH);
        g.setColor(255, 255, 255);
        for(int i = 0; i < this.helpLines.length; ++i)
        {
            // Each line is lineHeight (fontHeight+2) below the previous one, shifted up by
            // pageOffset, with Screen.frameCounter added to y.
            g.drawString(this.helpLines[i], x + localOffsetX + 2, -this.pageOffset + i * lineHeight + y + localOffsetY + 2 + Screen.frameCounter, 0);
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, Screen.width, Screen.height);
    }
    
    /**
     * Clears the screen, draws the wrapped prompt vertically centred and labels the two soft keys.
     */
    private void paintConfirm(Graphics g)
    {
        this.input.clearScreen(g, 0);
        for(int i = 0; i < this.confirmLines.length; ++i)
        {
            // Centring in text rows: at height 320 and fontHeight 16 there are 20 rows, so with 2
            // lines (20-1-2)/2 = 8 and the first line sits at y=128.
            GameUtils.drawOutlinedText(this.confirmLines[i], Screen.centerX, ((Screen.height / Screen.fontHeight - 1 - this.confirmLines.length) / 2 + i) * Screen.fontHeight, 17, 1367990, 603304, g);
        }
        g.setColor(16776960);
        UiOverlay.getInstance().drawSoftKeyLabels(g, "\u662f", "\u5426");
    }
    
    /**
     * Stops sound only when it is supported and music is on, then halts the script runner, resets
     * the game and sets cursor style 2.
     */
    private void returnToTitle()
    {
        if(this.menu.gameState.soundSupported && this.menu.gameState.musicOn)
        {
            this.input.stopSound();
        }
        ScriptRunner.getInstance().running = false;
        GameState.getInstance().resetGame();
        GameState.getInstance().setCursorStyle((byte)2);
    }
}

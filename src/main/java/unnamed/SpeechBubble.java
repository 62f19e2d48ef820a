/*
 * Shows dialogue as a speech box that types out one character per update, and a separate bottom
 * list of options. startSpeech reads the speaker name and an optional portrait or expression
 * animation from data files, prefixes the name to the text and lays it out into rows of chars
 * through HudLayer. updateText reveals characters or turns pages on a timer, and updateInput
 * completes a page, turns it, or closes the box via reset. openLines shows a choice list whose
 * confirmed entry is read through isChoiceMade and getChosenId. paint places the box near an
 * anchor point with a tail image and draws the revealed characters in per-character colours.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpeechBubble
{
    /**
     * Its mapSession offsets translate the box and expression into map coordinates while drawing.
     */
    GameState settings = GameState.getInstance();
    private HudLayer textLayout;
    private AnimPlayer expressionAnim;
    private AnimPlayer portraitAnim;
    private Image cornerImage;
    private String speakerName = "";
    private boolean showing = false;
    /**
     * False when the text is empty; paint then counts fadeCounter up to 20, and updateInput treats
     * 20 like a press, so an empty speech closes by itself.
     */
    private boolean hasText = true;
    private int expression = 0;
    private int lastExpression = 0;
    private int charIndex = 0;
    /**
     * Pages still to show, counted down as pages turn.
     */
    private int pageCount = 0;
    private int paddingX = 10;
    private int paddingY = 9;
    private int boxWidth;
    private int boxHeight;
    private int lineHeight;
    /**
     * Rows per page for speech (always 3 in startSpeech); for options it is the number of option
     * rows drawn and cycled.
     */
    private byte linesPerPage;
    private int pageIndex = 0;
    private String[] lines;
    private int[] optionIds;
    private int selectedOption;
    /**
     * Starts as the default passed to openLines and is replaced by the confirmed option's id.
     */
    private int chosenId;
    private boolean showingOptions;
    private boolean choiceMade;
    private int portraitX;
    private int portraitY;
    private int expressionAnimId;
    private int anchorX;
    private int anchorY;
    /**
     * Index in the whole text of the first character on the current page; paintLines starts its
     * colour lookup there.
     */
    private int charCursor = 0;
    /**
     * Laid-out rows of characters, one array per row; pages are groups of linesPerPage rows.
     */
    private char[][] pages;
    private boolean autoAdvance = false;
    /**
     * Frames per page in auto-advance mode, restored to 25 after each turn.
     */
    int autoAdvanceTimer = 25;
    int fadeCounter = 0;
    /**
     * Revealed character count per row, parallel to pages.
     */
    int[] visibleChars;
    /**
     * Row being revealed, counted over the whole text; lineInPage is the same row counted within
     * the page.
     */
    int lineIndex;
    int lineInPage;

    public SpeechBubble()
    {
        this.loadResources();
    }
    
    public void loadResources()
    {
        this.cornerImage = GameUtils.loadImage("/ui/corner.png");
        this.textLayout = new HudLayer();
    }
    
    /**
     * The lines and optionIds arrays need at least `rows` entries, since drawing and selection
     * index them up to rows-1.
     */
    public void openLines(String[] lines, int rows, int defaultChoice, int[] optionIds)
    {
        this.lines = lines;
        this.linesPerPage = (byte)rows;
        this.chosenId = defaultChoice;
        this.optionIds = optionIds;
        this.setBoxRows(this.linesPerPage);
        this.showingOptions = true;
        this.choiceMade = false;
        this.selectedOption = 0;
        // Drops the cached background tile so paintOptions rebuilds it at the new size.
        GameUtils.releaseBackgroundTile();
    }
    
    public void startSpeech(int speakerIndex, String text, boolean autoAdvance, int subId, int anchorX, int anchorY, int expression)
    {
        this.lastExpression = this.expression;
        this.expression = expression;
        this.charIndex = 0;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.linesPerPage = 3;
        // With -1 no record is read and speakerName keeps its value, which is empty after reset.
        if(speakerIndex != -1)
        {
            // Record fields: 0 is the name, 1 a portrait png path, 2 an animation path.
            DataFile dataFile = new DataFile("/data/data05.dat");
            RecordReader record = dataFile.parseRecord(speakerIndex);
            this.speakerName = record.getString(0);
            this.autoAdvance = autoAdvance;
            try
            {
                String portraitPng = record.getString(1);
                String aniPath = record.getString(2);
                // A non-empty field 1 takes precedence: only its "png" suffix is changed to "ps".
                // Otherwise field 2's "xml" suffix becomes "ani" and loads from /role/, so "a.xml"
                // opens "/role/a.ani".
                if(portraitPng.length() != 0)
                {
                    int idx = portraitPng.indexOf("png");
                    if(idx != -1)
                    {
                        String base = portraitPng.substring(0, idx);
                        portraitPng = new StringBuffer().append(base).append("ps").toString();
                    }
                }
                else if(aniPath != null)
                {
                    int idx = aniPath.indexOf("xml");
                    if(idx != -1)
                    {
                        String base = aniPath.substring(0, idx);
                        aniPath = new StringBuffer().append(base).append("ani").toString();
                    }
                    if(!aniPath.equals(""))
                    {
                        this.portraitAnim = new AnimPlayer(new StringBuffer().append("/role/").append(aniPath).toString(), "/role/");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                InputHandler.getInstance().debugPrintln("加载对话头像图片出错");
            }
        }
        // Both 0 and -1 mean no expression animation.
        if(subId != -1 && subId != 0)
        {
            DataFile dataFile = new DataFile("/data/data13.dat");
            RecordReader record = dataFile.parseRecord(subId);
            // Field 2 is the animation id passed to nextFrame and drawFrame, and field 1 is the
            // animation path.
            this.expressionAnimId = record.getInt(2);
            try
            {
                String aniPath = record.getString(1);
                int idx = aniPath.indexOf("xml");
                if(idx != -1)
                {
                    String base = aniPath.substring(0, idx);
                    aniPath = new StringBuffer().append(base).append("ani").toString();
                }
                if(!aniPath.equals(""))
                {
                    this.expressionAnim = new AnimPlayer(new StringBuffer().append("/role/").append(aniPath).toString(), "/role/");
                    this.portraitX = anchorX;
                    this.portraitY = anchorY;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                InputHandler.getInstance().debugPrintln("加载表情出错");
            }
        }
        // Row width is three quarters of the screen in han characters; at width 240 with 12 px
        // characters that is 15, giving a 190 px box. Above 320 px, 40 px more is taken off.
        int maxChars = Screen.width * 3 / 4 / Screen.hanCharWidth;
        if(Screen.width > 320)
        {
            maxChars = (Screen.width * 3 / 4 - 40) / Screen.hanCharWidth;
        }
        this.boxWidth = maxChars * Screen.hanCharWidth + 10;
        String speakerColored = "";
        // Each name character is preceded by 'b' before layout; the colour groups that paintLines
        // reads come from the same HudLayer.
        for(int i = 0; i < this.speakerName.length(); ++i)
        {
            speakerColored = new StringBuffer().append(speakerColored).append("b").append(this.speakerName.charAt(i)).toString();
        }
        this.pages = this.textLayout.splitText(new StringBuffer().append(speakerColored).append("：").append(text).toString(), maxChars);
        this.visibleChars = new int[this.pages.length];
        // The box is at most three rows high and shrinks for shorter text.
        if(this.pages.length > this.linesPerPage)
        {
            this.setBoxRows(this.linesPerPage);
        }
        else
        {
            this.setBoxRows((byte)this.pages.length);
        }
        // Ceiling of rows over rows per page, as computed in pageCountFor.
        this.pageCount = this.pageCountFor(this.pages.length, this.linesPerPage);
        this.showing = true;
        this.hasText = !text.equals("");
        GameUtils.releaseBackgroundTile();
    }
    
    public boolean isShowing()
    {
        return this.showing;
    }
    
    public boolean isChoiceMade()
    {
        return this.choiceMade;
    }
    
    /**
     * Ceiling division: 7 rows at 3 per page gives (7-1)/3+1 = 3, and 6 rows gives 6/3 = 2.
     */
    private int pageCountFor(int totalLines, int perPage)
    {
        int pageCount = 0;
        if(totalLines % perPage == 0)
        {
            pageCount = (totalLines - totalLines % perPage) / perPage;
        }
        else
        {
            pageCount = (totalLines - totalLines % perPage) / perPage + 1;
        }
        return pageCount;
    }
    
    /**
     * Only height depends on rows; width is set separately in startSpeech.
     */
    public void setBoxRows(byte rows)
    {
        this.lineHeight = Screen.fontHeight;
        this.boxHeight = rows * this.lineHeight;
    }
    
    /**
     * Hides the speech and disposes both animations; the option list state is left unchanged.
     */
    private void reset()
    {
        this.selectedOption = 0;
        this.fadeCounter = 0;
        this.speakerName = "";
        this.showing = false;
        this.pageIndex = 0;
        this.autoAdvance = false;
        this.visibleChars = null;
        this.pages = null;
        this.lineIndex = 0;
        this.lineInPage = 0;
        this.charCursor = 0;
        if(this.expressionAnim != null)
        {
            this.expressionAnim.dispose();
            this.expressionAnim = null;
        }
        if(this.portraitAnim != null)
        {
            this.portraitAnim.dispose();
            this.portraitAnim = null;
        }
    }
    
    public int getChosenId()
    {
        return this.chosenId;
    }
    
    public void updateInput()
    {
        if(this.showing)
        {
            // choiceMade is cleared on every call while speech is showing, so it stays true only
            // until the next call made during speech.
            this.choiceMade = false;
            // The bottom touch strip is boxHeight tall, the same height as the box.
            if(InputHandler.getInstance().isKeyDown(-5) || InputHandler.getInstance().isKeyDown(103) || this.fadeCounter == 20 || InputHandler.getInstance().isInRect(0, Screen.height - this.boxHeight, Screen.width, this.boxHeight))
            {
                // Rows on the current page: full pages have linesPerPage rows, and the last has
                // the remainder, so 7 rows at 3 per page leave 1, while 6 rows give 0, which
                // becomes 3.
                int lineCount = 0;
                if(this.lineIndex == this.visibleChars.length - 1)
                {
                    lineCount = this.visibleChars.length % this.linesPerPage;
                    if(lineCount <= 0)
                    {
                        lineCount = this.linesPerPage;
                    }
                }
                else
                {
                    lineCount = this.linesPerPage;
                }
                // If the current row is still typing, the first press reveals every existing row
                // of the page at once.
                if(this.lineInPage < lineCount && this.visibleChars[this.lineIndex] < this.pages[this.lineInPage + this.pageIndex * this.linesPerPage].length)
                {
                    for(int i = 0; i < this.linesPerPage; ++i)
                    {
                        if(i + this.pageIndex * this.linesPerPage < this.pages.length)
                        {
                            this.visibleChars[i + this.pageIndex * this.linesPerPage] = this.pages[i + this.pageIndex * this.linesPerPage].length;
                        }
                    }
                }
                else if(this.pageCount <= 1)
                {
                    // The last page is fully shown, so the box closes.
                    this.reset();
                }
                else
                {
                    // Moves from the page's last row to the first row of the next page and
                    // recomputes charCursor as the total length of all earlier rows, so the colour
                    // lookup continues in the right place.
                    this.charCursor = 0;
                    ++this.lineIndex;
                    for(int i = 0; i < this.lineIndex; ++i)
                    {
                        this.charCursor += this.pages[i].length;
                    }
                    --this.pageCount;
                    ++this.pageIndex;
                    this.lineInPage = 0;
                }
            }
            InputHandler.getInstance().clearInput();
        }
        if(this.showingOptions)
        {
            // Confirming records the id matching the highlighted option and hides the list.
            if(InputHandler.getInstance().isKeyDown(-5) || InputHandler.getInstance().isKeyDown(103))
            {
                this.choiceMade = true;
                this.chosenId = this.optionIds[this.selectedOption];
                this.showingOptions = false;
            }
            if(InputHandler.getInstance().isKeyDown(-1) || InputHandler.getInstance().isKeyDown(116))
            {
                if(this.selectedOption > 0)
                {
                    --this.selectedOption;
                }
                else
                {
                    // Up and down wrap within linesPerPage rows.
                    this.selectedOption = this.linesPerPage - 1;
                }
            }
            else if(InputHandler.getInstance().isKeyDown(-2) || InputHandler.getInstance().isKeyDown(98))
            {
                if(this.selectedOption < this.linesPerPage - 1)
                {
                    ++this.selectedOption;
                }
                else
                {
                    this.selectedOption = 0;
                }
            }
            InputHandler.getInstance().clearInput();
        }
    }
    
    /**
     * In auto mode, turns a page every 25 calls. Otherwise it reveals one character of the current
     * row per call and moves to the next row when it fills, within the page. It also steps the
     * expression animation.
     */
    public void updateText()
    {
        if(this.showing && this.autoAdvance)
        {
            --this.autoAdvanceTimer;
            if(this.autoAdvanceTimer == 0)
            {
                this.choiceMade = false;
                // The last page closes the box; pageCount is decremented in both branches.
                if(this.pageCount <= 1)
                {
                    this.reset();
                }
                else
                {
                    ++this.pageIndex;
                }
                --this.pageCount;
                this.autoAdvanceTimer = 25;
            }
            // Returning here also skips the expression animation step below.
            return;
        }
        if(this.showing)
        {
            ++this.visibleChars[this.lineIndex];
            // A full row is clamped to its length; the cursor moves down only if the next row is
            // on this page and exists, otherwise it waits for updateInput.
            if(this.visibleChars[this.lineIndex] >= this.pages[this.lineInPage + this.pageIndex * this.linesPerPage].length)
            {
                this.visibleChars[this.lineIndex] = this.pages[this.lineInPage + this.pageIndex * this.linesPerPage].length;
                if(this.lineInPage < this.linesPerPage - 1 && this.lineIndex < this.visibleChars.length - 1 && this.lineInPage + this.pageIndex * this.linesPerPage < this.pages.length - 1)
                {
                    ++this.lineIndex;
                    ++this.lineInPage;
                }
            }
        }
        if(this.expressionAnim != null)
        {
            this.expressionAnim.nextFrame(this.expressionAnimId);
        }
        if(this.showingOptions)
        {
            return;
        }
    }

    public void paint(Graphics g)
    {
        if(this.showing || this.showingOptions)
        {
            if(this.expressionAnim != null)
            {
                // The expression is drawn in map coordinates 50 px above the anchor; the
                // translation is undone right after.
                g.translate(this.settings.mapSession.offsetX, this.settings.mapSession.offsetY);
                this.expressionAnim.drawFrame(g, this.expressionAnimId, this.portraitX + 5, this.portraitY - 50, false);
                g.translate(-this.settings.mapSession.offsetX, -this.settings.mapSession.offsetY);
            }
            if(this.hasText)
            {
                if(this.showing)
                {
                    this.paintBox(g);
                }
                if(this.showingOptions)
                {
                    this.paintOptions(g);
                }
            }
            else if(this.fadeCounter < 20)
            {
                // Counts to 20 and stops there; updateInput reads 20 as a press.
                ++this.fadeCounter;
            }
        }
    }
    
    /**
     * The box is centred on anchorX and placed 68 px plus its height above anchorY: anchorX 100
     * and boxW 190 give boxX 5, and anchorY 200 with boxH 48 gives boxY 84. It is clamped to the
     * screen, and the tail points toward the anchor.
     */
    private void paintBox(Graphics g)
    {
        boolean isTop = false;
        boolean isRight = false;
        int boxW = this.boxWidth;
        int boxH = this.boxHeight;
        int boxX = this.anchorX - boxW / 2;
        int boxY = this.anchorY - 50 - boxH - 18;
        if(boxX < 0)
        {
            boxX = 1;
        }
        if(boxX > Screen.width - boxW)
        {
            boxX = Screen.width - boxW - 1;
        }
        // Near the top (anchorY 60 is below 48+68=116) the box moves under the anchor at
        // anchorY+9, and the tail is drawn on its top edge instead.
        if(this.anchorY < 0)
        {
            boxY = 9;
            isTop = true;
        }
        else if(this.anchorY < boxH + 50 + 18)
        {
            boxY = this.anchorY + 9;
            isTop = true;
        }
        else if(boxY > Screen.height - boxH - 10)
        {
            boxY = Screen.height - boxH - 10 - 10 - 1;
        }
        if(GameState.getInstance().tiledBackgrounds)
        {
            // The tile is built before the translate and sized for a full page of rows plus 10.
            GameUtils.initBackgroundTile(g, boxW, this.lineHeight * this.linesPerPage + 10, 16777215, -553648128);
        }
        // Everything drawn until the matching reverse translate is in map coordinates; the two
        // must stay paired.
        g.translate(this.settings.mapSession.offsetX, this.settings.mapSession.offsetY);
        g.setClip(boxX + 2, boxY + 1, boxW - 5, boxH + 5);
        GameUtils.drawBackgroundOrFill(g, boxX, boxY, boxW, this.boxHeight + 5, 0, -10, 16316405, GameState.getInstance().tiledBackgrounds);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.drawRoundRect(boxX + 2 - 1, boxY, boxW - 5 + 1, boxH + 5 + 1, 8, 8);
        // The tail x is kept between 10 and width-20; at the right limit a different transform is
        // used for the tail image.
        int cornerX = this.anchorX;
        if(this.anchorX < 10)
        {
            cornerX = 10;
        }
        if(this.anchorX > Screen.width - 20)
        {
            cornerX = Screen.width - 20;
            isRight = true;
        }
        if(isTop)
        {
            if(isRight)
            {
                // On top placement the tail is bottom-anchored (33) at the box top; otherwise it
                // is top-anchored (17) below the box.
                GameUtils.drawImageRegion(g, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 3, cornerX + 5, boxY + 1, 33);
            }
            else
            {
                GameUtils.drawImageRegion(g, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 1, cornerX + 5, boxY + 1, 33);
            }
        }
        else if(isRight)
        {
            GameUtils.drawImageRegion(g, this.cornerImage, 0, 0, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 2, cornerX + 5, boxY + boxH + 6, 17);
        }
        else
        {
            GameUtils.drawImage(g, this.cornerImage, cornerX + 5, boxY + boxH + 6, 17);
        }
        if(!this.showingOptions)
        {
            // Speech text is hidden while an option list is open.
            this.paintLines(g, this.pageIndex, this.linesPerPage, boxX + 5, boxY + 5);
        }
        g.translate(-this.settings.mapSession.offsetX, -this.settings.mapSession.offsetY);
    }
    
    /**
     * Draws a full-width box at the screen bottom, one row taller than the options. All lines are
     * drawn in grey, then the selected one is redrawn in red over it.
     */
    private void paintOptions(Graphics g)
    {
        int w = Screen.width;
        int h = this.boxHeight + this.lineHeight;
        int boxY = Screen.height - h - 18;
        if(GameState.getInstance().tiledBackgrounds)
        {
            GameUtils.initBackgroundTile(g, w, h, 16777215, -553648128);
        }
        g.setClip(2, Screen.height - h + 1, w - 5, h - 5);
        GameUtils.drawBackgroundOrFill(g, 0, Screen.height - h + 1, w, h, 3, 4, 16316405, GameState.getInstance().tiledBackgrounds);
        g.setClip(0, 0, Screen.width, Screen.height);
        g.setColor(0);
        g.drawRoundRect(2, Screen.height - h, w - 5, h - 4, 8, 8);
        int startX = 20;
        for(int i = 0; i < this.linesPerPage; ++i)
        {
            g.setColor(7566193);
            // Line i sits at boxY + paddingY + lineHeight*(i+1), one row below the box top.
            g.drawString(this.lines[i], this.paddingX + startX, boxY + this.paddingY + this.lineHeight * (i + 1) + Screen.frameCounter, 20);
        }
        g.setColor(16711680);
        g.drawString(this.lines[this.selectedOption], this.paddingX + startX, boxY + this.paddingY + this.lineHeight * (this.selectedOption + 1) + Screen.frameCounter, 20);
    }
    
    /**
     * Draws the revealed characters of rows 0 to lineInPage on the given page. colorIndex starts
     * at charCursor and rises by one per character, so colorMap gives each character's group and
     * colors holds that group's RGB.
     */
    public void paintLines(Graphics g, int pageIndex, int linesPerPage, int x, int y)
    {
        int lineCount = 0;
        int colorIndex = this.charCursor;
        int charAdvance = 0;
        int lastCharWidth = 0;
        int halfW = Screen.smallFont.charWidth('a');
        int[] colorMap = this.textLayout.getCharGroups();
        int[][] colors = this.textLayout.getGroupData();
        // Only rows up to the one being typed are drawn; rows past the end of the text are
        // skipped.
        for(lineCount = 0; lineCount < this.lineInPage + 1; ++lineCount)
        {
            if(lineCount + pageIndex * linesPerPage < this.pages.length)
            {
                for(int i = 0; i < this.visibleChars[lineCount + pageIndex * linesPerPage]; ++i)
                {
                    for(int color = 0; color < colors.length; ++color)
                    {
                        if(colorMap[colorIndex] == color)
                        {
                            g.setColor(colors[color][0], colors[color][1], colors[color][2]);
                        }
                    }
                    int shake = 0;
                    // The -2 lift marks the newest revealed character of a row still typing; only
                    // the debugFlag branch applies it.
                    if(i < this.pages[lineCount + pageIndex * linesPerPage].length - 1)
                    {
                        if(i == this.visibleChars[lineCount + pageIndex * linesPerPage] - 1)
                        {
                            shake = -2;
                        }
                        else
                        {
                            shake = 0;
                        }
                    }
                    // x advances by the width of the previous character
                    charAdvance += lastCharWidth;
                    lastCharWidth = Screen.smallFont.charWidth(this.pages[lineCount + pageIndex * linesPerPage][i]);
                    // Reset at each row start so the previous row's last width is not carried
                    // over.
                    if(i == 0)
                    {
                        charAdvance = 0;
                    }
                    // The debugFlag branch draws centre-anchored one row lower and half a small
                    // character to the right; the normal branch draws top-left anchored.
                    if(GameState.getInstance().debugFlag)
                    {
                        g.drawChar(this.pages[lineCount + pageIndex * linesPerPage][i], x + halfW + charAdvance, y + this.lineHeight * (lineCount + 1) + shake, 17);
                    }
                    else
                    {
                        g.drawChar(this.pages[lineCount + pageIndex * linesPerPage][i], x + charAdvance, y + this.lineHeight * lineCount, 20);
                    }
                    ++colorIndex;
                }
            }
        }
    }
}

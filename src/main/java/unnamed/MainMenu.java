/*
 * Runs a menu scene: an optional music prompt, a carousel of menu entries, and the screens those
 * entries open (archive picker, panel, scrolling help and about text, link and exit prompts).
 * enter loads the save slot, images and wrapped text, then picks the first state. handleInput,
 * update and draw each switch on the single byte state. exit drops what enter loaded, including
 * the panel created there. The same byte constants name both carousel entries and screen states,
 * so a confirmed entry is mapped to a different state, and leaving is requested by setting
 * quitPending on the shared InputHandler.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.GameMIDlet;

public class MainMenu implements Scene {

    private GameState settings = GameState.getInstance();
    private InputHandler input = InputHandler.getInstance();
    private ArchiveSelectScreen menu;
    private SettingsDialog panel;

    /**
     * Read after the music prompt: when true the prompt leads to the blank menuSound state instead
     * of the menu.
     */
    private boolean resumeToMusic = false;
    private boolean fullMenu = true;
    /**
     * Current screen; holds one of the constants below. They are final with literal initializers,
     * so they are compile-time constants and can serve as case labels; making any of them
     * non-final breaks the switches.
     */
    private byte state;
    /**
     * Values 0 to 6 also act as carousel entries: each picks a row of the seven-row title strip
     * and, on confirm, maps to another state (0 to menuLevel, 1 to menuDetail, 2 to menuWebsite, 3
     * to menuScores, 4 to menuHelp, 5 to menuAbout, 6 to menuExit).
     */
    private final byte menuPlay = 0;
    private final byte menuSound = 1;
    private final byte menuDialog = 2;
    private final byte menuLevel = 3;
    private final byte menuDetail = 4;
    private final byte menuScores = 5;
    private final byte menuHelp = 6;
    private final byte menuAbout = 7;
    private final byte menuWebsite = 8;
    private final byte menuExit = 9;
    private final byte menuOpenSite = 10;
    private Image menuBackImage;
    private Image menuTitleImage;
    private Image bigArrowImage;
    private Image arrowImage;
    private Image okButtonImage;
    private Image backButtonImage;
    private Image rectImage;
    private Image exitLogoImage;
    public Image cornerTopImage;
    public Image cornerBottomImage;
    public Image frameBackImage;
    public Image lineRowImage;
    public Image lineColImage;
    private String[] aboutLines;
    private String[] helpLines;
    /**
     * Opened from menuOpenSite on key -6; loadResources replaces it, along with downloadUrl and
     * channelText, when roleMode is 0.
     */
    private String gameUrl = "http://games.example/gamecms/go/jpgd";

    private String downloadUrl = "http://download.example/cp/pvd-dtl-133";
    private String channelText = "星辰网wap.portal.example";
    /**
     * Index into menuItems, not an entry value; stepping wraps at both ends.
     */
    private int selectedItem;
    /**
     * Tag name of the subsection taken from the chosen help section in loadResources.
     */
    private String helpKey = "help_nokia";
    /**
     * Entry values shown in the carousel, in order, as built by buildMenuItems.
     */
    byte[] menuItems;
    /**
     * Half-height in pixels of the clip band that reveals the selected title row; reset to 0 on
     * each selection change so the row opens again.
     */
    int openAnim;
    /**
     * Cycles 0, -1, ... -240 and back to 0, one step per update in menuSound and menuDialog.
     */
    int slideOffset;
    int maxHeight = 240;
    int zeroOffset = 0;
    /**
     * Gate for confirm in menuDialog, which dispatches only once this reaches Screen.centerY.
     * update raises it by 2 per tick and paintMenu sets it to centerY on every draw, so the gate
     * mainly matters before the first menu paint.
     */
    private int entryDelay;
    private int menuY;
    private int tipX;
    private boolean fromStart = true;
    /**
     * First visible line of the help or about text; both screens share it, and it is zeroed when
     * either is left with key -7.
     */
    private int scrollIndex;
    /**
     * Text viewport for paintHelp and paintAbout, set in loadResources from screen and font
     * height.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Lines drawn per page; also caps scrollIndex at lines.length - linesPerPage.
     */
    private int linesPerPage;
    /**
     * Wrapped link-prompt text; built only when fullMenu is set, and paintWebsitePrompt skips it
     * when null.
     */
    private String[] channelLines;

    @Override
    public void enter() {
        // The save slot is loaded first so rmsReading can preselect carousel index 1 instead of 0.
        settings.loadRecordSlot();
        if (settings.rmsReading) {
            selectedItem = 1;
        }

        // Same 176 by 204 box that handleInput and paintOptions use for the archive picker frame.
        panel = new SettingsDialog(176, 204);
        loadResources();

        // Music fields are set only with sound support; later playSound calls read them.
        if (settings.soundSupported) {
            settings.musicPath = "/sound/piantou.mid";
            settings.musicLoops = -1;
        }

        buildMenuItems();

        menuY = Screen.width + 80;
        tipX = GameUtils.randomRange(20, LevelConfig.bottomY);
        // input.dirty stays set after the first entry, so returning to the menu skips the music
        // prompt and restarts music if it is on.
        if (input.dirty) {
            state = menuDialog;
            if (settings.soundSupported && settings.musicOn) {
                input.playSound(settings.musicPath, settings.musicLoops);
            }
        } else {
            // First entry: roleMode 0 goes straight to the menu with music; otherwise, with sound,
            // the music prompt (menuPlay) comes first; without sound, the menu opens without
            // music.
            if (GameState.roleMode == 0) {
                state = menuDialog;
                if (settings.soundSupported && settings.musicOn) {
                    input.playSound(settings.musicPath, settings.musicLoops);
                }
            } else if (settings.soundSupported) {
                state = menuPlay;
            } else {
                state = menuDialog;
            }
            input.dirty = true;
        }
        input.sceneReady = true;
    }

    /**
     * Example: with sound the full list is [0,1,2,3,4,5,6]; without sound entry 3 (the panel) is
     * dropped, leaving six entries, and selectedItem 5 then means value 6, the exit prompt.
     */
    private void buildMenuItems() {
        if (fullMenu) {
            if (settings.soundSupported) {
                menuItems = new byte[]{menuPlay, menuSound, menuDialog, menuLevel, menuDetail, menuScores, menuHelp};
            } else {
                menuItems = new byte[]{menuPlay, menuSound, menuDialog, menuDetail, menuScores, menuHelp};
            }
        } else {
            if (settings.soundSupported) {
                menuItems = new byte[]{menuPlay, menuSound, menuLevel, menuDetail, menuScores, menuHelp};
            } else {
                menuItems = new byte[]{menuPlay, menuSound, menuDetail, menuScores, menuHelp};
            }
        }
    }

    public void loadResources() {
        // roleMode 0 loads the logo shown by both prompts and swaps in other link targets and
        // channel text before that text is wrapped below.
        if (GameState.roleMode == 0) {
            exitLogoImage = GameUtils.loadImage("/logo/exit.png");
            gameUrl = "http://games.example/gamecms/go/jpgd";
            downloadUrl = "http://games.example/gamecms/go/jpgd";
            channelText = "游戏频道\r\nwap.channel.example";
        }
        // Channel text is split at CRLF and wrapped with a margin of four wide-character widths.
        if (fullMenu) {
            StringBuffer channelBuffer = new StringBuffer();
            channelBuffer.append("更多精彩游戏\r\n").append("尽在").append(channelText);
            channelLines = GameUtils.splitAndWrap(channelBuffer.toString(), "\r\n", Screen.width - Screen.hanCharWidth * 4);
        }

        arrowImage = GameUtils.loadImage("/ui/arrow.png");
        okButtonImage = GameUtils.loadImage("/ui/button_queding.png");
        backButtonImage = GameUtils.loadImage("/ui/button_fanhui.png");
        rectImage = GameUtils.loadImage("/ui/UI-rect0.png");
        menuBackImage = GameUtils.loadImage("/ui/menuBack.png");
        menuTitleImage = GameUtils.loadImage("/ui/menuStr.png");
        bigArrowImage = GameUtils.loadImage("/ui/bigArrow.png");
        cornerTopImage = GameUtils.loadImage("/ui/UI-cornerTop.png");
        cornerBottomImage = GameUtils.loadImage("/ui/UI-cornerBottom.png");
        frameBackImage = GameUtils.loadImage("/ui/frameBack.png");
        lineRowImage = GameUtils.loadImage("/ui/lineRow.png");
        lineColImage = GameUtils.loadImage("/ui/lineCol.png");

        // info.txt is cut into sections by paired open and close tags. Help is the introduction
        // followed by the helpKey subsection of either the free or the SMS help, picked by
        // buildType (0 or 1 gives free).
        String info = GameUtils.readTextResource("/doc/info.txt");
        String introduction = GameUtils.substringBetween(info, "<introduction:>", "<introduction/>");
        String helpSection;
        if (GameState.buildType == 0 || GameState.buildType == 1) {
            helpSection = GameUtils.substringBetween(info, "<help_free:>", "<help_free/>");
        } else {
            helpSection = GameUtils.substringBetween(info, "<help_sms:>", "<help_sms/>");
        }

        StringBuffer helpBuffer = new StringBuffer();
        helpBuffer.append(introduction);
        helpBuffer.append(GameUtils.substringBetween(helpSection,
                "<" + helpKey + ":>", "<" + helpKey + "/>"));
        String helpText = helpBuffer.toString();
        String aboutText = GameUtils.substringBetween(info, "<about:>", "<about/>");
        // Screens taller than 240 keep a margin of two wide-character widths; shorter ones wrap to
        // the full width.
        if (Screen.height > 240) {
            helpLines = GameUtils.splitAndWrap(helpText, "\r\n", Screen.width - Screen.hanCharWidth * 2);
            aboutLines = GameUtils.splitAndWrap(aboutText, "\r\n", Screen.width - Screen.hanCharWidth * 2);
        } else {
            helpLines = GameUtils.splitAndWrap(helpText, "\r\n", Screen.width);
            aboutLines = GameUtils.splitAndWrap(aboutText, "\r\n", Screen.width);
        }

        Object releasedInfo = null;
        Object releasedHelp = null;
        Object releasedAbout = null;
        // Tall screens reserve three font heights above the text and two below; short ones reserve
        // two above and one below.
        if (Screen.height > 240) {
            clipX = 0;
            clipY = Screen.fontHeight * 3;
            clipWidth = Screen.width;
            clipHeight = Screen.height - Screen.fontHeight * 5;
            // A page holds the whole lines that fit, minus one when the height is an exact
            // multiple. Font 16 and height 320 give clipHeight 240 and 14 lines; a clipHeight of
            // 250 gives 15.
            linesPerPage = clipHeight % Screen.fontHeight == 0 ? clipHeight / Screen.fontHeight - 1 : clipHeight / Screen.fontHeight;
        } else {
            clipX = 0;
            clipY = Screen.fontHeight * 2;
            clipWidth = Screen.width;
            clipHeight = Screen.height - Screen.fontHeight * 3;
            linesPerPage = clipHeight % Screen.fontHeight == 0 ? clipHeight / Screen.fontHeight - 1 : clipHeight / Screen.fontHeight;
        }
    }

    @Override
    public void handleInput() {
        // Key codes are compared as raw ints; several cases also take touch hits through isInRect.
        switch (state) {
            case menuPlay:
                // Key -6 turns music on at the stored volume; -7 or -5 turn it off and zero the
                // volume. Input is cleared either way so the same press does not act in the next
                // state.
                if (input.isKeyDown(-6)) {
                    input.setSoundVolume(settings.volume);
                    settings.musicOn = true;
                    input.playSound(settings.musicPath, settings.musicLoops);
                    if (resumeToMusic) {
                        state = menuSound;
                    } else {
                        state = menuDialog;
                    }
                    input.clearInput();
                } else if (input.isKeyDown(-7) || input.isKeyDown(-5)) {
                    settings.musicOn = false;
                    settings.volume = 0;
                    if (resumeToMusic) {
                        state = menuSound;
                    } else {
                        state = menuDialog;
                    }
                    input.clearInput();
                }
                break;
            case menuSound:
                // Input is cleared on every frame here, so keys other than 103 and -5 are
                // discarded.
                if (input.isKeyDown(103) || input.isKeyDown(-5)) {
                    state = menuDialog;
                }
                input.clearInput();
                break;
            case menuDialog:
                // Previous entry: four keys or a tap on the 30 by 20 area left of the title row.
                // This check and the next can both fire in one frame and cancel out.
                if (input.isKeyDown(-1) || input.isKeyDown(116) || input.isKeyDown(-3) || input.isKeyDown(102) || input.isInRect(Screen.centerX - menuTitleImage.getWidth() / 2 - 30, LevelConfig.platformSizes[1], 30, 20)) {
                    openAnim = 0;
                    if (selectedItem > 0) {
                        --selectedItem;
                    } else {
                        selectedItem = menuItems.length - 1;
                    }
                }

                // Next entry: the tap target is 30 by 20 right of the title, and the index wraps
                // from last to 0.
                if (input.isKeyDown(-2) || input.isKeyDown(98) || input.isKeyDown(-4) || input.isKeyDown(104) || input.isInRect(Screen.centerX + menuTitleImage.getWidth() / 2, LevelConfig.platformSizes[1], 30, 20)) {
                    openAnim = 0;
                    if (selectedItem < menuItems.length - 1) {
                        ++selectedItem;
                    } else {
                        selectedItem = 0;
                    }
                }

                // Confirm: two keys or a tap on the title row, which is one seventh of the strip's
                // height.
                if (input.isKeyDown(-5) || input.isKeyDown(103) || input.isInRect(Screen.centerX - menuTitleImage.getWidth() / 2, LevelConfig.platformSizes[1], menuTitleImage.getWidth(), menuTitleImage.getHeight() / 7)) {
                    // A confirm before entryDelay reaches centerY only completes the delay; the
                    // next confirm dispatches.
                    if (entryDelay < Screen.centerY) {
                        entryDelay = Screen.centerY;
                    } else {
                        switch (menuItems[selectedItem]) {
                            case menuPlay:
                                state = menuLevel;
                                break;
                            case menuSound:
                                // A fresh picker is created on each open and dropped when
                                // menuDetail is left.
                                menu = new ArchiveSelectScreen();
                                menu.open((byte) 1, 3, true);
                                state = menuDetail;
                                break;
                            case menuDialog:
                                state = menuWebsite;
                                break;
                            case menuLevel:
                                state = menuScores;
                                break;
                            case menuDetail:
                                state = menuHelp;
                                break;
                            case menuScores:
                                state = menuAbout;
                                break;
                            case menuHelp:
                                state = menuExit;
                                break;
                        }
                    }
                }
                input.clearInput();
                break;
            case menuDetail:
                // Key -7 or a tap on the 50 by 20 corner at the bottom right of the centred 176 by
                // 204 box closes the picker; on a 240 by 320 screen that area is (158, 242, 50,
                // 20). On any other frame the picker gets the input.
                if (!input.isKeyDown(-7) && !input.isInRect((Screen.width - 176) / 2 + 176 - 50, (Screen.height - 204) / 2 + 204 - 20, 50, 20)) {
                    menu.update();
                } else {
                    state = menuDialog;
                    menu = null;
                }
                break;
            case menuScores:
                // The panel reads its own input first; then any listed key or its OK or back
                // control returns to the menu.
                panel.handleVolumeInput();
                if (input.isKeyDown(-7) || input.isKeyDown(-6) || input.isKeyDown(-5) || input.isKeyDown(103) || panel.isOkPressed() || panel.isBackPressed()) {
                    state = menuDialog;
                    input.clearInput();
                }
                break;
            case menuHelp:
                if (!input.isKeyDown(-1) && !input.isKeyDown(116) && !input.isInRect(0, 0, Screen.width, Screen.centerY)) {
                    if (input.isKeyDown(-2) || input.isKeyDown(98) || input.isInRect(0, Screen.centerY, Screen.width, Screen.centerY - 20)) {
                        scrollIndex = scrollIndex < helpLines.length - linesPerPage ? scrollIndex + 1 : scrollIndex;
                    } else if (input.isKeyDown(-7)) {
                        scrollIndex = 0;
                        state = menuDialog;
                        input.clearInput();
                    }
                } else {
                    scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : scrollIndex;
                }
                break;
            case menuAbout:
                // Same scrolling rules as help, bounded by aboutLines.length.
                if (!input.isKeyDown(-1) && !input.isKeyDown(116) && !input.isInRect(0, 0, Screen.width, Screen.centerY)) {
                    if (input.isKeyDown(-2) || input.isKeyDown(98) || input.isInRect(0, Screen.centerY, Screen.width, Screen.centerY - 20)) {
                        scrollIndex = scrollIndex < aboutLines.length - linesPerPage ? scrollIndex + 1 : scrollIndex;
                    } else if (input.isKeyDown(-7)) {
                        scrollIndex = 0;
                        state = menuDialog;
                        input.clearInput();
                    }
                } else {
                    scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : scrollIndex;
                }
                break;
            case menuWebsite:
                // Key -6 requests quitting and opens the download link; -7 returns to the menu.
                if (input.isKeyDown(-6)) {
                    input.quitPending = true;
                    openUrl(downloadUrl);
                } else if (input.isKeyDown(-7)) {
                    state = menuDialog;
                }
                input.clearInput();
                break;
            case menuExit:
                // roleMode 0 shows the link prompt before quitting; other modes request quitting
                // at once.
                if (input.isKeyDown(-6)) {
                    if (GameState.roleMode == 0) {
                        state = menuOpenSite;
                    } else {
                        input.quitPending = true;
                    }
                } else if (input.isKeyDown(-7)) {
                    state = menuDialog;
                }
                input.clearInput();
                break;
            case menuOpenSite:
                // Both answers request quitting; only -6 opens the game link first.
                if (input.isKeyDown(-6)) {
                    input.quitPending = true;
                    openUrl(gameUrl);
                } else if (input.isKeyDown(-7)) {
                    input.quitPending = true;
                }
                input.clearInput();
        }

    }

    @Override
    public void update() {
        switch (state) {
            case menuSound:
                if (slideOffset > -240) {
                    --slideOffset;
                } else {
                    slideOffset = 0;
                }
                break;
            case menuDialog:
                if (slideOffset > -240) {
                    --slideOffset;
                } else {
                    slideOffset = 0;
                }

                // Climbs 2 per tick until it reaches or passes centerY, which opens the confirm
                // gate.
                if (entryDelay < Screen.centerY) {
                    entryDelay += 2;
                }
                break;
            case menuLevel:
                // menuLevel has no input or draw case in this class; each tick here only sets
                // cursor style 3.
                settings.setCursorStyle((byte) 3);
                break;
            case menuDetail:
                menu.tick();
        }
    }

    @Override
    public void draw(Graphics graphics) {
        // menuLevel has no case here, so nothing is drawn in that state.
        switch (state) {
            case menuPlay:
                paintChannelPrompt(graphics);
                break;
            case menuSound:
                paintBlank(graphics);
                break;
            case menuDialog:
                paintMenu(graphics);
                break;
            case menuDetail:
                paintOptions(graphics);
                break;
            case menuScores:
                // The 176-wide box covers narrow screens fully; on wider ones the menu background
                // is painted behind it. Here paintMenu draws only the background, since its
                // carousel needs state menuDialog.
                if (Screen.width > 176) {
                    paintMenu(graphics);
                }
                panel.draw(graphics);
                break;
            case menuHelp:
                paintHelp(graphics);
                break;
            case menuAbout:
                paintAbout(graphics);
                break;
            case menuWebsite:
                paintWebsitePrompt(graphics);
                break;
            case menuExit:
                paintExitPrompt(graphics);
                break;
            case menuOpenSite:
                paintWebsitePrompt(graphics);
        }

    }

    @Override
    public void exit() {
        // Releases what enter loaded; enter must run again before draw, because the paint methods
        // use these images and arrays.
        panel.releaseImages();
        channelLines = null;
        helpLines = null;
        aboutLines = null;
        exitLogoImage = null;
        arrowImage = null;
        okButtonImage = null;
        backButtonImage = null;
        rectImage = null;
        menuTitleImage = null;
        bigArrowImage = null;
        cornerTopImage = null;
        cornerBottomImage = null;
        frameBackImage = null;
        lineRowImage = null;
        lineColImage = null;
    }

    private void paintChannelPrompt(Graphics graphics) {
        // Music on or off prompt for menuPlay. The text's y follows Screen.frameCounter, and the
        // subtitle uses 16711680 (0xFF0000, red) with anchor 17 (HCENTER | TOP).
        GameUtils.drawOutlinedText("是否开启音乐？", Screen.centerX, Screen.centerY + Screen.frameCounter, 33, 1367990, 603304, graphics);
        graphics.setColor(16711680);
        graphics.drawString("(关闭音乐游戏更流畅)", Screen.centerX, Screen.centerY + 5 + Screen.frameCounter, 17);
        // Yellow (0xFFFF00) is the current color when the labels are drawn.
        graphics.setColor(16776960);
        UiOverlay.getInstance().drawSoftKeyLabels(graphics, "开", "关");
    }

    private void paintBlank(Graphics graphics) {
    }

    private void paintMenu(Graphics graphics) {
        GameUtils.drawImage(graphics, menuBackImage, 0, 0, 0);
        // Forcing entryDelay here opens the confirm gate once the menu has been drawn.
        entryDelay = Screen.centerY;
        if (state == menuDialog) {
            int width = menuTitleImage.getWidth();
            int itemHeight = menuTitleImage.getHeight() / 7;
            // The reveal grows 2 pixels per frame until it passes half the row height. For a 28
            // pixel row openAnim goes 2, 4, ... 16 over eight frames, and the final 32 pixel band
            // centred on the row covers it fully.
            if (openAnim <= itemHeight / 2) {
                openAnim += 2;
            }

            // The clip is centred on the row's middle and reset to the full screen right after, so
            // the arrows draw unclipped.
            graphics.setClip(0, LevelConfig.platformSizes[1] + itemHeight / 2 - openAnim, Screen.width, 2 * openAnim);
            GameUtils.drawImageRegion(graphics, menuTitleImage, 0, menuItems[selectedItem] * itemHeight, width, itemHeight, 0, Screen.centerX, LevelConfig.platformSizes[1], 17);
            graphics.setClip(0, 0, Screen.width, Screen.height);
            // Arrows sit 16 pixels outside the title's edges and 6 below its top; bobOffset pushes
            // both outward by 2 on bobbing ticks.
            GameUtils.drawImageRegion(graphics, bigArrowImage, 0, 0, bigArrowImage.getWidth(), bigArrowImage.getHeight(), 2, (Screen.width - width >> 1) - 16 - bobOffset(), LevelConfig.platformSizes[1] + 6, 0);
            GameUtils.drawImage(graphics, bigArrowImage, (Screen.width + width >> 1) + 16 + bobOffset(), LevelConfig.platformSizes[1] + 6, 24);
        }

    }

    private void paintOptions(Graphics graphics) {
        // The box is centred as if 176 by 204 but framed at 166 by 194. Picker content is inset by
        // 10 and 5, and the button row sits just below the frame.
        int left = Screen.width - 176 >> 1;
        int top = Screen.height - 204 >> 1;
        int frameWidth = 166;
        int frameHeight = 194;
        if (Screen.width > 176) {
            paintMenu(graphics);
        }

        UiOverlay.getInstance().drawTiledFrame(graphics, left, top, frameWidth, frameHeight, cornerTopImage, cornerBottomImage, frameBackImage, lineRowImage, lineColImage);
        menu.render(graphics, 3, left + 10, top + 5);
        // Rectangle backdrops are drawn first, then the OK and back images over them.
        UiOverlay.getInstance().drawSoftKeyImagesAt(graphics, rectImage, left + 10, rectImage, left + frameWidth, top + frameHeight + 2);
        UiOverlay.getInstance().drawSoftKeyImagesAt(graphics, okButtonImage, left + 15, backButtonImage, left - 8 + frameWidth, top + frameHeight + 1);
    }

    private void paintHelp(Graphics graphics) {
        // Only the back image is drawn; handleInput treats key -7 as back here.
        UiOverlay.getInstance().drawSoftKeyImages(graphics, null, backButtonImage);
        if (Screen.height > 240) {
            GameUtils.drawOutlinedText("游戏帮助", Screen.centerX, Screen.fontHeight, 17, 16768927, 14046219, graphics);
            // The up arrow shows only when scrolled past the first line and the down arrow only
            // while lines remain below; neither shows when the text fits one page.
            if (helpLines.length > linesPerPage && scrollIndex > 0) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Screen.centerX, clipY - 2 - bobOffset(), 33);
            }

            if (helpLines.length > linesPerPage && scrollIndex < helpLines.length - linesPerPage) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Screen.centerX, clipY + 2 + clipHeight + bobOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Draws at most linesPerPage lines starting at scrollIndex. On tall screens y starts
            // at three font heights, which equals clipY, and x is indented by one wide character.
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < helpLines.length; ++i) {
                GameUtils.drawOutlinedText(helpLines[i], Screen.hanCharWidth, Screen.fontHeight * 3 + (i - scrollIndex) * Screen.fontHeight + Screen.frameCounter, 20, 1367990, 603304, graphics);
            }
        } else {
            // Short screens put the title at the very top and the text flush left, starting at
            // clipY.
            GameUtils.drawOutlinedText("游戏帮助", Screen.centerX, 0, 17, 16768927, 14046219, graphics);
            if (helpLines.length > linesPerPage && scrollIndex > 0) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Screen.centerX, clipY - 2 - bobOffset(), 33);
            }

            if (helpLines.length > linesPerPage && scrollIndex < helpLines.length - linesPerPage) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Screen.centerX, clipY + 2 + clipHeight + bobOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < helpLines.length; ++i) {
                GameUtils.drawOutlinedText(helpLines[i], 0, clipY + (i - scrollIndex) * Screen.fontHeight + Screen.frameCounter, 20, 1367990, 603304, graphics);
            }
        }

    }

    private void paintAbout(Graphics graphics) {
        UiOverlay.getInstance().drawSoftKeyImages(graphics, null, backButtonImage);
        // Mirrors paintHelp with aboutLines; this tall branch also restores the full-screen clip
        // after drawing.
        if (Screen.height > 240) {
            GameUtils.drawOutlinedText("关于我们", Screen.centerX, Screen.fontHeight, 17, 16768927, 14046219, graphics);
            if (aboutLines.length > linesPerPage && scrollIndex > 0) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Screen.centerX, clipY - 2 - bobOffset(), 33);
            }

            if (aboutLines.length > linesPerPage && scrollIndex < aboutLines.length - linesPerPage) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Screen.centerX, clipY + 2 + clipHeight + bobOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < aboutLines.length; ++i) {
                GameUtils.drawOutlinedText(aboutLines[i], Screen.hanCharWidth, Screen.fontHeight * 3 + (i - scrollIndex) * Screen.fontHeight + Screen.frameCounter, 20, 1367990, 603304, graphics);
            }

            graphics.setClip(0, 0, Screen.width, Screen.height);
        } else {
            GameUtils.drawOutlinedText("关于我们", Screen.centerX, 0, 17, 16768927, 14046219, graphics);
            if (aboutLines.length > linesPerPage && scrollIndex > 0) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Screen.centerX, clipY - 2 - bobOffset(), 33);
            }

            if (aboutLines.length > linesPerPage && scrollIndex < aboutLines.length - linesPerPage) {
                GameUtils.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Screen.centerX, clipY + 2 + clipHeight + bobOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < aboutLines.length; ++i) {
                GameUtils.drawOutlinedText(aboutLines[i], 0, clipY + (i - scrollIndex) * Screen.fontHeight + Screen.frameCounter, 20, 1367990, 603304, graphics);
            }
        }

    }

    private void paintWebsitePrompt(Graphics graphics) {
        // The logo is loaded only for roleMode 0 and is centred on screen (anchor 3, HCENTER |
        // VCENTER).
        if (exitLogoImage != null) {
            graphics.drawImage(exitLogoImage, Screen.centerX, Screen.centerY, 3);
        }

        graphics.setColor(255, 255, 255);
        if (channelLines != null) {
            for (int i = 0; i < channelLines.length; ++i) {
                // Lines are centred vertically by whole rows. A 320 pixel screen with a 16 pixel
                // font has 20 rows, so 3 lines start at row (20 - 1 - 3) / 2 = 8, giving y 128,
                // 144 and 160.
                graphics.drawString(channelLines[i], Screen.centerX, ((Screen.height / Screen.fontHeight - 1 - channelLines.length) / 2 + i) * Screen.fontHeight, 17);
            }
        }

        UiOverlay.getInstance().drawSoftKeyLabels(graphics, "是", "否");
    }

    private void paintExitPrompt(Graphics graphics) {
        if (exitLogoImage != null) {
            graphics.drawImage(exitLogoImage, Screen.centerX, Screen.centerY, 3);
        }

        // The prompt sits one font height above centre, over the logo when there is one.
        GameUtils.drawOutlinedText("确认退出游戏？", Screen.centerX, Screen.centerY - Screen.fontHeight, 17, 1367990, 603304, graphics);
        graphics.setColor(16776960);
        UiOverlay.getInstance().drawSoftKeyLabels(graphics, "是", "否");
    }

    // Arrow bob: 2 px on every fourth frame
    public int bobOffset() {
        // Callers subtract this from left and up arrow positions and add it to right and down
        // ones, so paired arrows move apart together.
        return input.getTicks() % 4 == 0 ? 2 : 0;
    }

    /**
     * Callers set quitPending before calling this; any exception from platformRequest is printed
     * and ignored, and quitPending stays set.
     */
    public void openUrl(String url) {
        try {
            GameMIDlet.getInstance().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

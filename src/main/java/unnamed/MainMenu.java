package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import midlet.GameMIDlet;

public class MainMenu implements Scene {

    private GameState settings = GameState.getInstance();
    private ConfigLoader input = ConfigLoader.getInstance();
    private ArchiveSelectScreen menu;
    private SettingsDialog panel;

    private boolean resumeToMusic = false;
    private boolean fullMenu = true;
    private byte state;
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
    private String gameUrl = "http://games.example/gamecms/go/jpgd";

    private String downloadUrl = "http://download.example/cp/pvd-dtl-133";
    private String channelText = "星辰网wap.portal.example";
    private int selectedItem;
    private String helpKey = "help_nokia";
    byte[] menuItems;
    int openAnim;
    int slideOffset;
    int maxHeight = 240;
    int zeroOffset = 0;
    private int entryDelay;
    private int menuY;
    private int tipX;
    private boolean fromStart = true;
    private int scrollIndex;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int linesPerPage;
    private String[] channelLines;

    @Override
    public void enter() {
        settings.loadRecordSlot();
        if (settings.rmsReading) {
            selectedItem = 1;
        }

        panel = new SettingsDialog(176, 204);
        loadResources();

        if (settings.mapReady) {
            settings.currentText = "/sound/piantou.mid";
            settings.currentStage = -1;
        }

        buildMenuItems();

        menuY = Layout.width + 80;
        tipX = ResourceUtil.randomRange(20, Layout.bottomY);
        if (input.ready) {
            state = menuDialog;
            if (settings.mapReady && settings.inShop) {
                input.playMusic(settings.currentText, settings.currentStage);
            }
        } else {
            if (GameState.roleMode == 0) {
                state = menuDialog;
                if (settings.mapReady && settings.inShop) {
                    input.playMusic(settings.currentText, settings.currentStage);
                }
            } else if (settings.mapReady) {
                state = menuPlay;
            } else {
                state = menuDialog;
            }
            input.ready = true;
        }
        input.inputEnabled = true;
    }

    private void buildMenuItems() {
        if (fullMenu) {
            if (settings.mapReady) {
                menuItems = new byte[]{menuPlay, menuSound, menuDialog, menuLevel, menuDetail, menuScores, menuHelp};
            } else {
                menuItems = new byte[]{menuPlay, menuSound, menuDialog, menuDetail, menuScores, menuHelp};
            }
        } else {
            if (settings.mapReady) {
                menuItems = new byte[]{menuPlay, menuSound, menuLevel, menuDetail, menuScores, menuHelp};
            } else {
                menuItems = new byte[]{menuPlay, menuSound, menuDetail, menuScores, menuHelp};
            }
        }
    }

    public void loadResources() {
        if (GameState.roleMode == 0) {
            exitLogoImage = ResourceUtil.loadImage("/logo/exit.png");
            gameUrl = "http://games.example/gamecms/go/jpgd";
            downloadUrl = "http://games.example/gamecms/go/jpgd";
            channelText = "游戏频道\r\nwap.channel.example";
        }
        if (fullMenu) {
            StringBuffer channelBuffer = new StringBuffer();
            channelBuffer.append("更多精彩游戏\r\n").append("尽在").append(channelText);
            channelLines = ResourceUtil.splitAndWrap(channelBuffer.toString(), "\r\n", Layout.width - Layout.margin * 4);
        }

        arrowImage = ResourceUtil.loadImage("/ui/arrow.png");
        okButtonImage = ResourceUtil.loadImage("/ui/button_queding.png");
        backButtonImage = ResourceUtil.loadImage("/ui/button_fanhui.png");
        rectImage = ResourceUtil.loadImage("/ui/UI-rect0.png");
        menuBackImage = ResourceUtil.loadImage("/ui/menuBack.png");
        menuTitleImage = ResourceUtil.loadImage("/ui/menuStr.png");
        bigArrowImage = ResourceUtil.loadImage("/ui/bigArrow.png");
        cornerTopImage = ResourceUtil.loadImage("/ui/UI-cornerTop.png");
        cornerBottomImage = ResourceUtil.loadImage("/ui/UI-cornerBottom.png");
        frameBackImage = ResourceUtil.loadImage("/ui/frameBack.png");
        lineRowImage = ResourceUtil.loadImage("/ui/lineRow.png");
        lineColImage = ResourceUtil.loadImage("/ui/lineCol.png");

        String info = ResourceUtil.readTextResource("/doc/info.txt");
        String introduction = ResourceUtil.substringBetween(info, "<introduction:>", "<introduction/>");
        String helpSection;
        if (GameState.buildType == 0 || GameState.buildType == 1) {
            helpSection = ResourceUtil.substringBetween(info, "<help_free:>", "<help_free/>");
        } else {
            helpSection = ResourceUtil.substringBetween(info, "<help_sms:>", "<help_sms/>");
        }

        StringBuffer helpBuffer = new StringBuffer();
        helpBuffer.append(introduction);
        helpBuffer.append(ResourceUtil.substringBetween(helpSection,
                "<" + helpKey + ":>", "<" + helpKey + "/>"));
        String helpText = helpBuffer.toString();
        String aboutText = ResourceUtil.substringBetween(info, "<about:>", "<about/>");
        if (Layout.height > 240) {
            helpLines = ResourceUtil.splitAndWrap(helpText, "\r\n", Layout.width - Layout.margin * 2);
            aboutLines = ResourceUtil.splitAndWrap(aboutText, "\r\n", Layout.width - Layout.margin * 2);
        } else {
            helpLines = ResourceUtil.splitAndWrap(helpText, "\r\n", Layout.width);
            aboutLines = ResourceUtil.splitAndWrap(aboutText, "\r\n", Layout.width);
        }

        Object releasedInfo = null;
        Object releasedHelp = null;
        Object releasedAbout = null;
        if (Layout.height > 240) {
            clipX = 0;
            clipY = Layout.lineHeight * 3;
            clipWidth = Layout.width;
            clipHeight = Layout.height - Layout.lineHeight * 5;
            linesPerPage = clipHeight % Layout.lineHeight == 0 ? clipHeight / Layout.lineHeight - 1 : clipHeight / Layout.lineHeight;
        } else {
            clipX = 0;
            clipY = Layout.lineHeight * 2;
            clipWidth = Layout.width;
            clipHeight = Layout.height - Layout.lineHeight * 3;
            linesPerPage = clipHeight % Layout.lineHeight == 0 ? clipHeight / Layout.lineHeight - 1 : clipHeight / Layout.lineHeight;
        }
    }

    @Override
    public void handleInput() {
        switch (state) {
            case menuPlay:
                if (input.isKeyPressed(-6)) {
                    input.setTileSize(settings.tileSize);
                    settings.inShop = true;
                    input.playMusic(settings.currentText, settings.currentStage);
                    if (resumeToMusic) {
                        state = menuSound;
                    } else {
                        state = menuDialog;
                    }
                    input.clearKeys();
                } else if (input.isKeyPressed(-7) || input.isKeyPressed(-5)) {
                    settings.inShop = false;
                    settings.tileSize = 0;
                    if (resumeToMusic) {
                        state = menuSound;
                    } else {
                        state = menuDialog;
                    }
                    input.clearKeys();
                }
                break;
            case menuSound:
                if (input.isKeyPressed(103) || input.isKeyPressed(-5)) {
                    state = menuDialog;
                }
                input.clearKeys();
                break;
            case menuDialog:
                if (input.isKeyPressed(-1) || input.isKeyPressed(116) || input.isKeyPressed(-3) || input.isKeyPressed(102) || input.isTouchIn(Layout.centerX - menuTitleImage.getWidth() / 2 - 30, LevelConfig.platformSizes[1], 30, 20)) {
                    openAnim = 0;
                    if (selectedItem > 0) {
                        --selectedItem;
                    } else {
                        selectedItem = menuItems.length - 1;
                    }
                }

                if (input.isKeyPressed(-2) || input.isKeyPressed(98) || input.isKeyPressed(-4) || input.isKeyPressed(104) || input.isTouchIn(Layout.centerX + menuTitleImage.getWidth() / 2, LevelConfig.platformSizes[1], 30, 20)) {
                    openAnim = 0;
                    if (selectedItem < menuItems.length - 1) {
                        ++selectedItem;
                    } else {
                        selectedItem = 0;
                    }
                }

                if (input.isKeyPressed(-5) || input.isKeyPressed(103) || input.isTouchIn(Layout.centerX - menuTitleImage.getWidth() / 2, LevelConfig.platformSizes[1], menuTitleImage.getWidth(), menuTitleImage.getHeight() / 7)) {
                    if (entryDelay < Layout.topY) {
                        entryDelay = Layout.topY;
                    } else {
                        switch (menuItems[selectedItem]) {
                            case menuPlay:
                                state = menuLevel;
                                break;
                            case menuSound:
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
                input.clearKeys();
                break;
            case menuDetail:
                if (!input.isKeyPressed(-7) && !input.isTouchIn((Layout.width - 176) / 2 + 176 - 50, (Layout.height - 204) / 2 + 204 - 20, 50, 20)) {
                    menu.update();
                } else {
                    state = menuDialog;
                    menu = null;
                }
                break;
            case menuScores:
                panel.handleVolumeInput();
                if (input.isKeyPressed(-7) || input.isKeyPressed(-6) || input.isKeyPressed(-5) || input.isKeyPressed(103) || panel.isOkPressed() || panel.isBackPressed()) {
                    state = menuDialog;
                    input.clearKeys();
                }
                break;
            case menuHelp:
                if (!input.isKeyPressed(-1) && !input.isKeyPressed(116) && !input.isTouchIn(0, 0, Layout.width, Layout.topY)) {
                    if (input.isKeyPressed(-2) || input.isKeyPressed(98) || input.isTouchIn(0, Layout.topY, Layout.width, Layout.topY - 20)) {
                        scrollIndex = scrollIndex < helpLines.length - linesPerPage ? scrollIndex + 1 : scrollIndex;
                    } else if (input.isKeyPressed(-7)) {
                        scrollIndex = 0;
                        state = menuDialog;
                        input.clearKeys();
                    }
                } else {
                    scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : scrollIndex;
                }
                break;
            case menuAbout:
                if (!input.isKeyPressed(-1) && !input.isKeyPressed(116) && !input.isTouchIn(0, 0, Layout.width, Layout.topY)) {
                    if (input.isKeyPressed(-2) || input.isKeyPressed(98) || input.isTouchIn(0, Layout.topY, Layout.width, Layout.topY - 20)) {
                        scrollIndex = scrollIndex < aboutLines.length - linesPerPage ? scrollIndex + 1 : scrollIndex;
                    } else if (input.isKeyPressed(-7)) {
                        scrollIndex = 0;
                        state = menuDialog;
                        input.clearKeys();
                    }
                } else {
                    scrollIndex = scrollIndex > 0 ? scrollIndex - 1 : scrollIndex;
                }
                break;
            case menuWebsite:
                if (input.isKeyPressed(-6)) {
                    input.consumeKey();
                    openUrl(downloadUrl);
                } else if (input.isKeyPressed(-7)) {
                    state = menuDialog;
                }
                input.clearKeys();
                break;
            case menuExit:
                if (input.isKeyPressed(-6)) {
                    if (GameState.roleMode == 0) {
                        state = menuOpenSite;
                    } else {
                        input.consumeKey();
                    }
                } else if (input.isKeyPressed(-7)) {
                    state = menuDialog;
                }
                input.clearKeys();
                break;
            case menuOpenSite:
                if (input.isKeyPressed(-6)) {
                    input.consumeKey();
                    openUrl(gameUrl);
                } else if (input.isKeyPressed(-7)) {
                    input.consumeKey();
                }
                input.clearKeys();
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

                if (entryDelay < Layout.topY) {
                    entryDelay += 2;
                }
                break;
            case menuLevel:
                settings.setCursorStyle((byte) 3);
                break;
            case menuDetail:
                menu.tick();
        }
    }

    @Override
    public void draw(Graphics graphics) {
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
                if (Layout.width > 176) {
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
        ResourceUtil.drawOutlinedText("是否开启音乐？", Layout.centerX, Layout.topY + Layout.gapY, 33, 1367990, 603304, graphics);
        graphics.setColor(16711680);
        graphics.drawString("(关闭音乐游戏更流畅)", Layout.centerX, Layout.topY + 5 + Layout.gapY, 17);
        graphics.setColor(16776960);
        UiOverlay.getInstance().drawSoftKeyLabels(graphics, "开", "关");
    }

    private void paintBlank(Graphics graphics) {
    }

    private void paintMenu(Graphics graphics) {
        ResourceUtil.drawImage(graphics, menuBackImage, 0, 0, 0);
        entryDelay = Layout.topY;
        if (state == menuDialog) {
            int width = menuTitleImage.getWidth();
            int itemHeight = menuTitleImage.getHeight() / 7;
            if (openAnim <= itemHeight / 2) {
                openAnim += 2;
            }

            graphics.setClip(0, LevelConfig.platformSizes[1] + itemHeight / 2 - openAnim, Layout.width, 2 * openAnim);
            ResourceUtil.drawImageRegion(graphics, menuTitleImage, 0, menuItems[selectedItem] * itemHeight, width, itemHeight, 0, Layout.centerX, LevelConfig.platformSizes[1], 17);
            graphics.setClip(0, 0, Layout.width, Layout.height);
            ResourceUtil.drawImageRegion(graphics, bigArrowImage, 0, 0, bigArrowImage.getWidth(), bigArrowImage.getHeight(), 2, (Layout.width - width >> 1) - 16 - randomOffset(), LevelConfig.platformSizes[1] + 6, 0);
            ResourceUtil.drawImage(graphics, bigArrowImage, (Layout.width + width >> 1) + 16 + randomOffset(), LevelConfig.platformSizes[1] + 6, 24);
        }

    }

    private void paintOptions(Graphics graphics) {
        int left = Layout.width - 176 >> 1;
        int top = Layout.height - 204 >> 1;
        int frameWidth = 166;
        int frameHeight = 194;
        if (Layout.width > 176) {
            paintMenu(graphics);
        }

        UiOverlay.getInstance().drawTiledFrame(graphics, left, top, frameWidth, frameHeight, cornerTopImage, cornerBottomImage, frameBackImage, lineRowImage, lineColImage);
        menu.draw(graphics, 3, left + 10, top + 5);
        UiOverlay.getInstance().drawSoftKeyImagesAt(graphics, rectImage, left + 10, rectImage, left + frameWidth, top + frameHeight + 2);
        UiOverlay.getInstance().drawSoftKeyImagesAt(graphics, okButtonImage, left + 15, backButtonImage, left - 8 + frameWidth, top + frameHeight + 1);
    }

    private void paintHelp(Graphics graphics) {
        UiOverlay.getInstance().drawSoftKeyImages(graphics, null, backButtonImage);
        if (Layout.height > 240) {
            ResourceUtil.drawOutlinedText("游戏帮助", Layout.centerX, Layout.lineHeight, 17, 16768927, 14046219, graphics);
            if (helpLines.length > linesPerPage && scrollIndex > 0) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Layout.centerX, clipY - 2 - randomOffset(), 33);
            }

            if (helpLines.length > linesPerPage && scrollIndex < helpLines.length - linesPerPage) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Layout.centerX, clipY + 2 + clipHeight + randomOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < helpLines.length; ++i) {
                ResourceUtil.drawOutlinedText(helpLines[i], Layout.margin, Layout.lineHeight * 3 + (i - scrollIndex) * Layout.lineHeight + Layout.gapY, 20, 1367990, 603304, graphics);
            }
        } else {
            ResourceUtil.drawOutlinedText("游戏帮助", Layout.centerX, 0, 17, 16768927, 14046219, graphics);
            if (helpLines.length > linesPerPage && scrollIndex > 0) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Layout.centerX, clipY - 2 - randomOffset(), 33);
            }

            if (helpLines.length > linesPerPage && scrollIndex < helpLines.length - linesPerPage) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Layout.centerX, clipY + 2 + clipHeight + randomOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < helpLines.length; ++i) {
                ResourceUtil.drawOutlinedText(helpLines[i], 0, clipY + (i - scrollIndex) * Layout.lineHeight + Layout.gapY, 20, 1367990, 603304, graphics);
            }
        }

    }

    private void paintAbout(Graphics graphics) {
        UiOverlay.getInstance().drawSoftKeyImages(graphics, null, backButtonImage);
        if (Layout.height > 240) {
            ResourceUtil.drawOutlinedText("关于我们", Layout.centerX, Layout.lineHeight, 17, 16768927, 14046219, graphics);
            if (aboutLines.length > linesPerPage && scrollIndex > 0) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Layout.centerX, clipY - 2 - randomOffset(), 33);
            }

            if (aboutLines.length > linesPerPage && scrollIndex < aboutLines.length - linesPerPage) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Layout.centerX, clipY + 2 + clipHeight + randomOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < aboutLines.length; ++i) {
                ResourceUtil.drawOutlinedText(aboutLines[i], Layout.margin, Layout.lineHeight * 3 + (i - scrollIndex) * Layout.lineHeight + Layout.gapY, 20, 1367990, 603304, graphics);
            }

            graphics.setClip(0, 0, Layout.width, Layout.height);
        } else {
            ResourceUtil.drawOutlinedText("关于我们", Layout.centerX, 0, 17, 16768927, 14046219, graphics);
            if (aboutLines.length > linesPerPage && scrollIndex > 0) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 5, Layout.centerX, clipY - 2 - randomOffset(), 33);
            }

            if (aboutLines.length > linesPerPage && scrollIndex < aboutLines.length - linesPerPage) {
                ResourceUtil.drawImageRegion(graphics, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 6, Layout.centerX, clipY + 2 + clipHeight + randomOffset(), 17);
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            for (int i = scrollIndex; i < scrollIndex + linesPerPage && i < aboutLines.length; ++i) {
                ResourceUtil.drawOutlinedText(aboutLines[i], 0, clipY + (i - scrollIndex) * Layout.lineHeight + Layout.gapY, 20, 1367990, 603304, graphics);
            }
        }

    }

    private void paintWebsitePrompt(Graphics graphics) {
        if (exitLogoImage != null) {
            graphics.drawImage(exitLogoImage, Layout.centerX, Layout.topY, 3);
        }

        graphics.setColor(255, 255, 255);
        if (channelLines != null) {
            for (int i = 0; i < channelLines.length; ++i) {
                graphics.drawString(channelLines[i], Layout.centerX, ((Layout.height / Layout.lineHeight - 1 - channelLines.length) / 2 + i) * Layout.lineHeight, 17);
            }
        }

        UiOverlay.getInstance().drawSoftKeyLabels(graphics, "是", "否");
    }

    private void paintExitPrompt(Graphics graphics) {
        if (exitLogoImage != null) {
            graphics.drawImage(exitLogoImage, Layout.centerX, Layout.topY, 3);
        }

        ResourceUtil.drawOutlinedText("确认退出游戏？", Layout.centerX, Layout.topY - Layout.lineHeight, 17, 1367990, 603304, graphics);
        graphics.setColor(16776960);
        UiOverlay.getInstance().drawSoftKeyLabels(graphics, "是", "否");
    }

    // Arrow bob: 2 px on every fourth frame
    public int randomOffset() {
        return input.frameCount() % 4 == 0 ? 2 : 0;
    }

    public void openUrl(String url) {
        try {
            ((MIDlet) GameMIDlet.getInstance()).platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

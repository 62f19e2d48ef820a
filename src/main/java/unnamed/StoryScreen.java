/*
 * Scrolls a section of story text upward beneath a cover strip, which shows either a CG animation
 * or a slowly panning image. enter computes the layout, and loadText picks a section of a tagged
 * text resource from the game state. update advances the scroll each tick; once both the text and
 * the pan have finished, it hands control back through GameState or the story progress. Confirm
 * input speeds up the scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 文字剧情界面
 */
public class StoryScreen implements Scene {
    InputHandler input = InputHandler.getInstance();
    GameState gameData = GameState.getInstance();

    private Image background;
    private String[] lines;
    private AnimPlayer logoAnim;
    private AnimPlayer coverAnim;
    private boolean useCover = true;
    private int elapsed;
    private int lineSpacing;

    private int coverTop;
    private int coverHeight;
    private int textTop;
    private int textHeight;

    int panOffset;
    int panTimer;

    public void enter() {
        // On a 320-high screen this gives coverTop 20, coverHeight 123, textTop 148 and textHeight
        // 152, leaving 20-pixel margins at the top and bottom.
        coverTop = Screen.height / 16;
        coverHeight = Screen.height * 10 / 26;
        textTop = coverTop + coverHeight + 5;
        textHeight = Screen.height - textTop - coverTop;
        lineSpacing = Screen.fontHeight + 2;

        if (gameData.soundSupported && gameData.musicOn) {
            gameData.musicPath = "/sound/";
        }
        loadText();
    }

    private void loadText() {
        logoAnim = new AnimPlayer("/ui/UI_anniu.ani", "/ui/");
        String raw = GameUtils.readTextResource("/doc/text.txt");

        // 文本宽度按屏幕动态调整
        int textWidth;
        // The side margin is measured in han-character widths: 8 at 320 wide or more, 4 from 240
        // to 319, and 2 below that.
        if (Screen.width >= 320)
            textWidth = Screen.width - Screen.hanCharWidth * 8;
        else if (Screen.width < 320 && Screen.width >= 240)
            textWidth = Screen.width - Screen.hanCharWidth * 4;
        else
            textWidth = Screen.width - Screen.hanCharWidth * 2;

        // With no pending story and no restore, the <gs1:> section is read under the cover
        // animation. When restoring, the <gsEnd:> section is read over CG_6. A pending story reads
        // <gsN:> with N = pendingIndex, so 3 gives <gs3:>…<gs3/>, over pendingAsset when it is
        // set.
        if (!gameData.hasStory) {
            if (!GameState.getInstance().isRestoring) {
                if (useCover)
                    coverAnim = new AnimPlayer("/ui/UI_CG02.ani", "/ui/");
                String section;
                section = GameUtils.substringBetween(raw, "<gs1:>", "<gs1/>");
                lines = GameUtils.splitAndWrap(section, "\r\n", textWidth);
            } else {
                background = GameUtils.loadImage("/ui/CG_6.png");
                String section;
                section = GameUtils.substringBetween(raw, "<gsEnd:>", "<gsEnd/>");
                lines = GameUtils.splitAndWrap(section, "\r\n", textWidth);
            }
        } else {
            if (gameData.pendingAsset != null)
                background = GameUtils.loadImage("/ui/" + gameData.pendingAsset);

            String section = GameUtils.substringBetween(raw, "<gs" + gameData.pendingIndex + ":>",
                    "<gs" + gameData.pendingIndex + "/>");
            lines = GameUtils.splitAndWrap(section, "\r\n", textWidth);
        }

        Object obj1 = null, obj2 = null;
        input.sceneReady = true;
    }

    /**
     * Each tick the confirm key is down or a tap is present adds 20 to elapsed on top of update's
     * +1, which fast-forwards the scroll.
     */
    public void handleInput() {
        if (input.isKeyDown(103) ||
                input.isKeyDown(-5) ||
                input.hasPointerInput()) {
            elapsed += 20;
        }
    }
    public void update() {
        // 滚动动画增量
        elapsed++;

        // CG 封面动画推进
        if (useCover && coverAnim != null) {
            // The cover animation advances on every third tick and stops at its last frame.
            if ((InputHandler.getInstance().getTicks() % 3) == 0
                    && !coverAnim.isLastFrame(0))
                coverAnim.nextFrame(0);
        }

        // 动画推进
        logoAnim.nextFrame(0);

        // 滚动结束后切入下一阶段
        if (elapsed >= lines.length * lineSpacing + textHeight + Screen.fontHeight
                && (background == null
                || (background != null && panOffset >= background.getHeight() - coverHeight))) {
            // Reached once elapsed has carried the last line above the text window and any
            // background has been panned fully. When restoring, it stops the script, resets the
            // game, sets cursor style 2 and clears the flag. Without a story, it sets cursor style
            // 4. With a story, it clears hasStory and lets progress set up the scene.
            if (!gameData.hasStory) {
                if (GameState.getInstance().isRestoring) {
                    ScriptRunner.getInstance().running = false;
                    GameState.getInstance().resetGame();
                    GameState.getInstance().setCursorStyle((byte) 2);
                    GameState.getInstance().isRestoring = false;
                } else
                    GameState.getInstance().setCursorStyle((byte) 4);
            } else {
                gameData.hasStory = false;
                // 剧情标记完成
                gameData.progress.setupScene(gameData);
            }
        }
    }

    public void draw(Graphics g) {
        // CG 封面条带
        if (useCover && coverAnim != null) {
            coverAnim.drawFrame(g, 0, Screen.centerX, coverTop + coverHeight, false);
        } else {
            g.setClip(0, coverTop, Screen.width, coverHeight);
            // The image is bottom-aligned at the strip's bottom plus panOffset, so a growing
            // panOffset moves it down and reveals its upper part.
            GameUtils.drawImage(g, background, Screen.centerX, coverTop + coverHeight + panOffset, Graphics.HCENTER | Graphics.BOTTOM);
            // Panning starts once panTimer passes 20 qualifying draws, then adds 1 every other
            // tick until the image's top meets the strip's top. A 200-high image in a 123-high
            // strip stops at 77.
            if (background != null
                    && background.getHeight() > coverHeight
                    && panOffset < background.getHeight() - coverHeight
                    && ++panTimer > 20) {
                if ((input.getTicks() % 2) == 0)
                    panOffset++;
            }
        }

        // 绘制文字
        g.setClip(0, textTop, Screen.width, textHeight);
        for (int i = 0; i < lines.length; i++) {
            // Line i starts at the bottom of the text window and rises one pixel per unit of
            // elapsed. Lines are font height plus 2 apart.
            GameUtils.drawOutlinedText(lines[i], Screen.centerX,
                    -elapsed + i * lineSpacing + textTop + textHeight + Screen.frameCounter,
                   Graphics.HCENTER | Graphics.TOP, 0x14dfb6, 0x0934a8, g);
        }
        // The clip is reset so the button animation below the text window is not cut off.
        g.setClip(0, 0, Screen.width, Screen.height);

        logoAnim.drawFrame(g, 0, Screen.centerX, Screen.height - 10, false);
    }

    /**
     * Clearing pendingAsset keeps a later story from reusing this background.
     */
    public void exit() {
        background = null;
        lines = null;
        logoAnim.dispose();
        gameData.pendingAsset = null;
        if (coverAnim != null)
            coverAnim.dispose();
    }
}

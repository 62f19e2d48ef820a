/*
 * Runs one turn-based battle scene: enter() builds up to three heroes from the party and one
 * Combatant for each entry of battleData.items, and exit() revives fallen heroes and releases
 * every resource. Each frame, handleInput(), update() and draw() branch on the shared phase field.
 * The command menu (1) hands off to hero actions (2), then enemy actions (3), and the loop repeats
 * until one side falls. A win leads to the reward pages (4) and a loss to the failure screen (5),
 * which may first pass through a GiftPackScreen overlay (7, 8) or a revive prompt (9). heroTurn
 * and enemyTurn index the acting unit and return to zero whenever a side finishes its round.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state lives in this object; the status bar, command menu and effects panels are each
 * handed this instance when they are built in enter().
 */
public final class BattleScreen
implements Scene {

    /**
     * Shared singletons: config is used here for keys, sound, ticks and debug output, and
     * battleData for party data, inventory, map index and cross-scene flags.
     */
    public InputHandler config = InputHandler.getInstance();

    public GameState battleData = GameState.getInstance();

    /**
     * Created in enter() only when battleData.battleOver and showTips are both true, and painted
     * over the units under those same flags.
     */
    private ParticleSystem backgroundLayer;

    /**
     * Non-null while a GiftPackScreen is active, and then it takes over input. While
     * battleData.rmsReady is true, draw() paints it; once rmsReady is false, the next update()
     * reads its result and clears it.
     */
    public GiftPackScreen dialogOverlay;

    private BattleBackground backgroundRenderer;
    public StatusBar hudPanel;
    public BattleCommandMenu menuPanel;
    public BattleEffects enemyEffects;
    /**
     * Drives the switches in handleInput, update and draw. 1 shows the command menu, 2 runs hero
     * actions and 3 runs enemy actions. 4 shows the win pages, 5 the failure screen, 7 is set
     * while a gift pack is shown, 8 plays the kill-all effect and 9 shows the revive offer.
     */
    public byte phase = 1;
    /**
     * The switches compare phase against literal numbers rather than these names, so keep the two
     * in step when adding a phase.
     */
    public final byte stateIdle = 1;
    public final byte stateMove = 2;
    public final byte stateAttack = 3;
    public final byte stateVictory = 4;
    public final byte stateDead = 5;
    public final byte stateWin = 7;
    public final byte stateLose = 8;
    public final byte stateEnd = 9;
    public int attackGap = 50;
    /**
     * enter() overwrites these defaults by GameState.buildType: 10 and 35 for builds 0 and 1, 20
     * and 15 for builds 2 and 3. Any other build keeps 20 and 20.
     */
    public int enemySkillRate = 20;
    public int escapeRate = 20;
    public int charmRateSkilled = 10;
    public int charmRate = 90;
    /**
     * Sized to heroCount and enemyCount in enter(), and set to null by exit(), so no per-frame
     * method may run after exit().
     */
    public BattleActor[] heroes;
    public Combatant[] enemies;
    public int heroCount;
    public int enemyCount;
    /**
     * Index of the hero acting in phase 2. It only moves forward during a round and is set back to
     * 0 when allHeroActionsDone() succeeds or the battle restarts.
     */
    public int heroTurn;
    /**
     * Index of the enemy acting in phase 3, reset to 0 by allEnemyActionsDone() and
     * restartBattle().
     */
    public int enemyTurn;
    /**
     * Horizontal offset passed to the background and unit painters. draw() pins it to 0 on screens
     * at least 320 pixels wide.
     */
    public int scrollX;
    public int firstHeroX;
    /**
     * One twenty-fourth of the screen width, for example 10 on a 240-pixel screen.
     */
    public int centerOffset;
    public AnimPlayer hitEffect;
    public AnimPlayer buffEffect;
    public AnimPlayer healEffect;
    private AnimPlayer buttonAnim;
    /**
     * Number strips loaded in createAnimations(). Only digitsImage is measured, so the other
     * strips are assumed to share its cell size.
     */
    public Image digitsImage;
    public Image digitsImage1;
    public Image digitsImage2;
    public Image digitsImage3;
    public Image missImage;
    /**
     * Width of one cell when digitsImage is cut into ten equal columns; digitHeight is the full
     * image height.
     */
    public int digitWidth;
    public int digitHeight;
    private final int flagOff = 0;
    private final int flagOn = 1;
    /**
     * Gathers reward lines during onBattleWin(), which copies them into resultMessages and then
     * sets this Vector to null.
     */
    private Vector battleLog = new Vector();
    /**
     * Pages shown one at a time in phase 4. messageIndex starts at 0 and handleInput() advances it
     * on a confirm key.
     */
    private String[] resultMessages;
    private byte messageIndex;
    /**
     * Counts frames in phase 5 up to 36 before the failure screen moves on. It is reset to 0
     * whenever phase 5 is re-entered.
     */
    private int frameCounter;
    /**
     * Failure-screen state: showVictory starts the black wipe, and victoryDone becomes true once
     * the wipe is complete, which unlocks the text and the exit key.
     */
    private boolean showVictory;
    private boolean victoryDone;
    private int wipeWidth;
    /**
     * RGB of the failure text. It rises by 5 per channel each frame from black until channel 0
     * reaches 255. resetVictoryState() replaces the array.
     */
    private int[] victoryColor = new int[] {0, 0, 0};
    /**
     * Screen shake: shakeX and shakeY are the translation applied this frame, and shakeFrames is
     * the count still left to run.
     */
    private boolean shaking;
    private int shakeMode;
    private int shakeX;
    private int shakeY;
    private int shakeFrames;
    /**
     * When particleMode is true, the particle streaks replace the normal background.
     */
    private boolean particleMode;
    /**
     * Each row holds x, y, streak length, speed per frame and colour, filled by setParticleMode().
     */
    private int[][] particles;
    private int[] particleColors = new int[] {8394276, 5792172, 8226407, 574949};
    private boolean flashing;
    /**
     * One entry is consumed per draw() while flashing: 1 fills the screen white and 0 fills it
     * black. The flash therefore lasts eleven frames.
     */
    private int[] flashPattern = new int[] {1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0};
    private int flashIndex;
    /**
     * Single counter shared by every caller of tickWait(), so two waits must not overlap.
     */
    public int waitCounter;

    /**
     * Order matters here: animations and counts first, then heroes and enemies, then the panels
     * that receive this scene. skipDeadHeroes() must run last of these, because it reads heroes.
     */
    public void enter() {
        createAnimations();
        // Only the first three party roles fight; createHeroes() relies on heroCount being at most
        // 3.
        heroCount = GameState.partyRoles.length;
        if (heroCount > 3) {
            heroCount = 3;
        }
        enemyCount = battleData.items.length;
        switch(GameState.buildType) {
            case 0:
            case 1:
            enemySkillRate = 10;
            escapeRate = 35;
            break;

            case 2:
            case 3:
            enemySkillRate = 20;
            escapeRate = 15;
            break;
        }
        // Computed before createHeroes(), so it is already set when later phases compare scroll
        // positions against it.
        centerOffset = Screen.width / 24;
        createHeroes();
        createEnemies();
        // The background is chosen by the map index of the current battle.
        backgroundRenderer = new BattleBackground(battleData.mapIndex);
        hudPanel = new StatusBar(this);
        menuPanel = new BattleCommandMenu(this);
        enemyEffects = new BattleEffects(this);
        // The extra layer is 200 units covering the whole screen, and it exists only when both
        // flags are set at entry time.
        if (battleData.battleOver && battleData.showTips) {
            backgroundLayer = new ParticleSystem(200, false, null, Screen.width, Screen.height);
        }
        // Moves heroTurn past heroes that are already dead, so the command menu opens on a living
        // hero.
        skipDeadHeroes();
        if (battleData.soundSupported) {
            battleData.musicPath = "/sound/zhandou.mid";
            if (battleData.musicOn && !"/sound/zhandou.mid".equals("")) {
                config.debugPrintln(new StringBuffer().append("载入播放战斗音乐(").append(battleData.musicPath).append(")").toString());
                // A loop count of -1 is passed with the battle track; the victory and defeat
                // tracks are played with 0.
                battleData.musicLoops = -1;
                config.playSound(battleData.musicPath, battleData.musicLoops);
            }
        }
        // Set last, after every resource has been created.
        config.sceneReady = true;
    }

    /**
     * Each AnimPlayer takes an animation file and the folder that holds its images; all four are
     * disposed in exit().
     */
    private void createAnimations() {
        hitEffect = new AnimPlayer("/battle/B_shouji.ani", "/battle/");
        buffEffect = new AnimPlayer("/battle/B_meihuo.ani", "/battle/");
        buttonAnim = new AnimPlayer("/ui/UI_anniu.ani", "/ui/");
        healEffect = new AnimPlayer("/battle/B_zhiliao.ani", "/battle/");
        digitsImage = GameUtils.loadImage("/battle/UI_NUM.png");
        // The digit strip holds ten equal cells side by side, for example a 100-pixel-wide image
        // gives digitWidth 10.
        digitWidth = digitsImage.getWidth() / 10;
        digitHeight = digitsImage.getHeight();
        digitsImage1 = GameUtils.loadImage("/battle/UI_NUM1.png");
        digitsImage2 = GameUtils.loadImage("/battle/UI_NUM_2.png");
        digitsImage3 = GameUtils.loadImage("/battle/UI_NUM_3.png");
        missImage = GameUtils.loadImage("/battle/UI-miss.png");
    }

    /**
     * Builds heroCount BattleActors and places them on the right half of the screen by mirroring
     * the shared LevelConfig.bounds slots.
     */
    private void createHeroes() {
        heroes = new BattleActor[heroCount];
        config.debugPrintln(new StringBuffer().append("参加战斗主角数battleRoleNum=").append(heroCount).toString());
        // With two or three heroes, partyRoles[1] takes slot 0 and partyRoles[0] takes slot 1.
        // With three heroes, the first party member therefore stands in the middle slot,
        // bounds[1].
        switch(heroCount) {
            case 1:
            {
                heroes[0] = new BattleActor(GameState.partyRoles[0], this);
            }
            break;

            case 2:
            {
                heroes[0] = new BattleActor(GameState.partyRoles[1], this);
                heroes[1] = new BattleActor(GameState.partyRoles[0], this);
            }
            break;

            case 3:
            {
                heroes[0] = new BattleActor(GameState.partyRoles[1], this);
                heroes[1] = new BattleActor(GameState.partyRoles[0], this);
                heroes[2] = new BattleActor(GameState.partyRoles[2], this);
            }
            break;
        }
        // Hero x is Screen.width minus the slot x, while enemies use the slot x directly, so the
        // two sides mirror each other.
        if (heroCount != 0) {
            switch(heroCount) {
                case 1:
                {
                    heroes[0].posX = Screen.width - LevelConfig.bounds[1][0];
                    heroes[0].posY = LevelConfig.bounds[1][1];
                }
                break;

                case 2:
                {
                    // With two heroes, they sit 20 pixels further left than the mirrored slot, and
                    // 10 pixels below slot 0 and 10 above slot 2. On a 240-wide screen with
                    // bounds[0][0] = 40, x is 240 - 40 - 20 = 180.
                    heroes[0].posX = Screen.width - LevelConfig.bounds[0][0] - 20;
                    heroes[0].posY = LevelConfig.bounds[0][1] + 10;
                    heroes[1].posX = Screen.width - LevelConfig.bounds[2][0] - 20;
                    heroes[1].posY = LevelConfig.bounds[2][1] - 10;
                }
                break;

                case 3:
                {
                    heroes[0].posX = Screen.width - LevelConfig.bounds[0][0];
                    heroes[0].posY = LevelConfig.bounds[0][1];
                    heroes[1].posX = Screen.width - LevelConfig.bounds[1][0];
                    heroes[1].posY = LevelConfig.bounds[1][1];
                    heroes[2].posX = Screen.width - LevelConfig.bounds[2][0];
                    heroes[2].posY = LevelConfig.bounds[2][1];
                }
                break;
            }
        }
        // Stored once after placement.
        firstHeroX = heroes[0].posX;
    }

    /**
     * Creates one Combatant for each entry in battleData.items and positions up to three of them
     * on the left.
     */
    private void createEnemies() {
        enemies = new Combatant[enemyCount];
        int i = 0;
        // A do-while with an explicit break that behaves like a plain for loop over
        // 0..enemyCount-1.
        do {
            if (i >= enemyCount) {
                break;
            }
            enemies[i] = new Combatant(battleData.items[i], this);
            i++;
        } while (true);
        int j = 0;
        // Only counts of 1 to 3 are positioned. Any further enemies get no position from this
        // method.
        if (enemyCount != 0) {
            switch(enemyCount) {
                case 1:
                {
                    enemies[j].posX = LevelConfig.bounds[1][0];
                    // j++ moves to the next enemy only after its y is set, so each pair of lines
                    // fills one enemy.
                    enemies[j++].posY = LevelConfig.bounds[1][1];
                }
                break;

                case 2:
                {
                    enemies[j].posX = LevelConfig.bounds[0][0];
                    enemies[j++].posY = LevelConfig.bounds[0][1] + 10;
                    enemies[j].posX = LevelConfig.bounds[2][0];
                    enemies[j++].posY = LevelConfig.bounds[2][1] - 10;
                }
                break;

                case 3:
                {
                    enemies[j].posX = LevelConfig.bounds[0][0];
                    enemies[j++].posY = LevelConfig.bounds[0][1];
                    enemies[j].posX = LevelConfig.bounds[1][0];
                    enemies[j++].posY = LevelConfig.bounds[1][1];
                    enemies[j].posX = LevelConfig.bounds[2][0];
                    enemies[j++].posY = LevelConfig.bounds[2][1];
                }
                break;
            }
        }
    }

    /**
     * Runs once at the end of a battle. Afterwards heroes and enemies are null and every animation
     * is disposed, so this scene must not be drawn again without a new enter().
     */
    public void exit() {
        // Any hero at 0 HP or below leaves the battle with 1 HP and no dead flag, so the party
        // never returns to the map fully dead.
        for (int i = 0; i < heroCount; i++) {
            if (heroes[i].character.hp <= 0) {
                heroes[i].character.hp = 1;
                heroes[i].character.dead = false;
                config.debugPrintln(new StringBuffer().append("<").append(heroes[i].character.label).append(">初始化复活，HP=1").toString());
            }
        }
        config.debugPrintln("========start战斗结束释放所有战斗资源start========");
        config.debugPrintln("---释放战斗背景");
        backgroundRenderer.unload();
        config.debugPrintln("---释放战斗UI");
        hudPanel.release();
        config.debugPrintln("---释放战斗菜单");
        menuPanel.release();
        config.debugPrintln("---释放战斗背景");
        enemyEffects.release();
        config.debugPrintln("---释放双方战斗人物资源");
        // Units are released before the arrays are set to null; counts still reflect the arrays at
        // this point.
        for (int i = 0; i < heroCount; i++) {
            heroes[i].release();
        }
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].release();
        }
        heroes = null;
        enemies = null;
        config.debugPrintln("---释放其他资源");
        // Each animation is null-checked and then cleared, so these steps run once per set.
        if (buffEffect != null) {
            buffEffect.dispose();
            buffEffect = null;
        }
        if (buttonAnim != null) {
            buttonAnim.dispose();
            buttonAnim = null;
        }
        if (hitEffect != null) {
            hitEffect.dispose();
            hitEffect = null;
        }
        if (healEffect != null) {
            healEffect.dispose();
            healEffect = null;
        }
        digitsImage = null;
        digitsImage1 = null;
        digitsImage2 = null;
        digitsImage3 = null;
        missImage = null;
        backgroundLayer = null;
        dialogOverlay = null;
        config.debugPrintln("========end战斗结束释放所有战斗资源end========");
        config.debugPrintln("");
    }

    /**
     * Input priority: a UiOverlay dialog first, then the gift pack overlay, then the phase. Both
     * overlay branches return before clearInput(), so they must consume keys themselves.
     */
    public void handleInput() {
        if(UiOverlay.getInstance().dialogVisible)
		{
			UiOverlay.getInstance().updateInput();
			return;
		}
        if (dialogOverlay != null) {
            dialogOverlay.handleKeys();
            return;
        }
        switch(phase) {
            case 1:
            {
                menuPanel.update();
            }
            break;

            case 4:
            {
                // Key codes -6, -5 and 103 all confirm here. Each press shows the next page until
                // the last one.
                if (config.isKeyDown(-6) || config.isKeyDown(-5) || config.isKeyDown(103)) {
                    if (messageIndex < resultMessages.length - 1) {
                        messageIndex++;
                    } else {
                        // On the last page, these flags are set. Setting isDirty makes the next
                        // update() in phase 4 stop early and call setCursorStyle(4).
                        battleData.isPaused = false;
                        battleData.inMenu = true;
                        battleData.isDirty = true;
                    }
                }
            }
            break;

            case 5: {
                // The confirm keys are ignored until the black wipe has finished (victoryDone).
                // Then the failure state is cleared and the scene leaves for the map.
                if ((config.isKeyDown(-6) || config.isKeyDown(-5) || config.isKeyDown(103)) && victoryDone) {
                    battleData.isPaused = false;
                    battleData.inMenu = false;
                    battleData.isDirty = false;
                    resetVictoryState();
                    exitBattleToMap();
                }
            }
            break;
            case 9:
            {
                // Key -7 declines the revive offer and goes to the failure screen with the frame
                // counter restarted. Key -6 restores everyone and starts over.
                if (config.isKeyDown(-7)) {                                                                       frameCounter = 0;
                    phase = 5;
                } else if (config.isKeyDown(-6)) {                                                                       restartBattle();
                }
            }
            break;
        }
        // Clears the key state so a held press is not read again next frame.
        config.clearInput();
    }

    /**
     * Advances the phase machine once per frame. A pending overlay result is handled instead of
     * the phase whenever dialogOverlay is set and rmsReady is false.
     */
    public void update() {
        if (dialogOverlay != null && !battleData.rmsReady) {                                                              handleBuyResult();
        } else {
            switch(phase) {
                case 1:
                {
                    menuPanel.updateHint();
                }
                break;
                case 2:
                {
                    // allEnemiesDead() only succeeds once the current hero's action is done, so a
                    // killing blow finishes animating before the win. It also resets every hero.
                    if (allEnemiesDead()) {                                                                           onBattleWin();
                        if (battleData.soundSupported && battleData.musicOn) {                                                                           config.stopSound();
                            config.debugPrintln("载入游戏胜利音乐(/sound/win.mid)");
                            config.playSound("/sound/win.mid", 0);
                        }
                        phase = 4;
                    } else if (allHeroActionsDone()) {                                                                           phase = 3;
                        config.debugPrintln("");
                        config.debugPrintln("进入敌人行动--------------------");
                    } else {
                        // Steps past a dead hero and then past a finished one, moving at most two
                        // places per frame. Only a hero that is alive and unfinished runs its
                        // action.
                        if (heroes[heroTurn].character.dead) {
                            config.debugPrintln(new StringBuffer().append("当前行动主角<").append(heroes[heroTurn].character.label).append(">死亡，切换下一个主角").toString());
                            heroTurn++;
                        }
                        if (heroes[heroTurn].actionDone) {
                            heroTurn++;
                        }
                        if (!heroes[heroTurn].character.dead && !heroes[heroTurn].actionDone) {
                            heroes[heroTurn].updateAction();
                        }
                    }
                    // Uses heroTurn after any advance, so the status text names the hero now
                    // acting.
                    hudPanel.setDefaultText(new StringBuffer().append(heroes[heroTurn].character.label).append("行动中").toString());
                }
                break;
                case 3:
                {
                    // Defeat is detected only after the current enemy has finished, through
                    // allHeroesDead(), so the last attack plays out first.
                    if (allHeroesDead()) {
                        // The else after the inner if-else belongs to this build check. Builds 2
                        // and 3, with isStarted false, get the gift pack (activeRecord) or the
                        // revive prompt. Everything else goes straight to phase 5.
                        if ((GameState.buildType == 3 || GameState.buildType == 2) && !battleData.isStarted)
                            if (battleData.activeRecord) {
                                dialogOverlay = new GiftPackScreen();
                                dialogOverlay.showGiftPack(8);
                                phase = 7;
                            } else {
                                phase = 9;
                            }
                        else
                        phase = 5;
                    } else if (allEnemyActionsDone()) {
                        config.debugPrintln("");
                        config.debugPrintln("进入我方角色等待指令中====================");
                        phase = 1;
                        skipDeadHeroes();
                    } else {
                        // Same stepping as phase 2: skip a dead enemy, then a finished one, then
                        // let a living, unfinished enemy update.
                        if (enemies[enemyTurn].dead) {
                            config.debugPrintln(new StringBuffer().append("当前行动敌人").append(enemyTurn).append("<").append(enemies[enemyTurn].template.name).append(">死亡，切换下一个敌人").toString());
                            enemyTurn++;
                        }
                        if (enemies[enemyTurn].finished) {
                            config.debugPrintln(new StringBuffer().append("当前行动敌人").append(enemyTurn).append("<").append(enemies[enemyTurn].template.name).append(">行动结束，切换下一个敌人").toString());
                            enemyTurn++;
                        }
                        if (!enemies[enemyTurn].dead && !enemies[enemyTurn].finished) {                                                                           enemies[enemyTurn].updateState();
                        }
                    }                                                                           hudPanel.setDefaultText(new StringBuffer().append(enemies[enemyTurn].template.name).append("行动中").toString());
                }
                break;

                case 4: {
                    // While isDirty is set, the phase stops here each frame. The save reminder
                    // dialog and broadcast appear once, because keyLocked is cleared.
                    if (battleData.isDirty) {
                        if (battleData.keyLocked) {
                            battleData.keyLocked = false;
                            UiOverlay.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
                            UiOverlay.getInstance().showBroadcast("系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
                        }
                        battleData.setCursorStyle((byte) 4);
                        return;
                    }
                    // Shows the current reward page, guarded so a null or exhausted list is
                    // skipped.
                    if (resultMessages != null && messageIndex < resultMessages.length && messageIndex < resultMessages.length) {
                        hudPanel.setDefaultText(resultMessages[messageIndex]);
                    }
                    // Living heroes play animation 6 and switch to 7 once 6 reaches its last
                    // frame.
                    for (int i = 0; i < heroCount; i++) {
                        if (!heroes[i].character.dead) {
                            heroes[i].animId = 6;
                            if (heroes[i].animator.isLastFrame(6)) {                                                                           heroes[i].animId = 7;
                            }
                        }
                    }
                    if (scrollX > -(heroes[0].posX - Screen.centerX - centerOffset)) {
                    }
                    break;
                }
                case 5: {
                    // The loss track starts only on the first frame of phase 5, while frameCounter
                    // is still 0.
                    if (frameCounter == 0 && battleData.soundSupported && battleData.musicOn) {
                        config.stopSound();
                        config.debugPrintln("载入游戏结束音乐(/sound/lose.mid)");
                        config.playSound("/sound/lose.mid", 0);
                    }                                                                           if (frameCounter > 35) {
                        // With isStarted set, the flags hand control back with a save reminder,
                        // and isStarted is cleared so this branch runs once.
                        if (battleData.isStarted) {
                            battleData.isPaused = false;
                            if (battleData.keyLocked) {
                                battleData.keyLocked = false;                                                                           UiOverlay.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
                                UiOverlay.getInstance().showBroadcast("系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
                            }
                            battleData.setCursorStyle((byte) 4);
                            battleData.inMenu = false;
                            battleData.isDirty = true;
                            battleData.isStarted = false;
                        } else {
                            // Otherwise the wipe starts in draw(). After it completes, the text
                            // colour rises by 5 per frame, reaching 255 after 51 frames (51 × 5).
                            showVictory = true;
                            if (victoryDone && victoryColor[0] < 255) {
                                victoryColor[0] += 5;
                                victoryColor[1] += 5;
                                victoryColor[2] += 5;
                            }
                        }
                    } else {
                        frameCounter++;
                    }
                    hudPanel.setDefaultText("战斗失败");
                }
                break;
                case 8: {
                    // Waits for the hit animation of enemies[0] to reach its last frame before
                    // rewards and the win music.
                    if (enemies[0].hitEffectAnim.isLastFrame(0)) {
                        if (battleData.soundSupported && battleData.musicOn) {
                            config.stopSound();                                                                           config.debugPrintln("载入游戏胜利音乐(/sound/win.mid)");
                            config.playSound("/sound/win.mid", 0);
                        }
                        onBattleWin();
                        phase = 4;
                    }
                }
                break;
                case 9:
                {
                    hudPanel.setDefaultText("战斗失败");
                }
                break;
            }
            hudPanel.updateText();
        }
    }

    /**
     * While rmsReady is true, a gift pack overlay replaces the whole battle view. Otherwise the
     * field is drawn back to front and the phase-specific layer goes on top.
     */
    public void draw(Graphics g) {
        if (dialogOverlay != null && battleData.rmsReady) {
            dialogOverlay.paint(g);
        } else {
            // Wide screens do not scroll.
            if (Screen.width >= 320) {
                scrollX = 0;
            }
            // The shake translation wraps the background, units and foreground layer. It is undone
            // before the status bar, so the HUD stays still.
            if (shaking) {
                shakeScreen(g);
            }
            // Particle mode replaces the map background, and the flash fill is drawn over
            // whichever of the two ran.
            if (!particleMode) {
                backgroundRenderer.render(g, scrollX);
            }
            if (particleMode) {
                drawParticles(g);
            }
            if (flashing) {
                drawFlash(g);
            }
            drawUnitsInOrder(g);
            // The foreground layer is skipped during particle mode and flashes, and it is offset
            // by the negative scroll.
            if (!particleMode && !flashing && battleData.battleOver && backgroundLayer != null && battleData.showTips) {                                                  backgroundLayer.render(g, -scrollX, 0);
            }
            if (shaking) {
                unshakeScreen(g);
            }
            hudPanel.paint(g);
            switch(phase) {
                case 1:
                {
                    menuPanel.paint(g);
                }
                break;

                case 2:
                {
                    heroes[heroTurn].draw(g);
                }
                break;

                case 3:
                {
                    enemies[enemyTurn].paintState(g);
                }
                break;

                case 4:
                {
                    // Shows the button animation below the status text at three font heights and
                    // advances it one frame per draw.
                    buttonAnim.drawFrame(g, 0, Screen.centerX, Screen.fontHeight * 3, false);
                    buttonAnim.nextFrame(0);
                }
                break;

                case 5:
                {
                    if (showVictory) {
                        g.setColor(0);
                        // Grows the black bars by 5 each frame up to one sixteenth of the width.
                        // For example, at 240 wide the bars go 5, 10, 15, and victoryDone is set
                        // on the fourth frame.
                        if (wipeWidth < Screen.width >> 4) {
                            wipeWidth += 5;
                        } else {                                                                                wipeWidth = Screen.width >> 4;
                            victoryDone = true;
                        }
                        // Seventeen bars spaced one sixteenth apart, so together they reach past
                        // the right edge: 16 × 15 + 15 = 255 ≥ 240.
                        for (int i = 0; i < 17; i++) {                                                                                g.fillRect(i * (Screen.width >> 4), 0, wipeWidth, Screen.height);
                        }
                        if (victoryDone) {
                            g.setColor(16763904);
							UiOverlay.getInstance().drawSoftKeyLabels(g,"确定","");
                            g.setColor(victoryColor[0], victoryColor[1], victoryColor[2]);
                            // Anchor 65 is HCENTER | BASELINE in the lcdui Graphics constants.
                            g.drawString("胜败乃兵家常事", Screen.centerX, Screen.centerY - Screen.fontHeight - 5, 65);
                            g.drawString("大侠请重新来过", Screen.centerX, Screen.centerY, 65);
                        }
                    }
                }
                break;

                case 8: {
                    // First plays the sword effect over every enemy until its last frame, stepping
                    // on even ticks only so it runs at half speed.
                    if (!enemyEffects.swordEffect.isLastFrame(0)) {
                        int i = 0;
                        do {
                            if (i >= enemyCount) {
                                break;
                            }
                            enemyEffects.swordEffect.drawFrame(g, 0, enemies[i].posX, enemies[i].posY, false);
                            i++;
                        } while (true);
                        if (config.getTicks() % 2 == 0) {
                            enemyEffects.swordEffect.nextFrame(0);
                        }
                        break;
                    }
                    // After that, and once the flash has ended, each dead enemy's hit animation
                    // plays at its scrolled position, also stepping on even ticks.
                    if (!flashing) {
                        for (int i = 0; i < enemyCount; i++) {
                            if (enemies[i].dead && !enemies[i].hitEffectAnim.isLastFrame(0)) {                                                                           enemies[i].hitEffectAnim.drawFrame(g, 0, enemies[i].posX + scrollX, enemies[i].posY, false);
                                if (config.getTicks() % 2 == 0) {                                                                               enemies[i].hitEffectAnim.nextFrame(0);
                                }
                            }
                        }
                    }
                }
                break;
                case 9: {
                    config.clearScreen(g, 0);
                    g.setColor(255, 255, 255);
                    // The prompt is wrapped to three quarters of the screen width. Lines stack
                    // downward from the centre with a 2-pixel gap, anchored HCENTER | BOTTOM (33).
                    String[] lines = GameUtils.wrapTextToWidth("试玩阶段可以随意使用原地复活，是否使用？", Screen.width * 3 / 4);
                    for (int i = 0; i < lines.length; i++) {                                                                           g.drawString(lines[i], Screen.centerX, Screen.centerY + (Screen.fontHeight + 2) * i, 33);
                    }
                    g.setColor(16763904);
					UiOverlay.getInstance().drawSoftKeyLabels(g,"是","否");
                }
                break;
            }
        }
    }

    /**
     * Reorders rows in place by column 2 using gap-halving insertion passes, swapping all three
     * columns together so each unit's index and type stay with its y key.
     */
    public void sortByZ(int array[][]) {
        if (array == null) {
            return;
        }
        // The gap starts at half of length + 1 and halves each pass. A pair is swapped only when
        // the earlier row's key is larger.
        int array_size = array.length + 1;
        for (int increment = array_size / 2; increment > 0; increment /= 2) {
            for (int i = increment; i < array_size; i++) {
                int j = i - increment;
                while (j >= increment) {
                    if (compareValues(array[j - 1][2], array[j + increment - 1][2]) > 0) {
                        int temp = array[j - 1][0];
                        array[j - 1][0] = array[j + increment - 1][0];
                        array[j + increment - 1][0] = temp;
                        temp = array[j - 1][1];
                        array[j - 1][1] = array[j + increment - 1][1];
                        array[j + increment - 1][1] = temp;
                        temp = array[j - 1][2];
                        array[j - 1][2] = array[j + increment - 1][2];
                        array[j + increment - 1][2] = temp;
                        j -= increment;
                    } else {
                        j = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns -1, 0 or 1 by plain integer comparison.
     */
    private int compareValues(int value1, int value2) {
        if (value1 < value2) {
            return -1;
        }
        return value1 <= value2 ? 0 : 1;
    }

    /**
     * Builds one row per unit, enemies first and then heroes: [index, 1 for enemy or 0 for hero,
     * posY]. The rows are sorted by y and painted in that order, so units lower on screen overlap
     * those above.
     */
    private void drawUnitsInOrder(Graphics g) {
        int drawArray[][] = new int[heroCount + enemyCount][3];
        int k = 0;
        for (int i = 0; i < enemyCount; i++) {
            drawArray[i][0] = k;
            drawArray[i][1] = 1;
            drawArray[i][2] = enemies[k++].posY;
        }
        k = 0;
        for (int i = enemyCount; i < enemyCount + heroCount; i++) {
            drawArray[i][0] = k;
            drawArray[i][1] = 0;
            drawArray[i][2] = heroes[k++].posY;
        }
        sortByZ(drawArray);
        for (int i = 0; i < drawArray.length; i++) {
            int id = drawArray[i][0];
            int type = drawArray[i][1];
            // Dead enemies are not painted, but every hero is handed to drawCharacter() whatever
            // its state.
            if (type == 1 && !enemies[id].dead) {
				enemies[id].paintAt(g, scrollX);
            }
            if (type == 0) {
                heroes[id].drawCharacter(g, scrollX);
            }
        }
    }

    /**
     * Advances heroTurn while the indexed hero is dead; it does not wrap around or stop at
     * heroCount.
     */
    private void skipDeadHeroes() {
        for (; heroes[heroTurn].character.dead; heroTurn++) {       config.debugPrintln(new StringBuffer().append("初始化当前指令人物ID>>>").append(heroTurn).append("死亡，跳过执行下一个人物").append(heroTurn + 1).toString());
        }
    }

    /**
     * Counts living enemies. The do-while below acts as a single if: it succeeds only when none
     * are alive and the current hero's action is done.
     */
    private boolean allEnemiesDead() {
        int i = 0;
        for (int k = 0; k < enemyCount; k++) {
            if (enemies[k].dead) {
                continue;
            }
            i++;
        } do {
            if (i != 0 || !heroes[heroTurn].actionDone) {
                break;
            }
            config.debugPrintln("敌人全部死亡");
            int j = 0;                                                                       do {
                if (j >= heroCount) {
                    break;
                }
                // Every hero is reset before reporting the win, so no hero keeps a finished or
                // mid-action state into the reward phase.
                heroes[j].reset();
                j++;
            } while (true);
            return true;
        } while (true);
        return false;
    }

    /**
     * Counts living heroes and reports defeat only when there are none and the current enemy has
     * finished acting.
     */
    private boolean allHeroesDead() {                                                           int i = 0;
        for (int j = 0; j < heroCount; j++) {
            if (heroes[j].character.dead) {
                continue;
            }
            i++;
        }
        if (i == 0 && enemies[enemyTurn].finished) {
            config.debugPrintln("我方角色全部死亡");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds one for each hero flagged done and one for each flagged dead. For example, three heroes
     * with one dead and two done sum to 3 and end the round.
     */
    private boolean allHeroActionsDone() {                                                           int i = 0;
        for (int j = 0; j < heroCount; j++) {
            if (heroes[j].actionDone) {
                i++;
            }
            if (heroes[j].character.dead) {
                i++;
            }
        }
        // When the round ends, every hero is reset and heroTurn goes back to 0, ready for the next
        // command phase.
        if (i >= heroCount) {
            config.debugPrintln("-----所有主角行动完毕");
            for (int j = 0; j < heroCount; j++) {
                heroes[j].reset();
            }                                                                               heroTurn = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same counting as allEnemyActionsDone's hero counterpart: finished and dead enemies each add
     * one. Reaching enemyCount resets every enemy and sets enemyTurn to 0.
     */
    private boolean allEnemyActionsDone() {
        int i = 0;
        for (int j = 0; j < enemyCount; j++) {
            if (enemies[j].finished) {
                i++;
            }
            if (enemies[j].dead) {
                i++;
            }
        }
        if (i >= enemyCount) {
            config.debugPrintln("-----所有敌人行动完毕");
            for (int j = 0; j < enemyCount; j++) {
                enemies[j].reset();
            }                                                                           enemyTurn = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds healHp and healMp to the target hero and caps each at the value from calcMaxHp or
     * calcMaxMp. For example, 80 HP plus 50 with a maximum of 100 ends at 100.
     */
    public void adjustHeroStats(int target, int healHp, int healMp) {                                                        heroes[target].character.hp += healHp;
        if (heroes[target].character.hp > battleData.calcMaxHp(heroes[target].character)) {
            heroes[target].character.hp = battleData.calcMaxHp(heroes[target].character);
        }                                                                               heroes[target].character.mp += healMp;
        if (heroes[target].character.mp > battleData.calcMaxMp(heroes[target].character)) {
            heroes[target].character.mp = battleData.calcMaxMp(heroes[target].character);
        }
    }

    /**
     * Returns any unused items, rolls drops, sums gold and experience over all enemies, and
     * applies them to the party. The resulting lines become resultMessages.
     */
    private void onBattleWin() {
        config.debugPrintln("");
        config.debugPrintln("战斗胜利==========================");
        returnUsedItems();
        int totalGold = 0;
        int totalExp = 0;
        battleLog.addElement(new String("战斗胜利"));
        // One roll against template.level may add a random entry from template.values as a potion.
        // A second roll against template.price may add one from template.ids as equipment.
        for (int i = 0; i < enemyCount; i++) {                                                                           if (GameUtils.randomRange(0, 100) < enemies[i].template.level) {
                int itemIndex = GameUtils.randomRange(0, enemies[i].template.values.length - 1);
                int itemType = enemies[i].template.values[itemIndex];
                RecordData potion = battleData.addPotion(itemType, 1, true);
                battleLog.addElement(new String(new StringBuffer().append("获得").append(potion.title).toString()));
            }
            if (GameUtils.randomRange(0, 100) < enemies[i].template.price) {
                int equipIndex = GameUtils.randomRange(0, enemies[i].template.ids.length - 1);
                int equipType = enemies[i].template.ids[equipIndex];
                CardData equip = battleData.addEquipment(equipType, 1, true);
                battleLog.addElement(new String(new StringBuffer().append("获得").append(equip.name).toString()));
            }
            // Gold is the plain sum of template.cost.
            totalGold += enemies[i].template.cost;
            // Experience is template.extra, multiplied by totalKills when that is positive. For
            // example, enemies worth 30 and 20 with totalKills 2 give 100.
            if (battleData.totalKills > 0) {
                totalExp += enemies[i].template.extra * battleData.totalKills;
                continue;
            }
            totalExp += enemies[i].template.extra;
        }

        config.debugPrintln(new StringBuffer().append("获得金钱=").append(totalGold).toString());
        config.debugPrintln(new StringBuffer().append("获得经验=").append(totalExp).append("(").append(battleData.totalKills).append("倍经验模式)").toString());
        battleLog.addElement(new String(new StringBuffer().append("获得").append(totalGold).append("金币").toString()));
        battleLog.addElement(new String(new StringBuffer().append("获得").append(totalExp).append("经验").toString()));
        battleData.gold += totalGold;
        // Only living party members gain experience, but every one of the first heroCount roles is
        // checked for a level-up.
        for (int i = 0; i < heroCount; i++) {
            if (!GameState.partyRoles[i].dead) {
                GameState.partyRoles[i].exp += totalExp;
            }
            // Experience and the threshold are read before checkLevelUp(), so the level-up line is
            // logged only when the threshold was met, and it shows the level after the check.
            int currentExp = GameState.partyRoles[i].exp;
            int requiredExp = GameState.partyRoles[i].requiredExp;
            battleData.checkLevelUp(GameState.partyRoles[i]);
            if (currentExp >= requiredExp) {
                System.out.println(new StringBuffer().append(GameState.partyRoles[i].label).append("升级至").append(GameState.partyRoles[i].level).append("级").toString());
                battleLog.addElement(new String(new StringBuffer().append(GameState.partyRoles[i].label).append("升级至").append(GameState.partyRoles[i].level).append("级").toString()));
            }                                                           }
        // The log always holds at least the victory line, so resultMessages is set on every call.
        if (battleLog.size() > 0) {
                resultMessages = new String[battleLog.size()];                                                                           battleLog.copyInto(resultMessages);
        }
        battleLog.removeAllElements();
        battleLog = null;
        messageIndex = 0;
    }

    /**
     * Restores the failure-screen wipe and the fade to their starting values.
     */
    private void resetVictoryState() {
        frameCounter = 0;
        showVictory = false;
        victoryDone = false;
        wipeWidth = 0;
        victoryColor = (new int[] {0, 0, 0});
    }

    /**
     * Stops the music, halts the running script, resets the game state and sets cursor style 2 to
     * leave the battle.
     */
    private void exitBattleToMap() {
        if (battleData.soundSupported && battleData.musicOn) {
            config.stopSound();
        }
        ScriptRunner.getInstance().running = false;
        GameState.getInstance().resetGame();
        GameState.getInstance().setCursorStyle((byte) 2);
    }

    /**
     * Restores every hero to full HP and MP, clears the dead flags, resets enemies and turn
     * indices, and returns to the command menu.
     */
    private void restartBattle() {
        config.debugPrintln("*************全体复活重新开始战斗****************");
        frameCounter = 0;
        heroTurn = 0;
        enemyTurn = 0;
        phase = 1;
        for (int i = 0; i < heroCount; i++) {
            heroes[i].animId = 0;
            heroes[i].reset();
            heroes[i].character.dead = false;
            heroes[i].character.hp = battleData.calcMaxHp(heroes[i].character);
            heroes[i].character.mp = battleData.calcMaxMp(heroes[i].character);
        }

        for (int i = 0; i < enemyCount; i++) {
            enemies[i].reset();
        }
    }

    /**
     * Reads the overlay's state once. The overlay is dropped at the end whatever the outcome.
     */
    private void handleBuyResult() {
        switch(dialogOverlay.getState()) {
            // State 7 succeeded: the menu is set to state 6, the flash starts, every enemy is
            // marked dead and held items are returned. Phase 8 then plays the effect and awards
            // the win.
            case 7:
            {
                if (dialogOverlay.isAvailable()) {
                    config.debugPrintln("计费成功 ID=0");
                    menuPanel.state = 6;
                    phase = 8;
                    startFlash();
                    for (int i = 0; i < enemyCount; i++) {
                        enemies[i].dead = true;
                    } 
                    returnUsedItems();
                } else {                                                                                config.debugPrintln("计费失败 ID=0");
                }
            }
            break;

            // State 8 is the revive offer from update(). Success restarts the battle, and failure
            // goes to the failure screen with its frame counter cleared.
            case 8:
            {
                if (dialogOverlay.isAvailable()) {
                    config.debugPrintln("计费成功 ID=1");
                    restartBattle();
                } else {
                    config.debugPrintln("计费失败 ID=1");
                    frameCounter = 0;
                    phase = 5;
                }
            }
            break;
        }
        dialogOverlay = null;
    }

    /**
     * Every living hero still holding a chosen item gets it back in the inventory through
     * addPotion, and its item is cleared so it cannot be returned twice.
     */
    public void returnUsedItems() {
        for (int i = 0; i < heroCount; i++) {
            if (!heroes[i].character.dead && heroes[i].item != null) {                                               battleData.addPotion(heroes[i].item.typeId, 1, true);
                config.debugPrintln(new StringBuffer().append("“").append(heroes[i].character.label).append("”使用了道具，我方中断攻击出手（逃跑；秒杀；未使用道具战斗提前结束），退还道具<").append(heroes[i].item.title).append(">到背包中").toString());
                heroes[i].item = null;
            }
        }
    }

    /**
     * The shake runs for durationFrames + 1 draws. For example, 3 counts down 3, 2, 1, 0 and stops
     * on the fourth frame.
     */
    public void startShake(int durationFrames, int mode) {
        shakeFrames = durationFrames;
        shakeMode = mode;
        shaking = true;
    }

    private void shakeScreen(Graphics g) {
        switch(shakeMode) {
            case 0:
            {
                // Java's % keeps the sign of nextInt(), so mode 0 offsets x by -6..6 and y by
                // -14..14. Mode 1 offsets both by -4..4, and mode 2 by -9..9.
                shakeX = GameUtils.random.nextInt() % 7;
                shakeY = GameUtils.random.nextInt() % 15;
            }
            break;

            case 1:
            {
                shakeX = GameUtils.random.nextInt() % 5;
                shakeY = GameUtils.random.nextInt() % 5;
            }
            break;

            case 2:
            {
                shakeX = GameUtils.random.nextInt() % 10;
                shakeY = GameUtils.random.nextInt() % 10;
            }
            break;
        }
        g.translate(shakeX, shakeY);
    }

    /**
     * Undoes exactly the translation applied in shakeScreen(), then counts down the remaining
     * frames.
     */
    private void unshakeScreen(Graphics g) {
        g.translate(0 + -1 * shakeX, 0 + -1 * shakeY);
        if (shakeFrames <= 0) {
            shaking = false;
            shakeFrames = 0;
        } else {
            shakeFrames--;
        }
    }

	/**
	 * Enabling mode builds a fresh set of streaks; disabling it sets the particles to null.
	 */
	public void setParticleMode(boolean enable) {
        particleMode = enable;
        if (particleMode) {
            // The streak count scales with the width: 50 from 360 pixels, 30 from 240 to 359, and
            // 20 below that.
            if (Screen.width >= 360) {
                particles = new int[50][5];
            } else if (Screen.width < 360 && Screen.width >= 240) {
                particles = new int[30][5];
            } else {
                particles = new int[20][5];
            }
            for (int i = 0; i < particles.length; i++) {
                particles[i][0] = GameUtils.randomRange(0, Screen.width);
                // Streaks stay 10 pixels clear of the top and of the LevelConfig.gapHeight band at
                // the bottom.
                particles[i][1] = GameUtils.randomRange(10, (Screen.height - LevelConfig.gapHeight) - 10);
                particles[i][2] = GameUtils.randomRange(40, 60);
                particles[i][3] = GameUtils.randomRange(15, 25);
                particles[i][4] = particleColors[GameUtils.randomRange(0, particleColors.length - 1)];
            }
        } else {
            particles = (int[][])null;
        }
    }

    /**
     * Clears the screen to black, with a 20-pixel margin on the left and top that still covers the
     * area during a shake.
     */
    private void drawParticles(Graphics g) {
        g.setColor(0);
        g.fillRect(-20, -20, Screen.width + 20, Screen.height + 20);
        // Screens 176 pixels wide or narrower show only the black fill.
        if (Screen.width > 176) {
            for (int i = 0; i < particles.length; i++) {
                g.setColor(particles[i][4]);
                g.drawLine(particles[i][0], particles[i][1], particles[i][0] + particles[i][2], particles[i][1]);
                particles[i][0] += particles[i][3];
                // A streak that has fully passed the right edge restarts just off the left edge,
                // at minus its length.
                if (particles[i][0] > Screen.width + particles[i][2]) {
                    particles[i][0] = -particles[i][2];
                }
            }
        }
    }

    /**
     * flashIndex is not reset here; drawFlash() sets it back to 0 when a flash ends.
     */
    public void startFlash() {
        flashing = true;
    }

    /**
     * Fills the whole screen with the colour for the current pattern step, then advances one step
     * per draw.
     */
    private void drawFlash(Graphics g) {
        if (flashPattern[flashIndex] == 0) {
            g.setColor(0);
        } else {
            g.setColor(0xffffff);
        }
        g.fillRect(0, 0, Screen.width, Screen.height);
        flashIndex++;
        if (flashIndex == flashPattern.length) {
            flashing = false;
            flashIndex = 0;
        }
    }

    /**
     * Returns false for targetFrames calls and true on the next one, which also resets the
     * counter. For example, tickWait(2) gives false, false, true.
     */
    public boolean tickWait(int targetFrames) {
        if (waitCounter < targetFrames) {
            waitCounter++;
            return false;
        }
        waitCounter = 0;
        return true;
    }

    /**
     * Maps ticks modulo 9 to three frames: remainders 1–3 give 0, 4–6 give 1, and 0, 7 and 8 give
     * 2.
     */
    public int getAnimFrame() {
        if (config.getTicks() % 9 > 0 && config.getTicks() % 9 <= 3)
            return 0;
        if (config.getTicks() % 9 > 3 && config.getTicks() % 9 <= 6)
            return 1;
        else
            return 2;
    }

}

/*
 * Holds the game's shared runtime state as a lazily created singleton: the party, the reserve
 * roles, the inventory lists, the current map session and the three save-slot summaries. enterMap
 * builds a map session from numbered data files: loadMapFile reads the scene record, and
 * loadMapObjects turns each object record into a Sprite in pendingRoles or a Box area in
 * pendingItems, hiding or disabling it by comparing a script variable. The add methods read an
 * item record and either merge its amount into an entry of the same type or append it. saveGame
 * and loadGame write and read one fixed field order through RecordStoreManager, and loadGame fills
 * savedMapIndex and overrides, which enterMap and loadMapObjects use only while newGame is set.
 * The calc methods add the bonuses of a role's five equipment slots to its base stats.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class GameState
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static GameState instance = null;
    public static byte roleMode = 1;
    /**
     * Set to 3 in the static initializer; loadActiveFlag reads it.
     */
    public static byte buildType;
    public boolean soundSupported;
    public boolean tiledBackgrounds;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean showTips;
    public boolean autoSave;
    public boolean fastMode;
    public boolean hintOn;
    public boolean battleOver;
    public boolean inBattle;
    public boolean pauseFlag;
    public boolean stopFlag;
    public boolean bossFight;
    public boolean escapeFlag;
    public boolean winFlag;
    public boolean loseFlag;
    public boolean drawFlag;
    public boolean debugFlag;
    public boolean firstRun;
    public boolean hasActiveRecord;
    public boolean hasRecord;
    public boolean rmsReady;
    public boolean keyLocked;
    /**
     * Each record-store method creates a new manager here; the slot and game save/load methods set
     * it back to null when they finish.
     */
    public RecordStoreManager recordStore;
    public boolean newGame;
    public boolean loadFlag;
    public boolean activeRecord;
    /**
     * Assigned in the static initializer, which runs when the class is initialised and so before
     * any constructor builds the instance key strings from it.
     */
    public static String keyPrefix;
    /**
     * The keys are used in pairs: the plain key is passed to open and the matching re_ key names
     * the record read or written, as in infoKey with infoBackupKey.
     */
    public String settingsKey;
    public String volumeKey;
    public String infoKey;
    public String infoBackupKey;
    public String recordKey;
    public String recordBackupKey;
    public String activeKey;
    public String activeBackupKey;
    public String smsKey;
    public InputHandler log;
    public ScriptRunner progress;
    public ItemInfo[] items;
    /**
     * Current map session; null until enterMap creates one, and reset to null by resetGame.
     */
    public ActionState mapSession;
    /**
     * Box areas built by loadMapObjects; enterMap parses the map's objects again only while this
     * list is empty.
     */
    public static Vector pendingItems;
    /**
     * Sprites built by loadMapObjects and handed to the session through loadSprites;
     * clearBattleRoles unloads each of them before emptying the list.
     */
    public static Vector pendingRoles;
    /**
     * Active party in joining order, grown by one slot in joinParty and shrunk by one in
     * removeFromParty; null means no party yet, and slot 0 is the role placed by
     * loadStartPosition.
     */
    public static Sprite[] partyRoles;
    public boolean inMenu;
    public boolean musicOn;
    public boolean inSave;
    public int mapIndex;
    /**
     * Index into partyRoles for leaderName and for the level stored in a save-slot summary; it
     * starts at 0.
     */
    public byte leaderSlot;
    /**
     * startX and startY hold the point chosen by loadStartPosition.
     */
    public int startX;
    public int startY;
    /**
     * cursorX and cursorY hold the position of the member removed by leaveParty.
     */
    public int cursorX;
    public int cursorY;
    public String mapName;
    public String bgmName;
    public boolean touchMode;
    public boolean isPaused;
    public boolean isLoaded;
    public boolean isDirty;
    public boolean isTimed;
    public boolean isStarted;
    public int volume;
    public int gold;
    /**
     * Half the side of the square sight box given to sprites of kind 3 and 4; the default 50 gives
     * a 100 by 100 box.
     */
    public int rangeSize;
    public boolean isFollowing;
    public boolean isAuto;
    public boolean isLocked;
    public int[] attributeValues;
    public boolean wasVisited;
    public boolean allowMove;
    public boolean showPath;
    public String leaderName;
    public boolean canSave;
    public boolean canLoad;
    public boolean canBuy;
    public boolean canTrade;
    boolean rmsOpen;
    boolean rmsReading;
    public boolean needsRefresh;
    public int textHoldMode;
    public String musicPath;
    public int musicLoops;
    public boolean hasStory;
    public boolean isRestoring;
    public boolean hasBonus;
    public boolean hasTreasure;
    public boolean hasSkill;
    public int totalKills;
    public boolean hasPet;
    public boolean hasMount;
    public boolean hasGuard;
    public boolean hasRing;
    public boolean hasAmulet;
    /**
     * tileIds and tileStates hold, per object record of the loaded map, the script variable index
     * and compare value of its visibility condition.
     */
    public int[] tileIds;
    public int[] tileStates;
    /**
     * Number of kind 7 sprites counted by loadMapObjects; saveGame writes one position triple for
     * each of them.
     */
    public int eventCount;
    /**
     * Inventory lists, merged by type in the add methods and written by saveGame as type and count
     * pairs.
     */
    public Vector equipList;
    public Vector buffList;
    public Vector goodsList;
    public Vector materialList;
    public Vector taskList;
    /**
     * Cursor into data12 used by nextSprite; it wraps to 0 after the last record.
     */
    private int spriteIndex;
    public String mapMusic;
    /**
     * Filled by loadMapResources for a scene with amounts of 0; these entries are not added to the
     * player's lists.
     */
    public RecordData[] buffs;
    public CardData[] equipments;
    public int counter;
    /**
     * Summaries of the three save slots, indexed 0 to 2; a savedFlags value of 1 marks a slot that
     * holds data.
     */
    public String[] savedNames;
    public short[] savedLevels;
    public short[] savedYears;
    public byte[] savedMonths;
    public byte[] savedDays;
    public byte[] savedHours;
    public byte[] savedMinutes;
    public byte[] savedSeconds;
    public byte[] savedFlags;
    /**
     * Scene id read by loadGame; enterMap uses it as the scene of the new session when newGame is
     * set.
     */
    int savedMapIndex;
    /**
     * Rows of hit box id, x and y read by loadGame, one row per saved kind 7 sprite;
     * applyOverrides moves matching sprites to these positions.
     */
    int[][] overrides;
    /**
     * Members who left the party, kept with their stats so that joinParty can restore them instead
     * of a fresh copy.
     */
    Vector reserveRoles;
    /**
     * Set by setPendingAsset: a png name rewritten to ps, and the index passed with it.
     */
    String pendingAsset;
    int pendingIndex;
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static final synchronized GameState getInstance() {
        if (GameState.instance == null) {
            GameState.instance = new GameState();
        }
        return GameState.instance;
    }
    
    /**
     * Sets the starting defaults; the key strings here depend on keyPrefix, which the static
     * initializer has already set.
     */
    public GameState() {
        this.soundSupported = true;
        this.tiledBackgrounds = true;
        this.soundOn = true;
        this.vibrateOn = true;
        this.showTips = true;
        this.autoSave = true;
        this.fastMode = true;
        this.hintOn = true;
        this.debugFlag = false;
        this.firstRun = true;
        this.hasActiveRecord = false;
        this.hasRecord = false;
        this.activeRecord = false;
        // Each key is keyPrefix followed by a fixed suffix, so changing the prefix moves every
        // stored record to new names.
        this.settingsKey = String.valueOf(GameState.keyPrefix) + "gameSet";
        this.volumeKey = String.valueOf(GameState.keyPrefix) + "re_volume";
        this.infoKey = String.valueOf(GameState.keyPrefix) + "recordinfo";
        this.infoBackupKey = String.valueOf(GameState.keyPrefix) + "re_recordinfo";
        this.recordKey = String.valueOf(GameState.keyPrefix) + "gameRecord";
        this.recordBackupKey = String.valueOf(GameState.keyPrefix) + "re_gameRecord";
        this.activeKey = String.valueOf(GameState.keyPrefix) + "gameActive";
        this.activeBackupKey = String.valueOf(GameState.keyPrefix) + "re_gameActive";
        this.smsKey = String.valueOf(GameState.keyPrefix) + "sms";
        // Both helpers are singletons fetched once here; progress supplies the script variables
        // used by the visibility conditions and by saveGame.
        this.log = InputHandler.getInstance();
        this.progress = ScriptRunner.getInstance();
        this.volume = 50;
        this.gold = 0;
        this.rangeSize = 50;
        this.musicPath = "";
        this.equipList = new Vector(10);
        this.buffList = new Vector(10);
        this.goodsList = new Vector(10);
        this.materialList = new Vector(10);
        this.taskList = new Vector(10);
        // Three slots: names stay null and flags 0 until saveRecordSlot or loadRecordSlot fills
        // them.
        this.savedNames = new String[] { null, null, null };
        this.savedLevels = new short[] { 1, 1, 1 };
        this.savedYears = new short[] { 1, 1, 1 };
        this.savedMonths = new byte[] { 1, 1, 1 };
        this.savedDays = new byte[] { 1, 1, 1 };
        this.savedHours = new byte[] { 1, 1, 1 };
        this.savedMinutes = new byte[] { 1, 1, 1 };
        this.savedSeconds = new byte[] { 1, 1, 1 };
        this.savedFlags = new byte[] { 0, 0, 0 };
        this.reserveRoles = new Vector();
    }
    
    static {
        // Runs once when the class is initialised, before the first instance is built, so
        // keyPrefix and both pending lists exist before the constructor or enterMap runs.
        GameState.buildType = 3;
        GameState.keyPrefix = "xcbw_";
        GameState.pendingItems = new Vector(20);
        GameState.pendingRoles = new Vector(20);
    }
    
    /**
     * Builds or resumes the map session. With newGame set, the old session's sprites are unloaded,
     * both pending lists are emptied and a session starts on savedMapIndex. With no session and
     * newGame clear, the party, potion table, start position and active flag are loaded from data.
     * An existing session is reused as it is. After that the scene file is always reloaded and the
     * objects are rebuilt only if pendingItems is empty.
     */
    public void enterMap() {
        if (this.newGame) {
            if (this.mapSession != null) {
                this.clearBattleRoles();
                this.mapSession = null;
            }
            GameState.pendingItems.removeAllElements();
            GameState.pendingRoles.removeAllElements();
            // mapSession was set to null above whenever it existed, so on the newGame path a new
            // session is always created here.
            if (this.mapSession == null) {
                (this.mapSession = new ActionState()).sceneId = this.savedMapIndex;
            }
        }
        else if (this.mapSession == null) {
            this.mapSession = new ActionState();
            // ensureRoles must run before loadStartPosition, which writes to partyRoles[0].
            this.ensureRoles();
            this.loadPotionTable();
            this.loadStartPosition();
            this.loadActiveFlag();
            UiOverlay.getInstance().clearBroadcast();
        }
        // Replaces the session's camera with a new GameMap and records the scene id on success.
        this.loadMapFile(this.mapSession.sceneId);
        if (GameState.pendingItems.isEmpty()) {
            this.loadMapObjects();
        }
        // isDirty picks between handing the freshly parsed pendingRoles to the session and asking
        // the session to reload the sprites it already holds.
        if (!this.isDirty) {
            if (GameState.pendingRoles != null) {
                this.mapSession.loadSprites(GameState.pendingRoles);
            }
        }
        else {
            this.mapSession.reloadSprites();
        }
        if (GameState.pendingItems != null) {
            this.mapSession.setHitBoxes(GameState.pendingItems);
        }
        // Cleared only after the objects are loaded, because loadMapObjects applies the saved
        // overrides only while newGame is still set.
        this.newGame = false;
        this.log.sceneReady = true;
        System.gc();
    }
    
    /**
     * Reads record index of data10: field 0 is the map name, 1 the map file, 2 the map index, 3
     * the bonus flag and 5 the music name. A file name containing xml keeps everything before it
     * and gains scene or map, so a1.xml becomes a1.scene or a1.map. If GameMap fails, the stack
     * trace is printed and the camera and sceneId are left unchanged.
     */
    private void loadMapFile(final int index) {
        final RecordReader reader = new DataFile("/data/data10.dat").parseRecord(index);
        this.mapName = reader.getString(0);
        this.bgmName = reader.getString(5);
        this.mapIndex = reader.getInt(2);
        this.hasBonus = reader.isSet(3);
        String mapFile = reader.getString(1);
        final int xmlPos = mapFile.indexOf("xml");
        if (xmlPos != -1) {
            final String base = mapFile.substring(0, xmlPos);
            if (Screen.useLongDataNames) {
                mapFile = String.valueOf(base) + "scene";
            }
            else {
                mapFile = String.valueOf(base) + "map";
            }
        }
        this.log.debugPrintln("载入地图文件：" + mapFile);
        try {
            this.mapSession.camera = new GameMap("/map/" + mapFile, "/map/");
            this.mapSession.sceneId = index;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Record 0 of data08 gives scene id, start x, y, direction and a second point. When both
     * points match, the leader is enabled and starts there; otherwise the leader is disabled and
     * start takes the second point. For example, (10,20) and (10,20) enables the leader at
     * (10,20), while (10,20) and (40,20) disables it and sets start to (40,20).
     */
    private void loadStartPosition() {
        final RecordReader reader = new DataFile("/data/data08.dat").parseRecord(0);
        this.mapSession.sceneId = reader.getInt(0);
        final int sx = reader.getInt(1);
        final int sy = reader.getInt(2);
        final int dir = reader.getInt(3);
        final int ex = reader.getInt(4);
        final int ey = reader.getInt(5);
        GameState.partyRoles[0].posX = sx;
        GameState.partyRoles[0].posY = sy;
        if (sx == ex && sy == ey) {
            this.startX = sx;
            this.startY = sy;
            GameState.partyRoles[0].enabled = true;
        }
        else {
            this.startX = ex;
            this.startY = ey;
            GameState.partyRoles[0].enabled = false;
        }
        GameState.partyRoles[0].setDirection(dir);
        GameState.partyRoles[0].visible = true;
        GameState.partyRoles[0].moveMode = 0;
        GameState.partyRoles[0].state = 0;
        GameState.partyRoles[0].imageFile = "/role/";
    }
    
    /**
     * Short data names give m plus the scene id, and long names give map plus the id plus .dat, so
     * scene 5 reads m5 or map5.dat.
     */
    private void loadMapObjects() {
        String fileName = "m" + this.mapSession.sceneId;
        if (Screen.useLongDataNames) {
            fileName = "map" + this.mapSession.sceneId + ".dat";
        }
        final DataFile file = new DataFile("/data/" + fileName);
        file.loadAll();
        final int recordCount = file.getRecordCount();
        // Both arrays get one entry per record, whether the record becomes a sprite or an area, so
        // index i lines up with record i.
        this.tileIds = new int[recordCount];
        this.tileStates = new int[recordCount];
        this.eventCount = 0;
        // Field layout per record: 1 to 4 the box, 5 the animation path, 6 the kind, 7 the role, 8
        // the variable index, 9 the comparison code, 10 the compare value, 11 the direction, 12 to
        // 14 the flags and 15 the icon image.
        for (int i = 0; i < recordCount; ++i) {
            final RecordReader reader = file.parseRecord(i);
            final int index = i;
            final int left = reader.getInt(1);
            final int top = reader.getInt(2);
            final int width = reader.getInt(3);
            final int height = reader.getInt(4);
            String animPath = reader.getString(5);
            final int direction = reader.getInt(11);
            final int varIndex = reader.getInt(8);
            final int compareOp = reader.getInt(9);
            final int compareVal = reader.getInt(10);
            final boolean visible = reader.isSet(12);
            final boolean mirrored = reader.isSet(13);
            final boolean locked = reader.isSet(14);
            final String imagePath = reader.getString(15);
            this.tileIds[i] = varIndex;
            this.tileStates[i] = compareVal;
            // A non-empty animation path makes the record a Sprite; an empty or null one makes it
            // a Box area.
            if (animPath != null && animPath.length() != 0) {
                final Sprite unit = new Sprite();
                unit.index = index;
                // An xml name becomes ani and marks the sprite animated; a png name becomes ps and
                // marks it static, so npc.png turns into npc.ps.
                int pos = animPath.indexOf("xml");
                if (pos != -1) {
                    final String base = animPath.substring(0, pos);
                    animPath = String.valueOf(base) + "ani";
                    unit.usesAnimation = true;
                }
                if ((pos = animPath.indexOf("png")) != -1) {
                    final String base = animPath.substring(0, pos);
                    animPath = String.valueOf(base) + "ps";
                    unit.usesAnimation = false;
                    unit.usesStaticImage = true;
                }
                unit.posX = left;
                unit.posY = top;
                // The hit box sits centred on the anchor and above it; the arithmetic shift rounds
                // toward negative, so width 16 gives x -8 and width 15 also gives -8, with height
                // 24 giving y -24. The last argument is the record index, which later serves as
                // the hit box id for saving and overrides.
                unit.setHitBox(new Box(-width >> 1, -height, width, height, i));
                unit.moveMode = 0;
                unit.state = 1;
                // For sprites the record's field 12 flag decides blocking, while for areas the
                // same flag sets visibility.
                unit.blocksOthers = visible;
                unit.enabled = true;
                unit.visible = true;
                unit.setDirection(direction);
                unit.mirrored = mirrored;
                unit.locked = locked;
                unit.role = (byte)reader.getInt(7);
                unit.kind = reader.getInt(6);
                unit.iconPath = "/role/" + imagePath;
                if (unit.kind == 3) {
                    // The sight box is a square of side 2 times rangeSize centred on the sprite;
                    // with 50 it is Box(-50, -50, 100, 100).
                    unit.sightBox = new Box(-this.rangeSize, -this.rangeSize, this.rangeSize * 2, this.rangeSize * 2);
                }
                if (unit.kind == 4) {
                    unit.sightBox = new Box(-this.rangeSize, -this.rangeSize, this.rangeSize * 2, this.rangeSize * 2);
                }
                if (unit.kind == 7) {
                    // Kind 7 sprites are counted for saveGame, and when a saved game is entering
                    // they are moved to the positions saved for them, which needs overrides to be
                    // filled by loadGame.
                    ++this.eventCount;
                    if (this.newGame) {
                        this.applyOverrides(unit);
                    }
                }
                // Animated sprites keep the ani path in animFile with the folder as imageFile;
                // static sprites carry the full path in imageFile.
                if (unit.usesAnimation) {
                    unit.animFile = "/role/" + animPath;
                    unit.imageFile = "/role/";
                }
                else {
                    unit.imageFile = "/role/" + animPath;
                }
                // hide the object when the script variable fails the record's condition
                if (varIndex != -1) {
                    // Codes 1 to 6 keep the sprite visible only when the variable is equal, not
                    // equal, below, at most, at least or above the value; any other code leaves it
                    // visible. With code 3, value 5 and variable 7, the test 7 >= 5 hides it.
                    switch (compareOp) {
                        case 1: {
                            if (this.progress.getVariables()[varIndex] != compareVal) {
                                unit.visible = false;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.progress.getVariables()[varIndex] == compareVal) {
                                unit.visible = false;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.progress.getVariables()[varIndex] >= compareVal) {
                                unit.visible = false;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (this.progress.getVariables()[varIndex] > compareVal) {
                                unit.visible = false;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (this.progress.getVariables()[varIndex] <= compareVal) {
                                unit.visible = false;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (this.progress.getVariables()[varIndex] < compareVal) {
                                unit.visible = false;
                                break;
                            }
                            break;
                        }
                    }
                }
                GameState.pendingRoles.addElement(unit);
            }
            else {
                // Areas use the record's left and top as given, with no centring, and take their
                // kind from field 7.
                final Box area = new Box(left, top, width, height, i);
                area.index = index;
                area.enabled = true;
                area.kind = (byte)reader.getInt(7);
                area.visible = visible;
                // Same six comparison codes as for sprites, but a failed condition disables the
                // area instead of hiding it.
                if (varIndex != -1) {
                    switch (compareOp) {
                        case 1: {
                            if (this.progress.getVariables()[varIndex] != compareVal) {
                                area.enabled = false;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.progress.getVariables()[varIndex] == compareVal) {
                                area.enabled = false;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.progress.getVariables()[varIndex] >= compareVal) {
                                area.enabled = false;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (this.progress.getVariables()[varIndex] > compareVal) {
                                area.enabled = false;
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (this.progress.getVariables()[varIndex] <= compareVal) {
                                area.enabled = false;
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (this.progress.getVariables()[varIndex] < compareVal) {
                                area.enabled = false;
                                break;
                            }
                            break;
                        }
                    }
                }
                GameState.pendingItems.addElement(area);
            }
        }
    }
    
    /**
     * Builds a role from record index of data01. counter keeps the record index, which joinParty
     * uses to match reserve roles and saveGame writes first. Fields 15 and 16 go to priority and
     * weight, which joinParty treats as initial equipment indices, with -1 meaning none.
     */
    public Sprite loadRole(final int index) {
        final RecordReader reader = new DataFile("/data/data01.dat").parseRecord(index);
        final Sprite unit = new Sprite();
        String portraitPath;
        unit.counter = index;
        unit.label = reader.getString(0);
        String statusPath = reader.getString(1);
        unit.caption = reader.getString(2);
        unit.animFile = reader.getString(3);
        int pos = unit.caption.indexOf("xml");
        if (pos != -1) {
            unit.caption = unit.caption.substring(0, pos);
            unit.caption = String.valueOf(unit.caption) + "ani";
        }
        unit.caption = "/battle/" + unit.caption;
        // The role animation gets the same rewrite under /role/.
        if ((pos = unit.animFile.indexOf("xml")) != -1) {
            unit.animFile = unit.animFile.substring(0, pos);
            unit.animFile = String.valueOf(unit.animFile) + "ani";
        }
        unit.animFile = "/role/" + unit.animFile;
        // Net effect of these steps: tooltip gets field 1 with png rewritten to ps, for example
        // face.png to face.ps.
        portraitPath = statusPath;
        if ((pos = portraitPath.indexOf("png")) != -1) {
            String base = portraitPath.substring(0, pos);
            base = String.valueOf(base) + "ps";
            portraitPath = base;
        }
        statusPath = portraitPath;
        unit.tooltip = statusPath;
        unit.level = reader.getInt(4);
        unit.exp = reader.getInt(5);
        unit.requiredExp = reader.getInt(6);
        unit.hp = reader.getInt(7);
        unit.baseMaxHp = reader.getInt(8);
        unit.mp = reader.getInt(9);
        unit.baseMaxMp = reader.getInt(10);
        unit.baseAttack = reader.getInt(11);
        unit.baseDefense = reader.getInt(12);
        unit.baseCrit = reader.getInt(13);
        unit.baseDodge = reader.getInt(14);
        unit.priority = reader.getInt(15);
        unit.weight = reader.getInt(16);
        unit.setDirection(reader.getInt(17));
        unit.spare = reader.getInt(18);
        unit.slots = reader.getIntArray(19);
        return unit;
    }
    
    /**
     * Only when no party exists: record 0 joins as the first member, and leaderName copies the
     * animation path of the member at leaderSlot.
     */
    private void ensureRoles() {
        if (GameState.partyRoles == null) {
            this.joinParty(this.loadRole(0));
            this.leaderName = GameState.partyRoles[this.leaderSlot].animFile;
        }
    }
    
    /**
     * Reads record index of data03 and puts it in the role's effect slot named by the item,
     * replacing whatever was there; the slot value must be between 0 and 4 because the array has
     * five entries.
     */
    public void loadEquipmentInto(final int index, final Sprite role) {
        final DataFile file = new DataFile("/data/data03.dat");
        final CardData item = new CardData();
        item.readFrom(file.parseRecord(index));
        item.type = index;
        if (role.effects == null) {
            role.effects = new CardData[5];
        }
        role.effects[item.slot] = item;
    }
    
    /**
     * With stack set, the amount is added to an entry of the same type or a new entry is appended;
     * for example, type 4 held at count 2 plus amount 3 leaves the stored entry at 5. The returned
     * object is the freshly read item, so on a merge its count is not the stored total. Without
     * stack nothing is added to equipList.
     */
    public CardData addEquipment(final int type, final int amount, final boolean stack) {
        final DataFile file = new DataFile("/data/data03.dat");
        final CardData item = new CardData();
        item.readFrom(file.parseRecord(type));
        item.type = type;
        boolean create = false;
        if (stack) {
            if (this.equipList.size() <= 0) {
                item.count = amount;
                this.equipList.addElement(item);
                return item;
            }
            for (int i = 0; i < this.equipList.size(); ++i) {
                if (((CardData) this.equipList.elementAt(i)).type == item.type) {
                    ((CardData) this.equipList.elementAt(i)).count += amount;
                    return item;
                }
                // Reaching the last index without a type match marks the item for appending.
                if (i == this.equipList.size() - 1) {
                    create = true;
                    break;
                }
            }
            if (create) {
                item.count = amount;
                this.equipList.addElement(item);
                return item;
            }
        }
        System.gc();
        return item;
    }
    
    /**
     * Works like addEquipment for buffList, matching on typeId and storing the amount in count;
     * without stack the item is only read and returned.
     */
    public RecordData addPotion(final int type, final int amount, final boolean stack) {
        final DataFile file = new DataFile("/data/data06.dat");
        final RecordData item = new RecordData();
        item.typeId = type;
        boolean create = false;
        item.load(file.parseRecord(type));
        if (stack) {
            if (this.buffList.size() > 0) {
                for (int i = 0; i < this.buffList.size(); ++i) {
                    if (((RecordData) this.buffList.elementAt(i)).typeId == item.typeId) {
                        ((RecordData) this.buffList.elementAt(i)).count += amount;
                        return item;
                    }
                    if (i == this.buffList.size() - 1) {
                        create = true;
                        break;
                    }
                }
                if (create) {
                    item.count = amount;
                    this.buffList.addElement(item);
                    return item;
                }
                return item;
            }
            else {
                item.count = amount;
                this.buffList.addElement(item);
            }
        }
        return item;
    }
    
    /**
     * Works like addEquipment for goodsList, matching on kind and storing the amount in extra.
     */
    public GoodsData addGoods(final int type, final int amount, final boolean stack) {
        final DataFile file = new DataFile("/data/data15.dat");
        final GoodsData item = new GoodsData();
        item.kind = type;
        boolean create = false;
        item.read(file.parseRecord(type));
        this.log.debugPrintln("加入其他物品-" + item.title);
        if (stack) {
            if (this.goodsList.size() > 0) {
                for (int i = 0; i < this.goodsList.size(); ++i) {
                    if (((GoodsData) this.goodsList.elementAt(i)).kind == item.kind) {
                        ((GoodsData) this.goodsList.elementAt(i)).extra += amount;
                        return item;
                    }
                    if (i == this.goodsList.size() - 1) {
                        create = true;
                        break;
                    }
                }
                if (create) {
                    item.extra = amount;
                    this.goodsList.addElement(item);
                    return item;
                }
                return item;
            }
            else {
                item.extra = amount;
                this.goodsList.addElement(item);
            }
        }
        return item;
    }
    
    /**
     * Appends every record of data06 whose enabled flag is set, with typeId equal to its record
     * index; existing entries are not checked, so each call appends another full set.
     */
    public void loadPotionTable() {
        final DataFile file = new DataFile("/data/data06.dat");
        for (int i = 0; i < file.getRecordCount(); ++i) {
            final RecordData item = new RecordData();
            item.load(file.parseRecord(i));
            item.typeId = i;
            if (item.enabled) {
                this.buffList.addElement(item);
            }
        }
    }
    
    /**
     * Works like addEquipment for materialList, using unreadInt as the type and unreadIntL as the
     * amount.
     */
    public SkillData addMaterial(final int id, final int amount, final boolean stack) {
        final DataFile file = new DataFile("/data/data07.dat");
        final SkillData item = new SkillData();
        item.unreadInt = id;
        item.readFrom(file.parseRecord(id));
        boolean create = false;
        if (stack) {
            if (this.materialList.size() <= 0) {
                item.unreadIntL = amount;
                this.materialList.addElement(item);
                return item;
            }
            for (int i = 0; i < this.materialList.size(); ++i) {
                if (((SkillData) this.materialList.elementAt(i)).unreadInt == item.unreadInt) {
                    ((SkillData) this.materialList.elementAt(i)).unreadIntL += amount;
                    return item;
                }
                if (i == this.materialList.size() - 1) {
                    create = true;
                    break;
                }
            }
            if (create) {
                item.unreadIntL = amount;
                this.materialList.addElement(item);
                return item;
            }
        }
        System.gc();
        return item;
    }
    
    /**
     * Always appends the task from data11 with the given index, even if one with that index is
     * already listed.
     */
    public PairData addTask(final int id) {
        final DataFile file = new DataFile("/data/data11.dat");
        final PairData entry = new PairData();
        entry.load(file.parseRecord(id));
        entry.index = id;
        this.taskList.addElement(entry);
        System.gc();
        return entry;
    }
    
    /**
     * Returns records of data12 in turn and wraps around; with 3 records, a cursor at 3 is reset
     * to 0, record 0 is returned and the cursor becomes 1.
     */
    public TextParam nextSprite() {
        final DataFile file = new DataFile("/data/data12.dat");
        if (this.spriteIndex > file.getRecordCount() - 1) {
            this.spriteIndex = 0;
        }
        final TextParam item = new TextParam();
        item.load(file.parseRecord(this.spriteIndex));
        ++this.spriteIndex;
        return item;
    }
    
    public void removeTask(final int id) {
        for (int i = 0; i < this.taskList.size(); ++i) {
            if (id == ((PairData) this.taskList.elementAt(i)).index) {
                // Decrementing i after a removal re-checks the element that moved into this
                // position, so adjacent entries with the same index are all removed.
                this.taskList.removeElementAt(i--);
            }
        }
        System.gc();
    }
    
    /**
     * Reads record type of data04 without keeping it in any list.
     */
    public ItemInfo loadItem(final int type) {
        final DataFile file = new DataFile("/data/data04.dat");
        final ItemInfo item = new ItemInfo();
        item.type = type;
        item.readFrom(file.parseRecord(type));
        return item;
    }
    
    /**
     * Record sceneId of data09: field 0 is the music, field 1 equipment indices and field 2 potion
     * indices. Entries are built through the non-stacking add path, so nothing enters the player's
     * lists, and each amount is set to 0. An empty index array leaves the matching field null.
     */
    public void loadMapResources(final int sceneId) {
        this.buffs = null;
        this.equipments = null;
        final RecordReader reader = new DataFile("/data/data09.dat").parseRecord(sceneId);
        this.mapMusic = reader.getString(0);
        final int[] buffIndices = reader.getIntArray(2);
        if (buffIndices.length > 0) {
            this.buffs = new RecordData[buffIndices.length];
            for (int i = 0; i < buffIndices.length; ++i) {
                this.buffs[i] = this.addPotion(buffIndices[i], 0, false);
                this.buffs[i].count = 0;
            }
        }
        final int[] equipIndices = reader.getIntArray(1);
        if (equipIndices.length > 0) {
            this.equipments = new CardData[equipIndices.length];
            for (int j = 0; j < equipIndices.length; ++j) {
                (this.equipments[j] = this.addEquipment(equipIndices[j], 0, false)).count = 0;
            }
        }
    }
    
    public void clearMapData() {
        this.mapMusic = null;
        this.buffs = null;
        this.equipments = null;
    }
    
    /**
     * Returns to a fresh start: flags first, while mapSession still exists so its effect layers
     * are cleared, then the session, pending objects, party, script variables, reserve roles, all
     * lists, gold, the four possession flags and the kill count. With partyRoles null, the next
     * enterMap without newGame rebuilds the party through ensureRoles.
     */
    public void resetGame() {
        this.clearFlags();
        this.mapSession = null;
        GameState.pendingItems.removeAllElements();
        GameState.pendingRoles.removeAllElements();
        GameState.partyRoles = null;
        this.progress.resetVariables();
        this.reserveRoles.removeAllElements();
        this.equipList.removeAllElements();
        this.buffList.removeAllElements();
        this.goodsList.removeAllElements();
        this.materialList.removeAllElements();
        this.taskList.removeAllElements();
        this.gold = 0;
        this.hasTreasure = false;
        this.hasPet = false;
        this.hasGuard = false;
        this.hasMount = false;
        this.totalKills = 0;
    }
    
    /**
     * Clears the battle outcome flags and, if a session exists, drops its four effect layers.
     */
    public void clearFlags() {
        this.battleOver = false;
        this.inBattle = false;
        this.stopFlag = false;
        this.pauseFlag = false;
        this.bossFight = false;
        this.escapeFlag = false;
        this.winFlag = false;
        this.loseFlag = false;
        this.drawFlag = false;
        if (this.mapSession != null) {
            this.mapSession.weather = null;
            this.mapSession.overlay = null;
            this.mapSession.shade = null;
            this.mapSession.cloud = null;
        }
    }
    
    /**
     * Unloads each pending sprite before emptying both pending lists.
     */
    public void clearBattleRoles() {
        final int num = GameState.pendingRoles.size();
        for (int i = 0; i < num; ++i) {
            ((Sprite) GameState.pendingRoles.elementAt(i)).unload();
        }
        GameState.pendingRoles.removeAllElements();
        GameState.pendingItems.removeAllElements();
    }
    
    /**
     * switchScene must come first so that currentScene returns the screen just selected; that
     * screen must be a LoadingScreen or the cast throws.
     */
    public void setCursorStyle(final byte style) {
        this.log.getScene().switchScene(7);
        ((LoadingScreen) this.log.getScene().currentScene()).nextSceneIndex = style;
    }
    
    /**
     * Stamps slot 0 to 2 with the map name, leader level and the current time in the GMT+8 zone,
     * then rewrites all three summaries. Calendar fields 1, 2, 5, 11, 12 and 13 are year,
     * zero-based month, day of month, hour of day, minute and second, hence the plus one on the
     * month.
     */
    public void saveRecordSlot(final byte slot) {
        this.savedFlags[slot] = 1;
        this.savedNames[slot] = this.mapName;
        this.savedLevels[slot] = (short)GameState.partyRoles[this.leaderSlot].level;
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        final int year = calendar.get(1);
        final int month = calendar.get(2);
        final int day = calendar.get(5);
        final int hour = calendar.get(11);
        final int minute = calendar.get(12);
        final int second = calendar.get(13);
        this.savedYears[slot] = (short)year;
        this.savedMonths[slot] = (byte)(month + 1);
        this.savedDays[slot] = (byte)day;
        this.savedHours[slot] = (byte)hour;
        this.savedMinutes[slot] = (byte)minute;
        this.savedSeconds[slot] = (byte)second;
        DataOutputStream dos = null;
        try {
            (this.recordStore = new RecordStoreManager()).open(this.infoKey);
            dos = this.recordStore.openRecordOutput(this.infoBackupKey, false);
            // Layout per slot: a flag byte and, only when it is 1, name, level, year, then five
            // bytes from month to second; an empty slot takes a single 0 byte. loadRecordSlot
            // reads this same order.
            for (int i = 0; i < 3; ++i) {
                dos.writeByte(this.savedFlags[i]);
                if (this.savedFlags[i] == 1) {
                    dos.writeUTF(this.savedNames[i]);
                    dos.writeShort(this.savedLevels[i]);
                    dos.writeShort(this.savedYears[i]);
                    dos.writeByte(this.savedMonths[i]);
                    dos.writeByte(this.savedDays[i]);
                    dos.writeByte(this.savedHours[i]);
                    dos.writeByte(this.savedMinutes[i]);
                    dos.writeByte(this.savedSeconds[i]);
                }
            }
            this.recordStore.saveRecord(this.infoBackupKey);
            // Clearing dos after a successful save keeps the finally block from closing it; after
            // an exception the finally block closes it.
            dos = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            }
            catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }
        this.recordStore = null;
    }
    
    /**
     * Reads the three summaries in the layout written by saveRecordSlot. If the record cannot be
     * opened, every slot keeps its previous values, and a read error partway through leaves the
     * remaining slots unchanged.
     */
    public void loadRecordSlot() {
        DataInputStream dis = null;
        try {
            (this.recordStore = new RecordStoreManager()).open(this.infoKey);
            dis = this.recordStore.openRecordInput(this.infoBackupKey);
            this.rmsReading = true;
            for (int i = 0; i < 3; ++i) {
                this.savedFlags[i] = dis.readByte();
                this.log.debugPrintln("-------------------");
                this.log.debugPrintln("loadRmsInfo flag[" + i + "]=" + this.savedFlags[i]);
                if (this.savedFlags[i] == 1) {
                    this.log.debugPrintln("记录" + i);
                    // These lines log the values held before the read that follows replaces them.
                    this.log.debugPrint(this.savedNames[i]);
                    this.log.debugPrintln("  等级" + this.savedLevels[i]);
                    this.log.debugPrintNum(this.savedYears[i]);
                    this.log.debugPrint("-" + this.savedMonths[i]);
                    this.log.debugPrintln("-" + this.savedDays[i]);
                    this.log.debugPrintNum(this.savedHours[i]);
                    this.log.debugPrint(":" + this.savedMinutes[i]);
                    this.log.debugPrintln(":" + this.savedSeconds[i]);
                    this.savedNames[i] = dis.readUTF();
                    this.savedLevels[i] = dis.readShort();
                    this.savedYears[i] = dis.readShort();
                    this.savedMonths[i] = dis.readByte();
                    this.savedDays[i] = dis.readByte();
                    this.savedHours[i] = dis.readByte();
                    this.savedMinutes[i] = dis.readByte();
                    this.savedSeconds[i] = dis.readByte();
                }
                this.log.debugPrintln("-------------------");
            }
            dis.close();
            dis = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dis != null) {
                    // Reached only when reading stopped on an exception after the stream opened;
                    // newGame is then cleared on the singleton before closing.
                    GameState.getInstance().newGame = false;
                    dis.close();
                }
            }
            catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }
        this.recordStore = null;
    }
    
    /**
     * Writes the activeRecord boolean as the only value of its record. The finally block also
     * calls saveRecord on activeKey, since recordStore is set before the try, and any exception
     * there is ignored.
     */
    public void saveActiveFlag() {
        DataOutputStream dos = null;
        this.recordStore = null;
        this.recordStore = new RecordStoreManager();
        try {
            this.recordStore.open(this.activeKey);
            dos = this.recordStore.openRecordOutput(this.activeBackupKey, false);
            dos.writeBoolean(this.activeRecord);
            this.recordStore.saveRecord(this.activeBackupKey);
            dos = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dos != null) {
                    dos.close();
                }
                if (this.recordStore != null) {
                    this.recordStore.saveRecord(this.activeKey);
                }
            }
            catch (Exception ignored) {}
        }
        this.log.debugPrintln("保存正版激活数据成功");
    }
    
    public void loadActiveFlag() {
        if (GameState.buildType == 0 && GameState.buildType == 2) {
            this.activeRecord = true;
        }
        else {
            // Reads back the single boolean written by saveActiveFlag; if the read fails,
            // activeRecord keeps its previous value, which is false on a new instance.
            DataInputStream dis = null;
            this.recordStore = null;
            this.recordStore = new RecordStoreManager();
            try {
                this.recordStore.open(this.activeKey);
                dis = this.recordStore.openRecordInput(this.activeBackupKey);
                this.activeRecord = dis.readBoolean();
                dis.close();
                dis = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                    if (this.recordStore != null) {
                        this.recordStore.saveRecord(this.activeKey);
                    }
                }
                catch (Exception closeError) {
                    this.log.debugPrintln("close error");
                    closeError.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Writes one save to the record named recordBackupKey followed by the slot index, so slot 2
     * uses the name ending in 2. This needs mapSession and partyRoles to be set and at least 100
     * script variables. loadGame reads the fields back in exactly this order, so any change here
     * must be mirrored there.
     */
    public void saveGame(final int slotIndex) {
        DataOutputStream dos = null;
        try {
            (this.recordStore = new RecordStoreManager()).open(this.recordKey);
            dos = this.recordStore.openRecordOutput(String.valueOf(this.recordBackupKey) + slotIndex, false);
            // Exactly 100 script variables, each stored in 16 bits.
            for (int i = 0; i < 100; ++i) {
                dos.writeShort(this.progress.getVariables()[i]);
            }
            dos.writeShort(this.mapSession.sceneId);
            dos.writeBoolean(this.battleOver);
            dos.writeBoolean(this.inBattle);
            dos.writeBoolean(this.pauseFlag);
            dos.writeBoolean(this.stopFlag);
            dos.writeBoolean(this.bossFight);
            dos.writeBoolean(this.escapeFlag);
            dos.writeBoolean(this.winFlag);
            dos.writeBoolean(this.loseFlag);
            dos.writeBoolean(this.drawFlag);
            // Counts go out as 16-bit shorts, so a count of 40000 would read back as -25536.
            dos.writeShort(GameState.partyRoles.length);
            for (int i = 0; i < GameState.partyRoles.length; ++i) {
                this.writeRole(GameState.partyRoles[i], dos);
            }
            dos.writeInt(this.gold);
            dos.writeBoolean(this.hasTreasure);
            dos.writeBoolean(this.hasPet);
            dos.writeBoolean(this.hasGuard);
            dos.writeBoolean(this.hasMount);
            dos.writeInt(this.totalKills);
            dos.writeShort(this.reserveRoles.size());
            for (int i = 0; i < this.reserveRoles.size(); ++i) {
                this.writeRole((Sprite) this.reserveRoles.elementAt(i), dos);
            }
            // Inventory entries store only type and amount; loadGame reads the rest of each item
            // again from the data files.
            dos.writeShort(this.buffList.size());
            for (int i = 0; i < this.buffList.size(); ++i) {
                final RecordData item = (RecordData) this.buffList.elementAt(i);
                dos.writeShort(item.typeId);
                dos.writeShort(item.count);
            }
            dos.writeShort(this.equipList.size());
            for (int i = 0; i < this.equipList.size(); ++i) {
                final CardData item2 = (CardData) this.equipList.elementAt(i);
                dos.writeShort(item2.type);
                dos.writeShort(item2.count);
            }
            dos.writeShort(this.goodsList.size());
            for (int i = 0; i < this.goodsList.size(); ++i) {
                final GoodsData item3 = (GoodsData) this.goodsList.elementAt(i);
                dos.writeShort(item3.kind);
                dos.writeShort(item3.extra);
            }
            dos.writeShort(this.taskList.size());
            for (int i = 0; i < this.taskList.size(); ++i) {
                dos.writeShort(((PairData) this.taskList.elementAt(i)).index);
            }
            // After the count, each kind 7 sprite in the session writes its hit box id, x and y,
            // the three ints that loadGame reads into one overrides row; the count must equal the
            // number of such sprites for the rows to line up.
            dos.writeInt(this.eventCount);
            if (this.eventCount > 0) {
                for (int i = 0; i < this.mapSession.sprites.length; ++i) {
                    if (this.mapSession.sprites[i].kind == 7) {
                        dos.writeInt(this.mapSession.sprites[i].hitBox.id);
                        this.log.debugPrintln("type " + this.mapSession.sprites[i].hitBox.id);
                        dos.writeInt(this.mapSession.sprites[i].posX);
                        this.log.debugPrintln("x " + this.mapSession.sprites[i].posX);
                        dos.writeInt(this.mapSession.sprites[i].posY);
                        this.log.debugPrintln("x " + this.mapSession.sprites[i].posY);
                    }
                }
            }
            this.recordStore.saveRecord(String.valueOf(this.recordBackupKey) + slotIndex);
            dos = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            }
            catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }
        this.recordStore = null;
    }
    
    /**
     * Field order must match readRole and readPartyRole, including dodge before crit. The five
     * effect slots are written as item type or -1 when empty.
     */
    private void writeRole(final Sprite role, final DataOutputStream dos) throws IOException {
        dos.writeShort(role.counter);
        dos.writeUTF(role.label);
        dos.writeShort(role.posX);
        dos.writeShort(role.posY);
        dos.writeShort(role.direction);
        dos.writeShort(role.animFrame);
        dos.writeShort(role.level);
        dos.writeInt(role.exp);
        dos.writeInt(role.requiredExp);
        dos.writeInt(role.hp);
        dos.writeInt(role.baseMaxHp);
        dos.writeInt(role.mp);
        dos.writeInt(role.baseMaxMp);
        dos.writeShort(role.baseAttack);
        dos.writeShort(role.baseDefense);
        dos.writeShort(role.baseDodge);
        dos.writeShort(role.baseCrit);
        dos.writeUTF(role.animFile);
        dos.writeUTF(role.caption);
        dos.writeUTF(role.tooltip);
        dos.writeBoolean(role.blinking);
        dos.writeBoolean(role.dead);
        dos.writeInt(role.slots.length);
        for (int i = 0; i < role.slots.length; ++i) {
            dos.writeInt(role.slots[i]);
        }
        if (role.effects == null) {
            role.effects = new CardData[5];
        }
        for (int i = 0; i < 5; ++i) {
            if (role.effects[i] != null) {
                dos.writeInt(role.effects[i].type);
            }
            else {
                dos.writeInt(-1);
            }
        }
    }
    
    /**
     * Reads the save written by saveGame for the slot. The scene id goes only into savedMapIndex,
     * and enterMap builds the session later. Items are rebuilt through the add methods, so their
     * data comes from the current data files and only type and amount come from the save.
     */
    public void loadGame(final int slotIndex) {
        DataInputStream dis = null;
        try {
            (this.recordStore = new RecordStoreManager()).open(this.recordKey);
            dis = this.recordStore.openRecordInput(String.valueOf(this.recordBackupKey) + slotIndex);
            for (int i = 0; i < 100; ++i) {
                this.progress.getVariables()[i] = dis.readShort();
            }
            this.savedMapIndex = dis.readShort();
            this.battleOver = dis.readBoolean();
            this.inBattle = dis.readBoolean();
            this.pauseFlag = dis.readBoolean();
            this.stopFlag = dis.readBoolean();
            this.bossFight = dis.readBoolean();
            this.escapeFlag = dis.readBoolean();
            this.winFlag = dis.readBoolean();
            this.loseFlag = dis.readBoolean();
            this.drawFlag = dis.readBoolean();
            // The count is cut to a byte, so 300 would become 44; partyRoles is nulled so that
            // readRole and joinParty rebuild the party from empty.
            int partySize = (byte)dis.readShort();
            GameState.partyRoles = null;
            for (int i = 0; i < partySize; ++i) {
                this.readRole(dis);
            }
            this.gold = dis.readInt();
            this.hasTreasure = dis.readBoolean();
            this.hasPet = dis.readBoolean();
            this.hasGuard = dis.readBoolean();
            this.hasMount = dis.readBoolean();
            this.totalKills = dis.readInt();
            int reserveSize = (byte)dis.readShort();
            this.reserveRoles.removeAllElements();
            for (int j = 0; j < reserveSize; ++j) {
                this.readPartyRole(dis);
            }
            final short buffCount = dis.readShort();
            this.buffList.removeAllElements();
            for (int k = 0; k < buffCount; ++k) {
                // Java evaluates arguments left to right, so the first short read is the type and
                // the second the amount; stacking merges repeated types.
                this.addPotion(dis.readShort(), dis.readShort(), true);
            }
            final short equipCount = dis.readShort();
            this.equipList.removeAllElements();
            for (int k = 0; k < equipCount; ++k) {
                this.addEquipment(dis.readShort(), dis.readShort(), true);
            }
            final short goodsCount = dis.readShort();
            this.goodsList.removeAllElements();
            for (int k = 0; k < goodsCount; ++k) {
                this.addGoods(dis.readShort(), dis.readShort(), true);
            }
            final short taskCount = dis.readShort();
            this.taskList.removeAllElements();
            for (int k = 0; k < taskCount; ++k) {
                this.addTask(dis.readShort());
            }
            this.eventCount = dis.readInt();
            if (this.eventCount > 0) {
                // One row of hit box id, x and y per saved kind 7 sprite; with a count of 0 the
                // previous overrides are kept.
                this.overrides = new int[this.eventCount][3];
                for (int j = 0; j < this.eventCount; ++j) {
                    for (int k = 0; k < 3; ++k) {
                        this.overrides[j][k] = dis.readInt();
                    }
                }
            }
            dis.close();
            dis = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            }
            catch (Exception closeError) {
                closeError.printStackTrace();
            }
        }
        this.recordStore = null;
    }
    
    /**
     * Starts from loadRole so that fields absent from the save, such as priority and weight, come
     * from data01, then overwrites the saved fields. Record index 0 also sets leaderName. The
     * blinking flag is restored before joinParty, so a member who already received initial
     * equipment does not get it again.
     */
    private void readRole(final DataInputStream dis) throws IOException {
        final int index = dis.readShort();
        final Sprite role = this.loadRole(index);
        if (index == 0) {
            this.leaderName = role.animFile;
        }
        role.counter = index;
        role.label = dis.readUTF();
        role.posX = dis.readShort();
        role.posY = dis.readShort();
        role.setDirection(dis.readShort());
        role.animFrame = dis.readShort();
        role.level = dis.readShort();
        role.exp = dis.readInt();
        role.requiredExp = dis.readInt();
        role.hp = dis.readInt();
        role.baseMaxHp = dis.readInt();
        role.mp = dis.readInt();
        role.baseMaxMp = dis.readInt();
        role.baseAttack = dis.readShort();
        role.baseDefense = dis.readShort();
        role.baseDodge = dis.readShort();
        role.baseCrit = dis.readShort();
        role.animFile = dis.readUTF();
        role.caption = dis.readUTF();
        role.tooltip = dis.readUTF();
        role.blinking = dis.readBoolean();
        role.dead = dis.readBoolean();
        final int count = dis.readInt();
        role.slots = new int[count];
        for (int i = 0; i < count; ++i) {
            role.slots[i] = dis.readInt();
        }
        // Each non-negative index reloads that item from data03 into the slot the item names.
        for (int idx = 0; idx < 5; ++idx) {
            final int equipIndex = dis.readInt();
            if (equipIndex != -1) {
                this.loadEquipmentInto(equipIndex, role);
            }
        }
        this.joinParty(role);
    }
    
    /**
     * Reads the same layout as readRole into a new Sprite without loadRole, so fields not in the
     * save keep the Sprite defaults; the result goes to reserveRoles, not the party.
     */
    private void readPartyRole(final DataInputStream dis) throws IOException {
        final Sprite unit = new Sprite();
        unit.counter = dis.readShort();
        unit.label = dis.readUTF();
        unit.posX = dis.readShort();
        unit.posY = dis.readShort();
        unit.setDirection(dis.readShort());
        unit.animFrame = dis.readShort();
        unit.level = dis.readShort();
        unit.exp = dis.readInt();
        unit.requiredExp = dis.readInt();
        unit.hp = dis.readInt();
        unit.baseMaxHp = dis.readInt();
        unit.mp = dis.readInt();
        unit.baseMaxMp = dis.readInt();
        unit.baseAttack = dis.readShort();
        unit.baseDefense = dis.readShort();
        unit.baseDodge = dis.readShort();
        unit.baseCrit = dis.readShort();
        unit.animFile = dis.readUTF();
        unit.caption = dis.readUTF();
        unit.tooltip = dis.readUTF();
        unit.blinking = dis.readBoolean();
        unit.dead = dis.readBoolean();
        final int slotCount = dis.readInt();
        unit.slots = new int[slotCount];
        for (int i = 0; i < slotCount; ++i) {
            unit.slots[i] = dis.readInt();
        }
        for (int j = 0; j < 5; ++j) {
            final int equipIdx = dis.readInt();
            if (equipIdx != -1) {
                this.loadEquipmentInto(equipIdx, unit);
            }
        }
        this.reserveRoles.addElement(unit);
    }
    
    /**
     * Moves the sprite to every row whose first value equals its hit box id, which is its record
     * index in the map file; if ids repeat, the last matching row wins.
     */
    public void applyOverrides(final Sprite sprite) {
        for (int i = 0; i < this.overrides.length; ++i) {
            if (sprite.hitBox.id == this.overrides[i][0]) {
                sprite.posX = this.overrides[i][1];
                sprite.posY = this.overrides[i][2];
            }
        }
    }
    
    /**
     * Grows partyRoles by one and puts the role at the end. Outside a new game, a reserve role
     * with the same counter replaces the argument and leaves the reserve, keeping its stats. The
     * first member gets state 0 and later members state 2, and only the member in slot 0 is made
     * visible.
     */
    public void joinParty(Sprite sprite) {
        this.log.debugPrintln("“" + sprite.label + "”加入队伍");
        if (GameState.partyRoles == null) {
            GameState.partyRoles = new Sprite[1];
        }
        else {
            final Sprite[] newArray = new Sprite[GameState.partyRoles.length + 1];
            System.arraycopy(GameState.partyRoles, 0, newArray, 0, GameState.partyRoles.length);
            GameState.partyRoles = newArray;
        }
        if (!this.newGame) {
            for (int j = 0; j < this.reserveRoles.size(); ++j) {
                if (((Sprite) this.reserveRoles.elementAt(j)).counter == sprite.counter) {
                    this.log.debugPrintln("“" + sprite.label + "”再次加入队伍");
                    sprite = (Sprite) this.reserveRoles.elementAt(j);
                    this.reserveRoles.removeElementAt(j);
                    break;
                }
            }
        }
        sprite.setStage(this.mapSession);
        sprite.usesAnimation = true;
        sprite.visible = false;
        sprite.enabled = true;
        sprite.moveMode = 0;
        sprite.imageFile = "/role/";
        sprite.loadAssets();
        GameState.partyRoles[GameState.partyRoles.length - 1] = sprite;
        // 14 by 14 hit box centred on the feet: x from -7 to 7 and y from -14 to 0.
        sprite.setHitBox(new Box(-7, -14, 14, 14));
        if (GameState.partyRoles.length > 1) {
            GameState.partyRoles[GameState.partyRoles.length - 1].state = 2;
        }
        else {
            GameState.partyRoles[GameState.partyRoles.length - 1].state = 0;
        }
        if (sprite.effects == null) {
            sprite.effects = new CardData[5];
        }
        // blinking marks that the initial equipment named by weight and priority was given; it is
        // set once, so rejoining or loading a saved role does not equip it again.
        if (!this.newGame && !sprite.blinking) {
            if (sprite.weight != -1) {
                this.loadEquipmentInto(sprite.weight, sprite);
                this.log.debugPrintln("“" + sprite.label + "”第一次加入队伍，读入初始装备<" + sprite.weight + ">");
            }
            if (sprite.priority != -1) {
                this.loadEquipmentInto(sprite.priority, sprite);
                this.log.debugPrintln("“" + sprite.label + "”第一次加入队伍，读入初始装备2<" + sprite.priority + ">");
            }
            sprite.blinking = true;
        }
        GameState.partyRoles[0].visible = true;
    }
    
    /**
     * Only a name containing png changes pendingAsset, with the part from png on replaced by ps,
     * so ep.png becomes ep.ps; any other name leaves the previous value while the index is still
     * updated.
     */
    public void setPendingAsset(final String file, final int epIndex) {
        int pos = file.indexOf("png");
        if (pos != -1) {
            final String base = file.substring(0, pos);
            this.pendingAsset = String.valueOf(base) + "ps";
        }
        this.pendingIndex = epIndex;
    }
    
    /**
     * Raises the level by one, base HP by 50, base MP by 15, attack by 2 and defense by 1, and
     * refills HP and MP to their totals including equipment; effects must be non-null.
     */
    public void levelUp(final Sprite enemy) {
        ++enemy.level;
        enemy.baseMaxHp += 50;
        enemy.baseMaxMp += 15;
        enemy.hp = this.calcMaxHp(enemy);
        enemy.mp = this.calcMaxMp(enemy);
        enemy.baseAttack += 2;
        ++enemy.baseDefense;
    }
    
    /**
     * Repeats while exp covers the requirement, and the requirement grows by ten times the level
     * before the raise. With exp 250, requirement 100 and level 1: exp 150, requirement 110, level
     * 2; then exp 40, requirement 130, level 3, and the loop stops.
     */
    public void checkLevelUp(final Sprite enemy) {
        while (enemy.exp >= enemy.requiredExp) {
            enemy.exp -= enemy.requiredExp;
            enemy.requiredExp += enemy.level * 10;
            this.levelUp(enemy);
            this.log.debugPrintln(String.valueOf(enemy.label) + " 升级了！！");
        }
    }
    
    /**
     * One entry per record of data16, taken from field 0 with png rewritten to ps.
     */
    public String[] listSpriteNames() {
        final DataFile file = new DataFile("/data/data16.dat");
        final String[] array = new String[file.getRecordCount()];
        for (int i = 0; i < file.getRecordCount(); ++i) {
            String base = file.parseRecord(i).getString(0);
            final int pos = base.indexOf("png");
            if (pos != -1) {
                base = base.substring(0, pos);
                base = String.valueOf(base) + "ps";
            }
            array[i] = base;
        }
        return array;
    }
    
    /**
     * Base value plus the bonus of each filled effect slot; for example, base 100 with slot
     * bonuses 20 and 5 gives 125. effects must be non-null, which joinParty and writeRole ensure.
     */
    public int calcMaxHp(final Sprite sprite) {
        int total = 0;
        for (int i = 0; i < sprite.effects.length; ++i) {
            if (sprite.effects[i] != null) {
                total += sprite.effects[i].hp;
            }
        }
        return sprite.baseMaxHp + total;
    }
    
    public int calcMaxMp(final Sprite sprite) {
        int total = 0;
        for (int i = 0; i < sprite.effects.length; ++i) {
            if (sprite.effects[i] != null) {
                total += sprite.effects[i].mp;
            }
        }
        return sprite.baseMaxMp + total;
    }
    
    public int calcAttack(final Sprite sprite) {
        int total = 0;
        for (int i = 0; i < sprite.effects.length; ++i) {
            if (sprite.effects[i] != null) {
                total += sprite.effects[i].attack;
            }
        }
        return sprite.baseAttack + total;
    }
    
    public int calcDefense(final Sprite sprite) {
        int total = 0;
        for (int i = 0; i < sprite.effects.length; ++i) {
            if (sprite.effects[i] != null) {
                total += sprite.effects[i].defense;
            }
        }
        return sprite.baseDefense + total;
    }
    
    public int calcCrit(final Sprite sprite) {
        int total = 0;
        for (int i = 0; i < sprite.effects.length; ++i) {
            if (sprite.effects[i] != null) {
                total += sprite.effects[i].crit;
            }
        }
        return sprite.baseCrit + total;
    }
    
    public int calcDodge(final Sprite sprite) {
        int total = 0;
        for (int i = 0; i < sprite.effects.length; ++i) {
            if (sprite.effects[i] != null) {
                total += sprite.effects[i].dodge;
            }
        }
        return sprite.baseDodge + total;
    }
    
    /**
     * Brings HP and MP down to the totals including equipment, for example after an item that gave
     * bonuses is removed; values below the totals are left alone.
     */
    public void clampStats(final Sprite sprite) {
        if (sprite.hp > this.calcMaxHp(sprite)) {
            sprite.hp = this.calcMaxHp(sprite);
        }
        if (sprite.mp > this.calcMaxMp(sprite)) {
            sprite.mp = this.calcMaxMp(sprite);
        }
    }
    
    /**
     * Item attack minus the role's total defense, at least 1: attack 10 against defense 4 gives 6,
     * and against defense 12 gives 1.
     */
    public int calcEnemyDamage(final Sprite sprite, final ItemInfo item) {
        int basePower;
        if (item.attack > this.calcDefense(sprite)) {
            basePower = item.attack - this.calcDefense(sprite);
        }
        else {
            basePower = 1;
        }
        return basePower;
    }
    
    /**
     * The role's total attack minus the item defense, at least 1: attack 15 against defense 9
     * gives 6.
     */
    public int calcHeroDamage(final ItemInfo item, final Sprite sprite) {
        int damage;
        if (this.calcAttack(sprite) > item.defense) {
            damage = this.calcAttack(sprite) - item.defense;
        }
        else {
            damage = 1;
        }
        return damage;
    }
    
    /**
     * Finds the member by reference, unloads it, shifts later entries left and drops the last
     * slot: [A, B, C] without B becomes [A, C, C] and then [A, C]. If the member is not found,
     * nothing shifts and the last entry is still dropped.
     */
    public void removeFromParty(final Sprite member) {
        boolean found = false;
        for (int i = 0; GameState.partyRoles != null && i < GameState.partyRoles.length; ++i) {
            if (GameState.partyRoles[i] == member) {
                member.unload();
                found = true;
            }
            if (found && i < GameState.partyRoles.length - 1) {
                GameState.partyRoles[i] = GameState.partyRoles[i + 1];
            }
        }
        final Sprite[] newParty = new Sprite[GameState.partyRoles.length - 1];
        System.arraycopy(GameState.partyRoles, 0, newParty, 0, GameState.partyRoles.length - 1);
        GameState.partyRoles = newParty;
    }
    
    /**
     * Handles only the first member whose counter equals index. Its position is kept in cursorX
     * and cursorY, it is taken out of the session's sprite array by the same shift and truncate
     * used in removeFromParty, it is added to reserveRoles with its stats, and it is unloaded and
     * removed from the party.
     */
    public void leaveParty(final int index) {
        for (int i = 0; i < GameState.partyRoles.length; ++i) {
            if (GameState.partyRoles[i].counter == index) {
                this.cursorX = GameState.partyRoles[i].posX;
                this.cursorY = GameState.partyRoles[i].posY;
                boolean found = false;
                for (int j = this.mapSession.sprites.length, k = 0; k < j; ++k) {
                    if (this.mapSession.sprites[k] == GameState.partyRoles[i]) {
                        found = true;
                    }
                    if (found && k < this.mapSession.sprites.length - 1) {
                        this.mapSession.sprites[k] = this.mapSession.sprites[k + 1];
                    }
                }
                // Added to the reserve before removeFromParty unloads it, so a later joinParty can
                // find it by counter.
                this.reserveRoles.addElement(GameState.partyRoles[i]);
                this.log.debugPrintln("“" + GameState.partyRoles[i].label + "”离开队伍");
                this.removeFromParty(GameState.partyRoles[i]);
                final Sprite[] newCast = new Sprite[this.mapSession.sprites.length - 1];
                System.arraycopy(this.mapSession.sprites, 0, newCast, 0, this.mapSession.sprites.length - 1);
                this.mapSession.sprites = newCast;
                break;
            }
        }
    }
}

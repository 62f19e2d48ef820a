/*
 * Runs the game's event scripts as a frame-driven interpreter over one shared singleton. A caller
 * loads a script set with loadScript, starts a block with startScript, and then calls step once
 * per frame. On each ready step, the runner fetches one command from the ScriptReader, runs it
 * against GameState, the map session, sprites and the UI overlay, and clears ready. A command that
 * must wait leaves ready false, and later steps poll checkWaitCondition, which re-tests that
 * command's condition until it sets ready again. Jumps go through jumpTarget, label positions come
 * from buildLabelTable, and a hundred short variables hold script state that conditional jumps and
 * tile triggers read.
 */
package unnamed;

public final class ScriptRunner {
    /**
     * Created eagerly when the class loads; the private constructor means every caller of
     * getInstance shares this one runner and its state.
     */
    private static ScriptRunner instance = new ScriptRunner();

    /**
     * Source of commands and their parameters. It is null until loadScript runs, so startScript
     * and step must not be called before that.
     */
    private ScriptReader reader;
    /**
     * True while a block is executing. step returns at once while it is false, so clearing it here
     * ends the block even if commands remain.
     */
    public boolean running;
    /**
     * True when the next step should fetch a new command, and false while the current command is
     * waiting. Every fetch clears it, and then either the command itself or checkWaitCondition
     * sets it back.
     */
    public boolean ready;
    /**
     * Timed mode, entered by opcode 48. While it is set, commands come from reader.nextInRange and
     * the program counter is not advanced per command.
     */
    public boolean timed;
    /**
     * Counts the commands run in timed mode that report themselves done. Only opcodes 1, 4, 13, 20
     * and 32 add to it. Once it reaches loopLength, step leaves timed mode.
     */
    public int timeCounter;
    /**
     * Opcode of the command being run or waited on, and the selector for checkWaitCondition. It is
     * -1 from startScript until the first fetch.
     */
    public int currentOpcode;
    /**
     * Index of the next command in the block. When it equals reader.getCount(), the next ready
     * step ends the block.
     */
    public int programCounter;
    /**
     * Position the next fetch seeks to. Zero means no pending jump, so a jump to position zero
     * cannot be expressed. A label lookup that finds nothing also leaves it at zero, which means
     * continuing in order.
     */
    private int jumpTarget;
    /**
     * Frames left for the pause started by opcode 53. checkWaitCondition counts it down.
     */
    private int delayFrames;
    /**
     * Script variables, indexed directly by command parameters. They survive from one block to the
     * next and are zeroed only by resetVariables.
     */
    private short[] variables = new short[100];
    /**
     * Id passed to startScript. Opcode 47 uses it to find the live sprite whose hit box id matches
     * it.
     */
    int triggerId;
    /**
     * Parallel arrays. labelTargets[i] is the block position of the i-th label command, and
     * labelIds[i] is that command's opcode (54 to 58). Unused slots hold -1.
     */
    byte[] labelTargets;
    byte[] labelIds;
    /**
     * Number of commands in a timed section, taken from opcode 48's first parameter. Zero disables
     * the check that ends timed mode.
     */
    byte loopLength;

    public static ScriptRunner getInstance() {
        return instance;
    }

    private ScriptRunner() {
    }

    /**
     * Replaces the command source. The program counter and label tables are left as they were, so
     * a block must be started with startScript before step reads from the new reader.
     */
    public void loadScript(int scriptId) {
        this.reader = null;
        this.reader = new ScriptReader(scriptId);
    }

    /**
     * Zeroes all hundred variables by swapping in a fresh array. A caller still holding the array
     * from getVariables keeps the old one, and its writes no longer reach the runner.
     */
    public void resetVariables() {
        this.variables = null;
        this.variables = new short[100];
    }

    /**
     * Returns the field itself, so a caller's writes change what conditional jumps and
     * applyTriggers see.
     */
    public short[] getVariables() {
        return this.variables;
    }

    /**
     * Returns -1 and changes nothing if a block is already running. Returns 0 if the block has no
     * commands; triggerId and currentOpcode are still updated and running stays false. Otherwise
     * it arms the runner and returns the command count. For example, a block of six commands
     * returns 6 with the program counter at 0 and both running and ready true.
     */
    public int startScript(int id) {
        if(this.running) {
            return -1;
        } else {
            this.triggerId = id;
            this.currentOpcode = -1;
            int count = this.reader.loadBlock(id);
            if(count <= 0) {
                return 0;
            } else {
                // Setting ready as well as running makes the first step fetch a command straight
                // away instead of polling a wait condition.
                this.programCounter = 0;
                this.running = true;
                this.ready = true;
                InputHandler.getInstance().clearInput();
                // Forcing the table to null makes buildLabelTable allocate fresh slots filled with
                // -1, so label positions from an earlier block cannot carry over into this one.
                this.labelTargets = null;
                this.buildLabelTable(count);
                return count;
            }
        }
    }

    // Records the positions of the label opcodes (54-58) so that jumps can find them.
    public void buildLabelTable(int count) {
        // Allocates the five slots only when the table is absent. startScript nulls it first, so
        // every started block gets a freshly reset table.
        if(this.labelTargets == null) {
            this.labelTargets = new byte[5];
            this.labelIds = new byte[5];

            for(int i = 0; i < 5; ++i) {
                this.labelTargets[i] = -1;
                this.labelIds[i] = -1;
            }
        }

        int labelCount = 0;

        // Scans the whole block once. For example, opcodes [10, 55, 41, 57] give labelTargets {1,
        // 3, -1, -1, -1} and labelIds {55, 57, -1, -1, -1}. Jump commands later match a label
        // parameter against labelIds and take the paired position.
        for(int position = 0; position < count; ++position) {
            if(this.reader.getId(position) == 54 || this.reader.getId(position) == 55 || this.reader.getId(position) == 56 || this.reader.getId(position) == 57 || this.reader.getId(position) == 58) {
                this.labelTargets[labelCount] = (byte)position;
                this.labelIds[labelCount] = (byte)this.reader.getId(position);
                ++labelCount;
            }
        }

    }

    /**
     * step calls this each frame while ready is false. It re-tests the condition for currentOpcode
     * and sets ready once the condition holds, so the following step fetches the next command.
     * Opcodes with no case here become ready on the first poll. That includes opcodes that step
     * leaves unready without handling them, so each of those costs exactly one extra frame.
     */
    private void checkWaitCondition() {
        GameState game = GameState.getInstance();
        switch(this.currentOpcode) {
            // Speech started by opcode 2 holds the script until the effects layer stops showing
            // it.
            case 2:
                if(!game.mapSession.effects.isShowing()) {
                    this.ready = true;
                }
                break;
            // Opcode 3 set isPaused when it loaded items. The script resumes only after something
            // outside this class clears the flag.
            case 3:
                if(!GameState.getInstance().isPaused) {
                    this.ready = true;
                }
                break;
            // The dialog from opcode 10 holds the script until the overlay has no dialog lines
            // left.
            case 10:
                if(UiOverlay.getInstance().getDialogLines() == null) {
                    this.ready = true;
                }
                break;
            // Runs the scene change queued by opcode 12 and ends the block in the same poll.
            // setupScene does nothing while the map session's fading flag is set, but running is
            // cleared either way.
            case 12:
                this.setupScene(game);
                this.ready = true;
                this.running = false;
                break;
            // Opcodes 14, 15 and 16 each wait on the flag their move command raised when it found
            // a sprite. If no sprite matched, the command did not raise the flag, so the wait ends
            // as soon as the flag reads false.
            case 14:
                if(!GameState.getInstance().isFollowing) {
                    this.ready = true;
                }
                break;
            case 15:
                if(!GameState.getInstance().isAuto) {
                    this.ready = true;
                }
                break;
            case 16:
                if(!GameState.getInstance().isLocked) {
                    this.ready = true;
                }
                break;
            // step has no case for opcode 19, so the command arrives here unready. It marks the
            // story flag, switches the cursor to style 3 and ends the block.
            case 19:
                this.ready = true;
                this.running = false;
                game.hasStory = true;
                game.setCursorStyle((byte)3);
                break;
            case 22:
                if(UiOverlay.getInstance().getDialogLines() == null) {
                    this.ready = true;
                }
                break;
            // When trading ends, this sets ready and also stops the block.
            case 24:
                if(!game.canTrade) {
                    this.ready = true;
                    this.running = false;
                }
                break;
            // Opcode 29 reaches this wait only outside timed mode, because in timed mode step sets
            // ready itself.
            case 29:
                if(!game.canSave) {
                    this.ready = true;
                }
                break;
            // Opcode 30 waits only outside timed mode, and always on the first entry of the
            // particle list. If its releaseFrame is above zero, the script resumes on the poll
            // where currentFrame equals it; releaseFrame 8 resumes when currentFrame is 8.
            // Otherwise it waits until the particle is no longer active.
            case 30:
                if(!this.timed) {
                    if(((ProgressEntry)game.mapSession.particles.elementAt(0)).releaseFrame > 0) {
                        if(((ProgressEntry)game.mapSession.particles.elementAt(0)).releaseFrame == ((ProgressEntry)game.mapSession.particles.elementAt(0)).currentFrame) {
                            this.ready = true;
                        }
                    } else if(!((ProgressEntry)game.mapSession.particles.elementAt(0)).isActive()) {
                        this.ready = true;
                    }
                }
                break;
            case 32:
                break;
            // The archive screen opened by opcode 33 holds the script until rmsOpen is cleared.
            case 33:
                if(!game.rmsOpen) {
                    this.ready = true;
                }
                break;
            // The chosen entry's id becomes jumpTarget, so the next fetch seeks straight to that
            // position. A choice id of zero therefore continues with the next command.
            case 38:
                if(game.mapSession.effects.isChoiceMade()) {
                    this.jumpTarget = game.mapSession.effects.getChosenId();
                    this.ready = true;
                }
                break;
            // The hero movements from opcodes 49, 50 and 51 each wait on the flag their command
            // raised: wasVisited, allowMove and showPath.
            case 49:
                if(!GameState.getInstance().wasVisited) {
                    this.ready = true;
                }
                break;
            case 50:
                if(!GameState.getInstance().allowMove) {
                    this.ready = true;
                }
                break;
            case 51:
                if(!GameState.getInstance().showPath) {
                    this.ready = true;
                }
                break;
            // A delay of 3 is decremented on three polls, and the fourth poll sets ready, so the
            // pause lasts delayFrames plus one polls. Resetting to zero also clamps a negative
            // delay, which ends on the first poll.
            case 53:
                if(this.delayFrames > 0) {
                    --this.delayFrames;
                } else {
                    this.delayFrames = 0;
                    this.ready = true;
                }
                break;
            // The camera pan started by opcode 62 holds the script until cameraMoving drops.
            case 62:
                if(!game.mapSession.cameraMoving) {
                    this.ready = true;
                }
                break;
            // Once the camera return started by opcode 63 finishes, the camera lock is released
            // and the leader is marked for sync before the script continues.
            case 63:
                if(!game.mapSession.cameraReturning) {
                    game.mapSession.cameraLocked = false;
                    GameState.partyRoles[0].needsSync = true;
                    this.ready = true;
                }
                break;
            // The scene text from opcode 65 stays until needsRefresh clears, and then it is
            // removed from the map session.
            case 65:
                if(!game.needsRefresh) {
                    game.mapSession.text = null;
                    this.ready = true;
                }
                break;
            // Waits until the gift pack screen clears loadFlag. If a purchase record is now
            // active, its flag is saved, variable 36 becomes 2, applyTriggers runs, and a dialog
            // and a broadcast urging an immediate save are shown. The gift pack screen is released
            // in every case.
            case 68:
                if(!game.loadFlag) {
                    game.inSave = false;
                    if(game.activeRecord) {
                        game.saveActiveFlag();
                        this.variables[36] = 2;
                        this.applyTriggers(game);
                        UiOverlay.getInstance().showDialog("请立即存档！未保存退出或者删除存档将丢失购买的道具！", true);
                        UiOverlay.getInstance().showBroadcast("系统提示：请立即存档，不存档退出游戏或程序意外终止会丢失购买的道具和服务 (打开属性菜单→系统→保存游戏)");
                    }

                    game.mapSession.dialog = null;
                    this.ready = true;
                }
                break;
            // Resumes once every party role after index 0 has stopped moving, and clears the
            // inSave flag that opcode 72 raised.
            case 72: {
                int doneCount = 0;

                for(int i = 0; i < GameState.partyRoles.length - 1; ++i) {
                    if(!GameState.partyRoles[1 + i].moving) {
                        ++doneCount;
                        if(doneCount == GameState.partyRoles.length - 1) {
                            this.ready = true;
                            game.inSave = false;
                        }
                    }
                }
                break;
            }
            // Applies the same test to correcting, but compares after the loop. With only the
            // leader in the party, zero equals zero and the script resumes on the first poll.
            case 73: {
                int doneCount = 0;

                for(int i = 0; i < GameState.partyRoles.length - 1; ++i) {
                    if(!GameState.partyRoles[1 + i].correcting) {
                        ++doneCount;
                    }
                }

                if(doneCount == GameState.partyRoles.length - 1) {
                    this.ready = true;
                    game.inSave = false;
                }
                break;
            }
            // The fishing game started by opcode 80 holds the script until hasRing is cleared, and
            // then the game object is dropped.
            case 80:
                if(!game.hasRing) {
                    this.ready = true;
                    game.mapSession.fishingGame = null;
                }
                break;
            // Opcode 84 holds the script while touchMode stays set.
            case 84:
                if(!game.touchMode) {
                    this.ready = true;
                }
                break;
            // Any opcode without a wait rule resumes on its first poll.
            default:
                this.ready = true;
                break;
        }
    }

    /**
     * Advances the interpreter by one frame and starts at most one command per call. It does
     * nothing while stopped and only polls while waiting. Otherwise it ends the block at the last
     * command, handles leaving timed mode, chooses how to fetch the next command, clears ready and
     * runs the command. Most instant commands set ready again so the next frame fetches the next
     * one. Commands left unready are resolved by checkWaitCondition on later frames.
     */
    public void step() {
        if(this.running) {
            if(!this.ready) {
                this.checkWaitCondition();
            } else {
                InputHandler input = InputHandler.getInstance();
                GameState game = GameState.getInstance();
                // The counter reaches the command count either through the per-command increment
                // or because opcode 18 set it there. Ending unlocks input and drops the label
                // tables, which startScript rebuilds for the next block.
                if(this.programCounter == this.reader.getCount()) {
                    this.programCounter = 0;
                    input.setInputLocked(false);
                    this.labelTargets = null;
                    this.labelIds = null;
                    this.running = false;
                    this.ready = true;
                } else {
                    // Leaves timed mode once timeCounter reaches loopLength and moves the counter
                    // past the timed section. For example, opcode 48 at position 10 leaves the
                    // counter at 11 with loopLength 3. After three counted commands, the counter
                    // becomes 11 + 3 - 1 = 13, timeCounter returns to 0 and the reader's base is
                    // reset.
                    if(this.timeCounter >= this.loopLength && this.loopLength != 0) {
                        this.timed = false;
                        this.ready = true;
                        input.setInputLocked(false);
                        this.programCounter = this.programCounter + this.loopLength - 1;
                        this.timeCounter = 0;
                        this.reader.resetBase();
                    }

                    // A pending jump takes priority over both timed and sequential reading. seek
                    // returns the opcode at the target, and the increment below moves the counter
                    // to target plus one, so sequential reading continues after that command.
                    // Clearing jumpTarget makes each jump happen only once.
                    if(this.jumpTarget != 0) {
                        this.currentOpcode = this.reader.seek(this.jumpTarget);
                        this.programCounter = this.jumpTarget;
                        this.jumpTarget = 0;
                    } else if(this.timed) {
                        // In timed mode, commands come from the reader's range for loopLength, and
                        // input stays locked until the section ends.
                        this.currentOpcode = this.reader.nextInRange(this.loopLength);
                        input.setInputLocked(true);
                    } else {
                        this.currentOpcode = this.reader.nextId();
                    }

                    // Cleared before running the command, so any command that does not set it
                    // again waits. This includes opcodes with no case below.
                    this.ready = false;
                    // The counter stays fixed during a timed section, and the whole section is
                    // skipped at once when timed mode ends.
                    if(!this.timed) {
                        ++this.programCounter;
                    }

                    switch(this.currentOpcode) {
                        // Places the leader at parameters 1 to 3. A failure is printed and skipped
                        // so the block carries on. In timed mode, the command counts toward the
                        // section.
                        case 1: {
                            this.reader.getInt(0);
                            int posX = this.reader.getInt(1);
                            int posY = this.reader.getInt(2);
                            int direction = this.reader.getInt(3);

                            try {
                                GameState.partyRoles[0].posX = posX;
                                GameState.partyRoles[0].posY = posY;
                                GameState.partyRoles[0].setDirection(direction);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if(this.timed) {
                                ++this.timeCounter;
                            }

                            this.ready = true;
                            break;
                        }
                        // Starts speech for a party role or a map sprite, chosen by parameter 2.
                        // The screen offset is the target's position minus the camera's; a sprite
                        // at (300, 200) with the camera at (250, 120) gives (50, 80). With no
                        // match the offset stays (0, 0). The party search has no break, so the
                        // last role with a matching counter wins.
                        case 2: {
                            input.setInputLocked(false);
                            boolean isPartyRole = this.reader.isFlagSet(2);
                            int targetId = this.reader.getInt(3);
                            int actionArg = this.reader.getInt(4);
                            int offsetX = 0;
                            int offsetY = 0;
                            if(!isPartyRole) {
                                int count = game.mapSession.sprites.length;

                                for(int i = 0; i < count; ++i) {
                                    Sprite sprite = game.mapSession.sprites[i];
                                    // Map sprites count only when their state is neither 0 nor 2.
                                    // Every sprite lookup in step except opcode 23's applies this
                                    // filter before comparing hitBox.id.
                                    if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == targetId) {
                                        offsetX = sprite.posX - game.mapSession.camera.cameraX;
                                        offsetY = sprite.posY - game.mapSession.camera.cameraY;
                                        break;
                                    }
                                }
                            } else {
                                for(int i = 0; i < GameState.partyRoles.length; ++i) {
                                    if(GameState.partyRoles[i].counter == targetId) {
                                        offsetX = GameState.partyRoles[i].posX - game.mapSession.camera.cameraX;
                                        offsetY = GameState.partyRoles[i].posY - game.mapSession.camera.cameraY;
                                    }
                                }
                            }

                            game.mapSession.effects.startSpeech(this.reader.getInt(0), this.reader.getString(1), this.reader.isFlagSet(5), actionArg, offsetX, offsetY, this.reader.getInt(6));
                            break;
                        }
                        // Flags 4 and 5 are always read. Items load only when there is no skill or
                        // the command is timed, and only if the game is not already paused.
                        // Parameter 0 is the count and parameters 1 to n are item ids, so a count
                        // of 2 reads parameters 1 and 2. isPaused then holds the script in
                        // checkWaitCondition.
                        case 3:
                            game.isTimed = this.reader.isFlagSet(4);
                            game.isStarted = this.reader.isFlagSet(5);
                            if((!game.hasSkill || game.isTimed) && !GameState.getInstance().isPaused) {
                                int itemCount = this.reader.getInt(0);
                                game.items = new ItemInfo[itemCount];

                                for(int i = 0; i < itemCount; ++i) {
                                    GameState.getInstance().items[i] = GameState.getInstance().loadItem(this.reader.getInt(1 + i));
                                }

                                game.isPaused = true;
                            }
                            break;
                        // Marks every live sprite whose hit box id is in the list for hiding. Only
                        // if no sprite matched does it disable the camera hit boxes with those ids
                        // instead. Errors are printed and the block continues.
                        case 4: {
                            int[] ids = this.reader.getIntArray(0);

                            try {
                                int found = 0;
                                int count = game.mapSession.sprites.length;

                                for(int i = 0; i < count; ++i) {
                                    Sprite sprite = game.mapSession.sprites[i];

                                    for(int j = 0; j < ids.length; ++j) {
                                        if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == ids[j]) {
                                            found = 1;
                                            sprite.pendingHide = true;
                                        }
                                    }
                                }

                                if(found == 0) {
                                    int boxCount = game.mapSession.camera.getHitBoxes().length;

                                    for(int i = 0; i < boxCount; ++i) {
                                        Box box = game.mapSession.camera.getHitBoxes()[i];

                                        for(int j = 0; j < ids.length; ++j) {
                                            if(box.id == ids[j]) {
                                                box.enabled = false;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if(this.timed) {
                                ++this.timeCounter;
                            }

                            this.ready = true;
                            break;
                        }
                        case 5:
                            this.reader.getInt(0);
                            this.ready = true;
                            break;
                        // Opcodes 6, 7 and 8 add items through GameState using the item id in
                        // parameter 0. Potions and materials take their amount from parameter 1,
                        // and equipment always adds one.
                        case 6: {
                            int itemId = this.reader.getInt(0);
                            int amount = this.reader.getInt(1);
                            GameState.getInstance().addPotion(itemId, amount, true);
                            this.ready = true;
                            break;
                        }
                        case 7: {
                            int itemId = this.reader.getInt(0);
                            int amount = this.reader.getInt(1);
                            GameState.getInstance().addMaterial(itemId, amount, true);
                            this.ready = true;
                            break;
                        }
                        case 8: {
                            int itemId = this.reader.getInt(0);
                            GameState.getInstance().addEquipment(itemId, 1, true);
                            this.ready = true;
                            break;
                        }
                        // Leaves ready false, so checkWaitCondition resumes once the dialog has
                        // closed.
                        case 10:
                            UiOverlay.getInstance().showDialog(this.reader.getString(0), this.reader.isFlagSet(1));
                            break;
                        // Restores every party role to its computed maximum HP and MP and clears
                        // the dead flag.
                        case 11:
                            for(int i = 0; i < GameState.partyRoles.length; ++i) {
                                GameState.partyRoles[i].hp = GameState.getInstance().calcMaxHp(GameState.partyRoles[i]);
                                GameState.partyRoles[i].mp = GameState.getInstance().calcMaxMp(GameState.partyRoles[i]);
                                GameState.partyRoles[i].dead = false;
                            }

                            this.ready = true;
                            break;
                        // Arms a fade only when soundOn is set. The overlay is created once per
                        // map session and reused after that. With soundOn false, fading keeps
                        // whatever value it had, and that value decides whether setupScene acts on
                        // the first poll.
                        case 12:
                            if(game.soundOn) {
                                if(game.mapSession.fade == null) {
                                    game.mapSession.fade = new ScrollOverlay();
                                    game.mapSession.fade.start(536870912, 1);
                                }

                                game.mapSession.fading = true;
                            }
                            break;
                        // Stops every listed live sprite by setting moveMode to 0 and turns it to
                        // the direction in parameter 1. In timed mode, the command counts toward
                        // the section.
                        case 13: {
                            int[] ids = this.reader.getIntArray(0);
                            int direction = this.reader.getInt(1);
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                Sprite sprite = game.mapSession.sprites[i];
                                if(sprite.state != 0 && sprite.state != 2) {
                                    for(int j = 0; j < ids.length; ++j) {
                                        if(sprite.hitBox.id == ids[j]) {
                                            sprite.moveMode = 0;
                                            sprite.setDirection(direction);
                                        }
                                    }
                                }
                            }

                            if(this.timed) {
                                ++this.timeCounter;
                            }

                            this.ready = true;
                            break;
                        }
                        // Sends the first live sprite with the given id along a path. Parameter 4
                        // is the point count, and the points sit at parameters 5 + 2i and 6 + 2i,
                        // so two points read parameters 5 to 8. A non-blocking move releases the
                        // input lock. isFollowing is raised only if a sprite was found. In timed
                        // mode the script continues at once; otherwise it waits.
                        case 14: {
                            int spriteId = this.reader.getInt(0);
                            int speed = this.reader.getInt(1);
                            boolean loop = this.reader.isFlagSet(2);
                            boolean blocking = this.reader.isFlagSet(3);
                            if(!blocking) {
                                input.setInputLocked(false);
                            }

                            int pointCount = this.reader.getInt(4);
                            int[] pathX = new int[pointCount];
                            int[] pathY = new int[pointCount];

                            for(int i = 0; i < pointCount; ++i) {
                                pathX[i] = this.reader.getInt(5 + i * 2);
                                pathY[i] = this.reader.getInt(6 + i * 2);
                            }

                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                Sprite sprite = game.mapSession.sprites[i];
                                if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == spriteId) {
                                    sprite.state = 3;
                                    sprite.setPath(pathX, pathY, speed, blocking, loop);
                                    GameState.getInstance().isFollowing = true;
                                    break;
                                }
                            }

                            if(this.timed) {
                                this.ready = true;
                            }
                            break;
                        }
                        // Sends the first matching live sprite to the target in parameters 3 and
                        // 4, using the speed and delay in parameters 5 and 6. It raises isAuto,
                        // which checkWaitCondition waits on unless the command is timed.
                        case 15: {
                            int spriteId = this.reader.getInt(0);
                            boolean loop = this.reader.isFlagSet(1);
                            boolean blocking = this.reader.isFlagSet(2);
                            if(!blocking) {
                                input.setInputLocked(false);
                            }

                            int targetX = this.reader.getInt(3);
                            int targetY = this.reader.getInt(4);
                            int speed = this.reader.getInt(5);
                            int delay = this.reader.getInt(6);
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                Sprite sprite = game.mapSession.sprites[i];
                                if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == spriteId) {
                                    sprite.state = 3;
                                    sprite.targeted = true;
                                    sprite.setMoveTo(targetX, targetY, delay, speed, blocking, loop);
                                    GameState.getInstance().isAuto = true;
                                    break;
                                }
                            }

                            if(this.timed) {
                                this.ready = true;
                            }
                            break;
                        }
                        // Moves every listed live sprite by dx and dy. The inner break stops after
                        // the first id that matches a sprite, so a sprite listed twice is set up
                        // only once.
                        case 16: {
                            int[] ids = this.reader.getIntArray(0);
                            int dx = this.reader.getInt(1);
                            int dy = this.reader.getInt(2);
                            int speed = this.reader.getInt(3);
                            int steps = this.reader.getInt(4);
                            boolean loop = this.reader.isFlagSet(5);
                            boolean blocking = this.reader.isFlagSet(6);
                            boolean canChangeDir = this.reader.isFlagSet(7);
                            input.debugPrintln("canChangeDirddd " + canChangeDir);
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                Sprite sprite = game.mapSession.sprites[i];
                                if(sprite.state != 0 && sprite.state != 2) {
                                    for(int j = 0; j < ids.length; ++j) {
                                        if(sprite.hitBox.id == ids[j]) {
                                            sprite.state = 3;
                                            sprite.targeted = true;
                                            sprite.setMoveBy(dx, dy, speed, steps, loop, blocking, canChangeDir);
                                            break;
                                        }
                                    }
                                }
                            }

                            // Appends ids.length to attributeValues, growing the array by one
                            // slot; {2} followed by a three-id command becomes {2, 3}. isLocked
                            // then holds the script until it is cleared.
                            if(GameState.getInstance().attributeValues == null) {
                                GameState.getInstance().attributeValues = new int[1];
                                GameState.getInstance().attributeValues[0] = ids.length;
                            } else {
                                int[] grown = new int[GameState.getInstance().attributeValues.length + 1];
                                System.arraycopy(GameState.getInstance().attributeValues, 0, grown, 0, GameState.getInstance().attributeValues.length);
                                GameState.getInstance().attributeValues = grown;
                            }

                            GameState.getInstance().attributeValues[GameState.getInstance().attributeValues.length - 1] = ids.length;
                            GameState.getInstance().isLocked = true;
                            if(this.timed) {
                                this.ready = true;
                            }
                            break;
                        }
                        // Takes amount away from every goods entry of the given kind. An entry
                        // whose extra is not above amount is removed, and the i-- makes the loop
                        // re-examine the element that shifted into slot i. Extra 5 with amount 3
                        // leaves 2, and extra 3 with amount 3 removes the entry.
                        case 17: {
                            int kind = this.reader.getInt(0);
                            int amount = this.reader.getInt(1);

                            for(int i = 0; i < game.goodsList.size(); ++i) {
                                if(((GoodsData)game.goodsList.elementAt(i)).kind == kind) {
                                    if(amount >= ((GoodsData)game.goodsList.elementAt(i)).extra) {
                                        game.goodsList.removeElementAt(i--);
                                    } else {
                                        ((GoodsData)game.goodsList.elementAt(i)).extra -= amount;
                                    }
                                }
                            }

                            this.ready = true;
                            break;
                        }
                        // Ends the block early: with the counter at the command count, the next
                        // step runs the end-of-block cleanup.
                        case 18:
                            this.programCounter = this.reader.getCount();
                            this.ready = true;
                            break;
                        // Starts shaking for the number of ticks in parameter 0. In timed mode,
                        // the command counts toward the section.
                        case 20:
                            game.mapSession.shaking = true;
                            game.mapSession.shakeTimer = this.reader.getInt(0);
                            if(this.timed) {
                                ++this.timeCounter;
                            }

                            this.ready = true;
                            break;
                        case 21:
                            game.mapSession.shaking = false;
                            this.ready = true;
                            break;
                        // Adds a role to the party and extends the map's sprite array by one slot.
                        // The new slot holds whatever is the last entry of partyRoles after
                        // joinParty.
                        case 22: {
                            Sprite joined = game.loadRole(this.reader.getInt(0));
                            joined.usesAnimation = true;
                            game.joinParty(joined);
                            Sprite[] sprites = new Sprite[game.mapSession.sprites.length + 1];
                            System.arraycopy(game.mapSession.sprites, 0, sprites, 0, game.mapSession.sprites.length);
                            game.mapSession.sprites = sprites;
                            game.mapSession.sprites[game.mapSession.sprites.length - 1] = GameState.partyRoles[GameState.partyRoles.length - 1];
                            this.ready = true;
                            break;
                        }
                        // Moves a role out of the party. Its position and direction are copied to
                        // the map sprite with the given id, which is made visible, and then the
                        // role leaves. If the role id is not found, the sprite goes to (0, 0)
                        // facing direction 0. This lookup does not filter by sprite state.
                        case 23: {
                            int roleId = this.reader.getInt(0);
                            int spriteId = this.reader.getInt(1);
                            int posX = 0;
                            int posY = 0;
                            int direction = 0;

                            for(int i = 0; i < GameState.partyRoles.length; ++i) {
                                if(GameState.partyRoles[i].counter == roleId) {
                                    posX = GameState.partyRoles[i].posX;
                                    posY = GameState.partyRoles[i].posY;
                                    direction = GameState.partyRoles[i].direction;
                                    break;
                                }
                            }

                            int index = 0;

                            for(int count = game.mapSession.sprites.length; index < count; ++index) {
                                Sprite sprite = game.mapSession.sprites[index];
                                if(sprite.hitBox.id == spriteId) {
                                    sprite.posX = posX;
                                    sprite.posY = posY;
                                    sprite.setDirection(direction);
                                    sprite.visible = true;
                                    break;
                                }
                            }

                            game.leaveParty(roleId);
                            this.ready = true;
                            break;
                        }
                        // Opens a shop with the id in parameter 0, loads that id's map resources
                        // and stops the block at once without setting ready.
                        case 24:
                            game.mapSession.shop = new ShopScreen();
                            game.counter = this.reader.getInt(0);
                            game.canTrade = true;
                            game.loadMapResources(game.counter);
                            game.mapSession.shop.open();
                            game.mapSession.state = 2;
                            this.running = false;
                            break;
                        // Overwrites one stat, selected by parameter 1, with parameter 2. Selector
                        // 0 is gold and 7 is level, and unknown selectors change nothing. The role
                        // is found by counter; if none matches, index 0 is edited. The HP and MP
                        // cases also refill to the new maximum. ready is left false, so the script
                        // resumes after one poll.
                        case 28: {
                            int roleId = this.reader.getInt(0);
                            int attribute = this.reader.getInt(1);
                            int value = this.reader.getInt(2);
                            int roleIndex = 0;

                            for(int i = 0; i < GameState.partyRoles.length; ++i) {
                                if(GameState.partyRoles[i].counter == roleId) {
                                    roleIndex = i;
                                    break;
                                }
                            }

                            switch(attribute) {
                                case 0:
                                    game.gold = value;
                                    input.debugPrintln("更改金钱总数为" + value);
                                    break;
                                case 1:
                                    GameState.partyRoles[roleIndex].baseMaxHp = value;
                                    GameState.partyRoles[roleIndex].hp = value;
                                    // The log message indexes petNames by roleId, not by the
                                    // roleIndex found above.
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]HP上限为" + value);
                                    break;
                                case 2:
                                    GameState.partyRoles[roleIndex].baseMaxMp = value;
                                    GameState.partyRoles[roleIndex].mp = value;
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]MP上限为" + value);
                                    break;
                                case 3:
                                    GameState.partyRoles[roleIndex].baseAttack = value;
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]攻击值为" + value);
                                    break;
                                case 4:
                                    GameState.partyRoles[roleIndex].baseDefense = value;
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]防御值为" + value);
                                    break;
                                case 5:
                                    GameState.partyRoles[roleIndex].baseCrit = value;
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]暴击值为" + value);
                                    break;
                                case 6:
                                    GameState.partyRoles[roleIndex].baseDodge = value;
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]闪避值为" + value);
                                    break;
                                case 7:
                                    GameState.partyRoles[roleIndex].level = value;
                                    input.debugPrintln("更改人物[" + TextTables.petNames[roleId] + "]等级为" + value);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Saves the current animFrame as idleAnim, then plays animId loopCount
                        // times on a map sprite or on every party role with a matching counter.
                        // Outside timed mode, the script then waits in checkWaitCondition.
                        case 29: {
                            boolean isPartyRole = this.reader.isFlagSet(0);
                            int targetId = this.reader.getInt(1);
                            int animId = this.reader.getInt(2);
                            int loopCount = this.reader.getInt(3);
                            if(!isPartyRole) {
                                int count = game.mapSession.sprites.length;

                                for(int i = 0; i < count; ++i) {
                                    Sprite sprite = game.mapSession.sprites[i];
                                    if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == targetId) {
                                        sprite.idleAnim = sprite.animFrame;
                                        sprite.playAnimation(animId, loopCount);
                                        break;
                                    }
                                }
                            } else {
                                for(int i = 0; i < GameState.partyRoles.length; ++i) {
                                    if(GameState.partyRoles[i].counter == targetId) {
                                        GameState.partyRoles[i].idleAnim = GameState.partyRoles[i].animFrame;
                                        GameState.partyRoles[i].playAnimation(animId, loopCount);
                                    }
                                }
                            }

                            if(this.timed) {
                                this.ready = true;
                            }
                            break;
                        }
                        // Spawns a particle from twelve parameters. A loopCount of -1, or timed
                        // mode, continues at once. Otherwise the script waits on the first
                        // particle in the list, as checkWaitCondition describes.
                        case 30: {
                            String pictureName = this.reader.getString(0);
                            int posX = this.reader.getInt(1);
                            int posY = this.reader.getInt(2);
                            int loopCount = this.reader.getInt(3);
                            boolean flipped = this.reader.isFlagSet(4);
                            boolean moving = this.reader.isFlagSet(5);
                            int direction = this.reader.getInt(6);
                            int maxDistance = this.reader.getInt(7);
                            int animId = this.reader.getInt(8);
                            int speed = this.reader.getInt(9);
                            boolean blocking = this.reader.isFlagSet(10);
                            int releaseFrame = this.reader.getInt(11);
                            if(!blocking) {
                                input.setInputLocked(false);
                            }

                            game.mapSession.addParticle(pictureName, posX, posY, loopCount, flipped, moving, direction, maxDistance, animId, speed, releaseFrame);
                            if(loopCount == -1) {
                                this.ready = true;
                            }

                            if(this.timed) {
                                this.ready = true;
                            }
                            break;
                        }
                        // Makes every listed live sprite visible. In timed mode, the command
                        // counts toward the section.
                        case 32: {
                            int[] ids = this.reader.getIntArray(0);
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                Sprite sprite = game.mapSession.sprites[i];
                                if(sprite.state != 0 && sprite.state != 2) {
                                    for(int j = 0; j < ids.length; ++j) {
                                        if(sprite.hitBox.id == ids[j]) {
                                            sprite.visible = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if(this.timed) {
                                ++this.timeCounter;
                            }

                            this.ready = true;
                            break;
                        }
                        // Opens the archive selection screen with input unlocked and raises
                        // rmsOpen, which the script waits on.
                        case 33:
                            input.setInputLocked(false);
                            game.rmsOpen = true;
                            game.mapSession.archiveScreen = new ArchiveSelectScreen();
                            game.mapSession.archiveScreen.open((byte)0, 3, true);
                            break;
                        // Records the music path whenever sound is supported. Playback starts,
                        // looping with -1, only when tiledBackgrounds is set and the name is not
                        // empty. ready is left false for one poll.
                        case 34:
                            if(game.soundSupported) {
                                game.musicPath = "/sound/" + this.reader.getString(0);
                                if(game.tiledBackgrounds && !this.reader.getString(0).equals("")) {
                                    game.musicLoops = -1;
                                    input.playSound(game.musicPath, game.musicLoops);
                                    input.debugPrintln("切换音乐(" + game.musicPath + ")");
                                }
                            }
                            break;
                        // Opcodes 35 to 37 are conditional jumps that act only when parameter 0 is
                        // 1. Opcode 35 compares two variables and, for operator 1 only, jumps to
                        // the raw position in parameter 4 when they differ. Any other operator
                        // does nothing.
                        case 35:
                            if(this.reader.getInt(0) == 1) {
                                int leftIndex = this.reader.getInt(1);
                                int operator = this.reader.getInt(2);
                                int rightIndex = this.reader.getInt(3);
                                int target = this.reader.getInt(4);
                                switch(operator) {
                                    case 1:
                                        if(this.variables[leftIndex] != this.variables[rightIndex]) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            this.ready = true;
                            break;
                        // Compares one variable with the constant in parameter 3. For operator 1
                        // only, it jumps to the raw position in parameter 4 when they differ.
                        case 36:
                            if(this.reader.getInt(0) == 1) {
                                int varIndex = this.reader.getInt(1);
                                int operator = this.reader.getInt(2);
                                int value = this.reader.getInt(3);
                                int target = this.reader.getInt(4);
                                switch(operator) {
                                    case 1:
                                        if(this.variables[varIndex] != value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            this.ready = true;
                            break;
                        // Jumps to a label rather than a raw position. The label id is matched
                        // against labelIds, which hold opcodes 54 to 58, and the last match wins;
                        // no match leaves the target at 0, meaning no jump. Operators 1 to 6 test
                        // !=, ==, >=, >, <= and <. For example, variables[5] = 4 with operator 3
                        // and value 2 jumps.
                        case 37:
                            if(this.reader.getInt(0) == 1) {
                                int varIndex = this.reader.getInt(1);
                                int operator = this.reader.getInt(2);
                                int value = this.reader.getInt(3);
                                int labelId = this.reader.getInt(4);
                                byte target = 0;

                                for(int i = 0; i < this.labelIds.length; ++i) {
                                    if(this.labelIds[i] == labelId) {
                                        target = this.labelTargets[i];
                                    }
                                }

                                switch(operator) {
                                    case 1:
                                        if(this.variables[varIndex] != value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    case 2:
                                        if(this.variables[varIndex] == value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    case 3:
                                        if(this.variables[varIndex] >= value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    case 4:
                                        if(this.variables[varIndex] > value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    case 5:
                                        if(this.variables[varIndex] <= value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    case 6:
                                        if(this.variables[varIndex] < value) {
                                            this.jumpTarget = target;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            this.ready = true;
                            break;
                        // Parameter 0 is the choice count, and choice i has its text at 2i + 1 and
                        // its target at 2i + 2, so two choices read parameters 1 to 4. Input is
                        // unlocked, and checkWaitCondition later copies the chosen id into
                        // jumpTarget.
                        case 38: {
                            input.setInputLocked(false);
                            int choiceCount = this.reader.getInt(0);
                            String[] choices = new String[choiceCount];
                            int[] choiceTargets = new int[choiceCount];

                            for(int i = 0; i < choiceCount; ++i) {
                                choices[i] = this.reader.getString(i * 2 + 1);
                                choiceTargets[i] = this.reader.getInt(i * 2 + 2);
                            }

                            game.mapSession.effects.openLines(choices, choiceCount, this.jumpTarget, choiceTargets);
                            break;
                        }
                        // Stores parameter 1, cast to short, into the variable named by parameter
                        // 0. It then runs applyTriggers, which reads the same parameter 0 as its
                        // index.
                        case 41:
                            this.variables[this.reader.getInt(0)] = (short)this.reader.getInt(1);
                            this.applyTriggers(game);
                            this.ready = true;
                            break;
                        // The compound assignment narrows the sum back to short, so it wraps;
                        // 32767 plus 1 stores -32768.
                        case 42:
                            this.variables[this.reader.getInt(0)] += this.reader.getInt(1);
                            this.applyTriggers(game);
                            this.ready = true;
                            break;
                        // Switches the live sprite that started this block, found through
                        // triggerId, to state 4 and shows animation frame 1.
                        case 47: {
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                Sprite sprite = game.mapSession.sprites[i];
                                if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == this.triggerId) {
                                    sprite.state = 4;
                                    sprite.animFrame = 1;
                                    sprite.animator.setFrame(sprite.animFrame, 0);
                                    break;
                                }
                            }

                            this.ready = true;
                            break;
                        }
                        // Enters timed mode with the section length from parameter 0, cast to
                        // byte. The counter was already advanced past this command, so the section
                        // starts at the next position.
                        case 48:
                            this.timed = true;
                            this.loopLength = (byte)this.reader.getInt(0);
                            this.ready = true;
                            break;
                        // Sends the hero along a path with points at parameters 2 + 2i and 3 + 2i,
                        // using command 1 and moveMode 1. It raises wasVisited, which the script
                        // waits on.
                        case 49: {
                            int speed = this.reader.getInt(0);
                            int pointCount = this.reader.getInt(1);
                            int[] pathX = new int[pointCount];
                            int[] pathY = new int[pointCount];

                            for(int i = 0; i < pointCount; ++i) {
                                pathX[i] = this.reader.getInt(2 + i * 2);
                                pathY[i] = this.reader.getInt(3 + i * 2);
                            }

                            game.mapSession.hero.command = 1;
                            game.mapSession.hero.moveMode = 1;
                            game.mapSession.hero.setPath(pathX, pathY, speed, false, false);
                            GameState.getInstance().wasVisited = true;
                            break;
                        }
                        // Moves the hero to a target with command 2 and raises allowMove, which
                        // the script waits on.
                        case 50: {
                            int targetX = this.reader.getInt(0);
                            int targetY = this.reader.getInt(1);
                            int speed = this.reader.getInt(2);
                            int delay = this.reader.getInt(3);
                            game.mapSession.hero.command = 2;
                            game.mapSession.hero.setMoveTo(targetX, targetY, delay, speed, false, false);
                            GameState.getInstance().allowMove = true;
                            break;
                        }
                        // Moves the hero by an offset with command 3 and raises showPath, which
                        // the script waits on.
                        case 51: {
                            int dx = this.reader.getInt(0);
                            int dy = this.reader.getInt(1);
                            int speed = this.reader.getInt(2);
                            int steps = this.reader.getInt(3);
                            boolean loop = this.reader.isFlagSet(4);
                            game.mapSession.hero.command = 3;
                            game.mapSession.hero.setMoveBy(dx, dy, speed, steps, loop, false, false);
                            GameState.getInstance().showPath = true;
                            break;
                        }
                        // Turns the hero. ready is left false, so the script resumes after one
                        // poll.
                        case 52: {
                            int direction = this.reader.getInt(0);
                            game.mapSession.hero.setDirection(direction);
                            break;
                        }
                        // Loads the pause length, which checkWaitCondition counts down.
                        case 53:
                            this.delayFrames = this.reader.getInt(0);
                            break;
                        // Labels do nothing at run time; they only mark the positions that
                        // buildLabelTable recorded. A jump lands on the label, runs it as a no-op
                        // and continues with the next command.
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                            this.ready = true;
                            break;
                        // Opcodes 59 and 60 add and remove the task whose id is in parameter 0.
                        case 59: {
                            int taskId = this.reader.getInt(0);
                            GameState.getInstance().addTask(taskId);
                            this.ready = true;
                            break;
                        }
                        case 60:
                            GameState.getInstance().removeTask(this.reader.getInt(0));
                            this.ready = true;
                            break;
                        // Both label positions are looked up first. After a load, the script jumps
                        // to the label in parameter 0 and clears isLoaded, leaving inMenu
                        // untouched. Otherwise, if inMenu is set it continues in order, and if not
                        // it jumps to the label in parameter 1. inMenu is cleared in both non-load
                        // paths.
                        case 61: {
                            int loadedLabel = this.reader.getInt(0);
                            int otherLabel = this.reader.getInt(1);
                            byte loadedTarget = 0;
                            byte otherTarget = 0;

                            for(int i = 0; i < this.labelIds.length; ++i) {
                                if(this.labelIds[i] == loadedLabel) {
                                    loadedTarget = this.labelTargets[i];
                                }

                                if(this.labelIds[i] == otherLabel) {
                                    otherTarget = this.labelTargets[i];
                                }
                            }

                            if(GameState.getInstance().isLoaded) {
                                this.jumpTarget = loadedTarget;
                                GameState.getInstance().isLoaded = false;
                                this.ready = true;
                                break;
                            }

                            if(GameState.getInstance().inMenu) {
                                this.ready = true;
                            } else {
                                this.jumpTarget = otherTarget;
                                this.ready = true;
                            }

                            GameState.getInstance().inMenu = false;
                            break;
                        }
                        // Clears needsSync on every map sprite, whatever its state, then pans the
                        // camera at a fixed speed of 6 with the camera locked. The script waits
                        // until cameraMoving drops.
                        case 62: {
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                game.mapSession.sprites[i].needsSync = false;
                            }

                            int sceneX = this.reader.getInt(0);
                            int sceneY = this.reader.getInt(1);
                            int speed = 6;
                            game.mapSession.cameraMoving = true;
                            game.mapSession.cameraLocked = true;
                            game.mapSession.setCameraTarget(sceneX, sceneY, speed);
                            break;
                        }
                        // Starts the camera's return. checkWaitCondition unlocks the camera and
                        // resyncs the leader once the return finishes.
                        case 63:
                            game.mapSession.cameraReturning = true;
                            break;
                        // Once hasSkill is set, opcode 3 loads items only when timed, and opcode
                        // 80 clears the flag and resets the hero's animation file.
                        case 64:
                            GameState.getInstance().hasSkill = true;
                            this.ready = true;
                            break;
                        // Shows scene text, with the hold mode taken from parameter 1.
                        // needsRefresh then holds the script until it is cleared.
                        case 65: {
                            String sceneName = this.reader.getString(0);
                            game.textHoldMode = this.reader.getInt(1);
                            game.mapSession.setText(sceneName);
                            game.needsRefresh = true;
                            break;
                        }
                        // Calls clearFlags first, then sets the single flag chosen by values 1 to
                        // 9. A value of 0 clears the nine flags explicitly. Any other value leaves
                        // only the effect of clearFlags.
                        case 66: {
                            int weather = this.reader.getInt(0);
                            input.debugPrintln("使用天气效果" + weather);
                            game.clearFlags();
                            if(weather == 1) {
                                game.stopFlag = true;
                            } else if(weather == 2) {
                                game.bossFight = true;
                            } else if(weather == 3) {
                                game.escapeFlag = true;
                            } else if(weather == 4) {
                                game.inBattle = true;
                            } else if(weather == 5) {
                                game.pauseFlag = true;
                            } else if(weather == 6) {
                                game.winFlag = true;
                            } else if(weather == 7) {
                                game.battleOver = true;
                            } else if(weather == 8) {
                                game.loseFlag = true;
                            } else if(weather == 9) {
                                game.drawFlag = true;
                            } else if(weather == 0) {
                                game.stopFlag = false;
                                game.bossFight = false;
                                game.escapeFlag = false;
                                game.inBattle = false;
                                game.pauseFlag = false;
                                game.winFlag = false;
                                game.battleOver = false;
                                game.loseFlag = false;
                                game.drawFlag = false;
                            }

                            this.ready = true;
                            break;
                        }
                        // Calls clearFlags and continues at once.
                        case 67:
                            game.clearFlags();
                            this.ready = true;
                            break;
                        // Without an active record, opens gift pack screen 6 with input unlocked
                        // and raises inSave and loadFlag; checkWaitCondition waits on loadFlag.
                        // With an active record, it continues at once.
                        case 68:
                            if(!game.activeRecord) {
                                input.setInputLocked(false);
                                game.mapSession.dialog = new GiftPackScreen();
                                game.mapSession.dialog.showGiftPack(6);
                                game.inSave = true;
                                game.loadFlag = true;
                            } else {
                                this.ready = true;
                            }
                            break;
                        // With an active record, continues in order. Otherwise it jumps to the
                        // label in parameter 0, and an unmatched label means no jump.
                        case 69:
                            if(game.activeRecord) {
                                this.ready = true;
                            } else {
                                int labelId = this.reader.getInt(0);
                                input.debugPrintln("relseseGoTo1" + labelId);
                                byte target = 0;

                                for(int i = 0; i < this.labelIds.length; ++i) {
                                    if(this.labelIds[i] == labelId) {
                                        target = this.labelTargets[i];
                                    }
                                }

                                this.jumpTarget = target;
                                this.ready = true;
                            }
                            break;
                        // Replaces the name from its first "xml" onward with "ani", so "burst.xml"
                        // becomes "burst.ani", and loads the effect from the /role/ folder. For
                        // party roles, targetId indexes partyRoles directly instead of being
                        // compared with counter.
                        case 70: {
                            boolean isPartyRole = this.reader.isFlagSet(0);
                            int targetId = this.reader.getInt(1);
                            String animName = this.reader.getString(2);
                            int xmlIndex = animName.indexOf("xml");
                            if(xmlIndex != -1) {
                                String baseName = animName.substring(0, xmlIndex);
                                animName = baseName + "ani";
                            }

                            int offsetX = this.reader.getInt(3);
                            int offsetY = this.reader.getInt(4);
                            int loopCount = this.reader.getInt(5);
                            int frameDelay = this.reader.getInt(6);
                            if(!isPartyRole) {
                                int count = game.mapSession.sprites.length;

                                for(int i = 0; i < count; ++i) {
                                    Sprite sprite = game.mapSession.sprites[i];
                                    if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == targetId) {
                                        sprite.hasEffect = true;
                                        sprite.startEffect("/role/" + animName, "/role/", offsetX, offsetY, loopCount, frameDelay);
                                        break;
                                    }
                                }
                            } else {
                                GameState.partyRoles[targetId].hasEffect = true;
                                GameState.partyRoles[targetId].startEffect("/role/" + animName, "/role/", offsetX, offsetY, loopCount, frameDelay);
                            }

                            this.ready = true;
                            break;
                        }
                        // Clears an effect. Party roles are addressed by array index, as in opcode
                        // 70.
                        case 71: {
                            boolean isPartyRole = this.reader.isFlagSet(0);
                            int targetId = this.reader.getInt(1);
                            if(!isPartyRole) {
                                int count = game.mapSession.sprites.length;

                                for(int i = 0; i < count; ++i) {
                                    Sprite sprite = game.mapSession.sprites[i];
                                    if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == targetId) {
                                        sprite.clearEffect();
                                        break;
                                    }
                                }
                            } else {
                                GameState.partyRoles[targetId].clearEffect();
                            }

                            this.ready = true;
                            break;
                        }
                        // Raises inSave, makes each role after the leader visible and starts its
                        // push with three parameters. The role at partyRoles[1 + i] reads
                        // parameters 3i to 3i + 2, so a party of three reads parameters 0 to 5.
                        case 72:
                            game.inSave = true;

                            for(int i = 0; i < GameState.partyRoles.length - 1; ++i) {
                                GameState.partyRoles[1 + i].visible = true;
                                GameState.partyRoles[1 + i].startPush(this.reader.getInt(0 + i * 3), this.reader.getInt(1 + i * 3), this.reader.getInt(2 + i * 3));
                            }
                            break;
                        // Raises inSave and puts every role after the leader into following mode.
                        // checkWaitCondition waits until none of them is correcting.
                        case 73:
                            game.inSave = true;

                            for(int i = 0; i < GameState.partyRoles.length - 1; ++i) {
                                GameState.partyRoles[1 + i].setFollowing(true);
                            }
                            break;
                        // Clears needsSync on every sprite, then sets it on the target. A party
                        // role with a matching counter is also enabled and locks the camera; a map
                        // sprite must pass the live-state filter.
                        case 74: {
                            boolean isPartyRole = this.reader.isFlagSet(0);
                            int targetId = this.reader.getInt(1);
                            int count = game.mapSession.sprites.length;

                            for(int i = 0; i < count; ++i) {
                                game.mapSession.sprites[i].needsSync = false;
                            }

                            if(isPartyRole) {
                                int roleCount = GameState.partyRoles.length;

                                for(int i = 0; i < roleCount; ++i) {
                                    if(GameState.partyRoles[i].counter == targetId) {
                                        game.mapSession.cameraLocked = true;
                                        GameState.partyRoles[i].enabled = true;
                                        GameState.partyRoles[i].needsSync = true;
                                    }
                                }
                            } else {
                                int spriteCount = game.mapSession.sprites.length;

                                for(int i = 0; i < spriteCount; ++i) {
                                    Sprite sprite = game.mapSession.sprites[i];
                                    if(sprite.state != 0 && sprite.state != 2 && sprite.hitBox.id == targetId) {
                                        sprite.needsSync = true;
                                    }
                                }
                            }

                            this.ready = true;
                            break;
                        }
                        // Chains to another block. running is cleared so that startScript accepts
                        // the call, and triggerId becomes the new id. If the new block is empty,
                        // startScript returns 0 and the runner stays stopped.
                        case 76: {
                            this.ready = true;
                            int nextId = this.reader.getInt(0);
                            this.running = false;
                            this.startScript(nextId);
                            break;
                        }
                        // Adds parameter 0 to the gold total.
                        case 77: {
                            int amount = this.reader.getInt(0);
                            GameState.getInstance().gold += amount;
                            this.ready = true;
                            break;
                        }
                        // Splits experience with integer division, so 100 shared by three roles
                        // gives each 33 and drops the remainder. A role levels up at most once per
                        // command. On level-up, requiredExp becomes twice its old value plus the
                        // new level times 10; 100 at new level 2 becomes 220. Base HP rises by 50
                        // and base MP by 15, and both refill.
                        case 78: {
                            int share = this.reader.getInt(0) / GameState.partyRoles.length;

                            for(int i = 0; i < GameState.partyRoles.length; ++i) {
                                GameState.partyRoles[i].exp += share;
                                if(GameState.partyRoles[i].exp >= GameState.partyRoles[i].requiredExp) {
                                    GameState.partyRoles[i].exp -= GameState.partyRoles[i].requiredExp;
                                    ++GameState.partyRoles[i].level;
                                    GameState.partyRoles[i].requiredExp += GameState.partyRoles[i].requiredExp + GameState.partyRoles[i].level * 10;
                                    GameState.partyRoles[i].baseMaxHp += 50;
                                    GameState.partyRoles[i].baseMaxMp += 15;
                                    GameState.partyRoles[i].hp = GameState.partyRoles[i].baseMaxHp;
                                    GameState.partyRoles[i].mp = GameState.partyRoles[i].baseMaxMp;
                                }
                            }

                            this.ready = true;
                            break;
                        }
                        // Marks the story flag, queues the asset named by parameters 6 and 7,
                        // switches the cursor to style 3 and stops the block.
                        case 79:
                            game.hasStory = true;
                            game.setPendingAsset(this.reader.getString(6), this.reader.getInt(7));
                            game.setCursorStyle((byte)3);
                            this.ready = true;
                            this.running = false;
                            break;
                        // Consumes one use from every buff entry of the given type, removing
                        // entries that reach zero; the i-- makes the loop revisit the shifted
                        // slot. If one was found, a fishing game starts with input unlocked and
                        // the script waits on hasRing. If none was found, it jumps to the label in
                        // parameter 1.
                        case 80: {
                            int buffType = this.reader.getInt(0);
                            if(game.hasSkill) {
                                game.hasSkill = false;
                                game.mapSession.hero.setAnimFile(game.leaderName);
                            }

                            boolean found = false;

                            for(int i = 0; i < game.buffList.size(); ++i) {
                                if(((RecordData)game.buffList.elementAt(i)).typeId == buffType) {
                                    found = true;
                                    --((RecordData)game.buffList.elementAt(i)).count;
                                    if(((RecordData)game.buffList.elementAt(i)).count <= 0) {
                                        game.buffList.removeElementAt(i--);
                                    }
                                }
                            }

                            if(found) {
                                game.hasRing = true;
                                game.hasAmulet = false;
                                game.mapSession.fishingGame = new FishingGame();
                                input.setInputLocked(false);
                            } else {
                                int labelId = this.reader.getInt(1);
                                byte target = 0;

                                for(int i = 0; i < this.labelIds.length; ++i) {
                                    if(this.labelIds[i] == labelId) {
                                        target = this.labelTargets[i];
                                    }
                                }

                                this.jumpTarget = target;
                                this.ready = true;
                            }
                            break;
                        }
                        // The label is looked up before the test. With hasAmulet set, the script
                        // continues in order; otherwise it jumps. Opcode 80 clears hasAmulet when
                        // it starts fishing.
                        case 81: {
                            int labelId = this.reader.getInt(0);
                            byte target = 0;

                            for(int i = 0; i < this.labelIds.length; ++i) {
                                if(this.labelIds[i] == labelId) {
                                    target = this.labelTargets[i];
                                }
                            }

                            if(GameState.getInstance().hasAmulet) {
                                this.ready = true;
                            } else {
                                this.jumpTarget = target;
                                this.ready = true;
                            }
                            break;
                        }
                        // Charges a price or branches. With 120 gold and a price of 100, 20 gold
                        // remains and the script continues. With 80 gold, the total stays
                        // unchanged and the script jumps to the label in parameter 1.
                        case 82: {
                            int price = this.reader.getInt(0);
                            int labelId = this.reader.getInt(1);
                            if(game.gold >= price) {
                                game.gold -= price;
                            } else {
                                byte target = 0;

                                for(int i = 0; i < this.labelIds.length; ++i) {
                                    if(this.labelIds[i] == labelId) {
                                        target = this.labelTargets[i];
                                    }
                                }

                                this.jumpTarget = target;
                            }

                            this.ready = true;
                            break;
                        }
                        case 83:
                            // Adds goods, with the kind in parameter 0 and the amount in parameter
                            // 1.
                            GameState.getInstance().addGoods(this.reader.getInt(0), this.reader.getInt(1), true);
                            this.ready = true;
                            break;
                        // Sets touchMode from the flag, and checkWaitCondition holds the script
                        // while it stays set. A false flag continues after one poll.
                        case 84:
                            game.touchMode = this.reader.isFlagSet(0);
                            break;
                        // Sets or releases the camera lock from the flag. ready is left false, so
                        // the script resumes after one poll.
                        case 86:
                            game.mapSession.cameraLocked = this.reader.isFlagSet(0);
                            break;
                        // Unknown opcodes do nothing here; checkWaitCondition's default resumes
                        // them on the next frame.
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Uses parameter 0 of the current command as a variable index; for opcodes 41 and 42, that is
     * the variable just written. For each i where tileIds[i] equals that index and tileStates[i]
     * equals the variable's value, every pending Box with index i is enabled, and a kind-1 box
     * also turns on pathing. For example, variable 7 = 2 with tileIds[3] = 7 and tileStates[3] = 2
     * enables the boxes with index 3. Nothing is disabled here.
     */
    private void applyTriggers(GameState game) {
        for(int i = 0; i < GameState.getInstance().tileIds.length; ++i) {
            if(this.reader.getInt(0) == game.tileIds[i] && this.variables[this.reader.getInt(0)] == game.tileStates[i]) {
                for(int j = 0; j < GameState.pendingItems.size(); ++j) {
                    Box box = (Box)GameState.pendingItems.elementAt(j);
                    if(box.index == i) {
                        box.enabled = true;
                        if(box.kind == 1) {
                            game.mapSession.pathing = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * checkWaitCondition calls this for opcode 12, and it reads that command's parameters 0 to 5.
     * It does nothing while the fading flag is set. Otherwise it sets the scene id, clears the
     * battle roles, enters the map, and places the leader at parameters 1 and 2 facing parameter
     * 3.
     */
    public void setupScene(GameState game) {
        if(!game.mapSession.fading) {
            int sceneId = this.reader.getInt(0);
            game.mapSession.sceneId = sceneId;
            game.clearBattleRoles();
            game.enterMap();
            int posX = this.reader.getInt(1);
            int posY = this.reader.getInt(2);
            int direction = this.reader.getInt(3);
            GameState.partyRoles[0].posX = posX;
            GameState.partyRoles[0].posY = posY;
            int startX = this.reader.getInt(4);
            int startY = this.reader.getInt(5);
            // Both branches leave game.startX and game.startY equal to the leader's new position.
            // They differ only in the leader's enabled flag, which is true only when parameters 1
            // and 2 equal parameters 4 and 5. For example, (5, 8) with a start of (5, 8) is
            // enabled; (5, 8) with a start of (2, 3) is disabled and still records (5, 8).
            if(posX == startX && posY == startY) {
                GameState.partyRoles[0].enabled = true;
                game.startX = startX;
                game.startY = startY;
            } else {
                game.startX = posX;
                game.startY = posY;
                GameState.partyRoles[0].enabled = false;
            }

            GameState.partyRoles[0].setDirection(direction);
            // Switches the cursor to style 4, stops any shake and clears the game flags, so the
            // new scene does not keep state from the previous one.
            game.setCursorStyle((byte)4);
            game.mapSession.shaking = false;
            game.clearFlags();
        }
    }
}

/*
 * Runs one party member's turn in battle: it holds the hero's sprite, animation player and chosen
 * action (normal attack, skill or item) and moves that action forward one frame at a time through
 * a phase state machine. The battle screen sets the action through setTarget, setItem or
 * setTargetIndex (plus the public skill field), then calls updateAction and draw every frame.
 * updateAction moves to the next phase when an animation reaches its last frame, and draw shows
 * the floating numbers and effects for the current phase, setting actionDone once that display
 * ends. Enemy and hero arrays, the shared healEffect, hitEffect and enemyEffects players, and the
 * wait counter all belong to the battle screen. reset clears per-turn state before an action, and
 * release drops all references.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleActor {
    // 动作阶段常量
    private static final byte PHASE_IDLE = 0;      // 待机
    private static final byte PHASE_MOVE_TO = 1;   // 移向目标
    private static final byte PHASE_ATTACK = 2;    // 攻击动画
    private static final byte PHASE_RETURN = 3;    // 返回原位
    private static final byte PHASE_RESULT = 4;    // 显示结果
    private static final byte PHASE_ITEM_USE = 5;  // 使用道具
    private static final byte PHASE_ITEM_EFFECT = 6; // 道具效果
    private static final byte PHASE_SKILL_CAST = 7;  // 施放技能
    private static final byte PHASE_SHOW_RECOVERY = 9;   // 显示回复数值
    private static final byte PHASE_CHARM = 10;      // 魅惑未命中
    private static final byte PHASE_SKILL_DAMAGE = 11; // 技能伤害结算

    /**
     * Assigned from outside; null means a normal attack or, when item is set, item use. effectType
     * 0 damages enemies through enemyEffects or a melee swing, 1 restores a percentage of hero HP,
     * and 2 rolls a charm.
     */
    public SkillData skill;
    /**
     * When non-null, the idle phase takes the item branch before any skill check, so a leftover
     * skill is ignored.
     */
    public RecordData item;
    /**
     * Index into battle.heroes, used by items and healing skills.
     */
    public int targetIndex;

    /**
     * Index into battle.enemies; retargetIfDead may change it before an attack starts.
     */
    public int enemyIndex;
    /**
     * Position before moving to the enemy; the return phase restores it.
     */
    public int savedX, savedY;
    public int posX, posY;
    /**
     * Melee destination: the enemy position shifted by attackGap, or a fixed level bound for
     * physical all-target skills.
     */
    public int targetX, targetY;
    /**
     * Row of animator to play; drawCharacter forces 5 while the character is dead.
     */
    public byte animId;
    public Sprite character;
    public BattleScreen battle;
    private byte state;
    public AnimPlayer animator;
    /**
     * Last damage dealt, shown as the floating number by drawAttackEffect.
     */
    public int damage;
    /**
     * Written on this actor when it is the target of a healing skill, and read back by the
     * caster's drawDamageNumbers.
     */
    public int hpDelta;
    public int mpDelta;
    /**
     * Written on this actor when it is the target of an item, and read back by the user's
     * drawHealNumbers.
     */
    public int healHpAmount;
    public int healMpAmount;

    /**
     * Set to true by the target setters and reviveTarget, and cleared by reset.
     */
    public boolean moveRequested;
    /**
     * Set once the result display has risen and waited, or straight away on a successful charm.
     */
    public boolean actionDone;
    /**
     * Picks the digit image and rise speed for the damage number.
     */
    private boolean isCrit;
    private Image charImage;
    /**
     * Pixels the floating number rises per frame: 15 on a crit, 3 otherwise.
     */
    private int effectStep;
    private Image nameImage;    // 主角姓名贴图
    public Image skillImage;    // 技能贴图
    /**
     * Set by beginTargeting and cleared by endTargeting; it gates drawTargetMarker.
     */
    private boolean showHitEffect;
    /**
     * How far the floating number has risen. It climbs to 30 and then waits for tickWait(10).
     * Example: with a step of 3 it takes 10 frames (0, 3, … 30); with a step of 15 it takes 2
     * frames (0, 15, 30).
     */
    private int effectTimer;

    /**
     * Call before each new action. It clears the chosen action and flags, but targetIndex,
     * positions and effectTimer keep their values.
     */
    public void reset() {
        this.actionDone = false;
        this.moveRequested = false;
        this.isCrit = false;
        this.state = PHASE_IDLE;
        this.enemyIndex = 0;
        this.damage = 0;
        this.animId = 0;
        this.skill = null;
        this.item = null;
        // Every animator row and the shared healEffect go back to frame 0, because the phases
        // advance on isLastFrame; a row still sitting on its last frame would end the next phase
        // at once.
        for (int i = 0; i < this.animator.getFrameCount(); ++i) {
            this.animator.setFrame(i, (short) 0);
        }

        for (int i = 0; i < this.battle.healEffect.getFrameCount(); ++i) {
            this.battle.healEffect.setFrame(i, (short) 0);
        }
    }

    /**
     * Used after a rank-3 item heals its target. Clearing dead and setting animId to 0 stops
     * drawCharacter from forcing row 5.
     */
    public void reviveTarget() {
        this.battle.config.debugPrintln("主角<" + this.battle.heroes[this.targetIndex].character.label + ">被复活");
        this.battle.heroes[this.targetIndex].character.dead = false;
        this.battle.heroes[this.targetIndex].moveRequested = true;
        this.battle.heroes[this.targetIndex].actionDone = true;
        this.battle.heroes[this.targetIndex].animId = 0;
    }

    /**
     * Loads the portrait from /battle/ plus the sprite's tooltip and the animation set named by
     * caption. The skill strip depends on counter 0, 1 or 2.
     */
    public BattleActor(Sprite character, BattleScreen battle) {
        this.character = character;
        this.battle = battle;
        this.charImage = GameUtils.loadImage("/battle/" + this.character.tooltip);
        this.nameImage = GameUtils.loadImage("/battle/" + "UI-mingzi.png");
        String skillPath = "";
        switch (this.character.counter) {
            case 0: {
                skillPath = "/battle/skill_xy.png";
                break;
            }
            case 1: {
                skillPath = "/battle/skill_yj.png";
                break;
            }
            case 2: {
                skillPath = "/battle/skill_lj.png";
                break;
            }
            default: {
                break;
            }
        }
        // A hero who joins with no HP is given 1 HP and marked alive, so the check below chooses
        // the idle row.
        if (this.character.hp <= 0) {
            this.character.hp = 1;
            this.character.dead = false;
            this.battle.config.debugPrintln("<" + this.character.label + ">初始化复活，HP=1");
        }
        if (this.character.hp > 0) {
            this.animId = 0;
        } else {
            this.animId = 5;
            this.character.dead = true;
        }
        this.battle.config.debugPrintln("载入参战主角(" + this.character.caption + ")");
        this.animator = new AnimPlayer(this.character.caption, "/battle/");
        this.skillImage = GameUtils.loadImage(skillPath);
    }

    /**
     * offsetX is added to posX for scrolling. Each call draws the current frame and then advances
     * it, so it must run exactly once per frame.
     */
    public void drawCharacter(Graphics g, int offsetX) {
        if (this.character.dead) {
            this.animId = 5;
        }
        this.animator.drawFrame(g, this.animId, this.posX + offsetX, this.posY, false);
        this.animator.nextFrame(this.animId);
    }

    public void drawCharacterImage(Graphics g, int x, int y, int anchor) {
        g.drawImage(this.charImage, x, y, anchor);
    }

    /**
     * The name strip is cut into 37x13 cells, one per counter; for counter 2 the source x is 74.
     */
    public void drawNameTag(Graphics g, int x, int y, int anchor) {
        int col = this.character.counter;
        GameUtils.drawImageRegion(g, this.nameImage, col * 37, 0, 37, 13, 0, x, y, anchor);
    }

    /**
     * Stores the current spot for the return phase and aims at the enemy plus attackGap. Example:
     * enemy posX 40 with attackGap 30 gives targetX 70.
     */
    public void setTarget(int targetIdx) {
        this.savedX = this.posX;
        this.savedY = this.posY;
        this.targetX = this.battle.enemies[targetIdx].posX + this.battle.attackGap;
        this.targetY = this.battle.enemies[targetIdx].posY;
        this.moveRequested = true;
        this.enemyIndex = targetIdx;
    }

    /**
     * Selecting an item makes the idle phase choose the item path on the next update.
     */
    public void setItem(RecordData item, int targetIdx) {
        this.item = item;
        this.targetIndex = targetIdx;
        this.moveRequested = true;
    }

    public void setTargetIndex(int targetIdx) {
        this.targetIndex = targetIdx;
        this.moveRequested = true;
    }

    /**
     * Switches the target enemy, or every living enemy for an all-target damage skill, to
     * animation 4 and turns on the hit marker. The attack phase calls it on every frame.
     */
    private void beginTargeting() {
        this.showHitEffect = true;
        if (this.skill != null && this.skill.effectType == 0) {
            if (this.skill.targetAll == 0) {
                this.battle.enemies[this.enemyIndex].animId = 4;
            } else if (this.skill.targetAll == 1) {
                for (int i = 0; i < this.battle.enemyCount; ++i) {
                    if (!this.battle.enemies[i].dead) {
                        this.battle.enemies[i].animId = 4;
                    }
                }
            }

        } else {
            this.battle.enemies[this.enemyIndex].animId = 4;
        }
    }

    /**
     * Rewinds hitEffect so the next marker plays from its start, and puts the same enemies back on
     * animation 0.
     */
    private void endTargeting() {
        this.battle.hitEffect.setFrame(0, (short) 0);
        this.showHitEffect = false;
        if (this.skill != null && this.skill.effectType == 0) {
            if (this.skill.targetAll == 0) {
                this.battle.enemies[this.enemyIndex].animId = 0;
            } else if (this.skill.targetAll == 1) {
                for (int i = 0; i < this.battle.enemyCount; ++i) {
                    if (!this.battle.enemies[i].dead) {
                        this.battle.enemies[i].animId = 0;
                    }
                }
            }

        } else {
            this.battle.enemies[this.enemyIndex].animId = 0;
        }
    }

    /**
     * Call once per frame. Most phases set animId and wait for that row's last frame; the heal and
     * item phases wait for healEffect, which draw advances.
     */
    public void updateAction() {
        int hpGain;
        int chance;
        switch (this.state) {
            // Picks the route for the action. MP is taken only when the action leaves idle, so the
            // repeated idle frames of a physical skill's wait charge it only once.
            case PHASE_IDLE: {
                // IDLE
                this.animId = 0;
                if (this.item != null) {
                    this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用道具>>给“" +
                            this.battle.heroes[this.targetIndex].character.label + "”使用<" + this.item.title + ">");
                    this.state = PHASE_ITEM_USE;
                } else if (this.skill == null) {
                    // Runs before the enemy's name is logged, so a dead target is swapped for the
                    // first living enemy.
                    retargetIfDead();
                    this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用普通攻击>>攻击目标" +
                            this.enemyIndex + "<" + this.battle.enemies[this.enemyIndex].template.name + ">");
                    this.state = PHASE_MOVE_TO;
                } else if (this.skill.effectType == 0) {
                    retargetIfDead();
                    if (this.skill.intAt11 == 0) {
                        this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用魔法技能攻击" +
                                this.skill.name + ">>攻击目标" + this.enemyIndex + "<" +
                                this.battle.enemies[this.enemyIndex].template.name + ">");
                        this.character.mp -= this.skill.mpCost;
                        this.state = PHASE_SKILL_CAST;
                    } else if (this.skill.intAt11 == 1) {
                        // For a physical all-target skill the fixed bound (x + 50) replaces the
                        // enemy spot. It comes after retargetIfDead, so a retarget cannot
                        // overwrite it.
                        if (this.skill.targetAll == 1) {
                            this.targetX = LevelConfig.bounds[1][0] + 50;
                            this.targetY = LevelConfig.bounds[1][1];
                        }
                        // The idle case repeats until tickWait(10) returns true. Particles and the
                        // flash start on the frame when waitCounter equals 1.
                        if (this.battle.tickWait(10)) {
                            this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用物理技能攻击>>攻击目标" +
                                    this.enemyIndex + "<" + this.battle.enemies[this.enemyIndex].template.name + ">");
                            this.character.mp -= this.skill.mpCost;
                            this.state = PHASE_MOVE_TO;
                        } else if (this.battle.waitCounter == 1) {
                            this.battle.setParticleMode(true);
                            this.battle.startFlash();
                        }
                    }
                } else if (this.skill.effectType == 1) {
                    if (this.skill.targetAll == 1) {
                        this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用增益魔法>>使用目标<全体小队成员>");
                    } else {
                        this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用增益魔法>>使用目标0<" +
                                this.battle.heroes[this.targetIndex].character.label + ">");
                    }
                    this.character.mp -= this.skill.mpCost;
                    this.state = PHASE_SKILL_CAST;
                } else if (this.skill.effectType == 2) {
                    retargetIfDead();
                    this.battle.config.debugPrintln("-----" + this.character.label + "行动：使用魅惑>>攻击目标" +
                            this.enemyIndex + "<" + this.battle.enemies[this.enemyIndex].template.name + ">");
                    this.character.mp -= this.skill.mpCost;
                    this.state = PHASE_SKILL_CAST;
                }
                break;
            }
            // Nothing is drawn in between: the position jumps to the target once the move
            // animation ends.
            case PHASE_MOVE_TO: {
                // MOVE_TO
                this.animId = 1;
                if (this.animator.isLastFrame(this.animId)) {
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    this.state = PHASE_ATTACK;
                }
                break;
            }
            case PHASE_ATTACK: {
                // ATTACK
                if (this.skill != null && this.skill.effectType == 0 && this.skill.intAt11 == 1) {
                    switch (this.skill.unreadInt) {
                        case 5: {
                            this.animId = 10;
                            break;
                        }
                        case 0: {
                            this.animId = 10;
                            break;
                        }
                        case 10: {
                            this.animId = 10;
                            break;
                        }
                        case 11: {
                            this.animId = 11;
                            break;
                        }
                        case 1: {
                            this.animId = 11;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else {
                    this.animId = 3;
                }
                this.beginTargeting();
                // Shake fires when the frame equals intAt12. For intAt11 0, currentFrame stays 0
                // and intAt12 must be positive, so no shake happens.
                if (this.skill != null && this.skill.effectType == 0) {
                    int currentFrame = 0;
                    if (this.skill.intAt11 == 1) {
                        currentFrame = this.animator.getFrame(this.animId);
                    } else if (this.skill.intAt11 == 0) {
                    }
                    if (currentFrame == this.skill.intAt12 && this.skill.intAt12 > 0) {
                        this.battle.startShake(this.skill.intAt13, 0);
                    }
                }
                // Damage is applied once, on the last frame, and then the marker is cleared before
                // the return phase.
                if (this.animator.isLastFrame(this.animId)) {
                    this.dealDamage();
                    this.endTargeting();
                    this.state = PHASE_RETURN;
                }
                break;
            }
            // The return phase restores the saved spot at once and does not move to another state.
            // The turn ends when draw's drawAttackEffect sets actionDone.
            case PHASE_RETURN: {
                // RETURN
                this.animId = 2;
                this.posX = this.savedX;
                this.posY = this.savedY;
                if (this.animator.isLastFrame(this.animId)) {
                    this.battle.setParticleMode(false);
                    this.animId = 0;
                }
                break;
            }
            case PHASE_RESULT: {
                // RESULT
                this.animId = 0;
                // Waits until draw has played healEffect to its last frame. The heal is max HP
                // times intAt5 / 100, truncated: max 480 with intAt5 25 gives 120.
                if (this.skill.effectType == 1) {
                    if (this.battle.healEffect.isLastFrame(0)) {
                        if (this.skill.targetAll == 0) {
                            int hp = this.battle.battleData.calcMaxHp(this.battle.heroes[this.targetIndex].character) * this.skill.intAt5 / 100;
                            this.battle.config.debugPrintln("给" + this.battle.heroes[this.targetIndex].character.label + "使用<" + this.skill.name + ">增加HP" + this.skill.intAt5 + "%=" + hp);
                            this.battle.heroes[this.targetIndex].hpDelta = hp;
                            this.battle.heroes[this.targetIndex].mpDelta = 0;
                            this.battle.adjustHeroStats(this.targetIndex, hp, 0);
                        } else if (this.skill.targetAll == 1) {
                            // All-target healing skips dead heroes, so it cannot raise anyone;
                            // only rank-3 items do that.
                            for (int i = 0; i < this.battle.heroCount; ++i) {
                                if (!this.battle.heroes[i].character.dead) {
                                    int hp3 = this.battle.battleData.calcMaxHp(this.battle.heroes[i].character) * this.skill.intAt5 / 100;
                                    this.battle.config.debugPrintln("给" + this.battle.heroes[i].character.label + "使用<" + this.skill.name + ">增加HP" + this.skill.intAt5 + "%=" + hp3);
                                    this.battle.heroes[i].hpDelta = hp3;
                                    this.battle.heroes[i].mpDelta = 0;
                                    this.battle.adjustHeroStats(i, hp3, 0);
                                }
                            }
                        }
                        this.state = PHASE_SHOW_RECOVERY;
                    }
                } else if (this.skill.effectType == 2) {
                    // Enemies whose template has keys use charmRateSkilled, the rest use
                    // charmRate. A roll below the chance succeeds: chance 40 with roll 39
                    // succeeds, roll 40 fails and the miss image is shown.
                    int rnd2 = GameUtils.randomRange(0, 100);
                    if (this.battle.enemies[this.enemyIndex].template.keys.length > 0) {
                        chance = this.battle.charmRateSkilled;
                    } else {
                        chance = this.battle.charmRate;
                    }
                    if (rnd2 < chance) {
                        this.battle.config.debugPrintln("成功限制敌人" + this.enemyIndex + "<" + this.battle.enemies[this.enemyIndex].template.name + ">下回合无法出手(魅惑成功率=" + chance + "%,当前随机数值=" + rnd2 + ")");
                        this.battle.enemies[this.enemyIndex].charmed = true;
                        this.actionDone = true;
                        this.battle.config.debugPrintln("成功魅惑敌人主角<" + this.character.label + ">行动完毕");
                    } else {
                        this.battle.config.debugPrintln("魅惑敌人" + this.enemyIndex + "<" + this.battle.enemies[this.enemyIndex].template.name + ">失败(魅惑成功率=" + chance + "%,当前随机数值=" + rnd2 + ")");
                        this.state = PHASE_CHARM;
                    }
                } else if (this.skill.effectType == 0 && this.battle.enemyEffects.isFinished()) {
                    this.dealDamage();
                    this.state = PHASE_SKILL_DAMAGE;
                }
                break;
            }
            case PHASE_ITEM_USE: {
                // ITEM_USE
                this.animId = 8;
                if (this.animator.isLastFrame(this.animId)) {
                    this.state = PHASE_ITEM_EFFECT;
                }
                break;
            }
            case PHASE_ITEM_EFFECT: {
                // ITEM_EFFECT
                this.animId = 0;
                // A flat gain takes priority over a percentage. Example: hpGain 0, hpPercent 30
                // and max HP 200 give 60. The variable chance is reused here for the MP gain.
                if (this.battle.healEffect.isLastFrame(0)) {
                    hpGain = 0;
                    chance = 0;

                    if (this.item.hpGain != 0) {
                        hpGain = this.item.hpGain;
                    } else if (this.item.hpPercent != 0) {
                        hpGain = GameState.getInstance().calcMaxHp(this.battle.heroes[this.targetIndex].character) * this.item.hpPercent / 100;
                    }
                    if (this.item.mpGain != 0) {
                        chance = this.item.mpGain;
                    } else if (this.item.mpPercent != 0) {
                        chance = GameState.getInstance().calcMaxMp(this.battle.heroes[this.targetIndex].character) * this.item.mpPercent / 100;
                    }
                    this.battle.config.debugPrintln("嗑药回复:HP+" + hpGain + ",MP+" + chance);
                    this.battle.heroes[this.targetIndex].healHpAmount = hpGain;
                    this.battle.heroes[this.targetIndex].healMpAmount = chance;
                    this.battle.adjustHeroStats(this.targetIndex, hpGain, chance);
                    // Revival comes after the stats change, so the restored HP is already applied
                    // when dead is cleared.
                    if (this.item.rank == 3) {
                        this.reviveTarget();
                    }
                    this.state = PHASE_SHOW_RECOVERY;
                }
                break;
            }
            case PHASE_SKILL_CAST: {
                // SKILL_CAST
                this.animId = 9;
                if (this.animator.isLastFrame(this.animId)) {
                    // Only damage skills start enemyEffects. Heal and charm skills go straight to
                    // the result phase, which handles them by effectType.
                    if (this.skill.effectType == 0) {
                        this.battle.enemyEffects.start(this.skill, this.enemyIndex);
                    }
                    this.state = PHASE_RESULT;
                }
                break;
            }
            case PHASE_SKILL_DAMAGE: {
                // SKILL_DAMAGE
                if (this.battle.waitCounter < 2) {
                    this.beginTargeting();
                    break;
                }
                this.endTargeting();
                break;
            }
        }
    }

    /**
     * Picks the first living enemy in index order through setTarget, so the saved and target
     * positions are also refreshed. If every enemy is dead, nothing changes.
     */
    private void retargetIfDead() {
        if (this.battle.enemies[this.enemyIndex].dead) {
            for (int i = 0; i < this.battle.enemyCount; ++i) {
                if (!this.battle.enemies[i].dead) {
                    this.battle.config.debugPrintln("攻击的怪物" + this.enemyIndex + "<" + this.battle.enemies[this.enemyIndex].template.name + ">已死亡，更改目标为" + i + "<" + this.battle.enemies[i].template.name + ">");
                    this.setTarget(i);
                    return;
                }
            }
        }
    }

    private void dealDamage() {
        // The base damage is calcHeroDamage against the current target, scaled by a roll between
        // 10 and 20 percent extra. Example: 50 with a roll of 15 gives 50*115/100 = 57.
        int baseDamage = this.battle.battleData.calcHeroDamage(this.battle.enemies[this.enemyIndex].template, this.character) * (GameUtils.randomRange(10, 20) + 100) / 100;
        // A crit multiplies by 1.5 with truncation: 57 becomes 85. A damage skill then scales by
        // intAt4 percent: with 150, 85 becomes 127.
        if (GameUtils.randomRange(1, 100) < this.battle.battleData.calcCrit(this.character)) {
            this.isCrit = true;
            this.damage = baseDamage * 15 / 10;
            this.battle.config.debugPrint("基础伤害=" + this.damage + "(暴击)" + "  |  ");
        } else {
            this.isCrit = false;
            this.damage = baseDamage;
            this.battle.config.debugPrint("基础伤害=" + this.damage + "  |  ");
        }
        if (this.skill != null && this.skill.effectType == 0) {
            this.damage = this.damage * this.skill.intAt4 / 100;
            this.battle.config.debugPrint("技能伤害=" + this.damage + "(基础伤害" + baseDamage + "×" + this.skill.intAt4 + "%" + ")" + "  |  ");
        }
        this.battle.config.debugPrintln("对" + this.enemyIndex + "号敌人<" + this.battle.enemies[this.enemyIndex].template.name + ">造成伤害=" + this.damage);
        // An all-target damage skill subtracts the same figure from each living enemy, clamping HP
        // at 0 and marking the dead.
        if (this.skill != null && this.skill.effectType == 0 && this.skill.targetAll == 1) {
            for (int i = 0; i < this.battle.enemyCount; ++i) {
                if (!this.battle.enemies[i].dead) {
                    this.battle.enemies[i].template.hp -= this.damage;
                    if (this.battle.enemies[i].template.hp <= 0) {
                        this.battle.enemies[i].template.hp = 0;
                        this.battle.enemies[i].dead = true;
                        this.battle.config.debugPrintln(i + "号敌人<" + this.battle.enemies[i].template.name + ">死亡");
                    }
                }
            }
        } else {
            this.battle.enemies[this.enemyIndex].template.hp -= this.damage;
            if (this.battle.enemies[this.enemyIndex].template.hp <= 0) {
                this.battle.enemies[this.enemyIndex].template.hp = 0;
                this.battle.enemies[this.enemyIndex].dead = true;
                this.battle.config.debugPrintln(this.enemyIndex + "号敌人<" + this.battle.enemies[this.enemyIndex].template.name + ">死亡");
            }
        }
    }

    /**
     * Call after updateAction each frame. It draws the overlays for the current phase, and the
     * target marker is tried last on every call.
     */
    public void draw(Graphics g) {
        switch (this.state) {
            case PHASE_RETURN: {
                this.drawAttackEffect(g);
                break;
            }
            case PHASE_RESULT: {
                if (this.skill.effectType == 1) {
                    if (this.skill.targetAll == 0) {
                        this.battle.healEffect.drawFrame(g, 0, this.battle.heroes[this.targetIndex].posX, this.battle.heroes[this.targetIndex].posY - 70, false);
                    } else if (this.skill.targetAll == 1) {
                        for (int i = 0; i < this.battle.heroCount; ++i) {
                            if (!this.battle.heroes[i].character.dead) {
                                this.battle.healEffect.drawFrame(g, 0, this.battle.heroes[i].posX, this.battle.heroes[i].posY - 70, false);
                            }
                        }
                    }
                    // healEffect advances once per frame however many heroes it is drawn on; the
                    // result phase waits on that single count.
                    this.battle.healEffect.nextFrame(0);
                } else if (this.skill.effectType == 0) {
                    this.battle.enemyEffects.draw(g);
                }
                break;
            }
            case PHASE_ITEM_EFFECT: {
                this.battle.healEffect.drawFrame(g, 0, this.battle.heroes[this.targetIndex].posX, this.battle.heroes[this.targetIndex].posY - 70, false);
                this.battle.healEffect.nextFrame(0);
                break;
            }
            case PHASE_CHARM: {
                this.drawCharmEffect(g);
                break;
            }
            case PHASE_SHOW_RECOVERY: {
                this.drawItemEffect(g);
                break;
            }
            case PHASE_SKILL_DAMAGE: {
                this.drawAttackEffect(g);
                break;
            }
        }
        this.drawTargetMarker(g);
    }

    /**
     * Plays hitEffect up to its last frame and then stops drawing it until endTargeting rewinds
     * it. It is drawn 30 pixels above each target, with scrollX added.
     */
    private void drawTargetMarker(Graphics g) {
        if (!this.showHitEffect) {
            return;
        }
        if (this.skill != null && this.skill.effectType == 0 && this.skill.targetAll == 1) {
            for (int i = 0; i < this.battle.enemyCount; ++i) {
                if (!this.battle.enemies[i].dead && !this.battle.hitEffect.isLastFrame(0)) {
                    this.battle.hitEffect.drawFrame(g, 0, this.battle.enemies[i].posX + this.battle.scrollX, this.battle.enemies[i].posY - 30, false);
                }
            }
            if (!this.battle.hitEffect.isLastFrame(0)) {
                this.battle.hitEffect.nextFrame(0);
            }
        } else if (!this.battle.hitEffect.isLastFrame(0)) {
            this.battle.hitEffect.drawFrame(g, 0, this.battle.enemies[this.enemyIndex].posX + this.battle.scrollX, this.battle.enemies[this.enemyIndex].posY - 30, false);
            this.battle.hitEffect.nextFrame(0);
        }
    }

    /**
     * The digit image is split into ten equal cells. The number starts 60 pixels above the enemy
     * and rises by effectStep, and actionDone is set after it reaches 30 and tickWait(10) passes.
     */
    private void drawAttackEffect(Graphics g) {
        Image numImg;
        if (this.isCrit) {
            numImg = this.battle.digitsImage1;
            this.effectStep = 15;
        } else {
            numImg = this.battle.digitsImage;
            this.effectStep = 3;
        }
        if (this.skill != null && this.skill.effectType == 0 && this.skill.targetAll == 1) {
            for (int i = 0; i < this.battle.enemyCount; ++i) {
                if (!this.battle.enemies[i].dead) {
                    GameUtils.drawNumber(g, this.damage, this.battle.enemies[i].posX + this.battle.scrollX, this.battle.enemies[i].posY - 60 - this.effectTimer, numImg, numImg.getWidth() / 10, numImg.getHeight(), 1);
                } else {
                    this.battle.enemies[i].drawHitEffect(g);
                }
            }
        } else {
            GameUtils.drawNumber(g, this.damage, this.battle.enemies[this.enemyIndex].posX + this.battle.scrollX, this.battle.enemies[this.enemyIndex].posY - 60 - this.effectTimer, numImg, numImg.getWidth() / 10, numImg.getHeight(), 1);
            this.battle.enemies[this.enemyIndex].drawHitEffect(g);
        }
        if (this.effectTimer < 30) {
            this.effectTimer += this.effectStep;
        } else if (this.battle.tickWait(10)) {
            this.effectTimer = 0;
            this.actionDone = true;
            this.battle.config.debugPrintln("主角<" + this.character.label + ">行动完毕");
        }
    }

    /**
     * With no skill, the item heal amounts are shown; a healing skill shows hpDelta on each target
     * instead. The rise is always 3 per frame, so it takes 10 frames before the wait.
     */
    private void drawItemEffect(Graphics g) {
        this.effectStep = 3;
        if (this.skill == null) {
            this.drawHealNumbers(g, this.battle.heroes[this.targetIndex]);
        } else if (this.skill.effectType == 1) {
            if (this.skill.targetAll == 0) {
                this.drawDamageNumbers(g, this.battle.heroes[this.targetIndex]);
            } else if (this.skill.targetAll == 1) {
                for (int i = 0; i < this.battle.heroCount; ++i) {
                    if (!this.battle.heroes[i].character.dead) {
                        this.drawDamageNumbers(g, this.battle.heroes[i]);
                    }
                }
            }
        }
        if (this.effectTimer < 30) {
            this.effectTimer += this.effectStep;
        } else if (this.battle.tickWait(10)) {
            this.effectTimer = 0;
            this.actionDone = true;
            this.battle.config.debugPrintln("主角<" + this.character.label + ">行动完毕");
        }
    }

    /**
     * HP is drawn 70 pixels above the target and MP 50, each with its own digit image. Zero
     * amounts are not drawn.
     */
    private void drawHealNumbers(Graphics g, BattleActor target) {
        if (target.healHpAmount > 0) {
            GameUtils.drawNumber(g, target.healHpAmount, target.posX + this.battle.scrollX, target.posY - 70 - this.effectTimer, this.battle.digitsImage2, this.battle.digitsImage2.getWidth() / 10, this.battle.digitsImage2.getHeight(), 1);
        }
        if (target.healMpAmount > 0) {
            GameUtils.drawNumber(g, target.healMpAmount, target.posX + this.battle.scrollX, target.posY - 50 - this.effectTimer, this.battle.digitsImage3, this.battle.digitsImage3.getWidth() / 10, this.battle.digitsImage3.getHeight(), 1);
        }
    }

    /**
     * Same layout as drawHealNumbers, but it reads the skill fields hpDelta and mpDelta.
     */
    private void drawDamageNumbers(Graphics g, BattleActor target) {
        if (target.hpDelta > 0) {
            GameUtils.drawNumber(g, target.hpDelta, target.posX + this.battle.scrollX, target.posY - 70 - this.effectTimer, this.battle.digitsImage2, this.battle.digitsImage2.getWidth() / 10, this.battle.digitsImage2.getHeight(), 1);
        }
        if (target.mpDelta > 0) {
            GameUtils.drawNumber(g, target.mpDelta, target.posX + this.battle.scrollX, target.posY - 50 - this.effectTimer, this.battle.digitsImage3, this.battle.digitsImage3.getWidth() / 10, this.battle.digitsImage3.getHeight(), 1);
        }
    }

    private void drawCharmEffect(Graphics g) {
        this.effectStep = 3;
        // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the miss image is centred over the
        // enemy.
        g.drawImage(this.battle.missImage, this.battle.enemies[this.enemyIndex].posX + this.battle.scrollX, this.battle.enemies[this.enemyIndex].posY - 70 - this.effectTimer, 17);
        if (this.effectTimer < 30) {
            this.effectTimer += this.effectStep;
        } else if (this.battle.tickWait(10)) {
            this.effectTimer = 0;
            this.actionDone = true;
            this.battle.config.debugPrintln("魅惑未击中，主角<" + this.character.label + ">行动完毕");
        }
    }

    /**
     * Disposes the animator and drops every reference. The actor cannot be drawn or updated after
     * this.
     */
    public void release() {
        this.battle = null;
        this.skill = null;
        this.item = null;
        this.character = null;
        if (this.animator != null) {
            this.animator.dispose();
            this.animator = null;
        }
        this.charImage = null;
        this.nameImage = null;
        this.skillImage = null;
    }
}

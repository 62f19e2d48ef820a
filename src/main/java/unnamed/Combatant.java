/*
 * Enemy fighter driven once per tick by updateState and drawn by paintAt, paintState and
 * drawHitEffect. A normal turn runs idle, approach, attack and return, and a skill turn runs idle,
 * windup, skill and done. chooseTarget picks a living hero and rolls for skill and dodge at the
 * start of the turn. Damage lands on the attack's last frame, and the turn ends when
 * drawAttackAnim, run from the return or done state, finishes the floating label and sets
 * finished. Hero positions, animation states and hit points are read and written through the
 * shared BattleScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗中的一个敌方角色
public class Combatant {
  /**
   * updateState and paintState switch on these same values as literals, so changing one here means
   * changing the case labels too.
   */
  private final byte stateIdle;
  private final byte stateApproach;
  private final byte stateAttack;
  private final byte stateReturn;
  private final byte stateCounter;
  private final byte stateWindup;
  private final byte stateDone;

  private BattleScreen battleField;

  public ItemInfo template;
  public AnimPlayer bodyAnim;
  public AnimPlayer hitEffectAnim;
  public AnimPlayer skillAnim;

  public byte animId;
  public int posX;
  public int posY;
  public int savedX;
  public int savedY;
  public int targetX;
  public int targetY;
  public int targetIndex;

  private int damage;
  public boolean finished;
  public boolean dead;
  public boolean charmed;
  private boolean dodged;
  private boolean skillTriggered;
  private boolean hitEffectDone;
  private byte state;
  private int attackFrame;
  private int frameStep;

  public Combatant(ItemInfo info, BattleScreen screen) {
    stateIdle = 0;
    stateApproach = 4;
    stateAttack = 1;
    stateReturn = 2;
    stateCounter = 3;
    stateWindup = 5;
    stateDone = 6;
    template = info;
    battleField = screen;
    animId = 0;
    // Rewrites the shared ItemInfo's text in place: "foo.xml" becomes "foo." + "ani" = "foo.ani",
    // and an already converted name has no "xml" and is left alone.
    int dotIndex = info.text.indexOf("xml");
    if (dotIndex != -1) {
      info.text = info.text.substring(0, dotIndex);
      info.text = info.text + "ani";
    }
    bodyAnim = new AnimPlayer("/battle/" + info.text, "/battle/");
    hitEffectAnim = new AnimPlayer("/battle/UI_xiaoshi.ani", "/battle/");
    // The skill animation exists only when the template has keys, and chooseTarget rolls for a
    // skill under the same condition, so the skill state never meets a null skillAnim.
    if (info.keys.length > 0) {
      skillAnim = new AnimPlayer("/battle/B_zhanlongjianqi.ani", "/battle/");
    }
  }

  /**
   * Prepares a new turn by clearing the turn flags and calling setFrame(i, 0) on the body and
   * skill animations for every index below their frame count.
   */
  public void reset() {
    state = stateIdle;
    targetIndex = 0;
    damage = 0;
    animId = 0;
    finished = false;
    dodged = false;
    skillTriggered = false;
    charmed = false;
    for (int i = 0; i < bodyAnim.getFrameCount(); i++) {
      bodyAnim.setFrame(i, 0);
    }
    if (skillAnim != null) {
      for (int i = 0; i < skillAnim.getFrameCount(); i++) {
        skillAnim.setFrame(i, 0);
      }
    }
  }

  public void chooseTarget() {
    // Rerolls until it lands on a living hero, so at least one hero must be alive for this to
    // return.
    int targetChoice = GameUtils.randomRange(0, battleField.heroCount - 1);
    battleField.config.debugPrintln("随机选择攻击角色" + targetChoice + "<" + battleField.heroes[targetChoice].character.label + ">");
    while (battleField.heroes[targetChoice].character.dead) {
      battleField.config.debugPrint("角色" + targetChoice + "<" + battleField.heroes[targetChoice].character.label + ">已死亡" + " | ");
      targetChoice = GameUtils.randomRange(0, battleField.heroCount - 1);
      battleField.config.debugPrintln("重新选择攻击角色" + targetChoice + "<" + battleField.heroes[targetChoice].character.label + ">");
    }
    savedX = posX;
    savedY = posY;
    // The enemy stops attackGap pixels left of the hero's x.
    targetX = battleField.heroes[targetChoice].posX - battleField.attackGap;
    targetY = battleField.heroes[targetChoice].posY;
    targetIndex = targetChoice;
    if (template.keys.length > 0) {
      // Skill chance is enemySkillRate percent: with enemySkillRate 30, a roll of 29 triggers and a roll
      // of 30 does not.
      int skillRoll = GameUtils.randomRange(0, 100);
      if (skillRoll < battleField.enemySkillRate) {
        skillTriggered = true;
        battleField.config.debugPrintln(battleField.enemyTurn + "号敌人<" + template.name + ">发动技能攻击(发动概率" + battleField.enemySkillRate + "%," + "当前随机数" + skillRoll + ")");
      }
    }
    int dodgeRoll = GameUtils.randomRange(0, 100);
    // The dodge roll uses only the chosen target's dodge chance, even when a skill will hit every
    // living hero.
    if (dodgeRoll < battleField.battleData.calcDodge(battleField.heroes[targetIndex].character)) {
      dodged = true;
      battleField.config.debugPrintln("此次攻击被攻击目标<" + battleField.heroes[targetIndex].character.label + ">闪躲(闪避值=" + battleField.battleData.calcDodge(battleField.heroes[targetIndex].character) + "%，当前随机数=" + dodgeRoll + ")");
      // The dodging heroes step 30 px right so the miss shows; restorePositions undoes this after
      // the attack.
      shiftForSkill();
    }
  }

  /**
   * A skill shifts every living hero and a normal attack shifts only the target; each shifted
   * hero's x is stored in savedX first.
   */
  private void shiftForSkill() {
    if (skillTriggered) {
      for (int i = 0; i < battleField.heroCount; i++) {
        if (!battleField.heroes[i].character.dead) {
          battleField.heroes[i].savedX = battleField.heroes[i].posX;
          battleField.heroes[i].posX += 30;
        }
      }
    } else {
      battleField.heroes[targetIndex].savedX = battleField.heroes[targetIndex].posX;
      battleField.heroes[targetIndex].posX += 30;
    }
  }

  /**
   * Picks the same heroes as shiftForSkill because skillTriggered does not change between the two
   * calls.
   */
  private void restorePositions() {
    if (skillTriggered) {
      for (int i = 0; i < battleField.heroCount; i++) {
        if (!battleField.heroes[i].character.dead) {
          battleField.heroes[i].posX = battleField.heroes[i].savedX;
        }
      }
    } else {
      battleField.heroes[targetIndex].posX = battleField.heroes[targetIndex].savedX;
    }
  }

  /**
   * The second argument is a horizontal offset added to posX.
   */
  public void paintAt(Graphics g, int offsetX) {
    bodyAnim.drawFrame(g, animId, posX + offsetX, posY, false);
    // When charmed, freeze the animation by not advancing frames
    if (!charmed) bodyAnim.nextFrame(animId);
    // Charm effect indicator
    if (charmed) {
      // The charm marker comes from the shared buffEffect animation, drawn 70 px above the enemy.
      battleField.buffEffect.drawFrame(g, 0, posX + offsetX, posY - 70, false);
      battleField.buffEffect.nextFrame(0);
    }
  }

  public void updateState() {
    switch (state) {
    case 0: 
      animId = 0;
      // If charmed, skip all actions and just stay idle
      if (charmed) {
        // A charmed enemy ends its turn at once, without choosing a target or dealing damage.
        finished = true;
        battleField.config.debugPrintln(battleField.enemyTurn + "号敌人<" + template.name + ">被魅惑，无动作行动结束");
        break;
      }
      chooseTarget();
      if (skillTriggered) {
        state = stateWindup;
      } else {
        state = stateApproach;
      }
      break;
    case 4: 
      animId = 1;
      // Approach only plays the run-up animation; the jump to the target position happens in the
      // attack state.
      if (bodyAnim.isLastFrame(animId)) {
        state = stateAttack;
      }
      break;
    case 1: 
      posX = targetX;
      posY = targetY;
      animId = 3;
      if (!dodged) {
        // The struck hero holds animation state 4 for the whole attack and goes back to 0 when
        // damage lands.
        battleField.heroes[targetIndex].animId = 4;
      }
      if (bodyAnim.isLastFrame(animId)) {
        applyDamage();
        if (!dodged) {
          battleField.heroes[targetIndex].animId = 0;
          // Rewinding the shared hitEffect lets the target marker play again on the next hit.
          battleField.hitEffect.setFrame(0, 0);
        } else {
          restorePositions();
        }
        state = stateReturn;
      }
      break;
    case 2: 
      // This state never leaves itself; the turn ends when drawAttackAnim sets finished during
      // paintState.
      animId = 2;
      posX = savedX;
      posY = savedY;
      if (bodyAnim.isLastFrame(animId)) {
        animId = 0;
      }
      break;
    case 5: 
      animId = 5;
      if (bodyAnim.isLastFrame(animId)) {
        state = stateCounter;
      }
      break;
    case 3: 
      if (!dodged) {
        battleField.heroes[targetIndex].animId = 4;
      }
      // Reached only on a skill turn, and damage waits for the skill animation's last frame
      // instead of the body's.
      if (skillAnim.isLastFrame(0)) {
        applyDamage();
        if (!dodged) {
          battleField.heroes[targetIndex].animId = 0;
          battleField.hitEffect.setFrame(0, 0);
        } else {
          restorePositions();
        }
        state = stateDone;
      }
      break;
    case 6: 
      animId = 0;
      break;
    }
  }

  public void paintState(Graphics result) {
    switch (state) {
    case 1: 
      if (!dodged) {
        drawTargetMarker(result);
      }
      break;
    case 2: 
      drawAttackAnim(result);
      break;
    case 3: 
      // The skill animation is drawn at every hero slot and then advanced once, so all copies show
      // the same frame.
      for (int i = 0; i < battleField.heroCount; i++) {
        skillAnim.drawFrame(result, 0, battleField.heroes[i].posX + battleField.scrollX, battleField.heroes[i].posY, true);
      }
      skillAnim.nextFrame(0);
      if (!dodged) {
        drawTargetMarker(result);
      }
      break;
    case 6: 
      drawAttackAnim(result);
      break;
    }
  }

  private void applyDamage() {
    if (!dodged) {
      // Pairs the target's role with the current turn's enemy template, enemies[enemyTurn].
      int baseDamage = battleField.battleData.calcEnemyDamage(battleField.heroes[targetIndex].character, battleField.enemies[battleField.enemyTurn].template);
      //随机伤害浮动%(5~10)
      int variance = GameUtils.randomRange(5, 10);
      // Integer maths with a 5 to 10 percent boost: base 100 with variance 7 gives 107, and a
      // skill doubles that to 214.
      baseDamage = baseDamage * (100 + variance) / 100;
      
      battleField.config.debugPrintln("基础伤害=" +baseDamage);
      if (skillTriggered) {
        baseDamage *= 2;
        battleField.config.debugPrintln("发动技能攻击伤害值=" + baseDamage + "(基础伤害×2)");
      }
      damage = baseDamage;
      
      // 将伤害应用到角色
      if (skillTriggered) {
        // Skill damage hits every living hero for the same amount; hp is clamped at 0, and a hero
        // who reaches 0 also loses all mp and is marked dead.
        for (int i = 0; i < battleField.heroCount; i++) {
          if (!battleField.heroes[i].character.dead) {
            battleField.heroes[i].character.hp -= damage;
            if (battleField.heroes[i].character.hp <= 0) {
              battleField.heroes[i].character.hp = 0;
              battleField.heroes[i].character.mp = 0;
              battleField.heroes[i].character.dead = true;
              battleField.config.debugPrintln(i + "号主角<" + battleField.heroes[i].character.label + ">死亡");
            }
          }
        }
      } else {
        battleField.heroes[targetIndex].character.hp -= damage;
        if (battleField.heroes[targetIndex].character.hp <= 0) {
          battleField.heroes[targetIndex].character.hp = 0;
          battleField.heroes[targetIndex].character.mp = 0;
          battleField.heroes[targetIndex].character.dead = true;
          battleField.config.debugPrintln(targetIndex + "号主角<" + battleField.heroes[targetIndex].character.label + ">死亡");
        }
      }
    }
  }

  private void drawTargetMarker(Graphics arrow) {
    if (skillTriggered) {
      for (int i = 0; i < battleField.heroCount; i++) {
        // The shared marker advances once per living hero drawn, so with three living heroes it
        // moves three frames per paint, and it stops drawing once it reaches its last frame.
        if (!battleField.heroes[i].character.dead && !battleField.hitEffect.isLastFrame(0)) {
          battleField.hitEffect.drawFrame(arrow, 0, battleField.heroes[i].posX + battleField.scrollX, battleField.heroes[i].posY - 30, false);
          battleField.hitEffect.nextFrame(0);
        }
      }
    } else if (!battleField.hitEffect.isLastFrame(0)) {
      battleField.hitEffect.drawFrame(arrow, 0, battleField.heroes[targetIndex].posX + battleField.scrollX, battleField.heroes[targetIndex].posY - 30, false);
      battleField.hitEffect.nextFrame(0);
    }
  }

  public void drawHitEffect(Graphics effect) {
    // Steps every other tick, and once the last frame is reached hitEffectDone stays set, so this
    // object plays the effect only once.
    if (dead && !hitEffectDone) {
      hitEffectAnim.drawFrame(effect, 0, posX + battleField.scrollX, posY, false);
      if (!hitEffectAnim.isLastFrame(0)) {
        if (battleField.config.getTicks() % 2 == 0) {
          hitEffectAnim.nextFrame(0);
        }
      } else {
        hitEffectDone = true;
      }
    }
  }

  private void drawAttackAnim(Graphics next) {
    // The damage or miss label rises 3 px per paint, with attackFrame going 0, 3, ..., 30 over ten
    // paints, and after that tickWait(10) holds off the end of the turn.
    frameStep = 3;
    if (dodged) { // 闪避图片显示

      if (skillTriggered) {
        for (int i = 0; i < battleField.heroCount; i++) {
        if (!battleField.heroes[i].character.dead) {
          next.drawImage(battleField.missImage, battleField.heroes[i].posX + battleField.scrollX, battleField.heroes[i].posY - 60 - attackFrame, Graphics.HCENTER | Graphics.TOP); 
        }
        }
    } else {
      next.drawImage(battleField.missImage, battleField.heroes[targetIndex].posX + battleField.scrollX, battleField.heroes[targetIndex].posY - 60 - attackFrame, Graphics.HCENTER | Graphics.TOP); 
    }
    } else {
    // 数字图片显示
    
    Image numImg = battleField.digitsImage;
    if (skillTriggered) {
      for (int i = 0; i < battleField.heroCount; i++) {
        if (!battleField.heroes[i].character.dead) {
          // digitsImage is a strip of ten equal digit cells, hence the width / 10.
          GameUtils.drawNumber(next, damage, battleField.heroes[i].posX + battleField.scrollX, battleField.heroes[i].posY - 60 - attackFrame, numImg,
              numImg.getWidth() / 10, numImg.getHeight(), 1);
        }
      }
    } else {
      GameUtils.drawNumber(next, damage, battleField.heroes[targetIndex].posX + battleField.scrollX, battleField.heroes[targetIndex].posY - 60 - attackFrame, numImg, numImg.getWidth() / 10,
          numImg.getHeight(), 1);
    }
    }
    if (attackFrame < 30) {
      attackFrame += frameStep;
    } else if (battleField.tickWait(10)) {
      // Zeroing attackFrame makes the next turn's label start again at the base height.
      attackFrame = 0;
      finished = true;
      battleField.config.debugPrintln("-----" + battleField.enemyTurn + "号敌人<" + template.name + ">行动完毕");
    }
  }

  /**
   * Drops every reference and disposes the animations, so the object cannot be used afterwards.
   */
  public void release() {
    battleField = null;
    template = null;
    if (bodyAnim != null) 
    {
      bodyAnim.dispose();
      bodyAnim = null;
    }
    if (hitEffectAnim != null) {
      hitEffectAnim.dispose();
      hitEffectAnim = null;
    }
    if (skillAnim != null) {
      skillAnim.dispose();
      skillAnim = null;
    }
  }
}

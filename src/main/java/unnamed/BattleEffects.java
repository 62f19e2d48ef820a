/*
 * Plays battle skill animations. The constructor loads AnimPlayer objects according to the kinds
 * of heroes present. start stores the action and the target enemy index and resets progress. draw,
 * called once per frame, draws and advances the animation chosen by the action's unreadInt until
 * it reaches its last frame, which sets the flag read by isFinished. release disposes the players
 * and drops the battle reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BattleEffects {
  private BattleScreen battle;
  private SkillData currentAction;
  public AnimPlayer swordEffect;
  private AnimPlayer windEffect;
  private AnimPlayer machineEffect;
  private AnimPlayer iceEffect;
  private AnimPlayer phoenixEffect;
  private boolean finished;
  private int frame;
  private int index;
  private int fromX = 0;
  private int toX;
  private int targetX = 0;
  private int step;
  private int originX;
  private int originY;

  public BattleEffects(BattleScreen battle)
  {
    this.battle = battle;
    loadEffects();
  }

  private void loadEffects() {
    // Role id (counter) 0 loads the sword and phoenix players, and id 2 loads the wind, ice and
    // machine players; id 1 loads none. A later hero with the same id keeps the players loaded
    // for an earlier one.
    for (int i = 0; i < this.battle.heroCount; i++)
      switch (this.battle.heroes[i].character.counter) {
      case 0:
        if (this.swordEffect != null) break;
        this.swordEffect = new AnimPlayer("/battle/B_zhanlongjianqi.ani", "/battle/");

        this.phoenixEffect = new AnimPlayer("/battle/B_yuhuofenghuang.ani", "/battle/");

        break;
      case 1:
        break;
      case 2:
        if (this.windEffect != null) break;
        this.windEffect = new AnimPlayer("/battle/B_kuangfengjianzhen.ani", "/battle/");

        this.iceEffect = new AnimPlayer("/battle/B_shuanghanliedong.ani", "/battle/");

        this.machineEffect = new AnimPlayer("/battle/B_jiguanshou.ani", "/battle/");
      }
  }

  public void start(SkillData action, int index)
  {
    this.currentAction = action;
    this.index = index;
    // Clearing finished makes isFinished report false until draw reaches the last frame of the new
    // effect.
    this.finished = false;
    this.fromX = 0;
    this.targetX = 0;
    this.frame = 0;
    this.originX = Screen.width;
    this.originY = Screen.width;
    // Only code 9 sets up movement. With Screen.width 320, targetX becomes 370, and an enemy posX
    // of 100 gives step (370 - 100) / 10 = 27.
    switch (this.currentAction.unreadInt) {
    case 9:
      this.targetX = (Screen.width + 50);
      this.fromX = this.battle.enemies[index].posY;
      this.toX = this.battle.enemies[index].posX;
      this.step = ((this.targetX - this.toX) / 10);
    }
  }

  public void draw(Graphics graphics)
  {
    // Codes 2 and 3 need the players loaded for role id 0, and codes 4, 12 and 13 need those for
    // id 2; any other code draws nothing. Effects are centred on enemies[index], except code 4,
    // which uses the hero whose turn it is.
    switch (this.currentAction.unreadInt) {
    case 2:
      this.swordEffect.drawFrame(graphics, this.frame, this.battle.enemies[this.index].posX, this.battle.enemies[this.index].posY, false);

      this.swordEffect.nextFrame(this.frame);
      // On the last frame the player is set back to 0 before finished becomes true, so the same
      // player can be started again for the next action.
      if (this.swordEffect.isLastFrame(this.frame)) {
        this.swordEffect.setFrame(this.frame, 0);
        this.finished = true;
      }
      break;
    case 3:
      this.phoenixEffect.drawFrame(graphics, this.frame, this.battle.enemies[this.index].posX, this.battle.enemies[this.index].posY, false);

      this.phoenixEffect.nextFrame(this.frame);
      if (this.phoenixEffect.isLastFrame(this.frame)) {
        this.phoenixEffect.setFrame(this.frame, 0);
        this.finished = true;
      }
      break;
    case 4:
      this.machineEffect.drawFrame(graphics, this.frame, this.battle.heroes[this.battle.heroTurn].posX, this.battle.heroes[this.battle.heroTurn].posY, false);

      this.machineEffect.nextFrame(this.frame);
      if (this.machineEffect.isLastFrame(this.frame)) {
        this.machineEffect.setFrame(this.frame, 0);
        this.finished = true;
      }
      break;
    case 12:
      this.windEffect.drawFrame(graphics, this.frame, this.battle.enemies[this.index].posX, this.battle.enemies[this.index].posY, false);

      this.windEffect.nextFrame(this.frame);
      if (this.windEffect.isLastFrame(this.frame)) {
        this.windEffect.setFrame(this.frame, 0);
        this.finished = true;
      }
      break;
    case 13:
      this.iceEffect.drawFrame(graphics, this.frame, this.battle.enemies[this.index].posX, this.battle.enemies[this.index].posY, false);

      this.iceEffect.nextFrame(this.frame);
      if (this.iceEffect.isLastFrame(this.frame)) {
        this.iceEffect.setFrame(this.frame, 0);
        this.finished = true;
      }
      break;
    }
  }

  public boolean isFinished()
  {
    return this.finished;
  }

  public void release() {
    this.battle = null;
    if (this.swordEffect != null) {
      this.swordEffect.dispose();
      this.swordEffect = null;
    }
    if (this.phoenixEffect != null) {
      this.phoenixEffect.dispose();
      this.phoenixEffect = null;
    }
    if (this.windEffect != null) {
      this.windEffect.dispose();
      this.windEffect = null;
    }
    if (this.iceEffect != null) {
      this.iceEffect.dispose();
      this.iceEffect = null;
    }
    if (this.machineEffect != null) {
      this.machineEffect.dispose();
      this.machineEffect = null;
    }
  }
}

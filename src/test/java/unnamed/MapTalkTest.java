package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Talk: fire in front of an NPC runs its block: speech with the data05 name, a choice that branches. */
public class MapTalkTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
    MapHelper.hideWanderers(map);
  }

  /** Talks to the elder and answers the choice with the given number of downs. */
  static void askElder(int downs) throws Exception {
    MapHelper.talk(map, 120, 128, 1);
    assertTrue(map.player.running);
    assertTrue(map.effects.isShowing());
    assertEquals("村长", GameHarness.field(map.effects, "speakerName"));
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.waitUntil("choice", () -> (Boolean) GameHarness.field(map.effects, "showingOptions"), 5);
    for (int i = 0; i < downs; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.ticks(3);
    MapHelper.finishScript(map);
  }

  @Test
  public void choiceBranchesAndVariableRemembers() throws Exception {
    short[] vars = map.player.getVariables();
    askElder(1); // 不去
    assertEquals(0, vars[0]);
    askElder(0); // 去
    assertEquals(1, vars[0]);
    MapHelper.talk(map, 120, 128, 1); // label 54: one line only
    GameHarness.press(-5);
    GameHarness.press(-5);
    GameHarness.ticks(3);
    assertTrue(!map.player.running);
  }

  @Test
  public void longLineTurnsPages() throws Exception {
    Sprite guard = null;
    for (int i = 0; i < map.sprites.length; i++)
      if (map.sprites[i].hitBox.id == 6 && map.sprites[i].state == 1)
        guard = map.sprites[i];
    guard.posX = 300;
    guard.posY = 80;
    guard.visible = true;
    MapHelper.talk(map, 300, 98, 1);
    GameHarness.waitUntil("speech", () -> map.effects.isShowing(), 5);
    assertEquals("巡逻兵", GameHarness.field(map.effects, "speakerName"));
    assertTrue(((char[][]) GameHarness.field(map.effects, "pages")).length > 3); // more than one page of 3 lines
    GameHarness.ticks(10);
    GameHarness.press(-5); // shows the whole first page
    GameHarness.ticks(10);
    GameHarness.press(-5); // turns to page 2
    assertEquals(1, GameHarness.field(map.effects, "pageIndex"));
    assertTrue(map.effects.isShowing());
    MapHelper.finishScript(map);
    assertTrue(!map.effects.isShowing());
  }

  /** Presses fire until the speech started from the test has closed. */
  static void closeSpeech() throws Exception {
    for (int i = 0; i < 10 && map.effects.isShowing(); i++)
      GameHarness.press(-5);
    assertTrue(!map.effects.isShowing());
  }

  /** A line with no speaker (-1) after an ended one; its last character is a colour marker ('b'). */
  @Test
  public void speakerlessLineAfterAnotherAndAMarkerAtTheEnd() throws Exception {
    MapHelper.waitIdle(map);
    map.effects.startSpeech(0, "站住", false, -1, 160, 120, 0);
    closeSpeech();
    map.effects.startSpeech(-1, "看b", false, -1, 160, 120, 0);
    char[][] pages = (char[][]) GameHarness.field(map.effects, "pages");
    assertEquals("：看", new String(pages[0]));
    closeSpeech();
  }
}

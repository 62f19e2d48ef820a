package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Script effects of the sample scripts: potions (6), goods (83), gold (77), tasks (59), party (22), variables. */
public class MapScriptEffectsTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
  }

  static int potions(int type) {
    int n = 0;
    GameState gs = GameState.getInstance();
    for (int i = 0; i < gs.buffList.size(); i++) {
      RecordData r = (RecordData) gs.buffList.elementAt(i);
      if (r.typeId == type)
        n += r.count;
    }
    return n;
  }

  @Test
  public void giftNpcAddsPotionsGoldTasksAndMember() throws Exception {
    GameState gs = GameState.getInstance();
    int p0 = potions(0), p1 = potions(1), gold = gs.gold, tasks = gs.taskList.size();
    int sprites = map.sprites.length;
    MapHelper.talk(map, 120, 178, 2);
    MapHelper.finishScript(map);
    assertEquals(p0 + 3, potions(0));
    assertEquals(p1 + 2, potions(1));
    assertEquals(gold + 100, gs.gold);
    assertEquals(tasks + 2, gs.taskList.size());
    assertEquals(2, gs.goodsList.size());
    assertEquals("兽皮", ((GoodsData) gs.goodsList.elementAt(0)).title);
    assertEquals(2, ((GoodsData) gs.goodsList.elementAt(0)).extra);
    assertEquals("旧书信", ((GoodsData) gs.goodsList.elementAt(1)).title);
    assertEquals(2, GameState.partyRoles.length);
    assertEquals("阿青", GameState.partyRoles[1].label);
    assertEquals(sprites + 1, map.sprites.length);
    assertEquals(1, gs.equipList.size());
    assertEquals(1, map.player.getVariables()[3]);
    // the second talk takes the jump of opcode 36 and gives nothing
    MapHelper.talk(map, 120, 178, 2);
    MapHelper.finishScript(map);
    assertEquals(gold + 100, gs.gold);
    assertEquals(2, GameState.partyRoles.length);
  }

  @Test
  public void jumpsAndVariables() throws Exception {
    // block 10 of m0s (石碑): 41/42 set and add, 35 (var vs var) and 36 (var vs value) fall through when
    // equal, 37 jumps to label 54 over two sets
    short[] v = map.player.getVariables();
    MapHelper.talk(map, 448, 58, 1); // the stone area (440,24,16,16), kind 3: fire only
    GameHarness.waitUntil("script end", () -> !map.player.running, 5);
    assertEquals(7, v[10]);
    assertEquals(7, v[11]);
    assertEquals(0, v[12]);
    assertEquals(0, v[13]);
    assertEquals(1, v[14]);
  }

  /** Writes one script block (each command an opcode and its int fields) as /data/m9s and runs it. */
  static void runBlock(int[][] commands) throws Exception {
    java.io.File dir = new java.io.File(new java.io.File(
        MapScriptEffectsTest.class.getResource("MapScriptEffectsTest.class").toURI()).getParentFile().getParentFile(), "data");
    dir.mkdirs();
    java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(new java.io.File(dir, "m9s")));
    out.writeInt(1);
    out.writeInt(0);
    out.writeInt(commands.length);
    for (int i = 0; i < commands.length; i++)
      for (int j = 0; j < commands[i].length; j++)
        out.writeInt(commands[i][j]);
    out.close();
    map.player.loadScript(9);
    try {
      assertEquals(commands.length, map.player.startScript(0));
      GameHarness.waitUntil("script end", () -> !map.player.running, 30);
    } finally {
      map.player.running = false;
      map.player.loadScript(map.sceneId);
    }
  }

  @Test
  public void blockOfMoreThan127CommandsRuns() throws Exception {
    // 37 jumps to label 54 over a set; 140 more sets follow, past a byte's range
    short[] v = map.player.getVariables();
    v[30] = v[31] = v[32] = v[33] = 0;
    int[][] block = new int[144][];
    block[0] = new int[] { 37, 1, 30, 1, 1, 54 };
    block[1] = new int[] { 41, 31, 1 };
    block[2] = new int[] { 54 };
    block[3] = new int[] { 41, 32, 1 };
    for (int i = 4; i < block.length; i++)
      block[i] = new int[] { 41, 33, 1 };
    runBlock(block);
    assertEquals(0, v[31]);
    assertEquals(1, v[32]);
    assertEquals(1, v[33]);
  }

  @Test
  public void pathForAnAbsentSpriteDoesNotHoldTheScript() throws Exception {
    // opcode 14 for sprite 99, which the map does not have, then a set
    short[] v = map.player.getVariables();
    v[34] = 0;
    runBlock(new int[][] { { 14, 99, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 41, 34, 1 } });
    assertEquals(1, v[34]);
  }
}

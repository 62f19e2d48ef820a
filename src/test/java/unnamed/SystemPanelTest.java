/*
 * Runs the system tab of the in-game menu through save, overwrite, settings, help, load and return
 * to title on one game, in name order. Each test starts where the previous one left off. The
 * static map, menu and panel are set once and replaced when a test changes them: e_ loads a new
 * map scene and f_ reopens the menu on it. entry drives the panel's cursor, and each test backs
 * out with -7 until confirming is false.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Menu tab 4: HelpScreen's save, load, settings, help text and return to title, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemPanelTest {
  /**
   * e_ replaces this with the scene the load produces, so f_ opens its menu on the loaded map.
   */
  static ActionState map;
  static BattleMenu menu;
  static HelpScreen help;
  static GameState gs;

  @BeforeClass
  public static void openSystem() throws Exception {
    map = PanelHelper.newGameWithGifts();
    gs = GameState.getInstance();
    openHelp();
  }

  static void openHelp() throws Exception {
    menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 4);
    assertEquals(4, menu.state);
    // The panel lives in the menu's settingsPanel field, so this must run again whenever the menu
    // is reopened.
    help = (HelpScreen) GameHarness.field(menu, "settingsPanel");
  }

  static boolean confirming() throws Exception {
    return ((Boolean) GameHarness.field(help, "confirming")).booleanValue();
  }

  static ArchiveSelectScreen slots() throws Exception {
    // The slot chooser sits in the panel's cursor field; its mode 3 is the overwrite question and
    // mode 0 the slot list.
    return (ArchiveSelectScreen) GameHarness.field(help, "cursor");
  }

  /** Down to the entry (0 save, 1 load, 2 settings, 3 help, 4 title) and fire. */
  static void entry(int index) throws Exception {
    // At most five -2 presses, one per entry, so an index that is never reached fails the
    // following assert instead of looping forever.
    for (int i = 0; i < 5 && PanelHelper.getInt(help, "selectedIndex") != index; i++)
      GameHarness.press(-2);
    assertEquals(index, PanelHelper.getInt(help, "selectedIndex"));
    GameHarness.press(-5);
    assertTrue(confirming());
  }

  @Test
  public void a_saveIntoAnEmptySlot() throws Exception {
    entry(0);
    assertEquals(0, help.state);
    PanelHelper.paint(menu);
    GameHarness.press(-5); // slot 1, empty: saved at once
    // Slot 1 is index 0 in savedFlags, savedNames and savedLevels.
    GameHarness.waitUntil("saved", () -> gs.savedFlags[0] == 1, 5);
    assertEquals("青石村", gs.savedNames[0]);
    assertEquals(1, gs.savedLevels[0]);
  }

  @Test
  public void b_overwriteAsksFirst() throws Exception {
    // 555 marks this save, and e_ checks that it comes back after gold is set to 1.
    gs.gold = 555;
    GameHarness.press(-5);
    assertEquals(3, slots().mode);
    PanelHelper.paint(menu);
    GameHarness.press(-7); // no: back to the slots
    assertEquals(0, slots().mode);
    GameHarness.press(-5);
    GameHarness.press(-5); // yes
    GameHarness.waitUntil("overwritten", () -> slots().mode == 0, 5);
    // -7 leaves the slot list, and two ticks let the panel close it before confirming is read.
    GameHarness.press(-7);
    GameHarness.ticks(2);
    assertTrue(!confirming());
  }

  @Test
  public void c_settingsChangeTheVolume() throws Exception {
    entry(2);
    assertEquals(2, help.state);
    PanelHelper.paint(menu);
    assertEquals(0, gs.volume); // the music prompt was answered "off"
    // One step up from 0 gives 10 and turns music on, and -3 takes it back to 0.
    GameHarness.holdUntil(-4, () -> gs.volume > 0);
    assertEquals(10, gs.volume);
    assertTrue(gs.musicOn);
    GameHarness.press(-3);
    assertEquals(0, gs.volume);
    GameHarness.press(-7);
    assertTrue(!confirming());
  }

  @Test
  public void d_helpTextScrolls() throws Exception {
    entry(3);
    assertEquals(3, help.state);
    assertTrue(help.helpLines[0].startsWith("游戏简介"));
    PanelHelper.paint(menu);
    GameHarness.press(-2); // 20 pixels a tick while the key is down
    assertTrue(help.pageOffset > 0 && help.pageOffset % 20 == 0);
    GameHarness.press(-7);
    assertTrue(!confirming());
  }

  @Test
  public void e_loadTheSlotBringsBackItsGame() throws Exception {
    // Gold and the task list are changed so the load can be seen restoring them: 555 from b_'s
    // save and two tasks.
    gs.gold = 1;
    gs.taskList.removeAllElements();
    entry(1);
    assertEquals(1, help.state);
    GameHarness.press(-5);
    final ActionState old = map;
    // The load builds a new map scene, so the wait needs an ActionState other than the old one,
    // plus sceneReady.
    GameHarness.waitUntil("map loaded", () -> GameHarness.scene() instanceof ActionState
        && GameHarness.scene() != old && GameHarness.game.sceneReady, 10);
    map = (ActionState) GameHarness.scene();
    MapHelper.waitIdle(map);
    assertEquals(555, gs.gold);
    assertEquals(2, GameState.partyRoles.length);
    assertEquals(2, gs.taskList.size());
    assertEquals("青石村", gs.mapName);
  }

  @Test
  public void f_returnToTitleAsksThenResets() throws Exception {
    // The load replaced the map, so the menu and panel are opened again on the new one.
    openHelp();
    entry(4);
    assertEquals(5, help.state);
    PanelHelper.paint(menu);
    GameHarness.press(-7); // no
    assertTrue(!confirming());
    entry(4);
    // -6 confirms where -7 cancelled, and after the main menu returns, the party, gold and buffs
    // are cleared.
    GameHarness.press(-6); // yes
    GameHarness.waitForScene(MainMenu.class, 10);
    assertNull(GameState.partyRoles);
    assertEquals(0, gs.gold);
    assertEquals(0, gs.buffList.size());
  }
}

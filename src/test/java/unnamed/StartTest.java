/*
 * Drives one running game through the splash screen, the main menu and its sub-screens with
 * simulated key and pointer events, each test picking up where the previous one left off. Tests
 * run in name order (a_ to h_) and share the static menu and state set by startGame and the first
 * test. Private fields are read through GameHarness.field. The last test ends the game loop, so it
 * has to stay last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start path and the main menu, played in order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  /**
   * Set by the first test and read by every later one, so the later tests depend on a_ having run.
   */
  static MainMenu menu;
  static GameState state;

  @BeforeClass
  public static void startGame() throws Exception {
    // Starts the game once for the whole class; GameState is a singleton, so the reference taken
    // here serves every test.
    GameHarness.start();
    state = GameState.getInstance();
  }

  /**
   * The menu's private state byte comes back as an Object, which is why the tests compare it with
   * boxed byte values.
   */
  static Object menuState() throws Exception {
    return GameHarness.field(menu, "state");
  }

  /**
   * Null when no music is playing; the tests use this as the sign that playback has stopped.
   */
  static Object player() throws Exception {
    return GameHarness.field(MusicPlayer.getInstance(), "player");
  }

  @Test
  public void a_splashThenLoadingThenMainMenuWithMusicPrompt() throws Exception {
    GameHarness.waitForScene(SplashScreen.class, 10);
    // The splash must show before the main menu, and the menu found here is kept for all later
    // tests.
    menu = (MainMenu) GameHarness.waitForScene(MainMenu.class, 20);
    assertEquals(320, Screen.width);
    assertEquals((byte) 0, menuState());
  }

  @Test
  public void b_leftSoftKeyTurnsMusicOnAtHalfVolume() throws Exception {
    // Answers the state 0 prompt, which moves the menu to state 2 and starts the music at volume
    // 50.
    GameHarness.press(-6);
    assertTrue(state.musicOn);
    assertEquals("/sound/piantou.mid", state.musicPath);
    assertEquals(50, state.volume);
    assertNotNull(player());
    assertEquals((byte) 2, menuState());
  }

  @Test
  public void c_navigationWrapsAndKeypadMoves() throws Exception {
    byte[] items = (byte[]) GameHarness.field(menu, "menuItems");
    // Pressing -1 at item 0 wraps to the last item, 98 wraps back to 0, 104 moves to 1 and -3
    // returns to 0, so both ends wrap.
    GameHarness.press(-1);
    assertEquals(items.length - 1, GameHarness.field(menu, "selectedItem"));
    GameHarness.press(98);
    assertEquals(0, GameHarness.field(menu, "selectedItem"));
    GameHarness.press(104);
    assertEquals(1, GameHarness.field(menu, "selectedItem"));
    GameHarness.press(-3);
    assertEquals(0, GameHarness.field(menu, "selectedItem"));
  }

  /** Moves the cursor to the entry that opens the given state and selects it. */
  static void open(int entry) throws Exception {
    byte[] items = (byte[]) GameHarness.field(menu, "menuItems");
    // Presses -2 at most items.length times until the selected item holds entry, so an absent
    // entry leaves the cursor where the loop stopped.
    for (int i = 0; i < items.length
        && items[((Integer) GameHarness.field(menu, "selectedItem")).intValue()] != entry; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    // If selecting left the menu in state 2, one more key, 103, is pressed.
    if (Byte.valueOf((byte) 2).equals(menuState()))
      GameHarness.press(103);
  }

  @Test
  public void d_volumeStepsOfTenAndZeroStopsMusic() throws Exception {
    // Entry 3 opens state 5, and five -3 presses step the volume from b_'s 50 down by 10 to 0,
    // which also turns music off and drops the player.
    open(3);
    assertEquals((byte) 5, menuState());
    for (int i = 0; i < 5; i++)
      GameHarness.press(-3);
    assertEquals(0, state.volume);
    assertFalse(state.musicOn);
    assertNull(player());
    // Holding -4 until the volume rises gives one step of 10 and restarts the music.
    GameHarness.holdUntil(-4, () -> state.volume > 0);
    assertEquals(10, state.volume);
    assertTrue(state.musicOn);
    assertNotNull(player());
    // Twelve steps from 10 would pass 100, so the assert shows the volume stops at 100.
    for (int i = 0; i < 12; i++)
      GameHarness.press(-4);
    assertEquals(100, state.volume);
    GameHarness.press(-7);
    assertEquals((byte) 2, menuState());
  }

  @Test
  public void e_helpAboutAndMoreGamesReturnOnRightSoftKey() throws Exception {
    // Entries 4, 5 and 2 open states 6, 7 and 8, each returns to state 2 on -7, and none of them
    // sets quitPending.
    open(4);
    assertEquals((byte) 6, menuState());
    String[] lines = (String[]) GameHarness.field(menu, "helpLines");
    assertTrue(lines[0].startsWith("游戏简介"));
    // One -2 press scrolls the help text, so scrollIndex moves above 0.
    GameHarness.press(-2);
    assertTrue(((Integer) GameHarness.field(menu, "scrollIndex")).intValue() > 0);
    GameHarness.press(-7);
    assertEquals((byte) 2, menuState());
    open(5);
    assertEquals((byte) 7, menuState());
    assertEquals("关于：", ((String[]) GameHarness.field(menu, "aboutLines"))[0]);
    GameHarness.press(-7);
    assertEquals((byte) 2, menuState());
    open(2);
    assertEquals((byte) 8, menuState());
    GameHarness.press(-7);
    assertEquals((byte) 2, menuState());
    assertFalse(GameHarness.game.quitPending);
  }

  @Test
  public void f_pauseShowsPromptAndAKeyResumesWithMusic() throws Exception {
    // Calling the canvas hooks directly stands for the game being hidden and shown. Hiding stops
    // the music and sets waitingForInput, and three ticks after showing it is still waiting until
    // a -5 press resumes play and music.
    GameHarness.game.canvas.hideNotify();
    assertTrue(GameHarness.game.waitingForInput);
    assertNull(player());
    GameHarness.game.canvas.showNotify();
    GameHarness.ticks(3);
    assertTrue(GameHarness.game.waitingForInput);
    GameHarness.press(-5);
    assertFalse(GameHarness.game.waitingForInput);
    assertNotNull(player());
  }

  @Test
  public void g_holdingThePointerHundredTicksTogglesDebug() throws Exception {
    boolean before = Screen.debugMode;
    // The pointer is held at (319, 1) for 110 ticks, more than the hundred in the test name, which
    // flips debugMode. The old value is then put back so the flag does not carry into the next
    // test.
    GameHarness.game.canvas.pointerPressed(319, 1);
    GameHarness.ticks(110);
    GameHarness.game.canvas.pointerReleased(319, 1);
    assertEquals(!before, Screen.debugMode);
    Screen.debugMode = before;
  }

  @Test
  public void h_exitCancelReturnsAndConfirmEndsTheLoop() throws Exception {
    GameHarness.press(-7);
    // Entry 6 opens state 9, where -7 cancels back to state 2 and -6 on the second visit confirms.
    open(6);
    assertEquals((byte) 9, menuState());
    GameHarness.press(-7);
    assertEquals((byte) 2, menuState());
    open(6);
    GameHarness.game.canvas.keyPressed(-6);
    // These waits check in order that quit is requested, that the running flag clears and that the
    // player is released.
    GameHarness.waitUntil("quit asked", () -> GameHarness.game.quitPending, 5);
    GameHarness.waitUntil("loop ends", () -> !(Boolean) GameHarness.field(GameHarness.game, "running"), 10);
    GameHarness.waitUntil("music stops", () -> player() == null, 5);
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import midlet.GameMIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial gate: the gatekeeper's script reaches opcode 68, which offers the activation pack (6),
 * and opcode 69, which keeps the rest of the story locked unless the pack was paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialGateTest {
  static ActionState map;
  static GameState state;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
    state = GameState.getInstance();
  }

  static Object current() {
    return Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
  }

  static String speech() throws Exception {
    StringBuffer sb = new StringBuffer();
    char[][] pages = (char[][]) GameHarness.field(map.effects, "pages");
    for (int i = 0; pages != null && i < pages.length; i++)
      sb.append(pages[i]);
    return sb.toString();
  }

  /** Talks to the gatekeeper and reads his line until the activation offer is up. */
  static GiftPackDialog gate() throws Exception {
    MapHelper.talk(map, 400, 128, 1);
    long end = System.currentTimeMillis() + 10000;
    while (!(current() instanceof GiftPackDialog) && System.currentTimeMillis() < end)
      GameHarness.press(-5);
    assertTrue("activation offered", current() instanceof GiftPackDialog);
    assertTrue(state.loadFlag && state.rmsReady);
    GiftPackDialog dialog = (GiftPackDialog) current();
    String[] info = (String[]) GameHarness.field(GameHarness.field(dialog, "pane"), "infoLines");
    assertTrue(info[0], info[0].startsWith("【正版激活】"));
    return dialog;
  }

  /** Waits for the game to take the offer's result and the script to say the given line. */
  static void gateSays(String line) throws Exception {
    GameHarness.waitUntil("canvas back", () -> current() == GameHarness.game.canvas && !state.loadFlag, 5);
    GameHarness.waitUntil(line, () -> speech().indexOf(line) >= 0, 5);
    assertFalse(GameHarness.game.waitingForInput);
    MapHelper.finishScript(map);
  }

  @Test
  public void a_unpaidActivationKeepsTheStoryLocked() throws Exception {
    assertFalse(state.activeRecord);
    state.hasTreasure = true; // left over from an earlier paid pack: must not open the gate
    GiftPackDialog dialog = gate();
    Object pane = GameHarness.field(dialog, "pane");
    dialog.keyPressed(-6); // 点播: the send fails, no SMS can go out here
    GameHarness.waitUntil("send fails", () -> ((Byte) GameHarness.field(pane, "state")).byteValue() == 5, 5);
    dialog.keyPressed(-7);
    dialog.keyPressed(-7); // 返回: leave unpaid
    gateSays("尚未激活，前路不通。");
    assertFalse(state.activeRecord); // what the battle and shop offers after activation read
    assertEquals(0, map.player.getVariables()[5]);
    assertEquals(0, state.mapIndex);
  }

  @Test
  public void b_paidActivationOpensTheWay() throws Exception {
    GiftPackDialog dialog = gate(); // offered again, as nothing was bought
    dialog.run(); // what the screen calls once the send has succeeded
    gateSays("已经激活，请过。");
    assertTrue(state.activeRecord);
    assertEquals(1, map.player.getVariables()[5]);
  }
}

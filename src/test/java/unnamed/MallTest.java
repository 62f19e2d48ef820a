package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import midlet.GameMIDlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The mall on the map: six SMS gift packs, a purchase that ends unpaid, and what a paid pack grants. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MallTest {
  static GameState state;
  static ActionState map;
  static ShopMenu shop;

  @BeforeClass
  public static void openMall() throws Exception {
    map = MapHelper.toMap();
    state = GameState.getInstance();
    GameHarness.press(-6); // the left soft key on the map opens the mall
    assertEquals(map.stateShop, map.state);
    shop = (ShopMenu) GameHarness.field(map, "shopState");
    assertTrue(state.inMenu);
  }

  static Object current() {
    return Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
  }

  /** Waits for the purchase screen that GiftPackScreen.showGiftPack puts up. */
  static GiftPackDialog purchaseScreen() throws Exception {
    GameHarness.waitUntil("purchase screen shown", () -> current() instanceof GiftPackDialog, 5);
    return (GiftPackDialog) current();
  }

  /** Waits until the game canvas is back and the mall has taken the purchase's result. */
  static void backInMall() throws Exception {
    GameHarness.waitUntil("back in the mall",
        () -> current() == GameHarness.game.canvas && GameHarness.field(shop, "payment") == null && !state.rmsReady, 5);
    GameHarness.ticks(3);
    assertEquals(map.stateShop, map.state);
    assertSame(shop, GameHarness.field(map, "shopState"));
    assertFalse(GameHarness.game.waitingForInput);
  }

  static String text(Object pane, String lines) throws Exception {
    StringBuffer sb = new StringBuffer();
    String[] l = (String[]) GameHarness.field(pane, lines);
    for (int i = 0; l != null && i < l.length; i++)
      sb.append(l[i]);
    return sb.toString();
  }

  @Test
  public void a_packShowsItsOfferAndTheSendFailsUnpaid() throws Exception {
    assertEquals(6, ((String[]) GameHarness.field(shop, "optionNames")).length);
    int gold = state.gold;
    GameHarness.press(-5); // the first pack
    GiftPackDialog dialog = purchaseScreen();
    assertTrue(state.rmsReady);
    Object pane = GameHarness.field(dialog, "pane");
    String info = text(pane, "infoLines");
    assertTrue(info, info.startsWith("【超值大礼包】获取超值大礼包："));
    assertTrue(text(pane, "messageLines"), text(pane, "messageLines").contains("信息费4元"));

    dialog.keyPressed(-6); // 点播: tries to send, and no SMS can go out here
    GameHarness.waitUntil("send fails", () -> ((Byte) GameHarness.field(pane, "state")).byteValue() == 5, 5);
    assertTrue(text(pane, "dialogLines").startsWith("发送失败"));
    dialog.keyPressed(-7); // back to the offer
    assertEquals((byte) 1, GameHarness.field(pane, "state"));
    dialog.keyPressed(-7); // 返回: leave unpaid

    backInMall();
    assertFalse(state.hasTreasure);
    assertFalse(state.hasGuard);
    assertEquals(gold, state.gold);
  }

  @Test
  public void b_aPaidGoldPackGrants8000() throws Exception {
    int gold = state.gold;
    GameHarness.press(-1); // wraps to the last pack
    assertEquals((byte) 5, GameHarness.field(shop, "selectedIndex"));
    GameHarness.press(-5);
    GiftPackDialog dialog = purchaseScreen();
    assertTrue(text(GameHarness.field(dialog, "pane"), "infoLines").startsWith("【8000金币】"));
    dialog.run(); // what the screen calls once the send has succeeded
    backInMall();
    assertTrue(state.hasTreasure);
    assertEquals(gold + 8000, state.gold);
    assertEquals("获得8000金币", UiOverlay.getInstance().getDialogLines()[0]);
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

/** Helpers of the menu panel and shop tests: a new game on the first map, the menu opened by key. */
public class PanelHelper {
  static int getInt(Object owner, String name) throws Exception {
    return ((Number) GameHarness.field(owner, name)).intValue();
  }

  /**
   * New game on the first map, then a talk with 王大娘, whose script adds potions 0 and 1, gold,
   * tasks 0 and 1, goods 0 (兽皮 x2, sellable at 15) and 1 (旧书信, not sellable), equipment 0 and
   * the second party member.
   */
  public static ActionState newGameWithGifts() throws Exception {
    final ActionState map = MapHelper.toMap();
    MapHelper.talk(map, 120, 178, 2);
    GameHarness.waitUntil("script started", () -> map.player.running, 5);
    for (int i = 0; i < 40 && (map.player.running || UiOverlay.getInstance().dialogVisible); i++)
      GameHarness.press(-5);
    MapHelper.waitIdle(map);
    assertEquals(2, GameState.partyRoles.length);
    return map;
  }

  /** Talks to 商人 and picks the shop with the given number of downs (0 兵器铺, 1 药铺). */
  public static ShopScreen openShop(final ActionState map, int downs) throws Exception {
    MapHelper.waitIdle(map);
    MapHelper.talk(map, 88, 150, 3);
    GameHarness.waitUntil("choice", () -> {
      boolean shown = (Boolean) GameHarness.field(map.effects, "showingOptions");
      if (!shown)
        GameHarness.press(-5); // the line, until the choice shows
      return shown;
    }, 10);
    for (int i = 0; i < downs; i++)
      GameHarness.press(-2);
    GameHarness.press(-5);
    GameHarness.waitUntil("shop open", () -> map.state == 2, 5);
    return map.shop;
  }

  /** Right soft key on the map; waits until the tab bar has slid in. */
  public static BattleMenu openMenu(final ActionState map) throws Exception {
    GameHarness.press(-7);
    assertEquals(1, map.state);
    final BattleMenu menu = map.menuState;
    GameHarness.waitUntil("menu slid in",
        () -> getInt(menu, "panelY") == Screen.height * 3 / 4 && settled(menu), 5);
    return menu;
  }

  static boolean settled(BattleMenu menu) throws Exception {
    return getInt(menu, "slideOffset") == getInt(menu, "cellWidth");
  }

  /** Presses a key once the tab or card strip has stopped sliding. */
  public static void pressSettled(final BattleMenu menu, int key) throws Exception {
    GameHarness.waitUntil("strip settled", () -> settled(menu), 5);
    GameHarness.press(key);
  }

  /** Moves right to the tab (0 status .. 4 system) and opens it. */
  public static void openTab(BattleMenu menu, int tab) throws Exception {
    for (int i = 0; i < 5 && menu.selectedTab != tab; i++)
      pressSettled(menu, -4);
    pressSettled(menu, -5);
  }

  /** Draws the menu as the frame does, into an image of the screen's size. */
  public static void paint(BattleMenu menu) throws Exception {
    menu.paint(Image.createImage(Screen.width, Screen.height).getGraphics());
  }

  /** The lines of the overlay dialog, or null; a key then closes it. */
  public static String dialog() throws Exception {
    UiOverlay ui = UiOverlay.getInstance();
    String[] lines = ui.dialogVisible ? ui.getDialogLines() : null;
    if (lines == null)
      return null;
    GameHarness.press(-5);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
      b.append(lines[i]);
    return b.toString();
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking: keys move the hero with its walk animation, map boxes block it, the camera follows. */
public class MapWalkTest {
  static ActionState map;

  @BeforeClass
  public static void startGame() throws Exception {
    map = MapHelper.toMap();
    MapHelper.hideWanderers(map);
  }

  @Test
  public void keysWalkAndCameraFollows() throws Exception {
    Sprite hero = map.hero;
    hero.posX = 240;
    hero.posY = 200;
    int camX = map.camera.cameraX;
    GameHarness.game.canvas.keyPressed(54); // keypad 6
    GameHarness.ticks(6);
    assertEquals(7, hero.animFrame); // walking right
    GameHarness.game.canvas.keyReleased(54);
    GameHarness.ticks(2);
    assertTrue(hero.posX >= 240 + 20);
    assertTrue(map.camera.cameraX > camX);
    assertEquals(4, hero.direction);
    int y = hero.posY;
    MapHelper.hold(-2, 3); // down arrow
    assertTrue(hero.posY > y);
    GameHarness.ticks(2);
    assertEquals(0, hero.animFrame); // standing, facing down
  }

  @Test
  public void collisionBoxStopsTheHero() throws Exception {
    // the house box is (16,16)-(96,64); walking up from below stops at its bottom edge
    Sprite hero = map.hero;
    hero.posX = 30;
    hero.posY = 100;
    MapHelper.hold(-1, 20);
    assertTrue("hero at " + hero.posY, hero.posY - 14 >= 64 && hero.posY <= 85);
  }

  @Test
  public void flyingKeyWithoutTheBirdIsRefused() throws Exception {
    MapHelper.waitIdle(map);
    assertTrue(GameState.getInstance().hasBonus); // map 0 allows flying
    GameHarness.press(42); // keypad *, read as 117
    UiOverlay ui = UiOverlay.getInstance();
    assertTrue(ui.dialogVisible);
    assertEquals("还未购买飞行", ui.getDialogLines()[0]);
    assertTrue(!GameState.getInstance().hasSkill);
    GameHarness.press(-5); // any key closes it
    assertTrue(!ui.dialogVisible);
  }

  @Test
  public void scrolledInEmptyCellLeavesNoOldTile() throws Exception {
    // cell (1, 17) holds the 32-px piece, drawn as an object, so its grid cell is empty; the camera
    // going down puts row 17 in the scroller's buffer slot of row 0, whose tile must not stay there
    assertEquals(0, map.camera.tiles[1][17]);
    MapHelper.waitIdle(map);
    map.hero.posX = 40;
    map.hero.posY = 300;
    GameHarness.waitUntil("camera at the bottom", () -> map.camera.lastCameraY == 80, 5);
    GameHarness.ticks(2);
    javax.microedition.lcdui.Image buffer =
        (javax.microedition.lcdui.Image) GameHarness.field(map.camera.cache, "buffer");
    int[] px = new int[1];
    buffer.getRGB(px, 0, 1, 24, 8, 1, 1);
    assertEquals(0x0f0101, px[0] & 0xffffff); // the buffer's ground colour, as for any empty cell
  }
}

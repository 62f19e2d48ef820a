package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** New game: main menu entry 0, the story scrolls, the first map shows with the hero at data08's start. */
public class MapNewGameTest {
  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void newGameShowsStoryThenFirstMap() throws Exception {
    MapHelper.toStory();
    StoryScreen story = (StoryScreen) GameHarness.scene();
    MapHelper.pressUntil(-5, ActionState.class, 40);
    ActionState map = (ActionState) GameHarness.scene();
    assertNotNull(map.camera);
    assertEquals("青石村", GameState.getInstance().mapName);
    assertEquals(120, map.hero.posX);
    assertEquals(150, map.hero.posY);
    assertEquals(480, map.camera.pixelWidth);
    assertTrue(map.sprites.length > 5);
  }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
  @BeforeClass
  public static void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void splashThenLoadingThenMainMenu() throws Exception {
    GameHarness.waitForScene(SplashScreen.class, 10);
    GameHarness.waitForScene(MainMenu.class, 20);
    assertEquals(320, Screen.width);
  }
}

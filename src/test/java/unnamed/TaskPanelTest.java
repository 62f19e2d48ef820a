package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Menu tab 3: TaskPanel lists the tasks scripts added; a chosen one shows its scrolling text. */
public class TaskPanelTest {
  @Test
  public void listsScriptTasksAndScrollsTheChosenText() throws Exception {
    ActionState map = PanelHelper.newGameWithGifts();
    BattleMenu menu = PanelHelper.openMenu(map);
    PanelHelper.openTab(menu, 3);
    assertEquals(3, menu.state);
    TaskPanel panel = (TaskPanel) GameHarness.field(menu, "taskPanel");
    assertArrayEquals(new String[] { "送信给村长", "收集兽皮" },
        (String[]) GameHarness.field(panel, "taskTitles"));
    PanelHelper.paint(menu);

    GameHarness.press(-5); // the first task: fourteen lines, more than the panel holds
    String[] lines = (String[]) GameHarness.field(panel, "taskLines");
    assertEquals("师父留下一封信，", lines[0]);
    int rows = PanelHelper.getInt(panel, "maxRows");
    assertEquals(true, lines.length > rows);
    PanelHelper.paint(menu);
    for (int i = 0; i < lines.length; i++)
      GameHarness.press(-2);
    assertEquals(lines.length - rows, PanelHelper.getInt(panel, "textScroll"));
    GameHarness.press(-1);
    assertEquals(lines.length - rows - 1, PanelHelper.getInt(panel, "textScroll"));

    GameHarness.press(-7); // back to the list, then the second, short task
    GameHarness.press(-2);
    GameHarness.press(-5);
    lines = (String[]) GameHarness.field(panel, "taskLines");
    assertArrayEquals(new String[] { "猎户想要三张兽皮，", "可以在山边找到。" }, lines);
    GameHarness.press(-2);
    assertEquals(0, PanelHelper.getInt(panel, "textScroll"));
    GameHarness.press(-7);
    GameHarness.press(-7);
    GameHarness.waitUntil("back to the tabs", () -> menu.state == -1, 5);
  }
}

/*
 * Reads the three-record tips table record by record, then again after loadAll, and checks the
 * decoded text both ways.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataFileTest {
  @Test
  public void readsLoadingTipsTableRecordByRecordAndFromCache() {
    DataFile file = new DataFile("/data/data12.dat");
    assertEquals(3, file.getRecordCount());
    TextParam tip = new TextParam();
    tip.load(file.parseRecord(2));
    assertEquals("别忘了常常存档。", tip.text);
    file.loadAll();
    tip.load(file.parseRecord(1));
    assertEquals("右软键打开菜单，可查看状态、装备与任务。", tip.text);
  }
}

/*
 * Holds one row of a record table: readFrom copies column 0 into name, column 7 into stringAt7,
 * and the other columns up to 16 into int fields, the first three as effectType, targetAll and
 * mpCost.
 */
package unnamed;

public class SkillData {
  public int unreadInt;
  public String name;
  public int effectType, targetAll, mpCost, intAt4, intAt5, intAt6, intAt8, intAt9, intAt10, intAt11, intAt12, intAt13, intAt14, intAt15,
      intAt16;
  public String stringAt7;
  public int unreadIntL;

  /** Fills the fields from the reader's columns 0 to 16. */
  public void readFrom(RecordReader reader) {
    name = reader.getString(0);
    effectType = reader.getInt(1);
    targetAll = reader.getInt(2);
    mpCost = reader.getInt(3);
    intAt4 = reader.getInt(4);
    intAt5 = reader.getInt(5);
    intAt6 = reader.getInt(6);
    intAt8 = reader.getInt(8);
    intAt9 = reader.getInt(9);
    // Column 7 is the one text column among 1 to 16, so it goes into its own String field.
    stringAt7 = reader.getString(7);
    intAt10 = reader.getInt(10);
    intAt11 = reader.getInt(11);
    intAt12 = reader.getInt(12);
    intAt13 = reader.getInt(13);
    intAt14 = reader.getInt(14);
    intAt15 = reader.getInt(15);
    intAt16 = reader.getInt(16);
  }
}

/*
 * Splits display text into wrapped character lines while tagging each character with a group.
 * splitText reads marker characters and per-marker int arrays from a data file, strips the markers
 * from the text, records the group of each remaining character and wraps the result. getCharGroups
 * and getGroupData return what the last call stored.
 */
package unnamed;

import java.util.Vector;

public class HudLayer
{
  private int[] charGroups;
  int[][] groupData;
  public byte style = 0;

  public int offset = 0;

  public byte mode = 0;

  public boolean ready = false;
  int charsPerLine;

  public char[][] splitText(String text, int charsPerLine)
  {
    DataFile dataFile = new DataFile("/data/data14.dat");
    String[] markers = new String[dataFile.getRecordCount()]; char[] markerChars = new char[dataFile.getRecordCount()];
    Vector[] positions = new Vector[dataFile.getRecordCount()];
    int i = 0; int j = 0;
    this.groupData = new int[dataFile.getRecordCount()][3];
    for (i = 0; i < dataFile.getRecordCount(); i++) {
      markers[i] = dataFile.parseRecord(i).getString(0);
      markerChars[i] = markers[i].charAt(0);
      positions[i] = new Vector();
      this.groupData[i] = dataFile.parseRecord(i).getIntArray(1);
    }

    StringBuffer buffer = new StringBuffer(text);
    if (buffer != null) {
      // strip marker characters and remember the positions they apply to
      for (i = 0; i < buffer.length(); i++)
        for (j = 1; j < markerChars.length; j++)
          if (buffer.charAt(i) == markerChars[j])
          {
            // The recorded position i is the index of the character that followed the marker, once
            // the marker is deleted. For "a#b", with '#' as record 2's marker, position 1 is
            // recorded, so 'b' gets group 2. j starts at 1, so record 0's marker is never
            // stripped, and characters with no recorded position keep group 0.
            buffer.deleteCharAt(i);
            positions[j].addElement(Integer.toString(i));
            i--;
            break;
          }
      text = buffer.toString();

      int[] groups = new int[text.length()];
      for (i = 0; i < groups.length; i++)
        for (j = 0; j < positions.length; j++)
          for (int k = 0; k < positions[j].size(); k++)
            if (i == Integer.parseInt(positions[j].elementAt(k).toString()))
              groups[i] = j;
      this.charGroups = groups;
      buffer = null;
      // The wrap width is charsPerLine wide characters, each measured as Screen.hanCharWidth.
      String[] lines = GameUtils.wrapTextToWidth(text, charsPerLine * Screen.hanCharWidth);
      this.charsPerLine = charsPerLine;
      char[][] lineChars = new char[lines.length][];
      for (int k = 0; k < lineChars.length; k++)
        lineChars[k] = lines[k].toCharArray();
      lines = null;
      System.gc();
      return lineChars;
    }
    return (char[][])null;
  }

  public int[] getCharGroups() {
    return this.charGroups;
  }

  public int[][] getGroupData() {
    return this.groupData;
  }
}

/*
 * Reads a packed table resource. The constructor reads a header of field types and per-record byte
 * offsets. parseRecord reopens the resource, skips to one record and decodes its fields by type
 * into a RecordReader. Records are decoded again on every call until loadAll parses each one once
 * into the records cache, after which parseRecord only returns cached objects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class DataFile {
  private String path;
  /**
   * Count of fields in every record; all records hold the same fields, in the order given by
   * fieldTypes.
   */
  private byte fieldCount;
  private byte[] fieldTypes;
  private int recordCount;
  /**
   * Byte offsets of each record, measured from dataStart rather than from the start of the
   * resource.
   */
  private int[] recordOffsets;
  private int dataStart;
  private boolean loaded = false;

  private Vector records = new Vector();

  public DataFile(String path) {
    this.path = path;
    DataInputStream in = null;
    try {
      in = new DataInputStream(getClass().getResourceAsStream(path));
      this.fieldCount = in.readByte();
      this.fieldTypes = new byte[this.fieldCount];
      for (int i = 0; i < this.fieldCount; i++)
        this.fieldTypes[i] = in.readByte();
      // Header size example: 3 fields and 10 records give 1 + 3 + 4 + 10 * 4 = 48, so dataStart is
      // 48. If reading fails before this count is read, the exception is printed and recordCount
      // stays 0, so the object reports no records.
      this.recordCount = in.readInt();
      this.recordOffsets = new int[this.recordCount];
      for (int i = 0; i < this.recordCount; i++)
        this.recordOffsets[i] = in.readInt();
      // records start right after the header and the offset table
      this.dataStart = 5 + this.fieldCount + this.recordCount * 4;
    }
    catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (Exception closeError) {
      }
    }
  }

  public void loadAll() {
    for (int i = 0; i < this.recordCount; i++) {
      RecordReader record = parseRecord(i);
      this.records.addElement(record);
    }
    // loaded is set only after the loop, because parseRecord would otherwise return entries from
    // the still-empty cache.
    this.loaded = true;
  }

  public int getRecordCount() {
    return this.recordCount;
  }

  /**
   * Each call opens a new stream, and index must lie in 0..recordCount-1. An IOException in the
   * middle of a record is swallowed, leaving a record built from the fields read so far.
   */
  public RecordReader parseRecord(int index) {
    if (this.loaded)
      return (RecordReader)this.records.elementAt(index);
    RecordReader record = new RecordReader();
    record.version = index;
    Vector indexList = new Vector();
    Vector stringList = new Vector();
    Vector stringRangeList = new Vector();
    Vector intRangeList = new Vector();
    Vector intList = new Vector();
    try
    {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(this.path));
      in.skipBytes(this.dataStart + this.recordOffsets[index]);
      // field types: 1 and 4 int, 2 string, 3 string list, 5 int list
      for (int i = 0; i < this.fieldCount; i++) {
        int k;
        int j = this.fieldTypes[i];
        if (j == 1)
          indexList.addElement(new Integer(in.readInt()));
        if (j == 2) {
          // For a string the index entry is its position in strings; for a string list it is the
          // position of a (start, count) pair in ints. Example: a type 2 field reading "a" and
          // then a type 3 field reading two strings give indexes [0, 0], ints [1, 2] and strings
          // [a, b, c].
          indexList.addElement(new Integer(stringList.size()));
          stringList.addElement(in.readUTF());
        }
        if (j == 3) {
          indexList.addElement(new Integer(stringRangeList.size()));
          k = in.readInt();
          stringRangeList.addElement(new Integer(stringList.size()));
          stringRangeList.addElement(new Integer(k));
          for (int m = 0; m < k; m++)
            stringList.addElement(in.readUTF());
        }
        if (j == 4)
          indexList.addElement(new Integer(in.readInt()));
        if (j == 5) {
          // Int lists work the same way: the index entry points at a (start, count) pair in
          // offsets, and the numbers themselves go into values.
          indexList.addElement(new Integer(intRangeList.size()));
          k = in.readInt();
          intRangeList.addElement(new Integer(intList.size()));
          intRangeList.addElement(new Integer(k));
          for (int m = 0; m < k; m++)
            intList.addElement(new Integer(in.readInt()));
        }
      }
      in.close();
    } catch (IOException e) {
    }
    record.indexes = toIntArray(indexList);
    record.ints = toIntArray(stringRangeList);
    record.strings = toStringArray(stringList);
    record.offsets = toIntArray(intRangeList);
    record.values = toIntArray(intList);

    return record;
  }

  private int[] toIntArray(Vector vector)
  {
    int[] result = new int[vector.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ((Integer)vector.elementAt(i)).intValue();
    return result;
  }

  private String[] toStringArray(Vector vector)
  {
    String[] result = new String[vector.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = ((String)vector.elementAt(i));
    return result;
  }
}

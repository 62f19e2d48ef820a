/*
 * Holds one goods entry; read fills level, title, count, text and price from fixed field positions
 * of a record, leaving kind and extra unset.
 */
package unnamed;

public class GoodsData
{
  public int kind;
  public int level;
  public String title;
  public int count;
  public String text;
  public int price;
  public int extra;

  public void read(RecordReader reader)
  {
    this.level = reader.getInt(6);
    this.title = reader.getString(0);
    this.count = reader.getInt(7);
    this.text = reader.getString(9);
    this.price = reader.getInt(8);
  }
}

package unnamed;

public class ItemInfo {
    public int type;
    public String name;
    public int x;
    public int y;
    public int width;
    public int height;
    public int[] keys;
    public String text;
    public int[] values;
    public int level;
    public int[] ids;
    public int price;
    public int cost;
    public int extra;

    public void readFrom(RecordReader reader) {
        name = reader.getString(0);
        x = reader.getInt(1);
        y = reader.getInt(1);
        width = reader.getInt(2);
        height = reader.getInt(3);
        keys = reader.getIntArray(11);
        text = reader.getString(4);
        values = reader.getIntArray(5);
        level = reader.getInt(6);
        ids = reader.getIntArray(7);
        price = reader.getInt(8);
        cost = reader.getInt(9);
        extra = reader.getInt(10);
    }
}

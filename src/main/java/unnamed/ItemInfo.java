/*
 * Holds one item's properties, copied by readFrom from numbered fields of a RecordReader.
 */
package unnamed;

public class ItemInfo {
    public int type;
    public String name;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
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
        hp = reader.getInt(1);
        // Both hp and maxHp read field 1, so they start equal; keys come from field 11.
        maxHp = reader.getInt(1);
        attack = reader.getInt(2);
        defense = reader.getInt(3);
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

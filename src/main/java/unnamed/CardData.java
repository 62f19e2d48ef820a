/*
 * Holds one equipment record's values, copied out of a RecordReader by numeric field id.
 */
package unnamed;

/** An equipment record (data03); each field is read from the record by a fixed field id. */
public class CardData {
    public int type;
    public int slot;
    public String name;
    public String description;
    public int quality;
    public int price;
    public int icon;
    public int exclusiveRole;
    public int count;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int crit;
    public int dodge;

    /**
     * The ids do not follow the field order (0 is the name, 1 defense, 2 hp, and so on); type and
     * count are not read and keep their previous values.
     */
    public void readFrom(RecordReader reader) {
        this.slot = reader.getInt(10);
        this.name = reader.getString(0);
        this.description = reader.getString(6);
        this.quality = reader.getInt(3);
        this.exclusiveRole = reader.getInt(11);
        this.price = reader.getInt(4);
        this.icon = reader.getInt(5);
        this.hp = reader.getInt(2);
        this.mp = reader.getInt(7);
        this.attack = reader.getInt(8);
        this.defense = reader.getInt(1);
        this.crit = reader.getInt(9);
        this.dodge = reader.getInt(12);
    }
}

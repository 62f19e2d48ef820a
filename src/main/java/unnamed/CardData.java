package unnamed;

/** A card record; each field is read from the record by a fixed field id. */
public class CardData {
    public int type;
    public int level;
    public String name;
    public String description;
    public int attack;
    public int defense;
    public int speed;
    public int cost;
    public int extra;
    public int hp;
    public int mp;
    public int rarity;
    public int slot;
    public int group;
    public int sortOrder;

    public void readFrom(RecordReader reader) {
        this.level = reader.getInt(10);
        this.name = reader.getString(0);
        this.description = reader.getString(6);
        this.attack = reader.getInt(3);
        this.cost = reader.getInt(11);
        this.defense = reader.getInt(4);
        this.speed = reader.getInt(5);
        this.hp = reader.getInt(2);
        this.mp = reader.getInt(7);
        this.rarity = reader.getInt(8);
        this.slot = reader.getInt(1);
        this.group = reader.getInt(9);
        this.sortOrder = reader.getInt(12);
    }
}

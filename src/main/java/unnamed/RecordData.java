/*
 * Plain record of an entry's shared fields, filled from one RecordReader row by load.
 */
package unnamed;

public class RecordData {// 通用内容定义
    public int typeId;
    // 权限 ，稀有度
    public byte rank;
    public String title;
    public boolean locked;
    // 装备 部位
    public byte slot;
    public byte group;
    // 是否显示
    public boolean visible;
    public String description;
    public int cost;
    // 图标
    public String icon;
    public int level;
    public boolean enabled;
    // 公共属性
    public int count;
    public int hpGain;
    public int mpGain;
    public int hpPercent;
    public int mpPercent;

    /**
     * Slots are read in a fixed order, 0 to 15. A flag is true for any nonzero slot. Byte fields
     * keep only the low 8 bits, so 200 becomes -56. typeId is not set here.
     */
    public void load(RecordReader record) {
        this.title = record.getString(0);
        this.rank = (byte) record.getInt(1);
        this.locked = record.isSet(2);
        this.slot = (byte) record.getInt(3);
        this.group = (byte) record.getInt(4);
        this.visible = record.isSet(5);
        this.description = record.getString(6);
        this.cost = record.getInt(7);
        this.icon = record.getString(8);
        this.level = record.getInt(9);
        this.enabled = record.isSet(10);
        this.count = record.getInt(11);
        this.hpGain = record.getInt(12);
        this.mpGain = record.getInt(13);
        this.hpPercent = record.getInt(14);
        this.mpPercent = record.getInt(15);
    }
}

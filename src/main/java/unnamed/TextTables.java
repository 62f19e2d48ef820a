/*
 * Constant Chinese UI strings for equipment slots, stat labels, companion names, battle menus,
 * failure messages, item actions and the main menu.
 */
package unnamed;

//文本表
public final class TextTables {
    //菜单文本
    public static final String[] equipmentSlots = { "头盔", "衣服", "武器", "饰品", "鞋子" };
    public static final String[] statNames = { "生命+", "内力+", "攻击+", "防御+", "暴击+", "闪避+" };
    public static final String[] petNames = { "少羽", "虞姬", "龙驹" };
    public static final String[] battleMenu = { "普通攻击", "技能攻击", "使用道具", "战斗商店", "尝试逃跑" };
    /**
     * Same as battleMenu with an extra third entry, so every entry from the third onward sits one
     * index later here.
     */
    public static final String[] battleMenuFull = { "普通攻击", "技能攻击", "神灭！秒杀！", "使用道具", "战斗商店", "尝试逃跑" };
    public static final String[] failMessages = { "角色死亡，无法使用", "生命已满，无需补给", "内力已满，无需补给", "状态全满，无需补给" };
    //表格
    public static final String[] materialTypes = { "材料", "任务物品" };
    public static final String[] itemActions = { "使        用", "出        售", "丢        弃" };
    // 主菜单
    public static final String[] mainMenu = { "初出茅庐", "再续前缘", "更多游戏", "游戏设置", "游戏帮助", "关于我们", "退出游戏" };
}

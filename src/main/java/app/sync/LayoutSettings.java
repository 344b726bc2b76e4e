package app.sync;

import java.util.ArrayList;

public class LayoutSettings {

    private int id;
    private int groupId;
    private int displayOrder;
    private String title;
    private String remark;
    private int selectMax;
    private int selectMin;
    private int valueMode;
    private int quantity;
    private int valueCount;
    private int limit;
    private int flags;
    private String label;
    private String subtitle;
    private int level;
    private String description;
    private String imageUrl;
    private int type;
    private int count;
    private int price;
    private int score;
    private String keyword;
    private String extra;
    private int weight;
    private String text;
    private String iconName;
    private int rank;
    private int unit;

    private ArrayList<ButtonStyle> children;

    public LayoutSettings() {
        children = new ArrayList<>();
    }

    public int getUnit() { return unit; }
    public int getGroupId() {
        return groupId;
    }

    public int getScore() {
        return score;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getText() {
        return text;
    }

    public int getWeight() {
        return weight;
    }

    public int getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }

    public String getIconName() {
        return iconName;
    }

    public int getCount() {
        return count;
    }

    public String getExtra() {
        return extra;
    }

    public int getFlags() {
        return flags;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public int getLimit() {
        return limit;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getRank() {
        return rank;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getValueCount() {
        return valueCount;
    }

    public ArrayList<ButtonStyle> getChildren() {
        return children;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public int getValueMode() {
        return valueMode;
    }

    public String getRemark() {
        return remark;
    }

    public int getSelectMax() {
        return selectMax;
    }

    public String getTitle() {
        return title;
    }

    public int getSelectMin() {
        return selectMin;
    }

    public LayoutSettings(int id, int groupId, int displayOrder, String title, String remark, int selectMax, int selectMin, int valueMode, int quantity, int valueCount, int limit, int flags, String label, String subtitle, int level, String description, String imageUrl, int type, int count, int price, int score, String keyword, String extra, int weight, String text, String iconName, int rank, int unit, ArrayList<ButtonStyle> children) {
        this.id = id;
        this.groupId = groupId;
        this.displayOrder = displayOrder;
        this.title = title;
        this.remark = remark;
        this.selectMax = selectMax;
        this.selectMin = selectMin;
        this.valueMode = valueMode;
        this.quantity = quantity;
        this.valueCount = valueCount;
        this.limit = limit;
        this.flags = flags;
        this.label = label;
        this.subtitle = subtitle;
        this.level = level;
        this.description = description;
        this.imageUrl = imageUrl;
        this.type = type;
        this.count = count;
        this.price = price;
        this.score = score;
        this.keyword = keyword;
        this.extra = extra;
        this.weight = weight;
        this.text = text;
        this.iconName = iconName;
        this.children = children;
        this.rank = rank;
        this.unit = unit;
    }
}

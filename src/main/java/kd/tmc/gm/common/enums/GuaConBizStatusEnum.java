package kd.tmc.gm.common.enums;

/**
 * 担保合约业务状态
 */
public enum GuaConBizStatusEnum {
    DOING("doing", "进行中"),
    CLOSED("closed", "已结束");

    private final String value;
    private final String name;

    GuaConBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

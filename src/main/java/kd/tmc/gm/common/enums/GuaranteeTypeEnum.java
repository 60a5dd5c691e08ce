package kd.tmc.gm.common.enums;

/**
 * 担保人（被担保人）类型
 */
public enum GuaranteeTypeEnum {
    ORG("1", "本组织"),
    TMCORG("2", "资金组织"),
    OTHER("3", "其他");

    private final String value;
    private final String name;

    GuaranteeTypeEnum(String value, String name) {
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

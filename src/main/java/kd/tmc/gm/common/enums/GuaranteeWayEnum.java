/*
 * Maps the four guarantee ways to single-digit codes, which a multi-select field stores
 * comma-joined so that no code is part of another.
 */
package kd.tmc.gm.common.enums;

/**
 * 担保方式（多选值以逗号拼接，各值互不包含）
 */
public enum GuaranteeWayEnum {
    ENSURE("1"), // 保证
    ENSUAMT("2"), // 保证金
    MORTGAGE("3"), // 抵押
    PLEDGE("4"); // 质押

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

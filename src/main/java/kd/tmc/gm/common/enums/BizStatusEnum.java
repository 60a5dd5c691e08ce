/*
 * Lists the business statuses of a letter of guarantee, each carrying the value string stored for
 * its combo field.
 */
package kd.tmc.gm.common.enums;

/**
 * 保函业务状态
 */
public enum BizStatusEnum {
    DOING("doing"), // 进行中
    CANCELLED("cancelled"), // 已注销
    CLAIMED("claimed"); // 已索赔

    private final String value;

    BizStatusEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

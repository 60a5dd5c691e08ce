/*
 * Maps the three usable ranges of a pledged asset (own organization, specified sharing, shared) to
 * their stored combo strings.
 */
package kd.tmc.gm.common.enums;

/**
 * 抵质押物使用范围
 */
public enum UseRangeEnum {
    ORG("org"), // 本组织
    SPECIFY_SHARE("specifyshare"), // 指定共享
    SHARE("share"); // 共享

    private final String value;

    UseRangeEnum(String value) {
        this.value = value;
    }

    /**
     * 下拉项的值（与元数据一致）
     */
    public String getValue() {
        return value;
    }
}

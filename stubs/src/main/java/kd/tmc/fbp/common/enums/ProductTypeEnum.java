// Stand-in for the treasury common module's product types: a product bill's form id and the entity it is stored in.
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    BANKLOAN("cfm_loanbill_b_l", "cfm_loanbill"), ENTRUSTLOAN("cfm_loanbill_e_l", "cfm_loanbill");

    private final String formId;
    private final String entity;

    ProductTypeEnum(String formId, String entity) {
        this.formId = formId;
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public static ProductTypeEnum getEnumByFormId(String formId) {
        for (ProductTypeEnum type : values()) {
            if (type.formId.equals(formId)) {
                return type;
            }
        }
        return null;
    }
}

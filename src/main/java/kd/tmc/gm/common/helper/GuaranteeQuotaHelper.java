/*
 * Builds ORM filters for picking guarantee quotas. Both public methods start from one base filter
 * that requires audited status and a quota period covering the begin date. They then narrow it
 * either by guarantor or by guaranteed type and party. Party arguments may be plain ids or loaded
 * reference objects.
 */
package kd.tmc.gm.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保额度（gm_guaranteequota）过滤条件
 */
public class GuaranteeQuotaHelper {

    private GuaranteeQuotaHelper() {
    }

    /**
     * 担保人的已审核额度，且额度期间包含担保开始日期
     *
     * @param guaranteeOrgId 担保人（id或引用对象）
     * @param beginDate      预计担保开始日期
     */
    public static QFilter getGuaranteeQuotaFilter(Object guaranteeOrgId, Date beginDate) {
        return getValidQuotaFilter(beginDate).and("guaranteeorg", "=", toId(guaranteeOrgId));
    }

    /**
     * 被担保人的已审核额度（被担保人类型一致），且额度期间包含担保开始日期。
     * 类型为其他且被担保人为空时只按类型匹配。
     *
     * @param guaranteedType  被担保人类型
     * @param guaranteedOrgId 被担保人（id或引用对象，可空）
     * @param beginDate       预计担保开始日期
     */
    public static QFilter getGuaranteedQuotaFilter(String guaranteedType, Object guaranteedOrgId, Date beginDate) {
        QFilter filter = getValidQuotaFilter(beginDate).and("guaranteedtype", "=", guaranteedType);
        Object orgId = toId(guaranteedOrgId);
        // Only a non-empty party narrows by guaranteedorg; without one, any quota of the matching
        // type qualifies.
        if (EmptyUtil.isNoEmpty(orgId)) {
            filter.and("guaranteedorg", "=", orgId);
        }
        return filter;
    }

    /**
     * Both bounds are inclusive, so a quota whose start and end dates both equal the begin date
     * still matches.
     */
    private static QFilter getValidQuotaFilter(Date beginDate) {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("startdate", "<=", beginDate)
                .and("enddate", ">=", beginDate);
    }

    /**
     * A loaded reference is reduced to its primary key so the filter compares ids; any other
     * value, null included, passes through unchanged.
     */
    private static Object toId(Object org) {
        return org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
    }
}

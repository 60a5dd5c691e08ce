/*
 * Supplies the shared expiry-warning base with everything specific to guarantee letters: the
 * entity, the expiry date field, the fields to read, the grid column each one fills, and the row
 * filter. The filter keeps audited letters whose business status is neither cancelled nor claimed.
 * Visibility is limited to the user's authorised main orgs, widened to reissued audited letters
 * whose applying org is one of the user's authorised bank orgs.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.gm.common.enums.BizStatusEnum;

/**
 * 保函到期预警
 */
public class GuarLetterExpireWarnPlugin extends AbstractExpireWarnPlugin {

    /**
     * Matched by position with COLUMN_NAME, so applyorg is shown under the column org; both lists
     * must keep the same order and count.
     */
    private static final String SELECT_FIELD = "applyorg,billno,finorginfo,amount,startdate,expiredate,textbeneficiary,currency,id";
    private static final String COLUMN_NAME = "org,billno,finorginfo,amount,startdate,expiredate,textbeneficiary,currency,id";
    public static final String ENTITY_NAME = "gm_letterofguarantee";

    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getColumnName() {
        return COLUMN_NAME;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {
        //单据状态=已审核
        //业务状态<>已经取消CANCELLED
        //业务状态<>已经理赔CLAIMED
        //开具组织属于当前主体
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus", "not in", Arrays.asList(BizStatusEnum.CANCELLED.getValue(), BizStatusEnum.CLAIMED.getValue())));
        String appId = this.getView().getFormShowParameter().getAppId();
        QFilter auth = TmcOrgDataHelper.getAuthMainOrgFilter(appId, ENTITY_NAME);
        // A null org filter adds no org restriction, so only the status conditions apply.
        if (auth != null) {
            //获取授权银行组织
            List<Long> authorizedBankOrgId = TmcOrgDataHelper.getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, ENTITY_NAME,
                    "47150e89000000ac");
            if(authorizedBankOrgId != null){
                // Reissued audited letters from authorised bank orgs are OR-ed with the main-org
                // condition, so they show even outside the user's main orgs.
                auth = auth.or(new QFilter("isreissue", "=", "1")
                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        .and("applyorg", "in", authorizedBankOrgId));
            }
            // Result is status AND business status AND (main org OR authorised reissue).
            filter.and(auth);
        }
        return filter;
    }
}

// Stand-in for the treasury common module's org helper: the current org, and the orgs that the permission
// records (perm_userorg) grant a user.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    public static List<Long> getNewAuthorizedBankOrgId(long userId, String appId, String formId, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userorg", "org", new QFilter("user", "=", userId).toArray())) {
            orgIds.add(grant.getLong("org"));
        }
        return orgIds;
    }

    /** The current user's orgs as a filter on the entity's org. */
    public static QFilter getAuthMainOrgFilter(String appId, String formId) {
        return new QFilter("org", "in", getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, formId, null));
    }
}

// Stand-in for the treasury common module's guarantee use helper.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

public class GuaranteeUseHelper {

    /** Drops the records whose debt end date (gdebtenddate) is before today. */
    public static DynamicObject[] removeExpireData(DynamicObject[] uses) {
        Date today = DateUtils.getCurrentDate();
        return Arrays.stream(uses).filter(u -> u.getDate("gdebtenddate") == null || !u.getDate("gdebtenddate").before(today))
                .toArray(DynamicObject[]::new);
    }
}

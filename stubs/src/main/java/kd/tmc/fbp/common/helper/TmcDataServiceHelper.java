// Stand-in for the treasury common module's data service: whole records from the store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.loadSingle(entity, pk);
    }

    /** The whole record; it holds the selected fields among the others. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return Store.loadSingle(entity, pk);
    }
}

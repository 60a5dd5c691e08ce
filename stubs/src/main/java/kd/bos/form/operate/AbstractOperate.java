// Stand-in for the host platform's form operation: its key and parameters (entryId for entry row operations).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

public class AbstractOperate {

    private final String operateKey;
    private final Map<String, Object> parameter = new HashMap<>();

    public AbstractOperate(String operateKey, String entryId) {
        this.operateKey = operateKey;
        parameter.put("entryId", entryId);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}

// Stand-in for the host platform's event after an operation ran. The source is the operation.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {

    public AfterDoOperationEventArgs(AbstractOperate source) {
        super(source);
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }
}

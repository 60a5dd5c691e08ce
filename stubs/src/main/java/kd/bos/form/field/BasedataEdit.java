// Stand-in for the host platform's Basedata field control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class BasedataEdit extends FieldEdit {

    public BasedataEdit(String key, LocaleString caption) {
        super(key, caption);
    }
}

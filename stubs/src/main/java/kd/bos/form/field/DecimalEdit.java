// Stand-in for the host platform's Decimal field control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit(String key, LocaleString caption) {
        super(key, caption);
    }
}

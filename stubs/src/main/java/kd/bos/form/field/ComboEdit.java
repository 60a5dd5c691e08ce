// Stand-in for the host platform's combo field control, with the items a user may pick.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public ComboEdit(String key, LocaleString caption, List<ComboItem> comboItems) {
        super(key, caption);
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}

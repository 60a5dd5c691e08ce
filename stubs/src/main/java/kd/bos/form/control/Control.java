// Stand-in for the host platform's control of a form: its key, and the plug-ins listening to its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {

    private final String key;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }

    public List<AbstractFormPlugin> getItemClickListeners() {
        return itemClickListeners;
    }
}

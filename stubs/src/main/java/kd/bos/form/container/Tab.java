// Stand-in for the host platform's tab control: its pages and the active one.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public Tab(String key, String firstPage) {
        super(key);
        this.currentTab = firstPage;
    }

    public void activeTab(String page) {
        currentTab = page;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}

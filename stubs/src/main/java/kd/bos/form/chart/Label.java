// Stand-in for the host platform's label of chart slices.
package kd.bos.form.chart;

public class Label {

    private boolean show = true;

    public void setShow(boolean show) {
        this.show = show;
    }
}

// Stand-in for the host: the colour palette of the security dashboards, written from the module's calls.
package com.me.smp.common.dashboard;

public class SMPGraphUtil {
    private static final SMPGraphUtil INSTANCE = new SMPGraphUtil();
    private static final String[] COLORS = {"#3C8DBC", "#F39C12", "#00A65A", "#DD4B39", "#605CA8",
            "#39CCCC", "#D81B60", "#001F3F", "#FF851B", "#01FF70", "#85144B", "#7F8C8D"};

    public static SMPGraphUtil getInstance() {
        return INSTANCE;
    }

    /** The colour for a series index; the palette repeats after its last colour. */
    public String getColorFromColorMap(int index) {
        return COLORS[Math.floorMod(index, COLORS.length)];
    }
}

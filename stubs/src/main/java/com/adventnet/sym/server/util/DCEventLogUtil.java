// Stand-in for the host: the event log, one row per event in table EventLog, written from the module's calls.
package com.adventnet.sym.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {
    private static final Logger LOGGER = Logger.getLogger("EventLogger");
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();
    private static final String ARGS_SEPARATOR = "@@@";

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Records an event of the current customer. With isI18N the remarks are a message key and the
     * arguments (one value, an array or a collection) fill its placeholders; they are kept apart so
     * the text can be shown in any language. A failure to record is logged, never thrown.
     */
    public void addEvent(int eventId, String userName, HashMap eventData, String remarks, Object remarksArgs, boolean isI18N) {
        List<String> args = new ArrayList<>();
        if (remarksArgs instanceof Object[]) {
            Arrays.stream((Object[]) remarksArgs).forEach(arg -> args.add(String.valueOf(arg)));
        } else if (remarksArgs instanceof Collection) {
            ((Collection<?>) remarksArgs).forEach(arg -> args.add(String.valueOf(arg)));
        } else if (remarksArgs != null) {
            args.add(String.valueOf(remarksArgs));
        }
        try {
            String text = isI18N ? I18N.getMsg(remarks, args.toArray()) : remarks;
            LOGGER.log(Level.INFO, "Event {0} by {1}: {2}", new Object[]{eventId, userName, text});
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                 PreparedStatement ps = conn.prepareStatement("INSERT INTO EventLog (EVENT_ID, LOGIN_NAME, REMARKS, REMARKS_ARGS, EVENT_TIMESTAMP, CUSTOMER_ID) VALUES (?, ?, ?, ?, ?, ?)")) {
                ps.setInt(1, eventId);
                ps.setString(2, userName);
                ps.setString(3, remarks);
                ps.setString(4, args.isEmpty() ? null : String.join(ARGS_SEPARATOR, args));
                ps.setLong(5, System.currentTimeMillis());
                ps.setObject(6, CustomerInfoUtil.getInstance().getCustomerId());
                ps.executeUpdate();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot record event " + eventId, ex);
        }
    }
}

// Stand-in for the host: the web client's report views and dashboard producers, served as JSON at /views/* and /dashboard/*.
package host;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.smp.applicationcontrol.core.dashboard.AppCtrlCountDataProducerImpl;
import com.me.smp.applicationcontrol.core.dashboard.AppCtrlGraphDataProducerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /views/{viewName}: the view's definition from views.json (its retriever action; its base
 * query: "table", "joins" {table1, alias1?, table2, alias2?, columns1, columns2, type inner|left},
 * "distinct"; its "columns": alias, heading, transformer, and "column" "TableAlias.COLUMN" when the
 * definition's own select reads it), then the action's setCriteria and setSortColumn, the rows,
 * and each shown cell through its column's transformer (the host's plain one when none is named).
 * Answer: {"viewName", "columns": [{alias, heading}], "rows": [{alias: VALUE, alias_PAYLOAD: PAYLOAD}]}.
 * The request's parameters reach the action and transformers as they are.
 *
 * GET /dashboard/count/{cardName}[?resourceId=]: AppCtrlCountDataProducerImpl.getCountDataArray.
 * GET /dashboard/graph/{values|columns|bar|dial|heatmap}/{graphName}: the graph producer's
 * getGraphValues, getGraphColumnsWithValues, getGraphDataForHorizontalBarChart,
 * getGraphDataForDialMap or getGraphDataForHeatMap, the request's parameters as its parameter map.
 */
public class ViewServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger("HostServer");
    private static final String PLAIN_TRANSFORMER = "com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer";
    /**
     * Read from views.json on the first request and kept for the servlet's life, so edits to that
     * file take effect only after a restart.
     */
    private JSONObject definitions;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = request.getPathInfo() == null ? new String[0] : request.getPathInfo().substring(1).split("/");
        try {
            String body;
            if ("/views".equals(request.getServletPath()) && path.length == 1) {
                JSONObject definition = definitions().optJSONObject(path[0]);
                body = definition == null ? null : view(path[0], definition, new UserRequest(request)).toString();
            } else if ("/dashboard".equals(request.getServletPath()) && path.length >= 2) {
                body = dashboard(path, request);
            } else {
                body = null;
            }
            if (body == null) {
                answer(response, HttpServletResponse.SC_NOT_FOUND, new JSONObject().put("error", "No such view or dashboard: " + request.getRequestURI()).toString());
            } else {
                answer(response, HttpServletResponse.SC_OK, body);
            }
        } catch (Exception ex) {
            // The reflective calls to canRenderColumn and renderCell wrap a transformer's
            // exception in InvocationTargetException; unwrapping it puts the transformer's own
            // error in the log and the 500 body.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            LOGGER.log(Level.SEVERE, "Cannot answer " + request.getRequestURI(), cause);
            answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new JSONObject().put("error", String.valueOf(cause)).toString());
        }
    }

    private JSONObject view(String viewName, JSONObject definition, HttpServletRequest request) throws Exception {
        WritableDataObject viewConfiguration = new WritableDataObject();
        Row config = new Row("ACTableViewConfig");
        config.set("CVNAME", viewName);
        viewConfiguration.addRow(config);
        ViewContext vc = new ViewContext(viewName, request, viewConfiguration, definitionQuery(definition));
        DCViewRetrieverAction action = (DCViewRetrieverAction) Class.forName(definition.getString("action")).getDeclaredConstructor().newInstance();
        SelectQuery query = action.getViewQuery(vc);

        // The columns shown, each with its own transformer, asked once per request.
        JSONArray columns = definition.getJSONArray("columns");
        List<JSONObject> shown = new ArrayList<>();
        List<Object> transformers = new ArrayList<>();
        JSONArray headings = new JSONArray();
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            Object transformer = Class.forName(column.optString("transformer", PLAIN_TRANSFORMER)).getDeclaredConstructor().newInstance();
            TransformerContext context = new TransformerContext(vc, column.getString("alias"), column.getString("heading"), new HashMap<>());
            // Each column's canRenderColumn is asked once per request with an empty value map; a
            // column it refuses is left out of the headings and of every row.
            if ((Boolean) transformer.getClass().getMethod("canRenderColumn", TransformerContext.class).invoke(transformer, context)) {
                shown.add(column);
                transformers.add(transformer);
                headings.put(new JSONObject().put("alias", column.getString("alias")).put("heading", column.getString("heading")));
            }
        }

        JSONArray rows = new JSONArray();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            try {
                while (dataSet.next()) {
                    Map<String, Object> values = new HashMap<>();
                    // Every defined column's value goes into the map, shown or not, so a
                    // transformer can render one cell from the value of a column that is not
                    // shown.
                    for (int i = 0; i < columns.length(); i++) {
                        String alias = columns.getJSONObject(i).getString("alias");
                        values.put(alias, valueOf(dataSet, alias));
                    }
                    JSONObject row = new JSONObject();
                    for (int i = 0; i < shown.size(); i++) {
                        JSONObject column = shown.get(i);
                        TransformerContext context = new TransformerContext(vc, column.getString("alias"), column.getString("heading"), values);
                        transformers.get(i).getClass().getMethod("renderCell", TransformerContext.class).invoke(transformers.get(i), context);
                        Map<String, Object> cell = context.getRenderedAttributes();
                        row.put(column.getString("alias"), cell.get("VALUE") == null ? JSONObject.NULL : cell.get("VALUE"));
                        if (cell.get("PAYLOAD") != null) {
                            row.put(column.getString("alias") + "_PAYLOAD", cell.get("PAYLOAD"));
                        }
                    }
                    rows.put(row);
                }
            } finally {
                dataSet.close();
            }
        }
        return new JSONObject().put("viewName", viewName).put("columns", headings).put("rows", rows);
    }

    /** The base query of the definition; null for a view whose action builds its whole query. */
    private static SelectQuery definitionQuery(JSONObject definition) {
        if (!definition.has("table")) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(definition.getString("table")));
        JSONArray joins = definition.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            query.addJoin(new Join(Table.getTable(join.getString("table1"), join.optString("alias1", null)),
                    Table.getTable(join.getString("table2"), join.optString("alias2", null)),
                    strings(join.getJSONArray("columns1")), strings(join.getJSONArray("columns2")),
                    "left".equals(join.getString("type")) ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        JSONArray columns = definition.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            if (column.has("column")) {
                String[] tableColumn = column.getString("column").split("\\.", 2);
                query.addSelectColumn(Column.getColumn(tableColumn[0], tableColumn[1], column.getString("alias")));
            }
        }
        query.setDistinct(definition.optBoolean("distinct"));
        return query;
    }

    /** A column the query does not select (one the action left out, or one the transformer fills) is null. */
    private static Object valueOf(DataSet dataSet, String alias) {
        try {
            return dataSet.getValue(alias);
        } catch (SQLException ex) {
            return null;
        }
    }

    private static String dashboard(String[] path, HttpServletRequest request) throws Exception {
        if ("count".equals(path[0])) {
            Properties properties = new Properties();
            String resourceId = request.getParameter("resourceId");
            properties.put("isResourceDashboard", resourceId != null);
            properties.put("isCardFilterApplied", false);
            if (resourceId != null) {
                properties.put("resourceId", Long.valueOf(resourceId));
            }
            return new AppCtrlCountDataProducerImpl().getCountDataArray(path[1], properties).toJSONString();
        }
        if (!"graph".equals(path[0]) || path.length != 3) {
            return null;
        }
        HashMap<String, String> parameters = new HashMap<>();
        // Only the first value of a repeated parameter reaches the graph producer.
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
        AppCtrlGraphDataProducerImpl producer = new AppCtrlGraphDataProducerImpl();
        String graphName = path[2];
        switch (path[1]) {
            case "values":
                HashMap<String, Long> values = producer.getGraphValues(graphName, parameters);
                return values == null ? "null" : new JSONObject(values).toString();
            case "columns":
                JSONArray entries = new JSONArray();
                List<GraphEntry> graphEntries = producer.getGraphColumnsWithValues(graphName, parameters);
                for (GraphEntry entry : graphEntries == null ? new ArrayList<GraphEntry>() : graphEntries) {
                    Map<String, Object> json = new LinkedHashMap<>();
                    json.put("name", entry.getName());
                    json.put("label", entry.getLabel());
                    json.put("color", entry.getColor());
                    json.put("value", entry.getValue());
                    json.put("actionLink", entry.getActionLink());
                    entries.put(new JSONObject(json));
                }
                return entries.toString();
            case "bar":
                return producer.getGraphDataForHorizontalBarChart(graphName, parameters).toJSONString();
            case "dial":
                return producer.getGraphDataForDialMap(graphName, parameters).toJSONString();
            case "heatmap":
                return producer.getGraphDataForHeatMap(graphName, parameters).toJSONString();
            default:
                return null;
        }
    }

    private synchronized JSONObject definitions() throws IOException {
        if (definitions == null) {
            try (InputStream in = ViewServlet.class.getClassLoader().getResourceAsStream("views.json")) {
                definitions = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return definitions;
    }

    private static String[] strings(JSONArray array) {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }

    private static void answer(HttpServletResponse response, int status, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body);
    }

    /** The request as the logged-in user makes it: its roles are the roles of the current login. */
    static class UserRequest extends HttpServletRequestWrapper {
        UserRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public boolean isUserInRole(String role) {
            return DCCoreUserHandler.isUserInRole(AuthUtilAccessAPI.getInstance().getLoginID(), role);
        }
    }
}

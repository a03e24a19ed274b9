// Stand-in for the host: the host's server utility, written from the module's calls.
package com.adventnet.sym.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import host.HostDB;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyMUtil {
    private static final SyMUtil INSTANCE = new SyMUtil();

    public static Persistence getPersistence() {
        return new Persistence();
    }

    public static Persistence getPersistenceLite() {
        return new Persistence();
    }

    public static SyMUtil getInstance() {
        return INSTANCE;
    }

    /** The user ID of the caller of the current request or thread. */
    public Long getLoggedInUserID() {
        return AuthUtilAccessAPI.getInstance().getUserID();
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static Long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }

    /** True for text that is neither null nor blank. */
    public static boolean isStringValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    /** A summary server collects from probe servers; this host runs as one when -Dhost.summaryServer=true. */
    public static boolean isSummaryServer() {
        return Boolean.getBoolean("host.summaryServer");
    }

    /** The server-wide parameter of table SyMParameter, or null when it is not set. */
    public static String getSyMParameter(String paramName) throws Exception {
        return (String) HostDB.single("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?", paramName);
    }

    /** The user's parameter of table UserParams, or null when it is not set. */
    public static String getUserParameter(Long userId, String paramName) throws Exception {
        return (String) HostDB.single("SELECT PARAM_VALUE FROM UserParams WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = ?", userId, paramName);
    }

    public static synchronized void updateUserParameter(Long userId, String paramName, String paramValue) throws SyMException {
        try {
            HostDB.updateOrInsert("UPDATE UserParams SET PARAM_VALUE = ? WHERE USER_ACCOUNT_ID = ? AND PARAM_NAME = ?", new Object[]{paramValue, userId, paramName},
                    "INSERT INTO UserParams (USER_ACCOUNT_ID, PARAM_NAME, PARAM_VALUE) VALUES (?, ?, ?)", userId, paramName, paramValue);
        } catch (Exception ex) {
            throw new SyMException("Cannot store user parameter " + paramName, ex);
        }
    }

    /**
     * Reads a data file into rows. Each child element of the root is one row: the element name is
     * the table and its attributes are the columns, typed by the table's columns in the database.
     * An "id" attribute names the row, and a value "${id.COLUMN}" takes that column of the named
     * earlier row, so a row can refer to a key that is generated only when the rows are saved.
     */
    public static DataObject convertXMLToDO(String xmlFilePath) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFilePath)).getDocumentElement();
        DataObject dataObject = new WritableDataObject();
        Map<String, Row> namedRows = new HashMap<>();
        Map<String, Map<String, Integer>> columnTypes = new HashMap<>();
        NodeList nodes = root.getChildNodes();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) nodes.item(i);
                String table = element.getTagName();
                Map<String, Integer> types = columnTypes.computeIfAbsent(table, t -> readColumnTypes(conn, t));
                Row row = new Row(table);
                NamedNodeMap attributes = element.getAttributes();
                for (int a = 0; a < attributes.getLength(); a++) {
                    String name = attributes.item(a).getNodeName();
                    String text = attributes.item(a).getNodeValue();
                    if (name.equals("id")) {
                        continue;
                    }
                    if (text.startsWith("${") && text.endsWith("}")) {
                        String reference = text.substring(2, text.length() - 1);
                        int dot = reference.lastIndexOf('.');
                        Row referred = namedRows.get(reference.substring(0, dot));
                        if (referred == null) {
                            throw new IllegalArgumentException("Row " + reference + " is not defined before " + table);
                        }
                        row.set(name, referred.get(reference.substring(dot + 1)));
                    } else {
                        row.set(name, typed(text, types.get(name.toUpperCase())));
                    }
                }
                if (element.hasAttribute("id")) {
                    namedRows.put(element.getAttribute("id"), row);
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    private static Map<String, Integer> readColumnTypes(Connection conn, String table) {
        Map<String, Integer> types = new HashMap<>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, conn.getSchema(), table.toUpperCase(), null)) {
            while (rs.next()) {
                types.put(rs.getString("COLUMN_NAME").toUpperCase(), rs.getInt("DATA_TYPE"));
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot read the columns of " + table, ex);
        }
        return types;
    }

    private static Object typed(String text, Integer sqlType) {
        if (sqlType == null) {
            return text;
        }
        boolean blank = text.trim().isEmpty();
        switch (sqlType) {
            case Types.BIGINT:
                return blank ? null : Long.valueOf(text.trim());
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return blank ? null : Integer.valueOf(text.trim());
            case Types.BOOLEAN:
            case Types.BIT:
                return blank ? null : Boolean.valueOf(text.trim());
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return blank ? null : Double.valueOf(text.trim());
            default:
                return text;
        }
    }
}

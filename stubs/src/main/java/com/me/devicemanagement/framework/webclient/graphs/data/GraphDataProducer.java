// Stand-in for the host: the base of a module's dashboard graph producer, written from the module's calls.
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.simple.JSONArray;

public abstract class GraphDataProducer {
    public abstract HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception;

    public abstract JSONArray getGraphDataForHorizontalBarChart(String graphName, HashMap parameterMap) throws Exception;

    public abstract JSONArray getGraphDataForDialMap(String graphName, HashMap parameterMap) throws Exception;

    public abstract JSONArray getGraphDataForHeatMap(String graphName, HashMap parameterMap) throws Exception;

    /** One entry per value of getGraphValues, named and labelled by its key; null when the graph has no values. */
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> values = getGraphValues(graphName, parameterMap);
        if (values == null) {
            return null;
        }
        LinkedList<GraphEntry> entries = new LinkedList<>();
        for (Map.Entry<String, Long> value : values.entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(value.getKey());
            entry.setLabel(value.getKey());
            entry.setValue(value.getValue());
            entries.add(entry);
        }
        return entries;
    }
}

// Stand-in for the host: one slice or bar of a dashboard graph, written from the module's calls.
package com.me.devicemanagement.framework.webclient.graphs;

public class GraphEntry {
    private String name;
    private String label;
    private Object color;
    private Long value;
    private String actionLink;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(Object color) {
        this.color = color;
    }

    public Object getColor() {
        return color;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }

    public void setActionLink(String actionLink) {
        this.actionLink = actionLink;
    }

    public String getActionLink() {
        return actionLink;
    }
}

// Stand-in for the host: what a module tells the host about its use of a custom group, written from the module's calls.
package com.me.devicemanagement.framework.server.customgroup;

public class CGUsageModuleDetails {
    private String uniqueName;
    private String commonInfo;
    private String displayName;
    private String viewName;
    private int count;
    private boolean isSingleView;

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public void setCommonInfo(String commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIsSignleView(boolean isSingleView) {
        this.isSingleView = isSingleView;
    }
}

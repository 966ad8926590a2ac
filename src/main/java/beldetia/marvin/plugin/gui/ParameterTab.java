/*
 * Holds the title, tooltip and groups of one panel tab; ParameterPanelCreator fills it, and uses a
 * null title and tooltip for the common tab.
 */
package beldetia.marvin.plugin.gui;

public class ParameterTab {

    private String title=null;
    private String tooltip=null;

    private ParameterGroup[] groups=null;

    public ParameterTab(String title, String tooltip) {
        setTitle(title);
        setToolTipText(tooltip);
    }

    void setTitle(String title){ this.title=title; }

    String getTitle(){ return title; }

    void setToolTipText(String tooltip){ this.tooltip=tooltip; }

    String getToolTipText(){ return tooltip; }

    void setGroups(ParameterGroup[] groups){ this.groups=groups; }

    ParameterGroup[] getGroups(){ return groups; }
}

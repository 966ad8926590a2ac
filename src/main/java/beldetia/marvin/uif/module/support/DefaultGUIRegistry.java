package beldetia.marvin.uif.module.support;

import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The default GUI registry: a menu bar, pop-ups and tool bars kept by ID.
 */
public class DefaultGUIRegistry implements GUIRegistry, Externalizable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String parentID;
    private String displayName;
    private ItemGroup menuBar = new DefaultItemGroup("menubar");
    private Map<String, ItemGroup> popups = new LinkedHashMap<String, ItemGroup>();
    private Map<String, ToolBarGroup> toolBars = new LinkedHashMap<String, ToolBarGroup>();
    private boolean useLargeIcons;

    /** Creates an empty registry, as reading one needs. */
    public DefaultGUIRegistry() {
    }

    /**
     * Creates an empty registry.
     *
     * @param id the ID
     * @param displayName the name shown to the user
     */
    public DefaultGUIRegistry(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** {@inheritDoc} */
    public String getID() {
        return id;
    }

    /** {@inheritDoc} */
    public void setID(String id) {
        this.id = id;
    }

    /** {@inheritDoc} */
    public String getParentID() {
        return parentID;
    }

    /** {@inheritDoc} */
    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    /** {@inheritDoc} */
    public String getDisplayName() {
        return displayName;
    }

    /** {@inheritDoc} */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** {@inheritDoc} */
    public ItemGroup getMenuBar() {
        return menuBar;
    }

    /**
     * Sets the menu bar model.
     *
     * @param menuBar the menu bar
     */
    public void setMenuBar(ItemGroup menuBar) {
        this.menuBar = menuBar;
    }

    /** {@inheritDoc} */
    public String[] getPopupIDs() {
        return popups.keySet().toArray(new String[popups.size()]);
    }

    /** {@inheritDoc} */
    public ItemGroup getPopup(String popupID) {
        return popups.get(popupID);
    }

    /**
     * Adds a pop-up menu, or replaces the one of the same ID.
     *
     * @param popup the pop-up
     */
    public void addPopup(ItemGroup popup) {
        popups.put(popup.getID(), popup);
    }

    /** {@inheritDoc} */
    public String[] getToolBarIDs() {
        return toolBars.keySet().toArray(new String[toolBars.size()]);
    }

    /** {@inheritDoc} */
    public ToolBarGroup getToolBar(String toolBarID) {
        return toolBars.get(toolBarID);
    }

    /** {@inheritDoc} */
    public void addToolBar(ToolBarGroup toolBar) {
        toolBars.put(toolBar.getID(), toolBar);
    }

    /** {@inheritDoc} */
    public void removeToolBar(String toolBarID) {
        toolBars.remove(toolBarID);
    }

    /** {@inheritDoc} */
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    /** {@inheritDoc} */
    public void setUseLargeIcons(boolean useLargeIcons) {
        this.useLargeIcons = useLargeIcons;
    }

    /** {@inheritDoc} */
    @Override
    public DefaultGUIRegistry clone() {
        try {
            DefaultGUIRegistry copy = (DefaultGUIRegistry) super.clone();
            copy.menuBar = (ItemGroup) menuBar.clone();
            copy.popups = new LinkedHashMap<String, ItemGroup>();
            for (ItemGroup popup : popups.values()) {
                copy.addPopup((ItemGroup) popup.clone());
            }
            copy.toolBars = new LinkedHashMap<String, ToolBarGroup>();
            for (ToolBarGroup toolBar : toolBars.values()) {
                copy.addToolBar((ToolBarGroup) toolBar.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /**
     * Writes the registry.
     *
     * @param out the stream
     * @throws IOException if writing fails
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(parentID);
        out.writeObject(displayName);
        out.writeBoolean(useLargeIcons);
        out.writeObject(menuBar);
        out.writeObject(popups.values().toArray(new ItemGroup[popups.size()]));
        out.writeObject(toolBars.values().toArray(new ToolBarGroup[toolBars.size()]));
    }

    /**
     * Reads the registry.
     *
     * @param in the stream
     * @throws IOException if reading fails
     * @throws ClassNotFoundException if a class of the stream is unknown
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        id = (String) in.readObject();
        parentID = (String) in.readObject();
        displayName = (String) in.readObject();
        useLargeIcons = in.readBoolean();
        menuBar = (ItemGroup) in.readObject();
        popups.clear();
        for (ItemGroup popup : (ItemGroup[]) in.readObject()) {
            addPopup(popup);
        }
        toolBars.clear();
        for (ToolBarGroup toolBar : (ToolBarGroup[]) in.readObject()) {
            addToolBar(toolBar);
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}

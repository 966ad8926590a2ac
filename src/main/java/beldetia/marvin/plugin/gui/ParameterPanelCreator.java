/*
 * Builds a parameter panel from an XML description by reading tags one at a time through the
 * inherited XmlImport reader. It assembles a hierarchy of tabs, groups, items and choices from
 * those tags. An opening tag creates the object for its level, and the matching closing tag moves
 * it into the list owned by the enclosing level, which then clears its working list for the next
 * sibling. Each item's current value is looked up in the supplied Properties by its Key attribute
 * and falls back to the XML Value attribute. Items and groups that lie outside any Tab element are
 * collected into an untitled common tab, which the panel receives alongside the explicit tabs.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Parser that turns one XML stream into a ParameterPanel, keeping all parse state in local
 * variables of the private createPanel.
 */
public class ParameterPanelCreator extends XmlImport {
    /**
     * Fallback tooltip given to Precision elements that carry no Tooltip attribute.
     */
    private static String PRECISION_ITEM_TOOLTIP_TEXT = "setting the number of decimal places with which the result value is given";

    public ParameterPanelCreator() {
        super();
    }

    /**
     * Prepares the reader on xmlStream, parses it and then closes the stream; any IOException,
     * including the ones createPanel raises for malformed elements, is rethrown wrapped in a
     * PluginException.
     */
    public ParameterPanelHandler createPanel(String name, Component comp, PositionedInputStream xmlStream, Properties props) throws PluginException {

        ParameterPanel gen=null;
        try {
            // initImport has to run before the parse, because createPanel reads the stream only
            // through readNextTag and the tag accessors.
            initImport(xmlStream);
            gen=createPanel(name, comp, props);
            xmlStream.close();
        } catch (IOException e) {
            throw new PluginException(e);
        }
        return gen;
    }

    /**
     * Makes a single pass over the tags, keeping at most one open tab, group, item and selection
     * item in locals; the lists below hold finished children that are waiting for their parent to
     * close.
     */
    private ParameterPanel createPanel(String name, Component comp, Properties props) throws IOException {

        // Each list holds the completed children of the level that is currently open and is
        // cleared when that parent closes, so it never mixes children of two finished parents.
        ArrayList tabList=new ArrayList();
        ArrayList groupList=new ArrayList();
        ArrayList itemList=new ArrayList();
        ArrayList choiceList=new ArrayList();

        ParameterTab commonTab=null;
        ParameterTab tab=null;
        ParameterGroup gr=null;
        ParameterItem item=null;
        SingleSelectionItem selectionItem=null;
        MultipleSelectionItem multiSelectionItem=null;
        RadioButtonGroupItem radioButtonGroupItem=null;

        //To save the default choice of radioButtonGroup
        Choice choiceDefval=null;

        String tagName=null;
        String tmp=null;
        // readNextTag returns the next tag name, or null at the end of the stream, which ends the
        // loop and leads to the common-tab handling below.
        while((tagName=readNextTag(null))!=null) {
            if(tagName.equals("Tab")) {
                // This test is true for an opening tag and for a self-closing tag, and the
                // isTagClosing test that follows is also true for a self-closing tag. A
                // self-closing element is therefore created and attached in the same loop pass,
                // while a paired element is created at its opening tag and attached at its closing
                // tag.
                if(!isTagClosing() || isTagSingle()) {
                    String label=getTagProperty("Title");
                    String toolTip=getTagProperty("Tooltip");
                    tab=new ParameterTab(label, toolTip);
                }
                if(isTagClosing()) {
                    // Items placed directly in a tab, outside any Group, are wrapped in a group
                    // with null title and tooltip, which is appended after the tab's explicit
                    // groups.
                    if(!itemList.isEmpty()) {
                        gr=new ParameterGroup(null, null);
                        gr.setItems(new ParameterItem[itemList.size()]);
                        itemList.toArray(gr.getItems());
                        itemList.clear();
                        groupList.add(gr);
                    }
                    // The tab takes every group gathered since the previous tab closed; clearing
                    // groupList afterwards keeps them out of the next tab and out of the common
                    // tab.
                    tab.setGroups(new ParameterGroup[groupList.size()]);
                    groupList.toArray(tab.getGroups());
                    groupList.clear();
                    tabList.add(tab);
                    tab=null;
                }
            } else if(tagName.equals("Group")) {
                if(!isTagClosing() || isTagSingle()) {

                	// Explicit groups get an empty title when Title is missing, while the wrapper
                	// groups built for loose items keep a null title.
                	String label=getTagProperty("Title");
                	
                	//a group without title gets an empty one
                	if(label == null) {
                		label = ""; //set empty title                		                		
                	}
                                        
                    String toolTip=getTagProperty("Tooltip");
                    gr=new ParameterGroup(label, toolTip);
                }
                if(isTagClosing()) {
                    // The group takes every item added since the last group or tab closed, so a
                    // loose item that comes before a Group element inside the same tab also lands
                    // in that group.
                    gr.setItems(new ParameterItem[itemList.size()]);
                    itemList.toArray(gr.getItems());
                    itemList.clear();
                    groupList.add(gr);
                    gr=null;
                }
            } else if(tagName.equals("Text")) {
                if(!isTagClosing() || isTagSingle()) {
                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Label");
                    String defVal=getTagProperty("Value");
                    String toolTip=getTagProperty("Tooltip");
                    // A non-empty value stored in props under key takes precedence over the XML
                    // Value attribute.
                    String val=getValue(key, props, defVal);
                    item=new TextItem(key, txt, toolTip, val, defVal);
                    setIndentation(item);
                }
                if(isTagClosing()) {
                    // item is reset only when the element closes, which lets nested Item
                    // dependency tags reach it while it is open.
                    itemList.add(item);
                    item=null;
                }
            } else if(tagName.equals("Boolean")) {
                if(!isTagClosing() || isTagSingle()) {
                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Label");
                    String defVal=getTagProperty("Value");
                    String toolTip=getTagProperty("Tooltip");
                    String val=getValue(key, props, defVal);
                    // Only the text "true", in any letter case, counts as checked; any other
                    // value, including null, leaves the box unchecked.
                    boolean selected="true".equalsIgnoreCase(val);
                    boolean defaultSelected="true".equalsIgnoreCase(defVal);
                    
                    item=new BooleanItem(key, txt, toolTip, selected, defaultSelected);
                    
                    setIndentation(item);
                    // For the key "mspace", whether the item is enabled is decided by
                    // Environment.isMSpaceEnabled().
                    if (key.equals("mspace"))
                    	item.setEnabled(Environment.isMSpaceEnabled());
                }
                if(isTagClosing()) {
                    itemList.add(item);
                    item=null;
                }
            } else if(tagName.equals("Label")) {
                if(!isTagClosing() || isTagSingle()) {
                    // A Label element needs no Key, because it only shows text and stores no
                    // value.
                    String txt=getTagProperty("Text");
                    if(txt==null) {
                        throw new IOException("Text attribute is mandatory for element: "+tagName);
                    }
                    String toolTip=getTagProperty("Tooltip");
                    item=new LabelItem(txt, toolTip);
                    setIndentation(item);
                }
                if(isTagClosing()) {
                    itemList.add(item);
                    item=null;
                }
            } else if(tagName.equals("Separator")) {
                if(!isTagClosing() || isTagSingle()) {
                    item=new SeparatorItem();
                    setIndentation(item);
                }
                if(isTagClosing()) {
                    itemList.add(item);
                    item=null;
                }
            } else if(tagName.equals("Number")) {
                if(!isTagClosing() || isTagSingle()) {
                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Label");
                    // The item is REAL unless the Type attribute is "int" or "integer" in any
                    // letter case.
                    int typ=NumberItem.REAL;
                    if("int".equalsIgnoreCase(getTagProperty("Type"))||"integer".equalsIgnoreCase(getTagProperty("Type"))) {
                        typ=NumberItem.INTEGER;
                    }
                    // The Range text is passed to NumberItem as it is, without parsing; the shared
                    // tmp variable is reused later by Item elements.
                    tmp=getTagProperty("Range");
                    String defVal=getTagProperty("Value");
                    String toolTip=getTagProperty("Tooltip");
                    String val=getValue(key, props, defVal);
                    item=new NumberItem(key, typ, txt, toolTip, val, tmp, defVal);
                    setIndentation(item);
                }
                if(isTagClosing()) {
                    itemList.add(item);
                    item=null;
                }
            }
            else if(tagName.equals("Precision")) {
                if(!isTagClosing() || isTagSingle()) {
                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Label");
                    String defVal=getTagProperty("Value");
                    String toolTip=getTagProperty("Tooltip");
                    String val=getValue(key, props, defVal);
                    // An explicit Tooltip attribute wins, and otherwise the fixed precision
                    // tooltip is used.
                    item=new PrecisionItem(key, txt, toolTip != null ? toolTip : PRECISION_ITEM_TOOLTIP_TEXT, val, defVal);
                    setIndentation(item);
                }
                if(isTagClosing()) {
                    itemList.add(item);
                    item=null;
                }
            }
            else if(tagName.equals("ColorPalette")) {
                if(!isTagClosing() || isTagSingle()) {
                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Label");
                    String defVal=getTagProperty("Value");
                    String val=getValue(key, props, defVal);
                    item=new ColorPaletteItem(key, txt, val, defVal);
                    setIndentation(item);
                    // For the key "mspacePalette", whether the item is enabled is decided by
                    // Environment.isMSpaceEnabled(), as with the mspace Boolean.
                    if (key.equals("mspacePalette"))
                        	item.setEnabled(Environment.isMSpaceEnabled());
                }
                if(isTagClosing()) {
                    itemList.add(item);
                    item=null;
                }
            } else if(tagName.equals("SingleSelection")) {
                // A self-closing SingleSelection has no Choice children, so it is accepted only
                // when ChoiceListReaderJavaMethod names a reader for its list; it is added to
                // itemList at once.
                if(isTagSingle()) {
                    if(getTagProperty("ChoiceListReaderJavaMethod")==null) {
                        throw new IOException("Selection element should have Item subnodes: "+tagName);
                    }

                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Label");
                    String toolTip=getTagProperty("Tooltip");
                    String readerName = getTagProperty("ChoiceListReaderJavaMethod");

                    // item also points at the selection, so Item dependency tags nested inside it
                    // are attached to it.
                    item=selectionItem=new SingleSelectionItem(key, txt, toolTip, readerName);
                    setIndentation(item);
                    itemList.add(selectionItem);
                    selectionItem=null;
                } else {
                    if(!isTagClosing()) {

                        String key=getTagProperty("Key");
                        if(key==null) {
                            throw new IOException("Key attribute is mandatory for element: "+tagName);
                        }
                        String txt=getTagProperty("Label");
                        String toolTip=getTagProperty("Tooltip");
                        String readerName = getTagProperty("ChoiceListReaderJavaMethod");
                        
                        // The reader-based constructor is chosen only when the attribute is
                        // present; otherwise the choices come from the nested Choice elements.
                        if(readerName != null) {
                        	item=selectionItem=new SingleSelectionItem(key, txt, toolTip, readerName);
                        }
                        else {
                        	item=selectionItem=new SingleSelectionItem(key, txt, toolTip);
                        }

                        setIndentation(item);
                    } else {
                        // Collected Choice elements are applied only when the item has no choices
                        // yet; if choices were already set, choiceList is left uncleared.
                        if (selectionItem.getChoices() == null) {
                            selectionItem.setChoices((Choice[])choiceList.toArray(new Choice[choiceList.size()]));
                            choiceList.clear();
                        }
                        itemList.add(selectionItem);
                        selectionItem=null;
                    }
                }
            } else if(tagName.equals("MultipleSelection")) {
                if(isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: "+tagName);
                } else {
                    if(!isTagClosing()) {
                        String key=getTagProperty("Key");
                        if(key==null) {
                            throw new IOException("Key attribute is mandatory for element: "+tagName);
                        }
                        String txt=getTagProperty("Label");
                        String toolTip=getTagProperty("Tooltip");
                        item=multiSelectionItem=new MultipleSelectionItem(key, txt, toolTip);
                        setIndentation(item);
                        // Verification is switched off only by Verify="false"; a missing attribute
                        // or any other value keeps the item's default.
                        if("false".equalsIgnoreCase(getTagProperty("Verify"))) {
                            multiSelectionItem.setVerifySelection(false);
                        }
                    } else {
                        Choice[] choices=new Choice[choiceList.size()];
                        choiceList.toArray(choices);
                        multiSelectionItem.setChoices(choices);
                        choiceList.clear();
                        itemList.add(multiSelectionItem);
                        multiSelectionItem=null;
                    }
                }
            } else if(tagName.equals("RadioButtonGroup")) {
                if(isTagSingle()) {
                    throw new IOException("Selection element should have Item subnodes: "+tagName);
                } else {
                    if(!isTagClosing()) {
                        String key=getTagProperty("Key");
                        if(key==null) {
                            throw new IOException("Key attribute is mandatory for element: "+tagName);
                        }
                        // RadioButtonGroup reads its caption from Title, whereas the other items
                        // read theirs from Label.
                        String txt=getTagProperty("Title");
                        item=radioButtonGroupItem=new RadioButtonGroupItem(key, txt);
                        setIndentation(item);
                    } else {
                        Choice[] choices=new Choice[choiceList.size()];
                        choiceList.toArray(choices);

                        //If no is selected then the default is selected
                        Choice sChoice = null;
                        // The loop looks for the first choice that getSelected marked from props
                        // or from the XML default. If none is marked, the Choice remembered in
                        // choiceDefval is selected. That Choice is the last one parsed with
                        // Selected="true" anywhere earlier in the document.
                        for(int i=0;i<choices.length;i++){
                            if(choices[i].isSelected()) {
                                sChoice=choices[i]; break;
                            }
                        }
                        if(sChoice==null && choiceDefval!=null) { choiceDefval.setSelected(true); }

                        radioButtonGroupItem.setChoices(choices);
                        choiceList.clear();
                        itemList.add(radioButtonGroupItem);
                        radioButtonGroupItem=null;
                    }
                }
            } else if(tagName.equals("Choice")) {
                // A Choice must be self-closing and must have both Value and Text.
                if(isTagSingle()) {
                    String tmpVal=getTagProperty("Value");
                    if(tmpVal==null) {
                        throw new IOException("Value attribute is mandatory for element: "+tagName);
                    }
                    String txt=getTagProperty("Text");
                    if(txt==null) {
                        throw new IOException("Text attribute is mandatory for element: "+tagName);
                    }
                    String toolTip=getTagProperty("Tooltip");
                    String key=null;
                    // The key is taken from the open single selection first, then the multiple
                    // selection, then the radio group, so the stored Properties value of that
                    // parent decides the selection.
                    if(selectionItem != null) { key=selectionItem.key; }
                    else if(multiSelectionItem != null) { key=multiSelectionItem.key; }
                    else { key=radioButtonGroupItem.key; }
                    boolean def="true".equalsIgnoreCase(getTagProperty("Selected"));
                    // The Value is passed as the fallback only when Selected="true", so without a
                    // stored value exactly the choices marked in the XML come out selected. For
                    // example, if props holds "a,c" for the key, the choice with value "c" is
                    // selected whatever its Selected attribute says.
                    boolean selected=getSelected(key, tmpVal, props, (def ? tmpVal : null));

                    Choice choiceTemp=new Choice(tmpVal, txt, toolTip, selected, def);
                    choiceList.add(choiceTemp);
                    // The most recent XML-default choice is remembered for the radio-group
                    // fallback when that group closes.
                    if(def){choiceDefval=choiceTemp;}
                }
                else {
                    throw new IOException("Item element should not have subnodes: "+tagName);
                }
            } else if(tagName.equals("Dependencies")) {
                //its Item subnodes are handled one by one
            } else if(tagName.equals("Item")) {
                if(isTagSingle()) {
                    String key=getTagProperty("Key");
                    if(key==null) {
                        throw new IOException("Key attribute is mandatory for element: "+tagName);
                    }
                    tmp=getTagProperty("Range");
                    if(tmp==null) {
                        throw new IOException("Range attribute is mandatory for element: "+tagName);
                    }
                    // item is non-null only between an item's opening tag and its closing tag, so
                    // an Item outside an open element is rejected.
                    if(item==null) {
                        throw new IOException("Dependency items should be subnodes of item elements: "+tagName);
                    }
                    item.setDependency(key, tmp);
                } else {
                    throw new IOException("Item element should not have subnodes: "+tagName);
                }
            }
        }
        // items and groups outside of any tab form the common tab
        if(!itemList.isEmpty()) {
            gr=new ParameterGroup(null, null);
            gr.setItems(new ParameterItem[itemList.size()]);
            itemList.toArray(gr.getItems());
            groupList.add(gr);
        }
        // commonTab stays null when nothing lies outside the Tab elements, and tabs stays null
        // when the document has no Tab element; the panel receives both, even when both are null.
        if(!groupList.isEmpty()) {
            commonTab=new ParameterTab(null, null);
            commonTab.setGroups(new ParameterGroup[groupList.size()]);
            groupList.toArray(commonTab.getGroups());
        }
        ParameterTab[] tabs = null;
        if(!tabList.isEmpty()) {
            tabs=new ParameterTab[tabList.size()];
            tabList.toArray(tabs);
        }
        return new ParameterPanel(commonTab,tabs);
    }

    /**
     * Reads the Indent attribute of the current tag; a value that is not an integer raises
     * NumberFormatException, which is not converted into an IOException.
     */
    private void setIndentation(ParameterItem item) {
        String tmpStr=getTagProperty("Indent");
        if(tmpStr!=null) {
            item.setIndentation(Integer.valueOf(tmpStr));
        }
    }

    /**
     * With props == null the result is def; otherwise it is the stored property, unless that is
     * null or empty. For example, a property "" with def "5" yields "5".
     */
    private static String getValue(String key, Properties props, String def) {
        String val=def;
        if(props!=null) {
            val=props.getProperty(key);
            if(val==null||val.length()==0) {
                val=def;
            }
        }
        return val;
    }

    /**
     * Returns true when the stored or default value equals val exactly, or when it contains val as
     * one element of a comma-separated list.
     */
    private static boolean getSelected(String key, String val, Properties props, String def) {
        String tmp=getValue(key, props, def);
        if(tmp==null) {
            return false;
        }
        if(tmp.equals(val)) {
            return true;
        } else {
            char DELIMITER=',';
            // Adding a comma on both sides prevents partial matches: for val "1" and stored
            // "10,11", the text ",10,11," does not contain ",1,", so the result is false.
            tmp=DELIMITER+tmp+DELIMITER;
            return (tmp.indexOf(DELIMITER+val+DELIMITER)!=-1);
        }
    }
}

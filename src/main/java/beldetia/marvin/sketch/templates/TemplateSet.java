package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

/**
 * A named set of templates read from a location (a file or URL), or a folder of such sets.
 * The templates of a file are read when they are first asked for.
 */
public class TemplateSet {
    /**
     * Never changes, while location starts equal to it and can be moved with setLocation.
     */
    private final String identifier;
    private String name;
    private String location;
    private boolean editable = false;
    private boolean containsTemplates = true;
    /**
     * Null until the templates are first asked for or set.
     */
    private ArrayList<Template> templates = null;
    private ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();

    /**
     * Creates an empty set.
     * @param identifier the identifier of the set, its location in the set list
     */
    public TemplateSet(String identifier) {
        this.identifier = identifier;
        this.location = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Tells whether the set holds templates itself, rather than other sets.
     * @return true for a set of templates, false for a folder of sets
     */
    public boolean containsTemplates() {
        return containsTemplates;
    }

    public void setContainsTemplates(boolean containsTemplates) {
        this.containsTemplates = containsTemplates;
    }

    /**
     * Gets the templates, reading them from the location the first time.
     * @return the templates; empty for a folder of sets
     */
    public ArrayList<Template> getTemplates() {
        // Read only once; later calls return the same list until setTemplates replaces it.
        if (templates == null) {
            // A folder of sets, or a set without a location, gets an empty list and never reads.
            templates = containsTemplates && location != null
                    ? TemplateSetLocation.importTemplates(location, Integer.MAX_VALUE)
                    : new ArrayList<Template>();
        }
        return templates;
    }

    public void setTemplates(ArrayList<Template> templates) {
        this.templates = templates;
    }

    /**
     * Gets the sets of a folder.
     * @return the child sets
     */
    public ArrayList<TemplateSet> getTemplateSets() {
        // Returns the list itself, so changes to it change this set.
        return templateSets;
    }

    public void setTemplateSets(ArrayList<TemplateSet> templateSets) {
        this.templateSets = templateSets;
    }

    public String toString() {
        // Shown in the set list of the template window; null until setName is called.
        return name;
    }
}

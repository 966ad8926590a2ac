package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateIOException;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The model of the template window: the template sets (read from their locations) and the
 * user's own editable set, which templates can be added to and removed from.
 */
public class TemplatePresentationModel {

    /**
     * Sets are listed in the order they were added.
     */
    private final List<TemplateSetLocation> locations = new ArrayList<TemplateSetLocation>();
    private TemplateSetLocation myTemplates;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * Adds a template set.
     * @param loc the location of the set
     */
    public void addLocation(TemplateSetLocation loc) {
        // A location already listed, compared as exact text, is ignored and fires no change.
        for (TemplateSetLocation l : locations) {
            if (l.getLocation().equals(loc.getLocation())) {
                return;
            }
        }
        locations.add(loc);
        fireChange();
    }

    /**
     * Sets the user's own, editable template set; it is listed last.
     * @param loc the location of the set
     */
    public void setMyTemplates(TemplateSetLocation loc) {
        // Kept outside locations, so it is always listed last and never counted as a duplicate.
        myTemplates = loc;
        fireChange();
    }

    /**
     * Gets the template sets that can be read, the user's own last.
     * @return the sets
     */
    public List<TemplateSet> getTemplateSets() {
        List<TemplateSet> sets = new ArrayList<TemplateSet>();
        // A copy, so appending the user's set leaves locations unchanged.
        List<TemplateSetLocation> all = new ArrayList<TemplateSetLocation>(locations);
        if (myTemplates != null) {
            all.add(myTemplates);
        }
        for (TemplateSetLocation l : all) {
            // TemplateIOException is unchecked; a set that cannot be read is only left out of the
            // list.
            try {
                sets.add(l.getTemplateSet());
            } catch (TemplateIOException e) {
                // a set that cannot be read is not listed
            }
        }
        return sets;
    }

    /**
     * Gets the templates of a set and of the sets in it.
     * @param set the set
     * @return the templates
     */
    public List<Template> getTemplates(TemplateSet set) {
        // A copy, so callers may change it. Nested sets are walked depth first, with a set's own
        // templates before its children's.
        List<Template> list = new ArrayList<Template>(set.getTemplates());
        for (TemplateSet s : set.getTemplateSets()) {
            list.addAll(getTemplates(s));
        }
        return list;
    }

    /**
     * Gets the user's own templates.
     * @return the templates, empty if there is no own set
     */
    public List<Template> getMyTemplates() {
        // Unlike getTemplateSets, this does not catch a TemplateIOException from the user's set.
        return myTemplates != null ? getTemplates(myTemplates.getTemplateSet()) : new ArrayList<Template>();
    }

    /**
     * Adds a copy of a molecule to the user's own templates, which are saved.
     * @param mol the molecule
     * @throws IOException if the templates cannot be saved
     */
    public void addToMyTemplates(Molecule mol) throws IOException {
        if (myTemplates == null) {
            return;
        }
        // Only the direct templates of the user's set are copied; nested sets are not included.
        ArrayList<Template> list = new ArrayList<Template>(myTemplates.getTemplateSet().getTemplates());
        // Stores a clone, so later edits of the drawn molecule do not change the template.
        list.add(Template.createTemplate(mol.cloneMolecule()));
        myTemplates.setTemplates(list);
        // Saved before listeners are told; if save throws, no change event is fired.
        myTemplates.save();
        fireChange();
    }

    /**
     * Removes a template from the user's own templates, which are saved.
     * @param t the template
     * @throws IOException if the templates cannot be saved
     */
    public void removeMyTemplate(Template t) throws IOException {
        if (myTemplates == null) {
            return;
        }
        ArrayList<Template> list = new ArrayList<Template>(myTemplates.getTemplateSet().getTemplates());
        // Template does not override equals, so only this very object is removed; an absent
        // template leaves the list unchanged, but it is still saved.
        list.remove(t);
        myTemplates.setTemplates(list);
        myTemplates.save();
        fireChange();
    }

    /**
     * Adds a listener told when the sets or the user's templates change.
     * @param l the listener
     */
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    private void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        // Iterates over a copy, so a listener may add listeners while being notified.
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
            l.stateChanged(e);
        }
    }
}

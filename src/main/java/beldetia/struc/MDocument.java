package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document: a main molecule and graphical objects, with page settings.
 */
public class MDocument implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final List<MObject> objects = new ArrayList<MObject>();
    private MoleculeGraph mainGraph;
    private PageSettings pageSettings;
    private final MPropertyContainer properties = new MPropertyContainer();

    /**
     * Creates an empty document.
     */
    public MDocument() {
    }

    /**
     * Creates a document with a main molecule.
     * @param g the main molecule graph
     */
    public MDocument(MoleculeGraph g) {
        setMainMoleculeGraph(g);
    }

    /**
     * Gets the main molecule graph.
     * @return the graph or null
     */
    public MoleculeGraph getMainMoleculeGraph() {
        return mainGraph;
    }

    /**
     * Sets the main molecule graph; the graph gets this document.
     * @param g the graph
     */
    public void setMainMoleculeGraph(MoleculeGraph g) {
        mainGraph = g;
        if (g != null) {
            g.setDocument(this);
        }
    }

    /**
     * Gets a clone of the main molecule graph.
     * @return the clone, or null if there is none
     */
    public MoleculeGraph cloneMainMoleculeGraph() {
        return mainGraph != null ? (MoleculeGraph) mainGraph.clone() : null;
    }

    /**
     * Gets a clone of the main molecule.
     * @return the clone, or null if the main graph is not a molecule
     */
    public Molecule cloneMainMolecule() {
        return mainGraph instanceof Molecule ? ((Molecule) mainGraph).cloneMolecule() : null;
    }

    /**
     * Gets the number of graphical objects.
     * @return the count
     */
    public int getObjectCount() {
        return objects.size();
    }

    /**
     * Gets a graphical object.
     * @param i the index
     * @return the object
     */
    public MObject getObject(int i) {
        return objects.get(i);
    }

    /**
     * Adds a graphical object.
     * @param o the object
     */
    public void addObject(MObject o) {
        objects.add(o);
    }

    /**
     * Removes a graphical object.
     * @param o the object
     */
    public void removeObject(MObject o) {
        objects.remove(o);
    }

    /**
     * Points the atom references of the graphical objects at another atom.
     * @param oldAtom the atom referred to now
     * @param newAtom the new atom
     */
    public void replaceAtomInGraphicsObjects(MolAtom oldAtom, MolAtom newAtom) {
        for (MObject o : objects) {
            o.replaceAtom(oldAtom, newAtom);
        }
    }

    /**
     * Gets the page settings.
     * @return the settings or null
     */
    public PageSettings getPageSettings() {
        return pageSettings;
    }

    /**
     * Sets the page settings.
     * @param ps the settings
     */
    public void setPageSettings(PageSettings ps) {
        pageSettings = ps;
    }

    /**
     * Gets the document properties.
     * @return the container
     */
    public MPropertyContainer properties() {
        return properties;
    }

    /**
     * Wraps the main molecule in a property.
     * @return the property
     */
    public MProp getMProp() {
        return new MMoleculeProp(mainGraph instanceof Molecule ? (Molecule) mainGraph : null);
    }

    /**
     * Creates a copy with a cloned main molecule and cloned objects whose atom
     * references point at the cloned atoms.
     * @return the copy
     */
    public MDocument cloneDocument() {
        MDocument d = new MDocument();
        d.setMainMoleculeGraph(cloneMainMoleculeGraph());
        d.pageSettings = pageSettings;
        d.properties.addAll(properties);
        for (MObject o : objects) {
            d.objects.add((MObject) o.clone());
        }
        for (MObject o : d.objects) {
            o.finishCloning(this, d);
        }
        return d;
    }

    /**
     * Creates a copy, see {@link #cloneDocument()}.
     * @return the copy
     */
    public Object clone() {
        return cloneDocument();
    }
}

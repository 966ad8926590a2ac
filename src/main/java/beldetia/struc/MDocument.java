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
    private PageSettings pageSettings = new PageSettings();
    private final MPropertyContainer properties = new MPropertyContainer();
    private final java.util.Map<Integer, Integer> atomSetRGB = new java.util.TreeMap<Integer, Integer>();
    private final java.util.Map<Integer, Integer> bondSetRGB = new java.util.TreeMap<Integer, Integer>();
    private final java.util.TreeMap<Integer, beldetia.struc.graphics.MFont> atomSetFont = new java.util.TreeMap<Integer, beldetia.struc.graphics.MFont>();
    private final java.util.Map<Integer, Integer> extraLabelSetRGB = new java.util.TreeMap<Integer, Integer>();
    private final java.util.Map<Integer, Integer> atomSetColorMode = new java.util.TreeMap<Integer, Integer>();
    private final java.util.Map<Integer, Integer> bondSetColorMode = new java.util.TreeMap<Integer, Integer>();
    /**
     * Transient fields are not serialized, so after deserialization the drag state, selection
     * owner and view transform are null.
     */
    private transient MObject draggedObject;
    private transient MObject objectContainingSelection;
    private transient CTransform3D viewTransform;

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
     * Creates a document of several molecules: the first is the main molecule, and together they
     * are the frames of a molecule movie.
     * @param mols the molecules
     */
    public MDocument(Molecule[] mols) {
        // An empty array throws here. The movie gets the whole array, so the main molecule is also
        // its first frame.
        setMainMoleculeGraph(mols[0]);
        // A single molecule gets no movie object.
        if (mols.length > 1) {
            addObject(new beldetia.struc.graphics.MMoleculeMovie(mols));
        }
    }

    /** @return the molecule movie of the document, or null */
    public beldetia.struc.graphics.MMoleculeMovie getMoleculeMovie() {
        for (MObject o : objects) {
            if (o instanceof beldetia.struc.graphics.MMoleculeMovie) {
                return (beldetia.struc.graphics.MMoleculeMovie) o;
            }
        }
        return null;
    }

    /** @return the frames of the molecule movie, or else the primary molecule (none if empty) */
    public Molecule[] getPrimaryMolecules() {
        beldetia.struc.graphics.MMoleculeMovie movie = getMoleculeMovie();
        if (movie != null) {
            Molecule[] m = new Molecule[movie.getMoleculeCount()];
            for (int i = 0; i < m.length; ++i) {
                m[i] = movie.getMolecule(i);
            }
            return m;
        }
        Molecule m = getPrimaryMolecule();
        // An empty document gives an empty array, never null.
        return m != null ? new Molecule[] {m} : new Molecule[0];
    }

    /**
     * @return every molecule of the document: the main molecule first, then the frames of its
     *         molecule movie that are other molecules (none if the document is empty)
     */
    public Molecule[] getAllMolecules() {
        List<Molecule> all = new ArrayList<Molecule>();
        Molecule main = getPrimaryMolecule();
        if (main != null) {
            all.add(main);
        }
        beldetia.struc.graphics.MMoleculeMovie movie = getMoleculeMovie();
        for (int i = 0; movie != null && i < movie.getMoleculeCount(); ++i) {
            // The frames are compared by identity, so the main molecule is not listed twice when
            // it is also a movie frame. For example, frames A, B, C with main A give A, B, C.
            if (movie.getMolecule(i) != main) {
                all.add(movie.getMolecule(i));
            }
        }
        return all.toArray(new Molecule[all.size()]);
    }

    /** @return the rotation the document was last viewed with, or null */
    public CTransform3D getViewTransform() {
        return viewTransform;
    }

    /** @param t the rotation the document is viewed with, or null */
    public void setViewTransform(CTransform3D t) {
        viewTransform = t;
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
        // A null graph only clears the field. A graph set earlier is not unlinked from this
        // document.
        if (g != null) {
            g.setDocument(this);
        }
    }

    /**
     * Gets the main molecule.
     * @return the main graph if it is a molecule, else null
     */
    public Molecule getPrimaryMolecule() {
        return mainGraph instanceof Molecule ? (Molecule) mainGraph : null;
    }

    /**
     * Checks whether the document has no atoms and no objects.
     * @return true if empty
     */
    public boolean isEmpty() {
        // A main graph with no atoms counts as empty, the same as having none.
        return (mainGraph == null || mainGraph.isEmpty()) && objects.isEmpty();
    }

    /**
     * Transforms the main molecule and the objects.
     * @param t the transformation
     */
    public void transform(CTransform3D t) {
        if (mainGraph != null) {
            mainGraph.transform(t);
        }
        for (MObject o : objects) {
            o.transform(t, 0, null);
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
        // Only the first equal object is removed; the call does nothing if the object is absent.
        objects.remove(o);
    }

    /**
     * Removes a graphical object.
     * @param i the index of the object
     */
    public void removeObject(int i) {
        objects.remove(i);
    }

    /**
     * Replaces a graphical object.
     * @param o the new object
     * @param i the index of the object replaced
     */
    public void setObject(MObject o, int i) {
        objects.set(i, o);
    }

    /**
     * Checks whether an object is one of the graphical objects of the document.
     * @param o the object
     * @return true if the document holds it
     */
    public boolean contains(MObject o) {
        return objects.contains(o);
    }

    /**
     * Gets the graphical objects.
     * @return a new list of the objects
     */
    public List<MObject> getAllObjects() {
        // The list is a copy, so adding to it or removing from it does not change the document.
        return new ArrayList<MObject>(objects);
    }

    /**
     * Checks whether the document is only its molecule, with no graphical objects.
     * @return true if it has no graphical objects
     */
    public boolean isSimpleMolecule() {
        return objects.isEmpty();
    }

    /**
     * Sets the object being dragged, or null when the drag ends.
     * @param o the object
     */
    public void setDraggedObject(MObject o) {
        draggedObject = o;
    }

    /**
     * Checks whether an object is highlighted: it is the object being dragged, or the dragged
     * object is one of its points.
     * @param o the object
     * @return true if highlighted
     */
    public boolean isHighlighted(MObject o) {
        // The dragged object counts as highlighted for itself and for any object it is a child of.
        return draggedObject != null && (o == draggedObject || draggedObject.isChildOf(o));
    }

    /**
     * Sets the object a part of which (such as the text of a text box) is selected.
     * @param o the object, or null if no part of an object is selected
     */
    public void setObjectContainingSelection(MObject o) {
        objectContainingSelection = o;
    }

    /**
     * Gets the input format of the main molecule.
     * @return the format, or null if not known
     */
    public String getInputFormat() {
        return mainGraph instanceof Molecule ? ((Molecule) mainGraph).getInputFormat() : null;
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
     * Gets the center of the main molecule and the objects.
     * @return the center
     */
    public DPoint3 calcCenter() {
        DPoint3 c = new DPoint3();
        int n = 0;
        // The molecule center is weighted by the atom count, so each atom counts as much as one
        // object point. For example, 3 atoms centered at (1,0,0) plus one point at (5,0,0) give (3
        // + 5) / 4 = 2. The atom count guard keeps an empty graph from contributing.
        if (mainGraph != null && mainGraph.getAtomCount() > 0) {
            DPoint3 m = mainGraph.calcCenter();
            c.x = m.x * mainGraph.getAtomCount();
            c.y = m.y * mainGraph.getAtomCount();
            c.z = m.z * mainGraph.getAtomCount();
            n = mainGraph.getAtomCount();
        }
        for (MObject o : objects) {
            for (int i = 0; i < o.getPointCount(); ++i) {
                DPoint3 p = o.getPoint(i).getLocation();
                c.x += p.x;
                c.y += p.y;
                c.z += p.z;
                ++n;
            }
        }
        // With no atoms and no points the result stays at the origin instead of dividing by zero.
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
        return c;
    }

    /**
     * Sets the color of an atom set.
     * @param set the set number
     * @param rgb the color
     */
    /**
     * Calculates the center of the document after a transformation.
     * @param t the transformation, or null
     * @return the center
     */
    public DPoint3 calcCenter(CTransform3D t) {
        DPoint3 c = calcCenter();
        if (t != null) {
            t.transform(c);
        }
        return c;
    }

    /**
     * Stores the color of an atom set, replacing any earlier color for that set number.
     */
    public void setAtomSetRGB(int set, int rgb) {
        atomSetRGB.put(set, rgb);
    }

    /**
     * Gets the color of an atom set.
     * @param set the set number
     * @return the color, or 0 if not set
     */
    public int getAtomSetRGB(int set) {
        Integer c = atomSetRGB.get(set);
        return c != null ? c : 0;
    }

    /**
     * Sets how an atom set is colored; mode 2 paints it in the background color, and clears its
     * own color.
     * @param set the set number
     * @param mode the color mode
     */
    public void setAtomSetColorMode(int set, int mode) {
        atomSetColorMode.put(set, mode);
        // After mode 2, getAtomSetRGB returns 0 and getAtomSetColor returns null until a color is
        // set again. Setting a color does not change the mode.
        if (mode == 2) {
            atomSetRGB.remove(set);
        }
    }

    /**
     * Sets the color of a bond set.
     * @param set the set number
     * @param rgb the color
     */
    public void setBondSetRGB(int set, int rgb) {
        bondSetRGB.put(set, rgb);
    }

    /**
     * Gets the color of a bond set.
     * @param set the set number
     * @return the color, or 0 if not set
     */
    public int getBondSetRGB(int set) {
        Integer c = bondSetRGB.get(set);
        return c != null ? c : 0;
    }

    /**
     * Sets how a bond set is colored; mode 2 paints it in the background color, and clears its
     * own color.
     * @param set the set number
     * @param mode the color mode
     */
    public void setBondSetColorMode(int set, int mode) {
        bondSetColorMode.put(set, mode);
        // After mode 2, getBondSetRGB returns 0 and getBondSetColor returns null until a color is
        // set again.
        if (mode == 2) {
            bondSetRGB.remove(set);
        }
    }

    /**
     * Sets the font of an atom set.
     * @param set the set number
     * @param font the font
     */
    public void setAtomSetFont(int set, beldetia.struc.graphics.MFont font) {
        atomSetFont.put(set, font);
    }

    /**
     * Gets the font of an atom set.
     * @param set the set number
     * @return the font, or null if not set
     */
    public beldetia.struc.graphics.MFont getAtomSetFont(int set) {
        return atomSetFont.get(set);
    }

    /**
     * Gets the number of atom sets: one more than the highest set with a color or a font.
     * @return the count, 0 if no set has either
     */
    public int getAtomSetSize() {
        // Starting at -1 makes the count 0 when neither map has entries. For example, colors for
        // sets 0 and 3 and a font for set 5 give 5 + 1 = 6.
        int max = -1;
        if (!atomSetRGB.isEmpty()) {
            // The field is declared as a Map, so it is cast to TreeMap to reach lastKey(); TreeMap
            // keeps keys sorted, so lastKey() is the highest set number.
            max = ((java.util.TreeMap<Integer, Integer>) atomSetRGB).lastKey();
        }
        if (!atomSetFont.isEmpty()) {
            max = Math.max(max, atomSetFont.lastKey());
        }
        return max + 1;
    }

    /**
     * Sets the color of the extra labels of an atom set.
     * @param set the set number
     * @param rgb the color
     */
    public void setExtraLabelSetRGBs(int set, int rgb) {
        extraLabelSetRGB.put(set, rgb);
    }

    /**
     * Gets the color of the extra labels of an atom set.
     * @param set the set number
     * @return the color, or 0 if not set
     */
    public int getExtraLabelSetRGBs(int set) {
        Integer c = extraLabelSetRGB.get(set);
        return c != null ? c : 0;
    }

    /**
     * Reads a document.
     * @param s the document text (MRV or any format the importer recognizes)
     * @return the document
     * @throws beldetia.formats.MolFormatException if the text cannot be read
     */
    public static MDocument parseMRV(String s) throws beldetia.formats.MolFormatException {
        // The text is passed to the importer as UTF-8 bytes. A null string throws before import.
        return beldetia.formats.MolImporter.importDoc(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Writes the main molecule in a format.
     * @param fmt the format with options
     * @return the text
     * @throws beldetia.marvin.io.MolExportException if there is no main molecule or it cannot be written
     */
    public String exportToFormat(String fmt) throws beldetia.marvin.io.MolExportException {
        // instanceof is also false for a null graph, so a document without a main molecule throws
        // instead of returning null.
        if (!(mainGraph instanceof Molecule)) {
            throw new beldetia.marvin.io.MolExportException("document has no molecule");
        }
        return ((Molecule) mainGraph).exportToFormat(fmt);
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
        // The property wraps null when the main graph is missing or is not a Molecule.
        return new MMoleculeProp(mainGraph instanceof Molecule ? (Molecule) mainGraph : null);
    }

    /**
     * Creates a copy with a cloned main molecule and cloned objects whose atom
     * references point at the cloned atoms.
     * @return the copy
     */
    public MDocument cloneDocument() {
        // The copy gets no set colors, fonts or color modes and no view transform; only the graph,
        // page settings, properties and objects are carried over.
        MDocument d = new MDocument();
        d.setMainMoleculeGraph(cloneMainMoleculeGraph());
        // The copy shares the same PageSettings object, so changing one document's settings
        // changes the other's.
        d.pageSettings = pageSettings;
        d.properties.addAll(properties);
        for (MObject o : objects) {
            d.objects.add((MObject) o.clone());
        }
        // This runs as a second pass, after every object and the main graph have been cloned, so
        // each finishCloning call sees the copy with all its objects in place.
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
        // This does not call Object.clone, so no field is copied beyond what cloneDocument copies.
        return cloneDocument();
    }

    /**
     * Copies the atom set and extra label set colors of another document.
     * @param doc the other document, or null
     */
    public void cloneSets(MDocument doc) {
        if (doc != null) {
            // Only atom set and extra label colors are copied; bond colors, fonts and color modes
            // are not. Entries with the same set number are overwritten and other entries are
            // kept.
            atomSetRGB.putAll(doc.atomSetRGB);
            extraLabelSetRGB.putAll(doc.extraLabelSetRGB);
        }
    }

    /**
     * Gets the color of an atom set.
     * @param set the set number
     * @return the color, or null if none is set
     */
    public java.awt.Color getAtomSetColor(int set) {
        int rgb = getAtomSetRGB(set);
        // An RGB of 0 means "not set", so a color stored as 0 (fully transparent black) reads back
        // as null. The true argument keeps the alpha byte.
        return rgb != 0 ? new java.awt.Color(rgb, true) : null;
    }

    /**
     * Gets the color of a bond set.
     * @param set the set number
     * @return the color, or null if none is set
     */
    public java.awt.Color getBondSetColor(int set) {
        int rgb = getBondSetRGB(set);
        return rgb != 0 ? new java.awt.Color(rgb, true) : null;
    }
}

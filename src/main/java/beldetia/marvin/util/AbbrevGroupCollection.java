package beldetia.marvin.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of abbreviated groups (Ph, COOH, Boc, ...): each a name and the
 * structure it stands for. Read from text with one group a line, the name, then
 * white space, then the structure in any format the importer recognizes on one
 * line (SMILES, CXSMILES); blank lines and lines starting with <code>#</code>
 * are skipped. Structures are imported when first asked for.
 */
public class AbbrevGroupCollection {
    /**
     * The three lists run in parallel: index i of each belongs to one group. A null in mols means
     * that structure is not imported yet.
     */
    private final List<String> names = new ArrayList<String>();
    private final List<String> sources = new ArrayList<String>();
    private final List<Molecule> mols = new ArrayList<Molecule>();
    private int cleanDim = 0;
    private String cleanOpts = null;

    /**
     * Creates an empty collection.
     */
    public AbbrevGroupCollection() {
    }

    /**
     * Reads the groups of a text.
     * @param content the text, one group a line
     */
    public AbbrevGroupCollection(String content) {
        // Splits on both "\n" and "\r\n" line ends.
        for (String line : content.split("\r?\n")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            int k = 0;
            // The name runs up to the first white space. A line without white space gives a name
            // with an empty structure text.
            while (k < line.length() && !Character.isWhitespace(line.charAt(k))) {
                ++k;
            }
            names.add(line.substring(0, k));
            sources.add(line.substring(k).trim());
            mols.add(null);
        }
    }

    /**
     * Makes a collection of molecules, each named by its molecule name.
     * @param groups the molecules
     */
    public AbbrevGroupCollection(Molecule[] groups) {
        for (Molecule m : groups) {
            names.add(m.getName());
            // The molecule name is also kept as the group's text; it is never imported, since the
            // molecule is already set.
            sources.add(m.getName());
            mols.add(m);
        }
    }

    /**
     * Appends the groups of another collection.
     * @param other the collection
     */
    public void add(AbbrevGroupCollection other) {
        names.addAll(other.names);
        sources.addAll(other.sources);
        // The other collection's molecule objects are added, not copies, so both collections share
        // cached structures. getMolecule hands out clones of them.
        mols.addAll(other.mols);
    }

    /**
     * Sets the cleaning of the structures when they are imported.
     * @param dim 2 or 3 for a clean in that dimension, 0 for none
     * @param opts the clean options, or null
     */
    public void setClean(int dim, String opts) {
        // Only structures imported after this call are cleaned this way; cached ones keep their
        // coordinates.
        cleanDim = dim;
        cleanOpts = opts;
    }

    /**
     * Returns the number of groups.
     * @return the count
     */
    public int getSize() {
        return names.size();
    }

    /**
     * Returns the name of a group.
     * @param i the index
     * @return the name
     */
    public String getAbbrevName(int i) {
        return names.get(i);
    }

    /**
     * Returns the names of all groups.
     * @return the names in order
     */
    public String[] getAbbrevNames() {
        return names.toArray(new String[names.size()]);
    }

    /**
     * Returns the text a group was read from.
     * @param i the index
     * @return the structure text
     */
    public String getString(int i) {
        return sources.get(i);
    }

    /**
     * Returns the structure of a group, a new copy each call.
     * @param i the index
     * @return the molecule, named by the group
     * @throws MRecordParseException if the record can't be parsed
     * @throws MolFormatException if the structure text is in no known format
     * @throws IOException if reading fails
     */
    public Molecule getMolecule(int i) throws MRecordParseException, MolFormatException, IOException {
        Molecule m = mols.get(i);
        if (m == null) {
            m = MolImporter.importMol(sources.get(i));
            m.setName(names.get(i));
            // A structure already in the wanted dimension keeps the coordinates it was imported
            // with.
            if (cleanDim > 0 && m.getDim() != cleanDim) {
                m.clean(cleanDim, cleanOpts);
            }
            // Cached after the clean, so later calls skip both import and clean. A failing import
            // throws before this, so the next call tries again.
            mols.set(i, m);
        }
        // A clone each call, so callers may change the result without touching the cached
        // structure.
        return m.cloneMolecule();
    }

    /**
     * Returns the structure of the first group of a name.
     * @param name the group name
     * @return the molecule, or null if no group has that name
     * @throws MRecordParseException if the record can't be parsed
     * @throws MolFormatException if the structure text is in no known format
     * @throws IOException if reading fails
     */
    public Molecule getMolecule(String name) throws MRecordParseException, MolFormatException, IOException {
        // indexOf finds the first group when several share a name.
        int i = names.indexOf(name);
        return i >= 0 ? getMolecule(i) : null;
    }
}

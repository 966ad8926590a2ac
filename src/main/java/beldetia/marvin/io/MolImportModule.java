package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Base class of molecule readers: an import module reads one molecule
 * from the text of one record.
 */
public abstract class MolImportModule {

    /** The stream of the record read last through {@link #initMolImport(MRecord, String)}. */
    private MolInputStream recordStream = null;

    /**
     * Sets the import options.
     * @param options the options part of the format string, may be null
     */
    public void setOptions(String options) {
    }

    /**
     * Starts reading a stream.
     * @param in the input
     */
    public abstract void initMolImport(MolInputStream in)
            throws MolFormatException, IOException;

    /**
     * Starts reading the text of a record.
     * @param rec the record
     * @param path file name or URL of the input, may be null
     */
    public void initMolImport(MRecord rec, String path)
            throws MolFormatException, IOException {
        // The record must hold text; a skipped record has none.
        String s = rec.getString();
        String encoding = rec.getEncoding();
        // The same encoding turns the text into bytes and is given to the stream, so the module
        // reads the text back unchanged; null means UTF-8 for both.
        byte[] bytes = encoding != null ? s.getBytes(encoding) : s.getBytes("UTF-8");
        recordStream = new MolInputStream(new ByteArrayInputStream(bytes), rec.getFormat(),
                encoding != null ? encoding : "UTF-8", path);
        // Ends in the stream version, so a subclass only has to implement that one.
        initMolImport(recordStream);
    }

    /**
     * Gets the number of lines read from the current record, for error messages.
     * @return the line count, 0 before the first record
     */
    public int getLineCount() {
        // Counts the lines of the current record only, not of the whole input.
        return recordStream != null ? recordStream.getLineCount() : 0;
    }

    /**
     * Reads the next molecule.
     * @param mol the molecule to fill
     * @return false at the end of the input
     */
    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    /**
     * Creates an empty molecule of the kind this module reads into.
     * @return a new molecule
     */
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Tells if the module reads whole documents ({@link #readDocument}) instead of molecules.
     * @return false by default
     */
    public boolean isDocumentImporter() {
        return false;
    }

    /**
     * Reads the next document. By default the main molecule of the document is read.
     * @param doc the document to fill
     * @return the document, or null at the end of the input
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        // The document's main graph must be a Molecule.
        Molecule mol = (Molecule) doc.getMainMoleculeGraph();
        return readMol(mol) ? doc : null;
    }
}

package beldetia.marvin.io;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads molecules record by record: the record reader of the input's
 * format cuts out the next record, the import module of the format reads
 * the molecule from its text, and the record's data fields become the
 * molecule's properties.
 */
public class MRecordImporter {

    private final MolInputStream molInputStream;
    private final MRecordReader reader;
    private final String options;
    private final String baseFormat;
    private String format;
    private MolImportModule module;
    private String moleculeString = null;
    private int threadCount = 1;
    /**
     * Collects the data of every property-only record read so far; it is never cleared.
     */
    private final MPropertyContainer globalProperties = new MPropertyContainer();

    /**
     * @param in the input; its format tells the reader and the import module
     * @param options import options, may be null
     * @throws MolFormatException if the format cannot be read
     */
    public MRecordImporter(MolInputStream in, String options) throws IOException {
        this.molInputStream = in;
        this.options = options;
        this.reader = MFileFormatUtil.createRecordReader(in, options);
        String f = in.getFormat();
        int ix = f.indexOf(':');
        // The options after the first ':' are cut off, so "mol:b" gives the base format "mol".
        this.baseFormat = ix >= 0 ? f.substring(0, ix) : f;
        this.format = baseFormat;
        // The import module is made here, so an unreadable format fails in the constructor.
        createModule();
    }

    private void createModule() throws IOException {
        MRecordReader r = reader;
        // The innermost wrapped reader's stream tells the real format of the records, for example
        // inside a compressed input.
        while (r.getEncapsulatedReader() != null) {
            r = r.getEncapsulatedReader();
        }
        MFileFormat ff = MFileFormatUtil.getFormat(
                reader == r ? format : r.getMolInputStream().getFormat());
        module = ff != null ? ff.createImportModule() : null;
        if (module == null) {
            throw new MolFormatException("Cannot read the \"" + format + "\" format");
        }
        // The reader's own options take precedence over the options given to the constructor.
        module.setOptions(reader.getOptions() != null ? reader.getOptions() : options);
        // the module sees the input once before the records, e.g. to choose the molecule kind
        module.initMolImport(r.getMolInputStream());
    }

    /**
     * Reads query structures (SMARTS instead of SMILES) if the format has a query variant.
     * @param mode true for query mode
     */
    public void setQueryMode(boolean mode) {
        MFileFormat ff = MFileFormatUtil.getFormat(baseFormat);
        String f = baseFormat;
        // Each call starts again from the base format, so switching the mode back and forth never
        // stacks; without an associated format the base format stays. The import module made at
        // construction stays the same.
        if (ff != null && mode && ff.getAssociatedQueryFormat() != null) {
            f = ff.getAssociatedQueryFormat();
        } else if (ff != null && !mode && ff.getAssociatedNonQueryFormat() != null) {
            f = ff.getAssociatedNonQueryFormat();
        }
        format = f;
    }

    /** @return the format read */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the number of threads. Records are read one after the other in the
     * calling thread.
     * @param n number of threads
     */
    public void setThreadCount(int n) {
        threadCount = n;
    }

    /** @return the text of the record read last */
    public String getMoleculeString() {
        return moleculeString;
    }

    /** @return the properties given for the whole input */
    public MPropertyContainer getGlobalProperties() {
        return globalProperties;
    }

    /** @return the offset of the next record */
    public long getFilePointer() {
        return reader.getFilePointer();
    }

    /** @return the lines read */
    public int getLineCount() {
        return reader.getLineCount();
    }

    /** @return true if the input can be repositioned */
    public boolean isSeekable() {
        return reader.isSeekable();
    }

    /**
     * Goes to a record read before.
     * @param pos record offset
     * @param lineCount line count at the record
     * @param index record number
     */
    public void seek(long pos, int lineCount, int index) throws IOException {
        reader.seek(pos, lineCount, index);
    }

    /** @return the length of the input */
    public long length() throws IOException {
        return molInputStream.length();
    }

    /**
     * Reads the next record that holds a structure; the data of property-only records
     * goes to the global properties.
     */
    private MRecord nextRecord() throws MRecordParseException, IOException {
        MRecord rec;
        // Property-only records are consumed here; the loop ends at the end of the input or at the
        // first record with a structure.
        while ((rec = reader.nextRecord()) != null && reader.isPropertyRecord()) {
            if (rec.getPropertyContainer() != null) {
                globalProperties.addAll(rec.getPropertyContainer());
            }
        }
        return rec;
    }

    /**
     * Creates an empty molecule of the kind the import module reads.
     * @return the molecule
     */
    public Molecule createMolIfNeeded() {
        return module.createMol();
    }

    private Molecule parse(MRecord rec, Molecule mol) throws IOException {
        // Stored before parsing, so the failing text can still be read after an error.
        moleculeString = rec.getString();
        if (mol == null) {
            mol = module.createMol();
        }
        String recFormat = reader.getRecognizedFormat();
        // The recognised format is used only when it says more than the base format or "gzip";
        // otherwise the current format, possibly the query variant, applies.
        if (recFormat == null || recFormat.equals(baseFormat) || recFormat.equals("gzip")) {
            recFormat = format;
        }
        rec.setFormat(recFormat);
        rec.setEncoding(molInputStream.getEncoding());
        mol.setInputFormat(recFormat);
        // The module gets a new stream over this record's text for every record.
        module.initMolImport(rec, molInputStream.getPath());
        if (!module.readMol(mol)) {
            // The line count starts from 0, so a start count of 41 is reported as record 42.
            throw new MolFormatException("No molecule in record " + (rec.getStartLineCount() + 1));
        }
        MPropertyContainer pc = rec.getPropertyContainer();
        if (pc != null && pc.size() > 0) {
            // The record's fields are added after readMol has filled the molecule.
            mol.properties().addAll(pc);
        }
        mol.setStartPosition(rec.getStartPosition());
        mol.setEndPosition(rec.getEndPosition());
        return mol;
    }

    /**
     * Reads the next molecule.
     * @param mol the molecule to read into, or null for a new one
     * @return the molecule, or null at the end of the input
     */
    public Molecule readMol(Molecule mol) throws MRecordParseException, IOException {
        MRecord rec = nextRecord();
        return rec != null ? parse(rec, mol) : null;
    }

    /**
     * Reads the next document.
     * @return the document, or null at the end of the input
     */
    public MDocument readDoc() throws MRecordParseException, IOException {
        MRecord rec = nextRecord();
        if (rec == null) {
            return null;
        }
        // Document importers get the current format directly, the recognised format is not used,
        // and the record's fields and positions are not copied to a molecule.
        if (module.isDocumentImporter()) {
            moleculeString = rec.getString();
            rec.setFormat(format);
            rec.setEncoding(molInputStream.getEncoding());
            module.initMolImport(rec, molInputStream.getPath());
            return module.readDocument(new MDocument(module.createMol()));
        }
        return new MDocument(parse(rec, null));
    }

    /**
     * Reads every remaining record into one molecule.
     * @param mol the molecule to read into, or null for a new one
     * @return the molecule, or null if there was no record
     */
    public Molecule readMultiSet(Molecule mol) throws MRecordParseException, IOException {
        // Only the first record may go into the caller's molecule; the rest are read into new ones
        // and fused into it.
        Molecule first = readMol(mol);
        if (first == null) {
            return null;
        }
        Molecule m;
        while ((m = readMol(null)) != null) {
            first.fuse(m);
        }
        return first;
    }

    /**
     * Reads the next frame of a molecule movie (one record a frame).
     * @param doc the document to read into, or null
     * @return the document, or null at the end of the input
     */
    public MDocument readMolMovie(MDocument doc) throws IOException {
        try {
            // The document's main graph is reused as the target, so each frame overwrites the
            // last; it must be a Molecule.
            Molecule mol = readMol(doc != null ? (Molecule) doc.getMainMoleculeGraph() : null);
            if (mol == null) {
                return null;
            }
            return doc != null ? doc : new MDocument(mol);
        } catch (MRecordParseException e) {
            // Wrapped so that this method only throws IOException.
            throw new MolFormatException(e);
        }
    }

    /**
     * Skips the next record.
     * @return the skipped record (positions only), or null at the end
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // This goes straight to the reader, so property-only records are not collected into the
        // global properties here.
        return reader.skipRecord();
    }

    /**
     * Reads the next record as text.
     * @return the text, or null at the end
     */
    public String readRecordAsText() throws MRecordParseException, IOException {
        // Only the text is taken: no module reads it, and no format or encoding is set on the
        // record.
        MRecord rec = nextRecord();
        return rec != null ? rec.getString() : null;
    }

    /** Closes the input. */
    public void close() {
        reader.close();
    }
}

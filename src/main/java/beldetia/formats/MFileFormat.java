package beldetia.formats;

import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.MolImportModule;

import java.io.IOException;
import java.io.InputStream;

/**
 * A molecule file format known to the importer and exporter: its name,
 * file extensions and the classes that cut its files into records, read and
 * write it. The classes are loaded when they are first used.
 */
public class MFileFormat {

    /** Flag: molecules can be written in the format. */
    public static final long F_EXPORT = 1L;
    /** Flag: molecules can be read from the format. */
    public static final long F_IMPORT = 2L;
    /** Flag: the format cannot be recognized from the data, only from the file name. */
    public static final long F_UNGUESSABLE = 4L;
    /** Flag: the format is a picture, the exported structure is not cleaned before. */
    public static final long F_IMAGE = 8L;

    /**
     * Package prefix of most module classes. The image modules live in another package and are
     * named in full.
     */
    private static final String IO = "beldetia.marvin.io.formats.";

    /** SMILES. */
    public static final MFileFormat SMILES = new MFileFormat("smiles", "Daylight SMILES",
            new String[] {"smiles", "smi"}, IO + "smiles.SmilesImport", IO + "smiles.SmilesExport",
            IO + "smiles.SMILESRecordReader", F_IMPORT | F_EXPORT, "smarts", null);
    /** SMARTS. */
    public static final MFileFormat SMARTS = new MFileFormat("smarts", "Daylight SMARTS",
            new String[] {"smarts", "sma"}, IO + "smiles.SmilesImport", IO + "smiles.SmilesExport",
            IO + "smiles.SMILESRecordReader", F_IMPORT | F_EXPORT, null, "smiles");
    /** ChemAxon extended SMILES. */
    public static final MFileFormat CXSMILES = new MFileFormat("cxsmiles", "Extended SMILES",
            new String[] {"cxsmiles", "cxsmi"}, IO + "smiles.CxsmilesImport", IO + "smiles.SmilesExport",
            IO + "smiles.SMILESRecordReader", F_IMPORT | F_EXPORT, "cxsmarts", null);
    /** Extended SMARTS. */
    public static final MFileFormat CXSMARTS = new MFileFormat("cxsmarts", "Extended SMARTS",
            new String[] {"cxsmarts"}, IO + "smiles.CxsmilesImport", IO + "smiles.SmilesExport",
            IO + "smiles.SMILESRecordReader", F_IMPORT | F_EXPORT, null, "cxsmiles");
    /** MDL molfile. */
    public static final MFileFormat MOL = new MFileFormat("mol", "MDL Molfile",
            new String[] {"mol", "mdl"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.MolRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** MDL compressed molfile. */
    public static final MFileFormat CSMOL = new MFileFormat("csmol", "Compressed Molfile",
            new String[] {"csmol"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.MolRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** MDL SDfile. */
    public static final MFileFormat SDF = new MFileFormat("sdf", "MDL SDfile",
            new String[] {"sdf", "sd"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.MolRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** MDL compressed SDfile. */
    public static final MFileFormat CSSDF = new MFileFormat("cssdf", "Compressed SDfile",
            new String[] {"cssdf", "cssd"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.MolRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** MDL reaction file. */
    public static final MFileFormat RXN = new MFileFormat("rxn", "MDL Rxnfile",
            new String[] {"rxn"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.MolRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** MDL RGfile. */
    public static final MFileFormat RGF = new MFileFormat("rgf", "MDL RGfile",
            new String[] {"rgf"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.MolRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** MDL RDfile. */
    public static final MFileFormat RDF = new MFileFormat("rdf", "MDL RDfile",
            new String[] {"rdf"}, IO + "mdl.MolImport", IO + "mdl.MolExport",
            IO + "mdl.RDfileRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** XYZ coordinates. */
    public static final MFileFormat XYZ = new MFileFormat("xyz", "XYZ coordinates",
            new String[] {"xyz"}, IO + "xyz.XYZImport", IO + "xyz.XYZExport",
            IO + "xyz.XYZRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** IUPAC InChI. */
    public static final MFileFormat INCHI = new MFileFormat("inchi", "IUPAC InChI",
            new String[] {"inchi"}, IO + "inchi.InchiImport", IO + "inchi.InchiExport",
            IO + "inchi.InchiRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** ISIS/Draw sketch. */
    public static final MFileFormat SKC = new MFileFormat("skc", "ISIS/Draw sketch",
            new String[] {"skc"}, IO + "skc.SkcImport", IO + "skc.SkcExport",
            IO + "skc.SkcRecordReader", F_IMPORT | F_EXPORT | F_UNGUESSABLE, null, null);
    /** ChemDraw binary. */
    public static final MFileFormat CDX = new MFileFormat("cdx", "ChemDraw binary",
            new String[] {"cdx"}, null, IO + "cdx.CDXExport", null,
            F_EXPORT | F_UNGUESSABLE, null, null);
    /** VMN. */
    public static final MFileFormat VMN = new MFileFormat("vmn", "VMN",
            new String[] {"vmn"}, IO + "vmn.VMNImport", null,
            IO + "SingleLineRecordReader", F_IMPORT | F_UNGUESSABLE, null, null);
    /** IUPAC name. */
    public static final MFileFormat NAME = new MFileFormat("name", "IUPAC name",
            new String[] {"name"}, IO + "name.NameImport", IO + "name.NameExport",
            IO + "SingleLineRecordReader", F_IMPORT | F_EXPORT | F_UNGUESSABLE, null, null);
    /** SVG picture. */
    public static final MFileFormat SVG = new MFileFormat("svg", "SVG picture",
            new String[] {"svg"}, "beldetia.marvin.io.image.importer.SvgImport",
            IO + "vectgraphics.SvgExport", "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            F_IMPORT | F_EXPORT | F_IMAGE, null, null);
    /** Windows Enhanced Metafile picture. */
    public static final MFileFormat EMF = new MFileFormat("emf", "EMF picture",
            new String[] {"emf"}, null, IO + "vectgraphics.EmfExport", null,
            F_EXPORT | F_IMAGE, null, null);
    /** PDF document of the molecule's picture. */
    public static final MFileFormat PDF = new MFileFormat("pdf", "PDF document",
            new String[] {"pdf"}, null, IO + "vectgraphics.PdfExport", null,
            F_EXPORT | F_IMAGE, null, null);
    /** PNG picture. */
    public static final MFileFormat PNG = new MFileFormat("png", "PNG picture",
            new String[] {"png"}, "beldetia.marvin.io.image.importer.PngImport",
            "beldetia.marvin.io.image.exporter.PngExport",
            "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            F_IMPORT | F_EXPORT | F_IMAGE | F_UNGUESSABLE, null, null);
    /** JPEG picture. */
    public static final MFileFormat JPEG = new MFileFormat("jpeg", "JPEG picture",
            new String[] {"jpeg", "jpg"}, "beldetia.marvin.io.image.importer.JpegImport",
            "beldetia.marvin.io.image.exporter.JpegExport",
            "beldetia.marvin.io.image.recordreader.ImageRecordReader",
            F_IMPORT | F_EXPORT | F_IMAGE | F_UNGUESSABLE, null, null);
    /** PPM picture. */
    public static final MFileFormat PPM = new MFileFormat("ppm", "PPM picture",
            new String[] {"ppm"}, null, "beldetia.marvin.io.image.exporter.PpmExport", null,
            F_EXPORT | F_IMAGE, null, null);
    /** Windows bitmap. */
    public static final MFileFormat MSBMP = new MFileFormat("msbmp", "Windows bitmap",
            new String[] {"bmp"}, null, "beldetia.marvin.io.image.exporter.MsbmpExport", null,
            F_EXPORT | F_IMAGE, null, null);
    /** Gzip compressed file of another format. */
    public static final MFileFormat GZIP = new MFileFormat("gzip", "Gzip compressed",
            new String[] {"gz"}, null, null, IO + "GzipRecordReader", F_IMPORT, null, null);
    /** Marvin document. */
    public static final MFileFormat MRV = new MFileFormat("mrv", "Marvin document",
            new String[] {"mrv"}, IO + "cml.MrvImport", IO + "cml.MrvExport",
            IO + "cml.MrvRecordReader", F_IMPORT | F_EXPORT, null, null);
    /** Protein Data Bank: no module in this build. */
    public static final MFileFormat PDB = new MFileFormat("pdb", "Protein Data Bank",
            new String[] {"pdb", "ent"}, null, null, null, 0, null, null);

    /**
     * Lookups in MFileFormatUtil walk this array in order, and the first format that lists an
     * extension wins. A new extension shared with an existing format must therefore be placed
     * after the format meant to win. A constant missing from this list is never found by name or
     * extension.
     */
    static final MFileFormat[] ALL = {
        SMILES, SMARTS, CXSMILES, CXSMARTS, MOL, CSMOL, SDF, CSSDF, RXN, RGF, RDF, XYZ, INCHI,
        SKC, CDX, VMN, NAME, SVG, EMF, PDF, PNG, JPEG, PPM, MSBMP, GZIP, MRV, PDB
    };

    private final String name;
    private final String description;
    /**
     * The constructor keeps the caller's array as is. getExtensions hands out copies, so callers
     * can't change it afterwards.
     */
    private final String[] extensions;
    private final String importClass;
    private final String exportClass;
    private final String readerClass;
    /**
     * Bit set of the F_ flags. PDB has 0, so it is neither read nor written.
     */
    private final long flags;
    /**
     * The query and non-query partners are held by name, not by object. This lets a constant refer
     * to one declared after it, which static initialization order would otherwise leave null.
     */
    private final String queryFormat;
    private final String nonQueryFormat;

    /**
     * @param name format name used in format strings
     * @param description human readable name
     * @param extensions file name extensions, the first is the default
     * @param importClass import module class name, or null
     * @param exportClass export module class name, or null
     * @param readerClass record reader class name, or null
     * @param flags F_ flags
     * @param queryFormat name of the query variant of the format, or null
     * @param nonQueryFormat name of the non-query variant of the format, or null
     */
    public MFileFormat(String name, String description, String[] extensions, String importClass,
                       String exportClass, String readerClass, long flags, String queryFormat,
                       String nonQueryFormat) {
        this.name = name;
        this.description = description;
        this.extensions = extensions;
        this.importClass = importClass;
        this.exportClass = exportClass;
        this.readerClass = readerClass;
        this.flags = flags;
        this.queryFormat = queryFormat;
        this.nonQueryFormat = nonQueryFormat;
    }

    /** @return the format name */
    public String getName() {
        return name;
    }

    /** @return the human readable name */
    public String getDescription() {
        return description;
    }

    /** @return the file name extensions */
    public String[] getExtensions() {
        return extensions.clone();
    }

    /** @return the F_ flags */
    public long getFlags() {
        return flags;
    }

    /** @return the name of the query variant of this format, or null */
    public String getAssociatedQueryFormat() {
        return queryFormat;
    }

    /** @return the name of the non-query variant of this format, or null */
    public String getAssociatedNonQueryFormat() {
        return nonQueryFormat;
    }

    /**
     * Loads the class by name and calls its public constructor with exactly these parameter types.
     */
    private static Object create(String className, Class<?>[] types, Object[] args) {
        // A format without a module for this role gives null, which callers take as unsupported.
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className).getConstructor(types).newInstance(args);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return null;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // An exception thrown by the constructor itself is unwrapped. Unchecked ones surface
            // unchanged; checked ones are wrapped with the cause kept.
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new IllegalStateException("cannot create " + className + ": " + t, t);
        } catch (ReflectiveOperationException e) {
            // Other reflection failures, such as a missing public constructor of that signature,
            // are wrapped the same way.
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }

    /**
     * @return a new import module of this format, or null if it cannot be read
     */
    public MolImportModule createImportModule() {
        // The cast throws ClassCastException if the named class is not an import module.
        return (MolImportModule) create(importClass, new Class<?>[0], new Object[0]);
    }

    /**
     * @return a new export module of this format, or null if it cannot be written
     */
    public MolExportModule createExportModule() {
        return (MolExportModule) create(exportClass, new Class<?>[0], new Object[0]);
    }

    /**
     * Creates the record reader of this format.
     * @param in the input
     * @param opts import options
     * @return the reader, or null if the format has none
     */
    public MRecordReader createRecordReader(InputStream in, String opts) throws IOException {
        // A checked exception from the reader's constructor reaches here wrapped by create. An
        // IOException is unwrapped so it is thrown as declared.
        try {
            return (MRecordReader) create(readerClass,
                    new Class<?>[] {InputStream.class, String.class}, new Object[] {in, opts});
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            // Any other failure propagates unchanged.
            throw e;
        }
    }

    /**
     * The name is the token used in format strings, so toString can be passed back to getFormat.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Tells whether a flag is set.
     * @param flag one of the F_ flags
     * @return whether the format has it
     */
    public boolean isFlagSet(long flag) {
        // True if any bit of the argument is set. With a combined mask this tests for any of the
        // flags, not all.
        return (flags & flag) != 0;
    }
}

package beldetia.struc;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the molecule importer and exporter of <code>beldetia.formats</code>
 * by name, the way optional modules are loaded, so that the molecule classes
 * do not depend on the I/O classes at compile time.
 */
final class Formats {
    private Formats() {
    }

    private static Object call(String cls, String name, Class<?>[] types, Object[] args) throws Throwable {
        Method m;
        try {
            m = Class.forName(cls).getMethod(name, types);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new UnsupportedOperationException("no " + cls + "." + name + " in this build", e);
        }
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    /**
     * Writes a molecule in a format with <code>MolExporter.exportToFormat</code>.
     * @param m the molecule
     * @param fmt the format with options
     * @return the text
     * @throws MolExportException if the molecule cannot be written
     */
    static String export(Molecule m, String fmt) throws MolExportException {
        try {
            return (String) call("beldetia.formats.MolExporter", "exportToFormat",
                                 new Class<?>[] {Molecule.class, String.class}, new Object[] {m, fmt});
        } catch (MolExportException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new MolExportException(e);
        }
    }

    /**
     * Reads a document with <code>MolImporter.importDoc</code>.
     * @param s the text in any format the importer recognizes
     * @return the document
     * @throws MolFormatException if the text cannot be read
     */
    static MDocument importDoc(String s) throws MolFormatException {
        try {
            return (MDocument) call("beldetia.formats.MolImporter", "importDoc",
                                    new Class<?>[] {byte[].class}, new Object[] {s.getBytes("UTF-8")});
        } catch (MolFormatException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new MolFormatException(e);
        }
    }
}

package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Builds the option string of an image export (<code>png:w200,h150,...</code>)
 * from the display settings of a window, and keeps the state of the EMF
 * generator used for the Windows clipboard.
 * <p>
 * The EMF generator is a native Windows program of the original toolkit that is
 * not part of this source tree; here, while it is started, the pictures are made
 * by the <code>MolExporter</code>'s EMF export.
 */
public final class ImageExportUtil {
    /**
     * Once this is false the generator can't be started again, because startEMFGenerator copies
     * this flag.
     */
    private static boolean emfGeneratorEnabled = true;
    /**
     * Both flags are read and written under the class lock.
     */
    private static boolean emfGeneratorStarted = false;

    private ImageExportUtil() {
    }

    /**
     * Builds the export option string.
     * Read properties: <code>width</code>/<code>w</code>, <code>height</code>/<code>h</code>,
     * <code>scale</code>, <code>atomsize</code>, <code>transbg</code>,
     * <code>molbg</code>/<code>background</code> (a "#rrggbb" color),
     * <code>implicitH</code> ("off" hides the implicit hydrogens),
     * <code>colorScheme</code> ("mono"), <code>carbonVisibility</code> ("on").
     * @param props the settings, or null
     * @param format the format, with or without options already, e.g. "png" or "emf:ole,"
     * @param doc the document drawn; its atom set colors are used when it has any
     * @return the option string for <code>MolExporter</code>
     */
    public static String createImageExporterParameter(Properties props, String format, MDocument doc) {
        StringBuilder sb = new StringBuilder(format);
        // Add a separator so that options can follow: "png" becomes "png:" and "emf:ole" becomes
        // "emf:ole,", while "emf:ole," is kept as it is.
        if (format.indexOf(':') < 0) {
            sb.append(':');
        } else if (!format.endsWith(":") && !format.endsWith(",")) {
            sb.append(',');
        }
        // This marks where the added options begin, so the trailing comma is cut only from them.
        int start = sb.length();
        if (props != null) {
            // Each option is written as name, value and ','. A missing property writes nothing,
            // and width 200 gives "w200,".
            append(sb, "w", first(props, "width", "w"));
            append(sb, "h", first(props, "height", "h"));
            append(sb, "scale", props.getProperty("scale"));
            append(sb, "atsiz", props.getProperty("atomsize"));
            if ("true".equalsIgnoreCase(props.getProperty("transbg"))) {
                append(sb, "transbg", "");
            }
            String bg = first(props, "molbg", "background");
            if (bg != null && bg.startsWith("#")) {
                // The color itself is the option, e.g. "#ffffff,".
                append(sb, bg, "");
            }
            if ("off".equalsIgnoreCase(props.getProperty("implicitH"))) {
                append(sb, "H_off", "");
            }
            if ("mono".equalsIgnoreCase(props.getProperty("colorScheme"))) {
                append(sb, "mono", "");
            }
            if ("on".equalsIgnoreCase(props.getProperty("carbonVisibility"))) {
                append(sb, "cv_on", "");
            }
        }
        // Set colors are asked for only when atom set 1 (HitDisplayUtil.HIT_SET) has a nonzero RGB
        // value.
        if (doc != null && doc.getAtomSetRGB(1) != 0) {
            append(sb, "setcolors", "");
        }
        // Cut the last option's comma, so "png:w200,h150," becomes "png:w200,h150". A comma that
        // came with format is kept when nothing was added.
        if (sb.length() > start && sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Collects the settings of an image of the sketcher's molecule: the sketcher's display
     * settings, overridden by the window settings saved with the document, and the size.
     * @param settings the user settings
     * @param gui the window settings of the document, or null
     * @param size the size of the image
     * @return the settings, as {@link #createImageExporterParameter} reads them
     */
    public static Properties mergeProperties(beldetia.marvin.common.UserSettings settings,
            beldetia.struc.MPropertyContainer gui, java.awt.Rectangle size) {
        Properties p = new Properties();
        // The sketcher settings go in first, so the document's window settings put after them
        // override keys of the same name.
        put(p, "colorScheme", settings.getSketchColorScheme());
        put(p, "implicitH", settings.getSketchImplicitH());
        put(p, "carbonVisibility", settings.getSketchCarbonVisibility());
        put(p, "atomsize", String.valueOf(settings.getAtomSize()));
        java.awt.Color bg = settings.getSketchMolbg2d();
        if (bg != null) {
            // Keep the low 24 bits to drop alpha, then pad to six hex digits: RGB 0x0000ff gives
            // "#0000ff".
            p.setProperty("molbg", String.format("#%06x", bg.getRGB() & 0xffffff));
        }
        if (gui != null) {
            for (String key : gui.getKeys()) {
                // Entries whose string form is null are skipped by put.
                put(p, key, gui.get(key).convertToString());
            }
        }
        // The size is set last, so it overrides any width or height from the settings.
        p.setProperty("width", String.valueOf(size.width));
        p.setProperty("height", String.valueOf(size.height));
        return p;
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    private static String first(Properties p, String a, String b) {
        String v = p.getProperty(a);
        return v != null ? v : p.getProperty(b);
    }

    private static void append(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(name).append(value).append(',');
        }
    }

    /**
     * Creates an EMF picture of a molecule through the EMF generator.
     * @param mrv the molecule as MRV
     * @param params the export options, e.g. "emf:ole,w200"
     * @return the EMF bytes, or null when the generator is not started or can't make them
     */
    public static byte[] createEMF(String mrv, String params) {
        // Only the flag check holds the lock and the export runs outside it, so the generator may
        // be released while an export is under way.
        synchronized (ImageExportUtil.class) {
            if (!emfGeneratorStarted) {
                return null;
            }
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            MolExporter me = new MolExporter(bos, params);
            me.write(MolImporter.importMol(mrv));
            me.close();
            return bos.toByteArray();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Turns the EMF generator off for the rest of the run.
     */
    public static synchronized void disableNewEmfGenerator() {
        // This also stops a generator that is running.
        emfGeneratorEnabled = false;
        emfGeneratorStarted = false;
    }

    /**
     * Starts the EMF generator unless it is disabled.
     */
    public static synchronized void startEMFGenerator() {
        emfGeneratorStarted = emfGeneratorEnabled;
    }

    /**
     * Stops the EMF generator.
     */
    public static synchronized void releaseNewEMFGenerator() {
        emfGeneratorStarted = false;
    }
}

package beldetia.util;

import beldetia.struc.MDocument;

import java.util.Properties;

/**
 * Builds the option string of an image export (<code>png:w200,h150,...</code>)
 * from the display settings of a window, and keeps the state of the EMF
 * generator used for the Windows clipboard.
 * <p>
 * The EMF generator is a native Windows program of the original toolkit that is
 * not part of this source tree; here it is a stand-in that never produces EMF
 * data, so the callers fall back to the <code>MolExporter</code>.
 */
public final class ImageExportUtil {
    private static boolean emfGeneratorEnabled = true;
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
        if (format.indexOf(':') < 0) {
            sb.append(':');
        } else if (!format.endsWith(":") && !format.endsWith(",")) {
            sb.append(',');
        }
        int start = sb.length();
        if (props != null) {
            append(sb, "w", first(props, "width", "w"));
            append(sb, "h", first(props, "height", "h"));
            append(sb, "scale", props.getProperty("scale"));
            append(sb, "atsiz", props.getProperty("atomsize"));
            if ("true".equalsIgnoreCase(props.getProperty("transbg"))) {
                append(sb, "transbg", "");
            }
            String bg = first(props, "molbg", "background");
            if (bg != null && bg.startsWith("#")) {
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
        if (doc != null && doc.getAtomSetRGB(1) != 0) {
            append(sb, "setcolors", "");
        }
        if (sb.length() > start && sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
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
     * @param params the export options
     * @return the EMF bytes, or null when the generator can't make them (always here:
     *         the generator is a stand-in)
     */
    public static byte[] createEMF(String mrv, String params) {
        // stand-in: the native generator is not part of this tree
        return null;
    }

    /**
     * Turns the EMF generator off for the rest of the run.
     */
    public static synchronized void disableNewEmfGenerator() {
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

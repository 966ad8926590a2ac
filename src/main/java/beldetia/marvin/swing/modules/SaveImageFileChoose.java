package beldetia.marvin.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The file chooser of the image save tool. It offers the picture formats as
 * filters and answers the chosen file with its format.
 * <p>
 * Commands: "setParentComponent" (the component the dialog belongs to),
 * "setDefName" (the proposed file name), "setFormat" (the format selected
 * first), "show" ({type, default name}; type bit 1 offers the raster formats,
 * bit 2 the vector formats) returning {path, format}, or null if canceled.
 */
public class SaveImageFileChoose implements CallbackIface {
    private static final String[][] RASTER = {{"png", "PNG image"}, {"jpeg", "JPEG image"}, {"bmp", "BMP image"}};
    private static final String[][] VECTOR = {{"svg", "SVG picture"}, {"emf", "EMF picture"}, {"pdf", "PDF document"}};

    private Component parent;
    private String defName;
    /**
     * Remembered between calls and set to the format last chosen, so the next dialog preselects
     * the same filter.
     */
    private String format = "png";
    /**
     * Null at first, which opens the chooser in its default folder; afterwards the folder of the
     * last saved file.
     */
    private File dir;

    public Object callback(String name, Object arg) {
        if (name.equals("setParentComponent")) {
            parent = (Component) arg;
        } else if (name.equals("setDefName")) {
            defName = (String) arg;
        } else if (name.equals("setFormat")) {
            // A null format leaves the current one in place.
            if (arg != null) {
                format = (String) arg;
            }
        } else if (name.equals("show")) {
            Object[] args = (Object[]) arg;
            int type = ((Integer) args[0]).intValue();
            // A missing or null second element falls back to the name from "setDefName".
            String def = args.length > 1 && args[1] != null ? (String) args[1] : defName;
            return show(type, def);
        }
        return null;
    }

    private String[] show(int type, String def) {
        JFileChooser fc = new JFileChooser(dir);
        fc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter selected = null;
        // Bit 1 adds the raster filters and bit 2 the vector ones, so type 3 offers both groups
        // with the raster group first.
        for (String[][] group : new String[][][] {(type & 1) != 0 ? RASTER : null, (type & 2) != 0 ? VECTOR : null}) {
            if (group == null) {
                continue;
            }
            for (String[] f : group) {
                // JPEG lists "jpg" first so that a bare name gets ".jpg", while the format string
                // stays "jpeg".
                String ext = f[0].equals("jpeg") ? "jpg" : f[0];
                FileNameExtensionFilter filter = new FileNameExtensionFilter(f[1], ext, f[0]);
                fc.addChoosableFileFilter(filter);
                if (f[0].equals(format)) {
                    selected = filter;
                }
            }
        }
        if (selected != null) {
            fc.setFileFilter(selected);
        }
        if (def != null) {
            fc.setSelectedFile(new File(def));
        }
        if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = fc.getSelectedFile();
        dir = f.getParentFile();
        FileNameExtensionFilter filter = (FileNameExtensionFilter) fc.getFileFilter();
        // The format is the last extension, which is always f[0]: {"jpg", "jpeg"} gives "jpeg" and
        // {"png", "png"} gives "png".
        String fmt = filter.getExtensions()[filter.getExtensions().length - 1];
        // The name is lowercased, so "Photo.JPG" counts as having the ".jpg" extension.
        String lower = f.getName().toLowerCase();
        boolean hasExt = false;
        for (String ext : filter.getExtensions()) {
            hasExt |= lower.endsWith("." + ext);
        }
        if (!hasExt) {
            // The first extension is appended, so "scan" becomes "scan.jpg" under the JPEG filter.
            f = new File(f.getPath() + "." + filter.getExtensions()[0]);
        }
        format = fmt;
        return new String[] {f.getPath(), fmt};
    }
}

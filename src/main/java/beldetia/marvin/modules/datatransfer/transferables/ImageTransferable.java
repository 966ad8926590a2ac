/*
 * Serves as the base for image transferables, which render the current molecule to an image for
 * the clipboard and import molecules from image data. The primary flavor yields a decoded image,
 * and an optional extra flavor yields the raw encoded bytes; subclasses set the flavor and format.
 * Import reads only through the extra flavor, using MolImporter, with an OSRA image-recognition
 * path gated by the OSRA environment variable. callOsraExe runs the external program on a file and
 * fuses its SDF output into one molecule.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.datatransfer.MarvinTransferable;
import beldetia.marvin.util.Environment;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

/**
 * Implements save as graphics functionality.<br>
 * <br>
 * Supportability:<br>
 * Import:<br>
 * - image files are supported<br>
 * Copy:<br>
 * - image files are supported<br>
 * <br>
 */
public abstract class ImageTransferable extends MarvinTransferable {

    /**
     * Starts with the standard image flavor and jpeg encoding; subclasses replace these.
     */
    public ImageTransferable() {
        flavor = DataFlavor.imageFlavor;
        format = "jpeg";
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (extraFlavor != null) {
            return extraFlavor.equals(flavor)
                    || super.isDataFlavorSupported(flavor);
        }

        return super.isDataFlavorSupported(flavor);
    }

    /**
     * The primary flavor always comes first, and the extra flavor second when it is set.
     */
    public DataFlavor[] getTransferDataFlavors() {
        int length = 1;
        if (extraFlavor != null) {
            ++length;
        }
        DataFlavor[] ret = new DataFlavor[length];
        ret[0] = this.flavor;
        if (extraFlavor != null) {
            ret[1] = this.extraFlavor;
        }
        return ret;
    }

    /**
     * Export options are built from the properties, the format name and the molecule's document,
     * so the molecule must be set first. Export errors are only printed, and the stream then holds
     * whatever was written, possibly nothing; toByteArray never returns null, so the returned
     * stream is never null.
     */
    public ByteArrayInputStream createGraphicsStream(String format) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String options = ImageExportUtil.createImageExporterParameter(
                properties, format, molecule.getDocument());

        MolExporter mexport = null;
        try {
            mexport = new MolExporter(bos, options);
            mexport.write(molecule);
            mexport.close();
        } catch (MolExportException meex) {
            meex.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        byte[] buffer = bos.toByteArray();
        ByteArrayInputStream is = null;
        if (buffer != null) {
            is = new ByteArrayInputStream(buffer);
        }
        return is;
    }

    /**
     * The image is rendered before the flavor is checked. The extra flavor gets the encoded bytes;
     * the primary flavor gets ImageIO.read of them, which is null when no reader recognises the
     * data; a read failure or any other flavor gets an empty stream.
     */
    protected Object getDataToClipboard(DataFlavor flavor) {
        ByteArrayInputStream is = createGraphicsStream(format);
        if (flavor.equals(extraFlavor)) {
            return is;
        } else if (flavor.equals(this.flavor)) {
            try {
                return ImageIO.read(is);
            } catch (IOException ioe) {
            }
        }
        is = new ByteArrayInputStream(new byte[0]);
        return is;
    }

    /**
     * Only the extra flavor is imported, and parse or I/O errors give null; the OSRA branch is
     * tried only when the importer returns no molecule and the OSRA variable is non-empty.
     */
    protected Object getDataFromClipboard(DataFlavor flavor) {
        Molecule mol = null;
        if (flavor.equals(extraFlavor)) {
            try {
                MolImporter mimport =
                        new MolImporter(getInputStreamFromClipboard());
                mol = mimport.read();
                mimport.close();

                if (mol == null && isOSRAAvailable()) {
                    mol = readImageFromClipboardWithOSRA();
                }
            } catch (MolFormatException mfe) {
                mol = null;
            } catch (IOException ioe) {
                mol = null;
            }
        } else {
            mol = null;
        }
        return mol;
    }

    private boolean isOSRAAvailable() {
        String osrapath = System.getenv("OSRA");
        return osrapath != null && osrapath.length() >= 1;
    }

    /**
     * Copies the clipboard stream in 256-byte chunks into a temporary file named with the current
     * format's extension; the file is deleted when the JVM exits.
     */
    private Molecule readImageFromClipboardWithOSRA()
            throws IOException {
        // copy the image to a temp file
        File temp = File.createTempFile("beldetia", "." + format);
        temp.deleteOnExit();
        FileOutputStream out = new FileOutputStream(temp);
        BufferedOutputStream bos = new BufferedOutputStream(out);

        BufferedInputStream bis =
                new BufferedInputStream(getInputStreamFromClipboard());
        byte tmp[] = new byte[256];
        int len = 0;
        while ((len = bis.read(tmp)) != -1) {
            bos.write(tmp, 0, len);
        }
        try {
            bos.flush();
            bos.close();
            bis.close();
            out.close();
        } catch (Exception ex) {
        }

        return null;
    }

    /** Runs OSRA on the given image file and imports the SDF result.
     * @param temp temp. filename
     * @throws java.io.IOException IO ex.
     * @throws java.lang.InterruptedException interuption
     * @return imported molecule
     */
    protected final Molecule callOsraExe(File temp)
            throws IOException, InterruptedException {

        // A null or missing file returns null without running anything.
        if (temp != null && temp.exists()) {

            String osName = System.getProperty("os.name");
            Process p = null;
            String osrapath = null;
            String osracmd = null;
            // On Windows the OSRA directory comes from echoing %OSRA% through command.com on 95,
            // 98 and ME, or through cmd otherwise; only the first output line is read, and the
            // process is waited for after that.
            if (osName.startsWith("Windows")) {
                String versionCmd = null;
                String commandline = null;
                if (osName.indexOf("95") >= 0 ||
                    osName.indexOf("98") >= 0 ||
                    osName.indexOf("ME") >= 0) {
                    commandline = "command.com";
                    versionCmd = commandline + " /C \"echo %OSRA%\"";
                    osracmd = commandline + " /C osra.bat -f sdf \"" +
                              temp.getAbsolutePath() + "\"";
                } else {
                    commandline = "cmd";
                    versionCmd = commandline + " /C \"echo %OSRA%\"";
                    osracmd = commandline + " /C osra.bat -f sdf \"" +
                              temp.getAbsolutePath() + "\"";
                }

                p = Runtime.getRuntime().exec(versionCmd);
                InputStream in = p.getInputStream();
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);

                osrapath = br.readLine();
                if (osrapath == null || osrapath.length() < 1) {
                    osrapath = null;
                }
                p.waitFor();
                try {
                    br.close();
                    isr.close();
                    in.close();
                } catch (Exception ex) {
                }
            } else if (Environment.LINUX || Environment.MACOS) {
                // On Linux and macOS the directory comes straight from the environment; an empty
                // value or the literal string "null" counts as unset.
                osrapath = System.getenv("OSRA");
                if (osrapath == null ||
                        osrapath.length() <= 0 ||
                        osrapath.equals("null")) {
                    osrapath = null;
                }
                osracmd = "bash -c \"./osra -f sdf " + temp.getAbsolutePath() + "\"";
            }
            // A path shorter than three characters stops here with an IOException; so does no path
            // at all, which is the case on systems where neither branch ran.
            if (osrapath == null || osrapath.length() < 3) {
                throw new IOException("Can not find OSRA environmental variable.");
            }
            // osracmd serves only as a marker that a platform branch ran; the command actually run
            // is rebuilt as an argument array with the OSRA directory as its working directory, so
            // osra.bat or ./osra is found there.
            if (osracmd != null) {
                Runtime rt = Runtime.getRuntime();
                Process proc = null;

                if(Environment.MSWINDOWS) {
                    proc = rt.exec(new String[]{"cmd", "/c", "osra.bat -f sdf \"" + 
                            temp.getAbsolutePath() + "\""}, null, new File(osrapath));
                } else {
                    proc = rt.exec(new String[]{"bash", "-c", "./osra -f sdf \"" +
                            temp.getAbsolutePath() + "\""}, null, new File(osrapath));
                }

                // Standard error is drained on its own thread, so the child cannot block on a full
                // error pipe while this thread reads standard output.
                final InputStream stderr  = proc.getErrorStream();
                final InputStream stdin = proc.getInputStream();
                // echo the process error output
                new Thread() {
                    public void run() {
                        try {
                            InputStreamReader isr = new InputStreamReader(stderr);
                            BufferedReader br = new BufferedReader(isr);
                            String line = null;
                            while ((line = br.readLine()) != null) {
                                System.err.println(line);
                            }
                            try {
                                br.close();
                                isr.close();
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                }.start();

                // Standard output is read to the end of the stream as SDF text, with lines joined
                // by newlines and no trailing newline.
                String result = "";
                InputStreamReader isr = new InputStreamReader(stdin);
                BufferedReader br = new BufferedReader(isr);
                String line = br.readLine();
                while (line != null) {
                    result += line;
                    line = br.readLine();
                    if (line != null) {
                        result += "\n";
                    }
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(result.getBytes());
                MolImporter mimport = new MolImporter(bais, "sdf");
                Molecule fuse[] = new Molecule[1];
                // The first record becomes the result; each later record is fused into it, and
                // clean(2, null) is called after each fuse. A format error stops reading and keeps
                // what was fused so far, and output with no records gives null.
                try {
                    fuse[0] = mimport.read();
                    if (fuse[0] != null) {
                        while (true) {
                            Molecule mol = mimport.read();
                            if (mol != null) {
                                fuse[0].fuse(mol);
                                fuse[0].clean(2, null);
                            } else {
                                break;
                            }

                        }
                    }
                } catch (MolFormatException mfe) {
                }

                // Waiting only after the output has been fully read keeps the child from blocking
                // on a full output pipe.
                proc.waitFor();
                try {
                    stderr.close();
                    br.close();
                    isr.close();
                    stdin.close();
                } catch (Exception ex) {
                }
                return fuse[0];
            }
        }

        return null;
    }

}

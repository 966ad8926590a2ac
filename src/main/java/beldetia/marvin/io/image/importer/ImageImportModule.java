/*
 * Delegates molecule import from image data to an inner import module picked once, at the first
 * initMolImport call. For jpeg, png, ppm and svg input it first asks readSourceFromImage, which
 * subclasses override, for an embedded source, and non-empty bytes select an MRV importer.
 * Otherwise, or for osraimage input, it picks an SDF importer and, when the OSRA environment
 * variable is set, copies the image to a temp file and runs the external osra command, feeding its
 * SDF output onward. Each public wrapper returns a neutral default until an importer exists.
 */
package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormat;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.util.Environment;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

/**
 * The import module reads and parses the source portion of an image file.
 * If the source contains a molecule representation, an MRV importer is
 * used to parse it. If the source cannot be read, and OSRA
 * is installed on the system, the image is analyzed with OSRA and hopefully
 * some molecular structure is extracted. OSRA imports might fail towards
 * various images for various reasons unkown to Marvin, so result cannot
 * be guaranteed.
 */
public class ImageImportModule extends MolImportModule {
    /**
     * Set by initMolImport to an MRV or SDF module; stays null for formats outside the handled
     * list, so every wrapper checks it first.
     */
    private MolImportModule importer = null;
    /**
     * Set only once initMolImport completes without throwing, so a failed attempt can be retried
     * while a successful one is never repeated.
     */
    private boolean initialized = false;

    /**
     * Wrapper for the importer's readMol method.
     */
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
        return importer==null ? false: importer.readMol(mol);
    }

    /**
     * Wrapper for the importer's createMol method.
     */
    public Molecule createMol() {
        // Without an importer a fresh empty Molecule is returned rather than null.
        return importer==null ? new Molecule() : importer.createMol();
    }

    /**
     * Wrapper for the importer's setOptions method.
     */
    public void setOptions(String opt) throws IllegalArgumentException {
        // Options set before initMolImport are dropped, since no importer exists yet.
        if (importer!=null)
            importer.setOptions(opt);
    }

    /**
     * Wrapper for the importer's initMolImport method.
     */
    public void initMolImport(MRecord rec, String opt)
        throws MolFormatException, IOException
    {
        // The record's text is turned back into bytes so the stream overload can apply the image
        // handling to it.
        String molstr = rec.getString();
        String encoding = rec.getEncoding();
        byte[] bytes;
        if (encoding != null) {
            bytes = molstr.getBytes(rec.getEncoding());
        } else {
            // With no encoding, String.getBytes uses the platform default charset.
            bytes = molstr.getBytes();
        }
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // The record's format, not its content, decides below whether image handling applies.
        initMolImport(new MolInputStream(in, rec.getFormat(), encoding, opt));
    }

    /**
     * Wrapper for the importer's initMolImport method.
     */
    public synchronized void initMolImport(MolInputStream in)
        throws MolFormatException, IOException
    {
        // The method is synchronized, so a concurrent caller waits and then sees the flag set by
        // the first one.
        if (initialized) return;

        // Stays null only when the format is outside the list, and then no importer is chosen
        // either.
        MolInputStream mis = null;
        // Any other format leaves importer null yet still marks the instance initialized.
        List formats = Arrays.asList(new String[] {"osraimage", "jpeg", "png", "ppm", "svg"});
        if (formats.contains(in.getFormat())) {

            byte[] bytes = null;
            // Any value stored here ends the method by being thrown, whatever the later steps
            // return.
            IOException existingErr = null;

            // check if OSRA file was used
            if (!in.getFormat().equals("osraimage")) {
                /*
                 * If the file is an image with embedded source, the MRV
                 * source is read from it.
                 */
                try {
                    // getStreamData rewinds the stream after reading it, so the OSRA path can
                    // still read the same image.
                    bytes = readSourceFromImage(in);
                } catch (IOException ex) { // rethrown later
                	existingErr = ex;
                }
            }
            // An empty array counts as no embedded source, the same as null.
            if (bytes != null && bytes.length != 0) {
                importer = MFileFormat.MRV.createImportModule();
            } else {
                /* ----------------------- use OSRA ----------------------- */
                importer = MFileFormat.SDF.createImportModule();
                try {
                    if ("svg".equals(in.getFormat())) {
                    	// This throw is caught below and replaced by the generic OSRA error, with
                    	// this message as its cause.
                    	throw new IOException("Svg file does not contain the molecule source.");
                    }
                    if (isOSRAAvailable()) {
                        bytes = readImageWithOsra(in);
                    } else {
                        // Chains any earlier readSourceFromImage error as the cause.
                        existingErr = new IOException("OSRA is not available on your computer.",existingErr);
                    }
                } catch (IOException ex) {
                    // Any IOException from the svg check, the temp file copy or the osra run lands
                    // here, wrapped with a list of common causes.
                    existingErr = new IOException("An error occured in the OSRA software\n" + "The problem can be one of the following common problems:\n" + "- OSRA can not open small images, and molecules (less than 6 atoms)\n" + "- OSRA can not open all image file types perfectly, in some cases conversion to png file format helps\n" + "- to open a pdf/ps file Adobe Acrobat Reader/Ghostscript has to be installed\n", ex);
                }
            }

            // we have to check the bytes from OSRA
            if (bytes != null && existingErr == null) {
                // The bytes hold either embedded source or OSRA SDF text, matching the importer
                // picked above.
                mis = new MolInputStream(new ByteArrayInputStream(bytes));
            } else {
                if (existingErr != null) {
                    throw existingErr;
                } else {
                    throw new MolFormatException("Molecule could not be imported from this image:" + in.getPath());
                }
            }
        }

        // importer is null only when the format was outside the list, and then mis is null too.
        if (importer != null)
            importer.initMolImport(mis);

        initialized = true;
    }

    /**
     * The method should read the source portion of the image file and
     * return it as a byte array (or null, if the image does not contain
     * source).
     *
     * @param in Input stream from a file.
     * @return The source portion of the image file.
     */
    protected byte[] readSourceFromImage(InputStream in)
        throws IOException
    {
        return null;
    }

    /**
     * Wrapper for the importer's isDocumentImporter method.
     */
    public boolean isDocumentImporter() {
        return importer==null ? false : importer.isDocumentImporter();
    }

    /**
     * Wrapper for the importer's readDocument method.
     */
    public MDocument readDocument(MDocument doc) throws IOException {
        return importer==null ? null : importer.readDocument(doc);
    }

    /**
     * Wrapper for the importer's getLineCount method.
     */
    public int getLineCount() {
        return importer==null ? 0 : importer.getLineCount();
    }

    /**
     * Availability is judged only from the OSRA environment variable; whether an osra executable
     * exists is not checked.
     */
    private boolean isOSRAAvailable(){
        String os_name = System.getProperty("os.name");
        String cmd = null;
        if (os_name.startsWith("Windows")) {
            // Windows 95, 98 and ME are sent to command.com; other Windows versions use cmd.
            if (os_name.indexOf("95") >= 0 || os_name.indexOf("98") >= 0 || os_name.indexOf("ME") >= 0) {
                cmd = "command.com /C " + "\"echo %OSRA%\"";
            } else {
                cmd = "cmd /C " + "\"echo %OSRA%\"";
            }
            Runtime run = Runtime.getRuntime();
            Process proc = null;
            String osra = null;
            try {
                proc = run.exec(cmd);

                InputStream in = proc.getInputStream();
                InputStreamReader reader = new InputStreamReader(in);
                BufferedReader output = new BufferedReader(reader);
                // Only the first line of the echo output is examined.
                osra = output.readLine();
                proc.waitFor();

                try {
                    output.close();
                    reader.close();
                    in.close();
                } catch (Exception ex1) {
                }

                // cmd echoes an unset variable as the literal %OSRA%, so that text, and any value
                // under three characters, counts as absent.
                return (osra != null && osra.length() >= 3 && !osra.equals("%OSRA%") && !osra.equals("$OSRA")) ? true : false;
            } catch (Exception e1) {
                // Any failure to start or read the shell counts as not available.
                return false;
            }
        } else { // other OS
            // Elsewhere the environment is read directly, and the literal text null is treated as
            // unset.
            String osra = System.getenv("OSRA");
            return (osra != null && osra.length() > 0 && !osra.equals("null")) ? true : false;
        }
    }
    
    /**
     * Copies the whole stream to a temp file because osra is given a file path; the file is
     * deleted when the JVM exits.
     */
    private byte[] readImageWithOsra(InputStream in) throws IOException{
        File file = File.createTempFile("beldetia", ".tmp");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        BufferedInputStream inb = new BufferedInputStream(in);
        // Marks the caller's stream so it can be rewound after inb, which reads from it, has
        // drained it to the end.
        if (in.markSupported())
            in.mark(Integer.MAX_VALUE);
        int i;
        byte[] b = new byte[256];
        while ((i = inb.read(b)) != -1)
            bos.write(b, 0, i);
        try {
            bos.flush();
            bos.close();
            if (in.markSupported())
                in.reset();
            out.close();
        
        } catch (Exception ee) {
        
        }
        try {
            return callOsraExe(file);
        } catch (InterruptedException ie) {
            // An interrupted osra run yields an empty array, which initMolImport still hands to
            // the SDF importer.
            return new byte[0];
        }
    }

    /**
     * Runs osra with the directory named by OSRA as the working directory, asking for SDF output,
     * and returns its stdout lines joined by newlines.
     */
    private byte[] callOsraExe(File file) throws IOException, InterruptedException {
        // A missing file gives an empty result rather than an error.
        if (file == null || !file.exists()) return new byte[0];

        String os_name = null;
        String cmd = null;
        BufferedReader output = null;
        InputStreamReader reader = null;
        InputStream errin = null, in = null;

        try {
            os_name = System.getProperty("os.name");
            String os_arch = null;
            String die = null;

            if (os_name.startsWith("Windows")) {
                if (os_name.indexOf("95") >= 0 || os_name.indexOf("98") >= 0 || os_name.indexOf("ME") >= 0) {
                    die = "command.com /C " + "\"echo %OSRA%\"";
                    cmd = "command.com /C " + "osra.bat -f sdf " + "\"" + file.getAbsolutePath() + "\"";
                } else {
                    die = "cmd /C " + "\"echo %OSRA%\"";
                    cmd = "cmd /C " + "osra.bat -f sdf " + "\"" + file.getAbsolutePath() + "\"";
                }
                Runtime run = Runtime.getRuntime();
                // On Windows the OSRA value is obtained by running an echo through the shell and
                // taking its first line.
                Process proc = run.exec(die);

                InputStream eerr = proc.getInputStream();
                InputStreamReader reader01 = new InputStreamReader(eerr);
                BufferedReader output01 = new BufferedReader(reader01);
                os_arch = output01.readLine();
                if (os_arch == null || os_arch.length() < 1)
                    os_arch = null;
                proc.waitFor();
                try {
                    output01.close();
                    reader01.close();
                    eerr.close();
                } catch (Exception ex2) {
                }
            } else if (Environment.LINUX || Environment.MACOS) {
                // On Linux and macOS the variable is read directly, with an empty value or the
                // text null treated as unset.
                os_arch = System.getenv("OSRA");
                os_arch = (os_arch != null && os_arch.length() > 0 && !os_arch.equals("null")) ?
                          os_arch : null;
                // cmd is only tested for null below; the process actually started is built
                // separately.
                cmd = "bash -c " + "\"" + "./osra -f sdf " + file.getAbsolutePath() + "\"";

            }
            
            // os_arch holds the OSRA directory; an unset value or one under three characters ends
            // here, and initMolImport wraps this error in its generic message.
            if (os_arch == null || os_arch.length() < 3) {
                throw new IOException("Can not find OSRA environmental variable.");
            }

            if (cmd == null) return null;

            Runtime run = Runtime.getRuntime();
            Process proc = null;

            // The working directory is the OSRA directory, so osra.bat or ./osra is resolved
            // relative to it.
            if (Environment.MSWINDOWS) {
                proc = run.exec(new String[] {"cmd", "/c",
                                              "osra.bat -f sdf " + "\"" + file.getAbsolutePath() + "\""
                               }, null, new File(os_arch));

            } else {
                proc = run.exec(new String[] {"bash", "-c",
                                              "./osra -f sdf " + "\"" + file.getAbsolutePath() + "\""
                               }, null, new File(os_arch));

            }
            
            // stderr is drained on its own thread so the process cannot stall on a full error pipe
            // while stdout is read here.
            errin = proc.getErrorStream();
            final InputStream stderror = errin;


            // any error message?
            Thread errorThread = new Thread() {
                    public void run() {
                        try {
                            InputStreamReader reader01 = new InputStreamReader(stderror);
                            BufferedReader output01 = new BufferedReader(reader01);
                            String line = null;
                            while ((line = output01.readLine()) != null)
                                System.err.println(line);
                            try {
                                output01.close();
                                reader01.close();

                            } catch (Exception ex2) {
                            }
                        } catch (Exception ex) {
                        }
                    }
                };
            errorThread.start();

            // any output?
            String outb = "";
            in = proc.getInputStream();
            reader = new InputStreamReader(in);
            output = new BufferedReader(reader);
            String rec = output.readLine();
            // Lines are joined with a newline between them and none after the last.
            while (rec != null) {
                outb = outb + rec;
                rec = output.readLine();
                if (rec != null)
                    outb = outb + "\n";
            }
            // Waits for the process only after its stdout has reached end of stream.
            proc.waitFor();

            // The text is encoded with the platform default charset.
            return outb.getBytes();

        } finally {
            if (errin != null)
                errin.close();
            if (output != null)
                output.close();
        
            if (reader != null)
            reader.close();
            if (in != null)
                in.close();
        }
    }

    /**
     * Reads the whole data from the input stream and returns it.
     *
     * @param in the input stream to read
     * @return the bytes of the data stream
     */
    protected byte[] getStreamData(InputStream in) throws IOException {
    
        // Reads the stream to its end, then rewinds it so the caller can read it again.
        ByteVector bytev = new ByteVector();
    
        // A stream without mark support is wrapped, and only the wrapper is rewound, so the
        // caller's own stream stays consumed.
        if (!in.markSupported())
            in = new BufferedInputStream(in);
        // Integer.MAX_VALUE keeps the mark valid however many bytes are read before reset.
        in.mark(Integer.MAX_VALUE);
    
        int n;
        for (byte[] buf = new byte[100]; (n = in.read(buf)) != -1; ) {
            bytev.addElements(buf, 0, n);
        }
        in.reset();
    
        return bytev.toArray();
    }
}

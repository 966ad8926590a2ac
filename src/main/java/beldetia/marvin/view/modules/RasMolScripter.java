/*
 * Parses a small subset of RasMol script syntax into a flat token vector and later replays it on a
 * background thread against a MolPainter's rotation transform, reporting to a panel through named
 * callbacks. Input arrives one object at a time through modfunc: a URL sets the base for resolving
 * file names, an InputStream triggers parsing through loadScript, which recurses into sourced
 * scripts and reads molecule files right away, and a MolPainter starts execution. execScript walks
 * the vector, where each command string is followed by its argument objects, and updates a working
 * transform that is pushed to the painter before each repaint. The panel must be set before the
 * painter, because execution calls back into it at once.
 */
package beldetia.marvin.view.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
*   A pseudo-renderer for molecules and text. Mimics a small part of the RasMol script files.
*
*   Input parameters of the module:
*   - java.net.URL    the base URL, base directory for the script files
*   - java.io.InputStream   the InputStream referring to the script file
*   - java.util.Vector  the script file itself parsed into tokens and their arguments
*   - java.lang.Integer    the index passed to the callbacks
*   - beldetia.marvin.util.CallbackIface    the panel receiving the callbacks
*   - beldetia.marvin.paint.internal.MolPainter    starts the execution of the script
*
*   Script commands:
*   -- command arguments      command / sequence
*   -- --------------------      ------------------------------------------------------
*   -- load                     load           -- contents of the file specified by the argument
*   -- source, script          source         -- contents of the script file specified by the argument
*   -- zap                      zap            -- resets the transformation and notifies the panel
*   -- reset                    reset          -- resets the transformation
*   -- refresh                  refresh        -- redraws current molecules in the 3D viewer
*   -- exit, quit               exit/quit      -- 
*   -- rendering styles, cpk    style          -- rendering modifications
*   -- rotate <axis> <angle>    rotate         -- rotation around the axis with a given angle in degrees
*   --                                          -- <axis> is symbolic: x, y, or z 
*   -- zoom <percentage>        zoom           -- zooms the current view by the given percentage
*   -- center [<atom serial>]   center         -- selects new center of molecule to be shown, serial
*   -- centre                      starts count from 1. If unspecified, the center of the molecule is used.
*   -- center [<x>, <y>, <z>]    center        -- offset from the center of the molecule, divided by 250
*   -- echo <string>            echo           -- prints the string in the console
*   -- delay <period>           delay          -- pauses further execution of script for <period> seconds
*
*/

public class RasMolScripter extends MarvinModule implements Runnable, DispOptConsts {
    
    private URL baseURL = null;
    /**
     * Maps each RENDERING_STYLES name to its index, plus "cpk" to 1 << 19; it is static, so it is
     * filled once and shared by every instance, and loadScript and execScript both use it to
     * recognise style commands.
     */
    private static Hashtable styles = new Hashtable();      // associative array for string-integer pairs
    /**
     * Flat command list: each command string is followed by its arguments, e.g. "rotate",
     * double[]{1, 0, 0}, Double(angle in radians). It is either passed in directly as a Vector or
     * built by loadScript.
     */
    private Vector scriptCode = new Vector();
    /**
     * Names of the scripts currently being sourced, used to reject a script that sources itself
     * directly or indirectly; a name is removed when its nested load returns, so the same script
     * may be sourced twice in sequence.
     */
    private Vector nestedScriptNames = new Vector();
    private MolPainter painter = null;
    /**
     * Most recently started execution thread; execScript compares it with its own thread, so
     * handing in a new painter stops the older loop at its next token.
     */
    private Thread thread = null;
    
    private Integer indexObject = null;
    
	
    private CallbackIface molPanel;
    
    static {
        for (int i = 0; i < RENDERING_STYLES.length; ++i) {
            styles.put(RENDERING_STYLES[i], new Integer(i));
        }
        styles.put("cpk", new Integer(1 << 19));
    }
    
    /**
     * Dispatches on the runtime type of the argument; parse failures are returned as the exception
     * object rather than thrown, and every other path returns null.
     */
    public Object modfunc(Object object) {
        if (object instanceof URL) {
            baseURL = (URL)object;
        } else if (object instanceof Vector) {
            scriptCode = (Vector)object;
        } else if (object instanceof InputStream) {
            // loadScript only appends, so earlier code is cleared first; nested names are cleared
            // too, because a failed parse can leave entries behind.
            scriptCode.removeAllElements();
            nestedScriptNames.removeAllElements();
            try { loadScript((InputStream)object); }
            catch (Exception e) {
                // A partly parsed script is discarded so that a later run never executes half a
                // file.
                scriptCode.removeAllElements();
                return e;
            }
        } else if (object instanceof Integer) {
            indexObject = (Integer)object;
        } else if (object instanceof CallbackIface) {
            molPanel = (CallbackIface)object;
        } else if (object instanceof MolPainter) {
            painter = (MolPainter)object;
            // Reassigning thread before starting makes any earlier run's loop condition false.
            thread = new Thread(this);
            thread.start();
        }
        return null;
    }
    
    public void run() {
        execScript();
    }
    
    /**
	*		Runs the script!
	*/
    
    private void execScript() {
        // Kept to detect when a newer run has replaced this one.
        Thread aThread = Thread.currentThread();
        
        // tr accumulates the script's transformations, tm is scratch space for each step, and
        // scale is the identity transform's scale, used as the reference for zoom.
        CTransform3D tr = painter.getRTransform();
        CTransform3D tm = new CTransform3D();
        double scale = tm.getScale();
        
        Enumeration e = scriptCode.elements();
        String token;
        
        Molecule m;
        DPoint3 center = new DPoint3();
        // The same two-slot array is passed to every callback; slot 1 carries the center or the
        // loaded molecules, depending on the last command.
        Object object[] = {indexObject, center};
        molPanel.callback("rasmol_getCenter", object);
        // The center is mapped into view coordinates so that rotations and zooms pivot around it
        // on screen.
        tr.transform(center);
        
        // stops when another thread has been started
        while (e.hasMoreElements() && thread == aThread) {
            // Each branch consumes exactly the arguments loadScript wrote after that command,
            // keeping the enumeration aligned with the next command.
            token = (String)e.nextElement();
            Integer styleObject;
            if (token.equals("echo")) {
                System.out.println((String)e.nextElement());
            } else if (token.equals("load")) {
                // Slot 1 now holds the molecules, and later callbacks keep receiving them until a
                // center command puts a point back.
                object[1] = (Molecule[])e.nextElement();
                molPanel.callback("rasmol_load", object);
            } else if (token.equals("delay")) {
                // The period is already in milliseconds; the transform is pushed and repainted
                // before sleeping so the intermediate frame is visible.
                int delay = ((Integer)e.nextElement()).intValue();
                painter.setRTransform(tr);
                molPanel.callback("rasmol_repaint", object);
                try { Thread.sleep(delay); } catch (InterruptedException e2) { }
            } else if (token.equals("zap")) {
                tr.setIdentity();
                molPanel.callback("rasmol_zap", object);
            } else if (token.equals("reset")) {
                tr.setIdentity();
            } else if (token.equals("refresh")) {
                painter.setRTransform(tr);
                molPanel.callback("rasmol_repaint", object);
                // rendering modifications!
            } else if ((styleObject = (Integer)styles.get(token)) != null) {
                // The style is applied only when its argument is Boolean true; loadScript never
                // writes any other value.
                int style = styleObject.intValue();
                Object on = e.nextElement();
                if (on instanceof Boolean && ((Boolean)on).booleanValue()) {
                    // The style index is shifted into the RENDERING_MASK bits of the display
                    // options.
                    painter.getCommon().setDispopts(style << RENDERING_OFFSET, RENDERING_MASK);
                }
            } else if (token.equals("rotate")) {
                double[] axis = (double[])e.nextElement();
                double angle = ((Double)e.nextElement()).doubleValue();
                tm.setIdentity();
                // A rotation about the unit axis by the angle in radians, pivoting at the current
                // center, is composed with tr through mul and copied back into tr.
                tm.setRotation(axis[0], axis[1], axis[2], angle);
                tm.setRotationCenter(center);
                tm.mul(tr);
                tr.set(tm);
            } else if (token.equals("zoom")) {
                double zoom = ((Double)e.nextElement()).doubleValue();
                tm.setIdentity();
                // The factor is the target scale (zoom times the identity scale) divided by tr's
                // current scale; e.g. zoom 1.5 with identity scale 1 and current scale 1.2 gives
                // 1.25.
                tm.setScale(zoom * scale / tr.getScale());
                tm.setRotationCenter(center);
                tm.mul(tr);
                tr.set(tm);
            } else if (token.equals("center")) {
                // An Integer argument is a 1-based atom serial, so 1 selects atom index 0; a
                // DPoint3 is an offset added to the molecule's computed center, and a Boolean
                // means the plain computed center.
                m = (Molecule) molPanel.callback("rasmol_getM", object);
                Object centerMark = e.nextElement();
                if (centerMark instanceof Integer) {
                    center = m.getAtom(((Integer)centerMark).intValue() - 1).getLocation();
                } else {
                    center = m.calcCenter();
                    if (centerMark instanceof DPoint3) {
                        DPoint3 p = (DPoint3)centerMark;
                        center.x += p.x;
                        center.y += p.y;
                        center.z += p.z;
                    }
                }
                object[1] = center;
                // The panel receives the untransformed center, and only then is it mapped into
                // view coordinates for later steps.
                painter.setRTransform(tr);
                molPanel.callback("rasmol_setCenter", object);
                tr.transform(center);
            }
        }
        // Runs both when the script ends and when a newer thread stops this one, so the last state
        // reached is always drawn.
        painter.setRTransform(tr);
        molPanel.callback("rasmol_repaint", object);
    }
    
    
    /**
	*		Loads the ordered content of the script file to a vector.
	*		Return value 'true' means the script may continue, otherwise, a FILECLOSE is supposed.
	*/
    
    private boolean loadScript(InputStream is) throws IOException {
        // Line ends are returned as tokens and text after '#' is skipped; numbers are parsed by
        // the default tokenizer settings.
        StreamTokenizer st = new StreamTokenizer(is);
        st.eolIsSignificant(true);
        st.commentChar('#');
        
        int token;
        
        while ((token = st.nextToken()) != StreamTokenizer.TT_EOF) {
            String sval = st.sval;
            // Only word tokens can start a command; stray numbers, line ends and punctuation are
            // skipped.
            if (sval == null) continue;     // all other literals are ignored
            sval = sval.toLowerCase();
            // quit returns false, which every enclosing source call passes upward so all loading
            // stops; exit only ends the current file, and the enclosing script continues.
            if (sval.equals("quit")) return false;  // like File/Close
            if (sval.equals("exit")) break;
            if (sval.equals("reset") || sval.equals("zap") || sval.equals("refresh")) {
                scriptCode.addElement(sval);
            } else if (sval.equals("source") || sval.equals("script")) {
                st.nextToken();
                String script = st.sval;
                if (nestedScriptNames.contains(script))
                    throw new IOException("Recursive nesting of scripts (\"" + script + "\")");
                else nestedScriptNames.addElement(script);
                // The nested name is resolved against baseURL, and its commands are appended to
                // the same scriptCode in place.
                boolean goOn = loadScript(new URL(baseURL, script).openConnection().getInputStream());
                nestedScriptNames.removeElement(script);
                if (!goOn) return false;
            } else if (sval.equals("load")) {
                st.nextToken();
                // The molecule file is read at parse time, and every molecule it contains is
                // collected into one array stored after "load".
                InputStream ism = new URL(baseURL, st.sval).openConnection().getInputStream();
                MolInputStream mis = new MolInputStream(ism);
                Vector molVector = new Vector();
                Molecule m;
                MRecordImporter mi = MolLoader.createImporter(mis, null);
                m = new RgMolecule();
                try {
                    while ((m = mi.readMol(null)) != null) {
                        molVector.addElement(m);
                    }
                } catch (MRecordParseException e) {
                    // Record parse errors are rethrown as MolFormatException, which the
                    // InputStream branch of modfunc returns.
                    throw new MolFormatException(e);
                }
                Molecule[] molecules = new Molecule[molVector.size()];
                molVector.copyInto(molecules);
                scriptCode.addElement(sval);
                scriptCode.addElement(molecules);
            } else if (sval.equals("delay")) {
                scriptCode.addElement(sval);
                // Seconds are turned into rounded milliseconds, e.g. 2.5 gives 2500; without a
                // number the token is pushed back and one second (1000 ms) is used.
                if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER) {
                    st.pushBack();
                    token = 1000;
                    // a second by default
                } else {
                    token = (int)(1000D * st.nval + 0.5);
                }
                scriptCode.addElement(new Integer(token));
            } else if (sval.equals("echo")) {
                // Spaces, '.', '-' and digits become ordinary characters so the message is rebuilt
                // character by character instead of being split into numbers and skipped
                // whitespace; reading stops at end of file, a line end or ';'.
                st.ordinaryChar(' ');
                st.ordinaryChar('.');
                st.ordinaryChar('-');
                st.ordinaryChars('0', '9');
                boolean firstToken = true;
                StringBuffer sb = new StringBuffer();
                while ((token = st.nextToken()) != StreamTokenizer.TT_EOF && token != '\n' && token != ';' && token != '\012') {
                    String val = st.sval == null ? String.valueOf((char)token) : st.sval;
                    // Only the single space right after "echo" is dropped; e.g. "echo  Hi" keeps
                    // one leading space.
                    if (firstToken && val.startsWith(" ")) {
                        firstToken = false;
                        val = val.substring(1);
                    }
                    sb.append(val);
                }
                
                // restoring standard syntax
                st.whitespaceChars(' ', ' ');
                // Restores space as whitespace and number parsing for digits, '.' and '-', which
                // the echo branch had turned off.
                st.parseNumbers();
                
                
                scriptCode.addElement("echo");
                scriptCode.addElement(sb.toString());
            } else if (styles.get(sval) != null) {
                // The argument decides: "on" or "true" enables the style; for cpk or spacefill,
                // "temperature" or "user" also enables it; "off" or "false" emits nothing; any
                // other word enables it and is pushed back to be read as the next command; a
                // number enables it and is consumed; any other token enables it and is pushed
                // back.
                boolean visitable = false;
                if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER) {
                    if (token == StreamTokenizer.TT_WORD) {
                        String value = st.sval.toLowerCase();
                        if (value.equals("on") || value.equals("true")) {
                            visitable = true;
                        } else if ((sval.equals("cpk") || sval.equals("spacefill")) && (value.equals("temperature") || value.equals("user"))) {
                            // atom color!
                            visitable = true;
                        } else if (!value.equals("off") && !value.equals("false")) {
                            visitable = true;
                            st.pushBack();
                        }
                    } else {
                        visitable = true;
                        st.pushBack();
                    }
                } else {
                    visitable = true;
                }
                if (visitable) {
                    scriptCode.addElement(sval);
                    scriptCode.addElement(new Boolean(true));
                }
            } else if (sval.equals("rotate")) {
                // The axis must come first, as a single x, y or z word.
                double[] axis = readAxis(st);
                if (axis == null) {
                    throw new IOException("Axis not specified in rotate <axis> <angle>");
                }
                if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER) {
                    throw new IOException("Angle missing in rotate <axis> <angle>");
                }
                scriptCode.addElement("rotate");
                scriptCode.addElement(axis);
                // Degrees become radians, e.g. 90 gives π/2.
                scriptCode.addElement(new Double(st.nval * Math.PI / 180.));
            } else if (sval.equals("zoom")) {
                if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER)
                    throw new IOException("Zoom value (percentage) missing in zoom <value>");
                scriptCode.addElement("zoom");
                // The percentage becomes a factor, e.g. 150 gives 1.5.
                scriptCode.addElement(new Double(.01 * st.nval));
            } else if (sval.equals("center") || sval.equals("centre")) {
                // Three forms: a number is rounded to an atom serial, "[x, y, z]" is an offset
                // with each value divided by 250 and commas required, and anything else is pushed
                // back and stored as Boolean true for the molecule's own center.
                if ((token = st.nextToken()) == StreamTokenizer.TT_NUMBER) {
                    scriptCode.addElement("center");
                    scriptCode.addElement(new Integer((int)(st.nval + .5)));
                } else if (token == '[') {
                    IOException e = new IOException("Syntax error in " + sval + " [x, y, z]");
                    DPoint3 center = new DPoint3();
                    if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER) throw e;
                    else center.x = st.nval / 250.;
                    if ((token = st.nextToken()) != ',') throw e;
                    if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER) throw e;
                    else center.y = st.nval / 250.;
                    if ((token = st.nextToken()) != ',') throw e;
                    if ((token = st.nextToken()) != StreamTokenizer.TT_NUMBER) throw e;
                    else center.z = st.nval / 250.;
                    if ((token = st.nextToken()) != ']') throw e;
                    scriptCode.addElement("center");
                    scriptCode.addElement(center);
                } else {
                    st.pushBack();
                    scriptCode.addElement("center");
                    scriptCode.addElement(new Boolean(true));
                }
            }
        }
        return true;
    }
    
    /**
	*		Reads the axis specification.
	*/
    
    private static double[] readAxis(StreamTokenizer st) throws IOException {
        // Case-insensitive: X, y or Z gives the matching unit vector; any other token gives null
        // and stays consumed.
        if (st.nextToken() == StreamTokenizer.TT_WORD) {
            String val = st.sval.toLowerCase();
            double[] axis = new double[] {0, 0, 0};
            if (val.equals("x")) {
                axis[0] = 1.0;
                return axis;
            } else if (val.equals("y")) {
                axis[1] = 1.0;
                return axis;
            } else if (val.equals("z")) {
                axis[2] = 1.0;
                return axis;
            }
        }
        return null;
    }
    
}

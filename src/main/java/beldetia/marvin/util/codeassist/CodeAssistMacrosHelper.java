package beldetia.marvin.util.codeassist;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The macros of the user (name = expression), kept in the user's settings folder.
 */
public class CodeAssistMacrosHelper {

    private final List<UserDefinedCompletable> macros = new ArrayList<UserDefinedCompletable>();

    /** @return the file of the macros */
    static File getMacrosFile() {
        return DotfileUtil.getDotFile("codeassist/macros.properties");
    }

    /** Reads the macros again from their file; without a file there are none. */
    public synchronized void readMacros() {
        // Cleared first, so a missing or unreadable file leaves no macros.
        macros.clear();
        Properties p = new Properties();
        File f = getMacrosFile();
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                return;
            }
        }
        // Properties has no order, so the names are sorted to keep the list alphabetical.
        for (String name : new TreeSet<String>(p.stringPropertyNames())) {
            macros.add(new UserDefinedCompletable(name, p.getProperty(name)));
        }
    }

    /** @return the macros read */
    public synchronized List<UserDefinedCompletable> getMacros() {
        // A copy, so callers can go through it while macros are added or removed.
        return new ArrayList<UserDefinedCompletable>(macros);
    }

    /**
     * Adds (or replaces) a macro and writes the file.
     * @param m the macro
     * @throws IOException if the file cannot be written
     */
    public synchronized void addMacro(UserDefinedCompletable m) throws IOException {
        // Keeps at most one macro per name. The new one goes to the end of the list until the next
        // read.
        removeMacroNoSave(m.getName());
        macros.add(m);
        save();
    }

    /**
     * Removes a macro and writes the file.
     * @param name its name
     * @throws IOException if the file cannot be written
     */
    public synchronized void removeMacro(String name) throws IOException {
        removeMacroNoSave(name);
        save();
    }

    private void removeMacroNoSave(String name) {
        // Goes backwards so that removing an entry does not skip the next one.
        for (int i = macros.size() - 1; i >= 0; --i) {
            if (macros.get(i).getName().equals(name)) {
                macros.remove(i);
            }
        }
    }

    private void save() throws IOException {
        Properties p = new Properties();
        for (UserDefinedCompletable m : macros) {
            p.setProperty(m.getName(), m.getMacro());
        }
        File f = getMacrosFile();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            // Rewrites the whole file. Properties escapes special characters and does not keep the
            // order, and readMacros sorts the names again.
            p.store(out, "Chemical terms macros");
        }
    }
}

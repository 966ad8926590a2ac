package beldetia.marvin.modelling.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.GuardedObject;
import java.util.Base64;
import java.util.StringTokenizer;

/**
 * Writes serializable objects to text blocks and reads them back. A block is
 * <pre>
 * {
 * class name
 * the serialized object in base64
 * }
 * </pre>
 */
public class StringConversionUtility {

    /**
     * @param guarded the object to write, wrapped
     * @return its text block
     */
    public static String itemToString(GuardedObject guarded) {
        // getObject runs the guard's check; a refusal throws SecurityException before anything is
        // written.
        Object o = guarded.getObject();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.close();
            // The basic Base64 encoder inserts no line breaks, so the data is always one line, the
            // last of the block.
            return "{\n" + o.getClass().getName() + "\n"
                    + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\n}";
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't write " + o.getClass().getName(), e);
        }
    }

    /**
     * @param guarded the object to write, wrapped
     * @return its text block
     */
    public static String toString(GuardedObject guarded) {
        return itemToString(guarded);
    }

    /**
     * Reads an object from its text block.
     * @throws IllegalArgumentException if the text is no such block
     */
    public static Object fromString(String str) {
        // The tokenizer skips empty lines, so blank lines in the text do not matter.
        String block = getStringBlock(new StringTokenizer(str, "\n"));
        if (block == null) {
            throw new IllegalArgumentException("No object block in the text");
        }
        // Only the last line is decoded; the class comes from the serialized stream, not from the
        // class name line.
        String[] lines = block.trim().split("\n");
        try {
            ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.getDecoder().decode(lines[lines.length - 1].trim())));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Can't read the object block", e);
        }
    }

    /**
     * Reads an object from its text block into an existing object of the same class: every
     * field that is neither static nor transient is copied.
     */
    public static void fromString(GuardedObject guarded, String str) {
        Object target = guarded.getObject();
        Object read = fromString(str);
        // The classes must be equal, not just related, because the fields of target's whole class
        // chain are copied from read.
        if (read.getClass() != target.getClass()) {
            throw new IllegalArgumentException("The text holds a " + read.getClass().getName());
        }
        try {
            // Walking the superclasses copies inherited private fields as well.
            for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field fd : c.getDeclaredFields()) {
                    // Static fields are shared by the class; transient fields were not serialized,
                    // so read holds only defaults and target keeps its own.
                    if ((fd.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        fd.setAccessible(true);
                        // References are copied, not the objects behind them; target then shares
                        // them with read.
                        fd.set(target, fd.get(read));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads lines from the tokenizer up to the first "{" line and returns the lines up to its
     * closing "}" line (nested blocks included).
     * @return the lines inside the block, joined by newlines, or null if no block begins
     */
    public static String getStringBlock(StringTokenizer tokens) {
        while (tokens.hasMoreTokens()) {
            // Lines before the first "{" line are skipped.
            if (tokens.nextToken().trim().equals("{")) {
                StringBuffer sb = new StringBuffer();
                int depth = 1;
                while (tokens.hasMoreTokens()) {
                    String line = tokens.nextToken();
                    String t = line.trim();
                    if (t.equals("{")) {
                        depth++;
                    } else if (t.equals("}") && --depth == 0) {
                        return sb.toString();
                    }
                    // Lines keep their own spacing; they are trimmed only to compare.
                    sb.append(line).append('\n');
                }
                // If the text ends before the closing "}", what was read is returned, not null.
                return sb.toString();
            }
        }
        return null;
    }
}

/*
 * Exposes a molecule's own property container as fields. Keys are the property keys in container
 * order, and each ordinary key reads or writes the property of that name. Four special keys, "*",
 * "[*", "*]" and "[*]", instead produce one text that lists several properties as "key = value"
 * lines. A bracket limits that list by the key of the neighbouring column on its side. The
 * molecule passed in is also returned as the main molecule.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.util.HashSet;
import java.util.Set;

public class MoleculeFieldAccessor extends MFieldAccessor {

    @Override
    public Molecule getMainMolecule(int recno, Molecule mol) {
        return mol;
    }
    
    @Override
    public String[] getKeys(int recno, Molecule mol) {
        // mol must be non-null here, unlike in getFields and setFields, which accept a null
        // molecule.
        final MPropertyContainer pc = mol.properties();
        int keycount = pc.size();

        String res[] = new String[keycount];

        for (int i = 0; i < keycount; i++) {
            res[i] = pc.getKey(i);
        }
        return res;
    }
    
    @Override
    public void getFields(int recno, Molecule mol, String[] keys, MProp[] res) {
        // Holds the keys already listed by an earlier special column in this call, so a later
        // special column does not list the same property again.
        final HashSet<String> total = new HashSet<>();
        for (int i = 0; i < keys.length; i++) {
            final String textfield = keys[i];
            if (textfield == null) {
                res[i] = null;
            } else {
                final boolean left = isLeft(textfield);
                final boolean right = isRight(textfield);
                // With no molecule, every non-null key reads as an empty string.
                if (mol == null) {
                    res[i] = new MStringProp("");
                } else if (!left && !right && !textfield.equals("*")) {
                    MProp p = mol.properties().get(textfield);
                    // A missing property reads as an empty string property, not null.
                    res[i] = p == null ? new MStringProp("") : p;
                } else {
                    res[i] = new MStringProp(textFieldValue(mol, keys, recno, i, left, right, total));
                }
            }
        }
    }
    
    @Override
    public void setFields(int recno, Molecule mol, String[] keys, MProp[] values) {
        for(int i = 0; i < keys.length; ++i) {
            final String k = keys[i];
            // Null keys and bracket keys are skipped. Every other key, "*" included, is stored as
            // a property under that name.
            if(mol != null && isEditable(recno, mol, k)) {
                mol.properties().set(k, values[i]);
            }
        }
    }
    
    @Override
    public boolean isEditable(int recno, Molecule mol, String k) {
        return k != null && !isLeft(k) && !isRight(k);
    }

    /**
     * Checks whether the given key is one of the special text field keys.
     */
    public static boolean isSpecialKey(String key) {
        // key must be non-null, because equals is called on it.
        return isLeft(key) || isRight(key) || key.equals("*");
    }

    /**
     * "[*]" counts as both left and right.
     */
    private static boolean isLeft(String key) {
        return key.equals("[*") || key.equals("[*]");
    }

    private static boolean isRight(String key) {
        return key.equals("*]") || key.equals("[*]");
    }

    /**
     * Collects the properties not yet shown in other columns into one text.
     */
    private String textFieldValue(final Molecule m, final String[] names,
                                  final int row, final int col, 
                                  final boolean left, final boolean right,
                                  final Set<String> result) {
        final String name = names[col];
        if (name != null && !name.equals("*") && !left && !right) {
            // Single named property
            result.add(name);
            return m.getProperty(name);
        } else {
            StringBuffer buffer = new StringBuffer();
            boolean skip = false;
            // For a left key, properties up to and including the one named by the previous column
            // are passed over. For a right key, the scan stops at the key named by the next
            // column. Every other key not yet in result is appended, and "[*]" applies both rules
            // in that order.
            for (int i = 0; i < m.getPropertyCount(); i++) {
                final String key = m.getPropertyKey(i);
                // $REGNO, in any letter case, never appears in the collected text.
                if (key.equalsIgnoreCase("$REGNO")) {
                    continue;
                }
                if (left && !skip) {
                    if (col != 0 && key.equals(names[col - 1])) {
                        skip = true;
                    }
                } else if (right && (col < (names.length - 1)) &&
                           key.equals(names[col + 1])) {
                    break;
                } else if (!result.contains(key)) {
                    MProp prop = m.properties().get(key);
                    if (buffer.length() != 0) {
                        buffer.append('\n');
                    }
                    buffer.append(key);
                    // A key containing ':' puts its value on its own line, giving "a:b\n= 1" where
                    // a plain key gives "a = 1".
                    if (key.indexOf(':') >= 0) {
                        buffer.append("\n= ");
                    } else {
                        buffer.append(" = ");
                    }
                    buffer.append(propToString(prop));
                    result.add(key);
                }
            }
            return buffer.toString();
        }
    }

}

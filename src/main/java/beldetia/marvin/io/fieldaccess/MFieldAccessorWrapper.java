/*
 * Extends a wrapped field accessor with up to three computed fields that appear as the keys
 * "$MolName", "$GenName" and "$SMILES". Their values are the molecule name, an export to the
 * "name" format and a SMILES text. A bit mask selects which of them are on, and when no bit is set
 * every call goes straight to the wrapped accessor. getKeys puts the enabled extra keys ahead of
 * the wrapped keys. getFields lets the wrapped accessor fill every slot and then overwrites the
 * extra ones from the main molecule, and setFields keeps extra keys away from the wrapped
 * accessor.
 */
package beldetia.marvin.io.fieldaccess;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

/**
 * Wrapper for MFieldAccessor, to optionally add the name and SMILES fields.
 */
public class MFieldAccessorWrapper extends MFieldAccessor {

    /**
     * Counts the entries in EXTRA_FIELD_NAMES. Bit j of flags enables EXTRA_FIELD_NAMES[j], so
     * each F_ constant must stay 1 << its index, in the same order.
     */
    private final static int MAX_EXTRA_FIELDS = 3;

    private final static int F_MOL_NAME = 0x1;
    private final static int F_IUPAC_NAME = 0x2;
    private final static int F_SMILES = 0x4;

    /**
     * Indexed by bit position. isEditable also picks these entries by index, so reordering them
     * changes its behaviour.
     */
    private final static String[] EXTRA_FIELD_NAMES = new String[] {
        "$MolName", "$GenName", "$SMILES"
    };

    private MFieldAccessor fieldAccessor;
    /**
     * Bit set of the F_ constants. It starts at 0, so no extra field is shown until a setter
     * enables one.
     */
    private int flags = 0;

    public MFieldAccessorWrapper(final MFieldAccessor fieldAccessor) {
        this.fieldAccessor = fieldAccessor;
        this.flags = 0;
    }
    
    public boolean isMolNameEnabled() {
        return (flags & F_MOL_NAME) != 0;
    }
    
    public void setMolNameEnabled(boolean enabled) {
        if(enabled) {
            flags |= F_MOL_NAME; 
        } else {
            flags &= ~F_MOL_NAME; 
        }
    }
    
    public boolean isGenNameEnabled() {
        return (flags & F_IUPAC_NAME) != 0;
    }
    
    public void setGenNameEnabled(boolean enabled) {
        if(enabled) {
            flags |= F_IUPAC_NAME; 
        } else {
            flags &= ~F_IUPAC_NAME; 
        }
    }
    
    public boolean isSMILESEnabled() {
        return (flags & F_SMILES) != 0;
    }
    
    public void setSMILESEnabled(boolean enabled) {
        if(enabled) {
            flags |= F_SMILES; 
        } else {
            flags &= ~F_SMILES; 
        }
    }

    @Override
    public Molecule getMainMolecule(int recno, Molecule mol) {
        return fieldAccessor.getMainMolecule(recno, mol);
    }

    @Override
    public String[] getKeys(int recno, Molecule mol) {
        final String[] keys = fieldAccessor.getKeys(recno, mol);
        if(flags == 0) {
            return keys;
        }
        final int exflen = countExtraFields();
        final String[] res = new String[keys.length + exflen];
        // Wrapped keys are shifted right by exflen, which leaves the front slots for extra keys.
        // Example: flags 5 (name and SMILES) with wrapped keys [A, B] gives [$MolName, $SMILES, A,
        // B].
        System.arraycopy(keys, 0, res, exflen, keys.length);
        int k = 0;
        // Walking the bits in index order fills the front slots in EXTRA_FIELD_NAMES order,
        // passing over disabled fields.
        for(int i = 0; i < MAX_EXTRA_FIELDS; ++i) {
            if((flags & (1 << i)) != 0) {
                res[k++] = EXTRA_FIELD_NAMES[i];
            }
        }
        return res;
    }
    
    @Override
    public void getFields(int recno, Molecule mol, String[] keys, MProp[] res) {
        // The wrapped accessor is also handed the extra key names, and whatever it stores in those
        // slots is overwritten below.
        fieldAccessor.getFields(recno, mol, keys, res);
        if(flags == 0) {
            return;
        }
        for(int i = 0; i < keys.length; ++i) {
            final String k = keys[i];
            // Null keys keep whatever the wrapped accessor stored for them.
            if(k == null) {
                continue;
            }
            for(int j = 0; j < MAX_EXTRA_FIELDS; ++j) {
                final int f = 1 << j;
                if((flags & f) != 0 && k.equals(EXTRA_FIELD_NAMES[j])) {
                    String s = null;
                    if(f == F_MOL_NAME) {
                        final Molecule m = fieldAccessor.getMainMolecule(recno, mol);
                        if(m != null) {
                            s = m.getName();
                        }
                    } else if(f == F_IUPAC_NAME) {
                        final Molecule m = fieldAccessor.getMainMolecule(recno, mol);
                        if(m != null) {
                            try {
                                s = m.exportToFormat("name");
                            } catch(MolExportException e) {
                                // On export failure the field shows error text instead. The loop
                                // walks the cause chain and keeps the message of its last element,
                                // which may be null and then gives a null field.
                                Throwable ee = e;
                                while(ee != null) {
                                    s = ee.getMessage();
                                    ee = ee.getCause();
                                }
                            }
                        }
                    } else if(f == F_SMILES) {
                        final Molecule m = fieldAccessor.getMainMolecule(recno, mol);
                        if(m != null) {
                            try {
                                // The first element of the array returned by the conversion is
                                // used as the field text.
                                s = MFileFormatUtil.convertToSmilingFormat(m)[0];
                            } catch(MolExportException e) {
                                Throwable ee = e;
                                while(ee != null) {
                                    s = ee.getMessage();
                                    ee = ee.getCause();
                                }
                            }
                        }
                    }
                    // A missing text stores null rather than an empty string property.
                    res[i] = s != null ? new MStringProp(s) : null;
                }
            }
        }
    }
    
    @Override
    public void setFields(int recno, Molecule mol, String[] keys, MProp[] values) {
        // Enabled extra keys become null in nkeys so the wrapped accessor skips them. Only
        // $MolName is written back, as the molecule name, and a non-null value must be an MStringProp.
        String[] nkeys = keys;
        if(flags != 0) {
            nkeys = new String[keys.length];
            for(int i = 0; i < nkeys.length; ++i) {
                final String k = keys[i];
                if(k == null) {
                    continue;
                }
                boolean special = false;
                for(int j = 0; j < MAX_EXTRA_FIELDS; ++j) {
                    final int f = 1 << j;
                    if((flags & f) != 0 && k.equals(EXTRA_FIELD_NAMES[j])) {
                        if(f == F_MOL_NAME) {
                            final Molecule m = fieldAccessor.getMainMolecule(recno, mol);
                            if(m != null && values[i] != null) {
                                m.setName(((MStringProp)values[i]).stringValue());
                            }
                        }
                        // Every enabled extra key is cleared, including $GenName and $SMILES,
                        // whose values are therefore not written anywhere.
                        nkeys[i] = null;
                        special = true;
                    }
                }
                if(!special) {
                    nkeys[i] = keys[i];
                }
            }
        }
        // values is passed on unchanged, so each index in nkeys still lines up with its value.
        fieldAccessor.setFields(recno, mol, nkeys, values);
    }
    
    @Override
    public boolean isEditable(int recno, Molecule mol, String k) {
        if(k == null)
            return false;
        // Extra keys are matched here whatever the flags hold. $GenName and $SMILES are never
        // editable, and $MolName is editable exactly when a main molecule exists.
        if(k.equals(EXTRA_FIELD_NAMES[2]) || k.equals(EXTRA_FIELD_NAMES[1])) {
            // SMILES and IUPAC name are not editable
            return false;
        }
        if(k.equals(EXTRA_FIELD_NAMES[0])) { // Molecule name field
            return fieldAccessor.getMainMolecule(recno, mol) != null;
        }
        return fieldAccessor.isEditable(recno, mol, k);
    }
    
    /**
     * Counts the set bits among the three low bits of flags; for example, flags 6 gives 2. getKeys
     * uses the result to size its array.
     */
    private int countExtraFields() {
        int c = 0;
        for(int j = 0; j < MAX_EXTRA_FIELDS; ++j) {
            final int f = 1 << j;
            if((flags & f) != 0) {
                ++c;
            }
        }
        return c;
    }

}

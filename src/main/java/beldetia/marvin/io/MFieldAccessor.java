package beldetia.marvin.io;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

/**
 * Gives access to the data fields of the records of a molecule table: the
 * molecule shown for a record and the values of its fields.
 */
public abstract class MFieldAccessor {

    /**
     * @param recno record number
     * @param mol the molecule of the record
     * @return the molecule to show for the record
     */
    public abstract Molecule getMainMolecule(int recno, Molecule mol);

    /**
     * @param recno record number
     * @param mol the molecule of the record
     * @return the field names of the record
     */
    public abstract String[] getKeys(int recno, Molecule mol);

    /**
     * Reads fields of a record.
     * @param recno record number
     * @param mol the molecule of the record
     * @param keys field names
     * @param res receives the value of each field
     */
    public abstract void getFields(int recno, Molecule mol, String[] keys, MProp[] res);

    /**
     * Writes fields of a record.
     * @param recno record number
     * @param mol the molecule of the record
     * @param keys field names
     * @param values the new values
     */
    public abstract void setFields(int recno, Molecule mol, String[] keys, MProp[] values);

    /**
     * Sets one field of a record.
     * @param recno the record
     * @param mol the record's main molecule
     * @param key the field
     * @param value the new value
     */
    public void setField(int recno, Molecule mol, String key, MProp value) {
        // The key and value arrays have one entry each, so subclasses only implement setFields.
        setFields(recno, mol, new String[] {key}, new MProp[] {value});
    }

    /**
     * @param recno record number
     * @param mol the molecule of the record
     * @param key field name
     * @return true if the field can be changed
     */
    public abstract boolean isEditable(int recno, Molecule mol, String key);

    /**
     * Shows a property value as text.
     * @param prop the property, may be null
     * @return its text, "" for null
     */
    protected static String propToString(MProp prop) {
        // A missing property shows as an empty string rather than "null".
        return prop == null ? "" : prop.convertToString();
    }
}

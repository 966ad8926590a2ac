package beldetia.marvin.alignment;

import java.io.Serializable;

/**
 * The state of one molecule after an alignment: status bits (16 a ring constraint not met,
 * 64 rigid molecule, 128 rigid path, 256 a proximity constraint not met), the number of its
 * dihedrals and the descriptions of the constraints not met.
 */
public class StatusMol implements Serializable, Cloneable {

    private final int molID;
    private int status = 0;
    private int dihedralCount = 0;
    /** The constraints not met, one a line. */
    String info = "";

    StatusMol(int molID) {
        this.molID = molID;
    }

    /** Sets the bits of the status. */
    void setStatus(int bits) {
        // Bits accumulate; only bits 64 and 128 have methods that clear them.
        status |= bits;
    }

    public int getStatus() {
        return status;
    }

    boolean isRigidMol() {
        return (status & 64) != 0;
    }

    void cleanRigidMol() {
        status &= ~64;
    }

    boolean isRigidPath() {
        return (status & 128) != 0;
    }

    void cleanRigidPath() {
        status &= ~128;
    }

    void setDihedralCount(int count) {
        dihedralCount = count;
    }

    @Override
    public StatusMol clone() {
        // A shallow copy; the fields are primitives and a String, so changing the copy leaves this
        // one as it is.
        try {
            return (StatusMol) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "Molecule " + molID + " status: " + status + " dihedrals: " + dihedralCount
                + (info.length() > 0 ? "\n" + info : "");
    }
}

/*
 * Plain holder for one bond charge entry: a bond type, two atom types, a charge value and a source
 * string.
 */
package beldetia.marvin.modelling.mm.mmff94;

public class BondCharge {

    private int BT;
    private int iType;
    private int jType;
    private double charge;
    private String source;

    public int getBT() {
        return BT;
    }

    public void setBT(int bT) {
        BT = bT;
    }

    public int getIType() {
        return iType;
    }

    public void setIType(int type) {
        iType = type;
    }

    public int getJType() {
        return jType;
    }

    public void setJType(int type) {
        jType = type;
    }

    public double getCharge() {
        return charge;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getKey() {
        // The key is BT, iType and jType in that order, so 1, 2, 3 gives "1 2 3"; swapping the
        // atom types gives a different key.
        return BT + " " + iType + " " + jType;
    }
}

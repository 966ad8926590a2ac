package beldetia.license;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of one license entry of a license file: the licensed software, the licensee, the
 * license term, the expiration date and the restrictions (such as "Server Use" or
 * "Integrated With"). Two licenses are equal when all these data are equal.
 */
public class License implements Cloneable {

    private String software;

    private String licensee;

    private String licenseTerm;

    private String expirationDate;

    /**
     * Insertion order is kept, so getLicenseData lists restrictions in the order they were first
     * set. Setting a name again replaces its value in place.
     */
    private LinkedHashMap<String, String> restrictions = new LinkedHashMap<String, String>();

    /**
     * Set once the license has passed signature verification and was accepted by LicenseReader.
     */
    boolean validated = false;

    /**
     * @return the name of the licensed software (a product or plugin name)
     */
    public String getSoftware() {
        return software;
    }

    /**
     * @param software the name of the licensed software
     */
    public void setSoftware(String software) {
        this.software = software;
    }

    /**
     * @return the licensee
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @param licensee the licensee
     */
    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    /**
     * @return the license term (for example "Annual" or "Perpetual")
     */
    public String getLicenseTerm() {
        return licenseTerm;
    }

    /**
     * @param licenseTerm the license term
     */
    public void setLicenseTerm(String licenseTerm) {
        this.licenseTerm = licenseTerm;
    }

    /**
     * @return the expiration date as written in the license file, in yyyy-MM-dd form, or
     *         "Never"
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * @param expirationDate the expiration date as written in the license file
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @param name the restriction name, for example "Server Use"
     * @return the restriction value, or null if the license has no such restriction
     */
    public String getRestriction(String name) {
        return restrictions.get(name);
    }

    /**
     * @param name the restriction name
     * @param value the restriction value
     */
    public void setRestriction(String name, String value) {
        restrictions.put(name, value);
    }

    /**
     * Returns the license data as text, one "name: value" line a field, restrictions included.
     * @return the license data
     */
    public String getLicenseData() {
        StringBuffer sb = new StringBuffer();
        // A field that is not set is written as "null".
        sb.append("Software: ").append(software).append("\n");
        sb.append("Licensee: ").append(licensee).append("\n");
        sb.append("License Term: ").append(licenseTerm).append("\n");
        sb.append("Expiration Date: ").append(expirationDate).append("\n");
        for (Map.Entry<String, String> e : restrictions.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * @return a one line summary: software, licensee, term and expiration date
     */
    @Override
    public String toString() {
        return software + " (" + licensee + "), " + licenseTerm + ", expires: " + expirationDate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares the field references, which is enough for the immutable strings. The
        // restrictions map is copied so that setRestriction on the copy leaves this license
        // unchanged.
        License copy = (License) super.clone();
        copy.restrictions = (LinkedHashMap<String, String>) restrictions.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof License)) {
            return false;
        }
        License l = (License) o;
        // Two null fields are equal. Restrictions compare by content, not by order.
        return same(software, l.software) && same(licensee, l.licensee)
                && same(licenseTerm, l.licenseTerm) && same(expirationDate, l.expirationDate)
                && restrictions.equals(l.restrictions);
    }

    @Override
    public int hashCode() {
        // The hash uses only part of the fields that equals compares, so equal licenses still get
        // equal hashes.
        int h = software != null ? software.hashCode() : 0;
        h = 31 * h + (licensee != null ? licensee.hashCode() : 0);
        h = 31 * h + (expirationDate != null ? expirationDate.hashCode() : 0);
        return h;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

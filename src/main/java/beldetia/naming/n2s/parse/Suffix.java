package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.lex.data.AzaLocant;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Part;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Suffix extends Part {
    public static final int NOT_SET = -1;

    public static final int ACID = 0;

    public static final int AMINE = 1;

    public static final int RADICAL = 2;

    public static final int SALT = 3;

    public static final int ACETATE = 4;

    public static final int AMIDE = 5;

    public static final int POLYRINGSYSTEM = 6;

    public static final int ION = 7;

    protected int type;

    protected String value;

    private Molecule mol;

    protected LocantList locant = new LocantList();

    protected int multiplicity;

    protected int tokenCount; //the number of token strings which represent this suffix

    protected boolean locantCalculated = false;

    protected int radical = 1;

    protected boolean spaceSeparated = false;

    public final boolean isRadical;

    /**
     * The radical value determines the bond at the end atom
     * 0 radical
     * 1 single bond
     * 2 double bond
     * 3 triple bond
     */

    public Suffix(String value, LocantList locantList, int multiplicity, int type, int tokenCount) {
        // Prefix markers are stripped in a fixed order: '^', then '?', then '='. A value like
        // "=?X" keeps its '?' because '?' is checked first.
        if (value.startsWith("^")) {
            isRadical = true;
            value = value.substring(1);
        } else {
            isRadical = false;
        }
        if (value.startsWith("?")) {
            radical = 0;
            value = value.substring(1);
        }
        if (value.startsWith("=")) {
            radical = 2;
            value = value.substring(1);
        }
        int index = -1;
        // The "Radical:" tag is honoured only past position 0 and reads exactly one digit after
        // it; the tag and that digit are cut from the value.
        if ((index = value.indexOf("Radical:")) > 0) {
            radical = Integer.parseInt(value.substring(index + "Radical:".length(), index + "Radical:".length() + 1));
            value = value.substring(0, index) + value.substring(index + "Radical:".length() + 1);
        }
        this.value = value;
        if (locantList != null) {
            // Locants are copied in through tryAddLocant rather than by sharing the caller's list.
            locant.tryAddLocant(locantList);
        }
        this.multiplicity = multiplicity;
        this.type = type;
        this.tokenCount = tokenCount;
    }

    /**
     * The explicit radical overrides anything the value's prefix or "Radical:" tag set.
     */
    public Suffix(String value, LocantList locantList, int multiplicity, int type, int tokenCount, int radical) {
        this(value, locantList, multiplicity, type, tokenCount);
        this.radical = radical;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String s) {
        value = s;
        // Clears the cached molecule so getMol rebuilds it from the new value.
        mol = null;
    }

    public LocantList getLocant() {
        return locant;
    }

    public void setLocant(LocantList locant) {
        this.locant = locant;
    }

    /**
     * Set locants of a suffix.
     * If the <b>listlocant</b> contains more than 1 locant and it is not a substituent ending
     * then the locants in the <b>listlocant</b> will come in different Suffix instances.
     * @param listlocant the list of the locants to be set for the suffix
     * @param str the structure to which the suffixes will be attached
     */
    public void setLocant(LocantList listlocant, Str str) {
        // Substituent endings keep all locants in one instance; other suffixes are split into one
        // clone per locant, and this instance is removed from the structure.
        if (listlocant.size() > 1 && !isSubstituentEnding()) {
            for (Locant l : listlocant.getLocantsList()) {
                Suffix newSuf = cloneSuffix();
                newSuf.setLocant(l);
                str.addSuffix(newSuf);
            }
            str.suffixes.remove(this);
        } else {
            setLocant(listlocant);
        }
    }

    /**
     * Attempts to expand the given locants to OMPs.
     * @return true, if the number of expanded locants equals to the number of the current locants.
     */
    public boolean setLocantIfExpectedSize(LocantList locantTemp) {
        // The existing locant list is replaced only when the expanded list has the same size as
        // it, so a mismatch leaves the suffix unchanged.
        final LocantList newlocants = locantTemp.expandOMP(locant.size());
        if (newlocants.size() == locant.size()) {
            locant = newlocants;
            return true;
        }
        return false;
    }

    public void setLocant(Locant i) {
        locant = new LocantList();
        locant.addLocant(i);
    }

    public void addLocant(Locant i) {
        locant.tryAddLocant(i);
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int i) {
        multiplicity = i;
    }

    public boolean isLocantCalculated() {
        return locantCalculated;
    }

    public void setLocantCalculated(boolean locantWasCalculated) {
        this.locantCalculated = locantWasCalculated;
    }

    public boolean is(String name, int multiplicity) {
        return is(name) && multiplicity == getMultiplicity();
    }

    public boolean isSubstituentEnding() {
        if (is("yl") || is("ylidene") || is("ylidyne")) {
            return true;
        }
        return false;
    }

    public int tokenCount() {
        return tokenCount;
    }

    /**
     * Returns the radical value of the suffix; the molecule is not used.
     */
    public int getRadical(Molecule mol) {
        return getRadical();
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int i) {
        radical = i;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeperated) {
        this.spaceSeparated = spaceSeperated;
    }

    public Suffix cloneSuffix() {
        // The '^' marker is put back so the clone's constructor sets isRadical the same way. The
        // explicit radical restores the value that was stripped from the prefixes. The locant list
        // is passed as is, and the constructor copies its entries.
        Suffix suffix = new Suffix((isRadical ? "^" : "") + value, locant, multiplicity, type, tokenCount, radical);
        suffix.setName(getName());
        return suffix;
    }

    public boolean hasLocant() {
        return getLocant() != null && getLocant().size() != 0;
    }

    public int getLocantCount() {
        if (getLocant() == null) {
            return 0;
        }
        return getLocant().size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (multiplicity > 1) {
            sb.append(multiplicity).append("× ");
        }
        sb.append(locant).append(" ");
        sb.append(name + " " + value);
        return sb.toString();
    }

    /**
     * To get the radical multiplicity from the suffix.
     * @return 2, if the value of the {@link Suffix} starts with the equality (=) sign or (|=).<br>
     * 3, if the value starts with the number (#) sign or (|#).<br>
     * 0, if the value starts with the ampersand (&amp;) character.<br>
     * -1, if the type of suffix is "ION".<br>
     * otherwise the radical value of the suffix.
     */
    protected int getRadicalMultiplicity() {
        int multiplicity = getRadical();
        // Checked in order. A value starting with '=' or '#' wins over the ION type, which yields
        // NOT_SET only when no prefix matched.
        if (value.startsWith("=") || value.startsWith("|=")) {
            multiplicity = 2;
        } else if (value.startsWith("#") || value.startsWith("|#")) {
            multiplicity = 3;
        } else if (value.startsWith("&")) {
            multiplicity = 0;
        } else if (type == ION) {
            multiplicity = NOT_SET;
        }

        return multiplicity;
    }

    public boolean nothingToGenerate() {
        // Values starting with '|' or '=', empty values and null produce no molecule, so getMol
        // returns null for them.
        return value == null || value.startsWith("|") || value.equals("") || value.startsWith("=");
    }

    public Molecule getMol() {
        if (mol != null) {
            return mol;
        }
        mol = buildMol();
        return mol;
    }

    protected Molecule buildMol() {
        Molecule mol;
        if (nothingToGenerate()) {
            mol = null;
        } else {
            try {
                mol = MolImporter.importMol(value, "cxsmiles");
            } catch (MolFormatException e) {
                // Unlike StructureLegacy.readMol, a bad SMILES here surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return mol;
    }

    /**
     * @return the built suffix molecule, possibly modified during simplification steps
     */
    public Molecule getCompleteStructure() {
        if (getMol() == null) {
            return null;
        }

        // Replaces the cached molecule with a fresh clone on every call, so changes made to an
        // earlier result are dropped. An earlier result fused into the parent has lost its atoms
        // to it: the suffix is then built again.
        if (mol.getAtomCount() == 0) {
            mol = buildMol();
        }
        mol = getMol().cloneMolecule();
        return mol;
    }

    /**
     * The characteristic atom of the {@link Suffix} molecule.
     * @return the 0th atom of the suffix molecule if it exists.
     */
    public MolAtom getRadicalAtom() {
        if (getMol() == null) {
            return null;
        }
        // Relies on getMol having just filled the mol field.
        return mol.getAtom(0);
    }

    /**
     * Get the {@link MolAtom} of the {@link Suffix} mol that corresponds to the specified locant.
     * @return the last nitrogen atom of the {@link Suffix} mol for a matching aza locant, otherwise null.
     */
    public MolAtom getLocantFromParent(Locant locant) {
        if (locant instanceof AzaLocant) {
            if (getMol() == null) {
                return null;
            }
            AzaLocant azaLocant = (AzaLocant) locant;
            // An aza locant with a positive N number must match this suffix's simple locant; zero
            // or less accepts any.
            if (azaLocant.getNNumber() > 0 && azaLocant.getNNumber() != this.locant.getSimpleLocantValue()) {
                return null;
            }

            // Scans backwards so the last nitrogen atom in the molecule is returned.
            for (int i = getMol().getAtomCount(); --i >= 0;) {
                MolAtom atom = getMol().getAtom(i);
                if (atom.getAtno() == 7) {
                    return atom;
                }
            }
        }
        return null;
    }

    /**
     * To determine if the suffix that is checked in the structure is separate fragment like the [hydrat] suffix.
     */
    public boolean isSeparateFragment() {
        if (is("hydrat")) {
            return true;
        }
        return false;
    }

    /**
     * Connect the principal characteristic group.
     */
    public boolean connect(Str str) {
        // Oxide, imine and sulfide are merged into the parent here and report false, so no
        // ordinary connection follows.
        if (oxide(str)) {
            return false;
        }
        if (is("ide") && str.is("sulf")) {
            if (str.hasParent()) {
                str.setRadicalBond(2);
            }
            return false;
        }
        return str.connect(this);
    }

    /**
     * To incorporate the oxide/imine/sulfide suffix in the parent molecule, by turning the appropriate double bond of the
     * parent molecule into a single bond bridged by the new atom.
     */
    private boolean oxide(Str str) {
        int atno;
        if (is("oxide")) {
            atno = 8;
        } else if (is("imine")) {
            atno = 7;
        } else if (is("sulfide")) {
            atno = 16;
        } else {
            return false;
        }
        // Two locants name the bond explicitly; without locants the structure's single double bond
        // is used. Any other case leaves it unattached.
        if (locant.size() == 2) {
            MolAtom[] atoms = str.getAtoms(locant);
            MolBond bond = atoms[0].getBondTo(atoms[1]);
            if (bond != null && bond.getType() == 2) {
                oxide(bond, str.getParentMol(), atno);
                return true;
            }
        }
        if (!locant.hasLocant()) {
            MolBond bond = str.getSingleDoubleBond();
            if (bond != null) {
                oxide(bond, str.getParentMol(), atno);
                return true;
            }
        }
        return false;
    }

    private void oxide(MolBond bond, Molecule parent, int atno) {
        // The double bond becomes single and the new atom bridges both ends, giving a
        // three-membered ring.
        bond.setType(1);
        MolAtom oxygen = new MolAtom(atno);
        parent.add(oxygen);
        parent.add(new MolBond(bond.getAtom1(), oxygen));
        parent.add(new MolBond(bond.getAtom2(), oxygen));
    }
}

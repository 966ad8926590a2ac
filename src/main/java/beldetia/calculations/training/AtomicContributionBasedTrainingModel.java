/*
 * Turns a molecule into fixed-length rows of atom-type counts for training. Each heavy atom is
 * classified into one or more slots of a 300-wide row, and its implicit hydrogens into further
 * slots. The class for a heavy atom comes from its atomic number, a hybrid state and fragment code
 * from LogPUtil, neighbour checks and Ionizer group properties. getDescriptorsByAtomId drives a
 * run: it fills the shared connection and bond tables, builds or takes an Ionizer, then calls
 * setDescriptor for each atom, which sets the per-atom fields the element methods read. The
 * molecule-wide flags UNKNOWN and resultValid decide whether the first row is returned or nulled;
 * all state lives in fields, so calls on one instance overwrite each other's state.
 */
package beldetia.calculations.training;

import beldetia.calculations.Ionizer;
import beldetia.calculations.training.logp.LogPUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The protected ID methods and hooks (getMolecule, validate, getStrucInc, skipPhosphor,
 * getAlphaKetoHeteroAtoms) can be overridden to change the classification, while
 * getDescriptorsByAtomId keeps driving the run.
 */
public class AtomicContributionBasedTrainingModel implements TrainingModel<Molecule> {

    /**
     * Slot 0 of each row; the charged fallbacks in getChargedSP3Nitrogen, getChargedSP2Nitrogen
     * and get1OxigenID put their counts here.
     */
    public static final int ionicIncIndex = 0;
    /**
     * Neighbour index lists per atom; entries at or above atomArray.length are skipped by most
     * loops here before they index atomArray or bHtab.
     */
    protected int[][] cHtab;
    /**
     * Indexed by two neighbouring atom indices to give the bond index passed to mol.getBond, so
     * bond-order lookups here always pair an atom with one of its own neighbours.
     */
    protected int[][] bHtab;
    protected MolAtom atomArray[];
    /**
     * Per-atom state written by getAtomID before each atom is classified and read by every ID
     * method; getHalogenID later overwrites hybridState with the attached carbon's neighbour
     * count.
     */
    protected int hybridState, actualAtom, fragmentId;
    protected Molecule mol;
    /**
     * UNKNOWN is molecule-wide and is only set true during a run, so one unrecognised or charged
     * atom rejects the molecule unless acceptAny; alphaKeto is a side result of isAlphaKeto and
     * isAlphaCarbon, read by get2OxigenID right after it calls isAlphaKeto.
     */
    protected boolean UNKNOWN, alphaKeto;
    /**
     * When true, setStrucID adds the sum collected in sInc to slot 181 of the current row; both
     * are reset after every atom, so the flag must be set again for each atom it applies to.
     */
    protected boolean structInc = false;
    /**
     * Summed from getStrucInc over the atom's neighbours in getAtomID; with the getStrucInc of
     * this class it stays 0.
     */
    private int sInc = 0;
    /**
     * Number of times setStrucID adds 1 to slot 263 for the current atom; cleared after each atom.
     */
    protected int SulfurSnInc = 0;
    /**
     * Queried with this molecule's atom indices by the ID methods, so an Ionizer passed in should
     * describe the same molecule; resetIonizer true makes the run build a fresh one in
     * initIonizer.
     */
    protected Ionizer ionizer;
    protected boolean resetIonizer = true;
    /**
     * Width of every descriptor row; every slot written by this class, the largest being 263, lies
     * below it.
     */
    public static final int PARAMETERCOUNT = 300;
    /**
     * ANDed with validate for every atom, so one atom without a heavy-atom slot (-1) nulls the
     * first row even when acceptAny is true.
     */
    protected boolean resultValid = true;
    float progress = -1;
    /**
     * Atomic numbers of partners whose double bond to a neighbour makes isAlphaKeto true; replaced
     * at the start of every run.
     */
    protected List<Integer> alphaKetoHeteroAtoms = new ArrayList<>();
    /**
     * Per atom, the pair [hybridState, fragmentId] from the most recent run.
     */
    int[][] atomIDs;
    int index = 0;


    /**
     * Whole-molecule descriptors with a freshly built Ionizer, since null is passed.
     */
    @Override
    public double[] getDescriptors(Molecule mol, boolean acceptAny) {
        return getDescriptors(mol, acceptAny, null);
    }

    /**
     * Sums all atoms into a single row. A null ionizer makes the run build its own; otherwise the
     * given one is used as is. A rejected molecule gives an empty array instead of null.
     */
    public double[] getDescriptors(Molecule mol, boolean acceptAny, Ionizer ionizer) {
        this.ionizer = ionizer;
        this.resetIonizer = ionizer == null;
        final double[][] microSpecies = getDescriptorsByAtomId(mol, acceptAny, false);
        // Row 0 is null exactly when the driver rejected the molecule.
        final double[] res = microSpecies[0];
        if (res == null) {
            return new double[0];
        }
        return res;
    }

    /**
     * One row per atom, always with a newly built Ionizer even if the field holds one from an
     * earlier call.
     */
    public double[][] getDescriptorsByAtomId(Molecule mol, boolean acceptAny) {
        this.resetIonizer = true;
        return getDescriptorsByAtomId(mol, acceptAny, true);
    }

    /**
     * One row per atom with the caller's Ionizer; null makes the run build a fresh one.
     */
    public double[][] getDescriptorsByAtomId(Molecule mol, boolean acceptAny, Ionizer ionizer) {
        this.ionizer = ionizer;
        this.resetIonizer = ionizer == null;
        return getDescriptorsByAtomId(mol, acceptAny, true);
    }

    /**
     * Null before the first run; each run replaces the array rather than updating it.
     */
    public int[][] getAtomIDs() {
        return atomIDs;
    }

    /**
     * Order matters: mapMolecule must set this.mol before initIonizer reads it, and atomIDs and
     * alphaKetoHeteroAtoms must exist before setDescriptor runs. In per-atom mode row i belongs to
     * atom i; otherwise every atom adds into row 0, giving counts over the whole molecule.
     */
    private double[][] getDescriptorsByAtomId(Molecule mol, boolean acceptAny, boolean perAtom) {
        // init
        UNKNOWN = false;
        resultValid = true;
        mol = getMolecule(mol);
        // Must come before initIonizer, which builds its Ionizer from the field mol set here.
        mapMolecule(mol);
        progress = 0;

        // create ionizer
        if (resetIonizer) {
            initIonizer();
        }

        // Rows start at zero, as Java initialises new arrays, so incDescriptors counts from 0.
        double[][] desc = new double[perAtom ? mol.getAtomCount() : 1][PARAMETERCOUNT];
        atomIDs = new int[mol.getAtomCount()][];
        // Refreshed before the atom loop so that isAlphaKeto, called from setDescriptor, sees the
        // hook's list.
        alphaKetoHeteroAtoms = getAlphaKetoHeteroAtoms();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            setDescriptor(i, desc[perAtom ? i : 0]);
        }

        // The first row is nulled when any atom failed validate, when there are no atoms, or,
        // unless acceptAny, when UNKNOWN is set or the molecule is a zwitterion. isZwitterion is
        // evaluated only when acceptAny is false and UNKNOWN is still false, so its pKa
        // calculation is skipped otherwise. Example: acceptAny false with UNKNOWN true nulls the
        // row without the zwitterion check. Only row 0 is nulled; other per-atom rows keep their
        // counts.
        if (!(resultValid && mol.getAtomCount() > 0) || (
                !(acceptAny || !UNKNOWN && !isZwitterion(mol))
        )) {
            desc[0] = null;
        }

        return desc;
    }

    /**
     * Returns a new list on each call holding atomic numbers 8, 16, 34, 52 and 7; an override
     * changes which double-bonded partners isAlphaKeto accepts.
     */
    protected List<Integer> getAlphaKetoHeteroAtoms() {
        List<Integer> atnos = new ArrayList<>();
        atnos.add(8);
        atnos.add(16);
        atnos.add(34);
        atnos.add(52);
        atnos.add(7);
        return atnos;
    }

    /**
     * Identity hook; what it returns is the molecule every later step, the Ionizer included, works
     * on.
     */
    protected Molecule getMolecule(Molecule mol) {
        return mol;
    }

    /**
     * Builds an Ionizer for this.mol with micro pKa calculation and the static pKa prefix, then
     * runs initMsCalculation, so that getCarboxy, getPolarGroupProperty and the other queries used
     * by the ID methods have data.
     */
    private void initIonizer() {
        ionizer = new Ionizer();
        ionizer.micropKaCalc = true;
        ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
        ionizer.setMolecule(mol);
        ionizer.initMsCalculation();
    }


    /**
     * Every index lookup in the class goes through these three cached structures, so all must come
     * from the same molecule.
     */
    protected void mapMolecule(Molecule mol) {
        cHtab = mol.createCHtab(); //connection table
        bHtab = mol.createBHtab(); //bond table sp[X][X]=bond index
        atomArray = mol.getAtomArray();
        this.mol = mol;
    }

    /**
     * Classifies atom i into a fresh list of slot indices. index[0] is the heavy-atom slot,
     * index[1] the hydrogen slot, and only index[0] is checked by validate, so hydrogens never
     * invalidate a result. getAtomID must run first because the element methods read fragmentId
     * and hybridState. The structural increments are applied before the list, and each list entry
     * adds 1.
     */
    private void setDescriptor(int i, double[] desc) {
        List<Integer> vec = new ArrayList<Integer>();
        int index[] = new int[2];
        getAtomID(i);
        // Recorded before classification, because getHalogenID may replace hybridState afterwards.
        atomIDs[i] = new int[]{hybridState, fragmentId};
        // Dispatch by atomic number: 6 carbon, 7 nitrogen, 8 oxygen, 16 sulfur, 9, 17, 35 and 53
        // halogens; all other elements, phosphorus, selenium and metals included, go to
        // getMinoricAtomID.
        switch (atomArray[i].getAtno()) {
            case 6:
                index[0] = getCarbonID(i, vec);
                break;
            case 7:
                index[0] = getNitrogenID(i, vec);
                break;
            case 8:
                index[0] = getOxigenID(i, vec);
                break;
            case 9:
            case 17:
            case 35:
            case 53:
                index[0] = getHalogenID(i, vec);
                break;
            case 16:
                index[0] = getSulfurID(i, vec);
                break;
            default:
                index[0] = getMinoricAtomID(i, vec);
                break;
        }
        // getHidrogenID adds one entry per implicit hydrogen to the same list, so the hydrogen
        // slots count hydrogens, not atoms.
        if (atomArray[i].getImplicitHcount() != 0) {
            index[1] = getHidrogenID(i, atomArray[i].getImplicitHcount(), vec);
        }
        setStrucID(desc);
        // validate is overridable; the AND keeps any earlier failure for the rest of the run.
        resultValid &= validate(index);
        incDescriptors(vec, desc);
    }

    // override when necessary
    protected boolean validate(int[] index) {
        return index[0] > -1;
    }

    /**
     * A slot listed several times is raised once per entry; e.g. [48, 48, 48] for three hydrogens
     * raises slot 48 by 3.
     */
    protected void incDescriptors(List<Integer> vec, double[] desc) {
        for (int j = 0; j < vec.size(); j++)
            desc[vec.get(j)] += 1;
    }

    /**
     * Consumes the structural counters gathered for the current atom and clears them, so they
     * never carry over to the next atom's row.
     */
    private void setStrucID(double[] desc) {
        if (structInc)
            desc[181] += sInc;
        structInc = false;
        sInc = 0;
        for (int i = 0; i < SulfurSnInc; i++)
            desc[263] += 1;
        SulfurSnInc = 0;
    }

    /**
     * LogPUtil.getAtomID returns [hybrid state, fragment code] for the atom; both are stored with
     * the atom index for the ID methods. sInc is summed here before setStrucID consumes and clears
     * it in the same setDescriptor call.
     */
    private void getAtomID(int atomIDx) {
        int[] ID = LogPUtil.getAtomID(mol,atomIDx);
        actualAtom = atomIDx;
        hybridState = ID[0];
        fragmentId = ID[1];
        for (int i = 0; i < cHtab[atomIDx].length; i++) {
            int con = cHtab[atomIDx][i];
            // Entries at or past atomArray.length are left out of the sum.
            if (con < atomArray.length) {
                sInc += getStrucInc(con);
            }
        }
    }

    /**
     * Per-neighbour structural increment summed into sInc; returns 0 here, so slot 181 changes
     * only when an override returns nonzero values and structInc is set.
     */
    protected int getStrucInc(int actIndex) {
        return 0;
    }

    /**
     * Maps the fragment code of a hybridState 4 carbon to one slot, e.g. fragment 14 adds slot 2
     * and returns 2. vec is empty on entry, so its first element is the slot just added; an
     * unlisted fragment leaves it empty and returns -1, which fails validate.
     */
    protected int getSp3CarbonID(int actIndex, List<Integer> vec) {
        switch (fragmentId) {
            case 4:
            case 9:
            case 53:
                vec.add(1);
                break;
            case 14:
            case 58:
            case 102:
                vec.add(2);
                break;
            case 19:
            case 63:
            case 107:
            case 151:
                vec.add(3);
                break;
            case 24:
            case 68:
            case 112:
            case 156:
            case 200:
                vec.add(4);
                break;
            case 39:
                vec.add(5);
                break;
            case 44:
            case 88:
                vec.add(6);
                break;
            case 49:
            case 93:
            case 137:
            case 142:
                vec.add(8);
                break;
            case 54:
            case 98:
            case 186:
                vec.add(11);
                break;
            case 74:
                vec.add(7);
                break;
            case 79:
            case 123:
                vec.add(9);
                break;
            case 84:
            case 128:
            case 172:
                vec.add(12);
                break;
            case 109:
                vec.add(10);
                break;
            case 114:
            case 158:
                vec.add(13);
                break;
            case 144:
                vec.add(14);
                break;
        }
        if (vec.isEmpty()) {
            return -1;
        } else return vec.get(0);
    }

    /**
     * Slot for a charged hybridState 3 carbon: fragment 18 gives 186, every other fragment 187.
     */
    protected int getChargedSp2CarbonId() {
        switch (fragmentId) {
            case 18 :
                return 186;
            default:
                return 187;
        }
    }

    /**
     * A charged atom always gets a slot from getChargedSp2CarbonId but also sets UNKNOWN, so it
     * counts only when acceptAny is true. Uncharged atoms map by fragment, and several codes share
     * a slot (73 and 78 both give 40); unlisted codes return -1.
     */
    protected int getSp2CarbonID(int actIndex, List<Integer> vec) {
        int retInt;
        if (isCharged(actualAtom)) {
            UNKNOWN = true;
            retInt = getChargedSp2CarbonId();
            vec.add(retInt);
            return retInt;
        }
        switch (fragmentId) {
            case 38:
            case 218:
                vec.add(15);
                break;
            case 43:
                vec.add(36);
                break;
            case 48:
                vec.add(38);
                break;
            case 73:
                vec.add(40);
                break;
            case 78:
                vec.add(40);
                break;
            case 87:
                vec.add(37);
                break;
            case 92:
            case 136:
                vec.add(39);
                break;
            case 108:
                vec.add(41);
                break;
            case 122:
                vec.add(39);
                break;
            case 223:
                vec.add(16);
                break;
            case 228:
            case 238:
                vec.add(17);
                break;
            case 253:
                vec.add(18);
                break;
            case 258:
                vec.add(19);
                break;
            case 267:
                vec.add(16);
                break;
            case 272:
            case 316:
                vec.add(17);
                break;
            case 284:
            case 288:
                vec.add(20);
                break;
            case 302:
                vec.add(19);
                break;
            case 2592:
            case 9078:
            case 9122:
            case 10368:
                vec.add(28);
                break;
            case 2593:
                vec.add(24);
                break;
            case 2598:
            case 2642:
            case 3888:
                vec.add(25);
                break;
            case 2628:
                vec.add(26);
                break;
            case 9073:
                vec.add(27);
                break;
            case 9108:
            case 16848:
                vec.add(29);
                break;
            case 15553:
            case 93313:
                vec.add(30);
                break;
            case 15558:
            case 15602:
                vec.add(31);
                break;
            case 15588:
                vec.add(32);
                break;
            case 47953:
                vec.add(33);
                break;
            case 47958:
                vec.add(34);
                break;
            case 47988:
                vec.add(35);
                break;
            case 48002:
                vec.add(34);
                break;
            case 49248:
                vec.add(34);
                break;
            case 54433:
                vec.add(42);
                break;
            case 54438:
            case 54482:
            case 55728:
            case 62208:
            case 93318:
            case 93362:
            case 94608:
                vec.add(43);
                break;
            case 54468:
            case 93348:
                vec.add(44);
                break;
        }
        if (vec.isEmpty()) {
            return -1;
        } else return vec.get(0);
    }

    /**
     * Used for hybridState 2 carbon: fragment 7 or 151 gives 21, 12, 56 or 432 gives 22, 48 gives
     * 23, and 72, 156, 186 or 200 give 40; other codes return -1.
     */
    protected int getSpCarbonID(int actIndex, List<Integer> vec) {
        switch (fragmentId) {
            case 7:
            case 151:
                vec.add(21);
                break;
            case 12:
            case 56:
            case 432:
                vec.add(22);
                break;
            case 48:
                vec.add(23);
                break;
            case 72:
            case 156:
                vec.add(40);
                break;
            case 186:
                vec.add(40);
                break;
            case 200:
                vec.add(40);
                break;
        }
        if (vec.isEmpty()) {
            return -1;
        } else return vec.get(0);
    }

    /**
     * Selects by hybridState: 2 takes the sp table, 3 the sp2 table, 4 the sp3 table. Any other
     * state sets UNKNOWN and returns -1, so validate fails and the row is nulled even with
     * acceptAny.
     */
    private int getCarbonID(int actIndex, List<Integer> vec) {
        int retInt;
        //hybridization case
        switch (hybridState) {
            case 2:
                retInt = getSpCarbonID(actIndex, vec);
                break;
            case 3:
                retInt = getSp2CarbonID(actIndex, vec);
                break;
            case 4:
                retInt = getSp3CarbonID(actIndex, vec);
                break;
            default:
                retInt = -1;
                UNKNOWN = true;
        }
        return retInt;
    }

    // Aromatic S Atom
    protected boolean isAraS(int actIndex) {
        for (int i = 0; i < cHtab[actIndex].length; i++)
            if (isArA(cHtab[actIndex][i])) {
                int atno = atomArray[cHtab[actIndex][i]].getAtno();
                if (atno != 16 && atno != 6) // only sulfur or carbon aromatic neighbours allowed
                    return false;
            }
        return true;
    }

    //  Carboxyester groups which are aromatic
    protected boolean isAraEstherInc(int actIndex) {
        //carboxyl group and no acidic group
        if (!(ionizer.getCarboxy(actIndex) == 2 && ionizer.getPolarGroupProperty(actIndex) != 412 &&
                !ionizer.isInRing(actIndex)))
            return false;
        // distance[i] is the bond count from actIndex or -1, so the loop index i is itself an atom
        // index.
        int distance[] = calcShortestDistance(actIndex, 2);
        for (int i = 0; i < distance.length; i++)
            if (distance[i] == 2) {
                // Phenolic group
                int type = ionizer.getpKaBasicType(i, 0);
                if (type == 200 || type == 500 || type == 600)
                    return false;
            }
        return true;
    }

    //Esther is conjulative with another hexyl carbon
    protected boolean isEtenEstherInc(int actIndex) {
        if (!(ionizer.getCarboxy(actIndex) == 2 && ionizer.getPolarGroupProperty(actIndex) != 412))
            return false;
        int distance[] = calcShortestDistance(actIndex, 1);
        for (int i = 0; i < distance.length; i++)
            if (distance[i] == 1 && ionizer.delocable(i) == 1 && atomArray[i].getAtno() == 6 && !isArA(i))
                return true;
        return false;
    }

    // Calculates the shortest distances from the given atom up to the given limit

    private int[] calcShortestDistance(int startIndex, int distance) {
        boolean ok = true;
        int atomIndex = startIndex;
        int[] translated = new int[atomArray.length];
        int gen[] = new int[atomArray.length];
        int dist = 1;    //distance
        int ii = 0;
        int j = 0, i;
        int next = 0;    //read position in the generation list

        for (i = 0; i < atomArray.length; i++) {
            translated[i] = -1;
            gen[i] = -1;
        }
        translated[startIndex] = 0;
        // ok turns false when gen[next] is still -1, meaning no queued atom is left to expand.
        while (ok & dist < distance + 1) {
            // expand the neighbours of the current atom
            if (atomIndex != -1) {
                for (i = 0; i < cHtab[atomIndex].length; i++) {
                    ii = cHtab[atomIndex][i];
                    //if the next atom does not have a translated number and not the startAtom
                    if (ii < atomArray.length &&
                            translated[ii] <= 0 && ii != startIndex) {
                        // Add to Generation List
                        translated[ii] = dist;
                        gen[j] = ii;
                        j++;
                    }

                }
            }
            // Reading the next queued atom also sets dist for the labels it will hand out; once
            // that exceeds the limit the loop stops.
            if (gen[next] != -1) {
                atomIndex = gen[next];
                dist = translated[atomIndex] + 1;
                ok = true;
            } else {
                ok = false;
            }
            next++;
        }
        return translated;
    }

//------------Nitrogene
    protected int getQuaternerNitrogenID(int actIndex, List<Integer> vec) {
        UNKNOWN = true;
        return -1;
    }

    /**
     * Slot for a charged hybridState 4 nitrogen by fragment code; unlisted codes fall back to 182,
     * the slot of fragment 14.
     */
    protected int getChargedNPlusR4NitrogenID() {
        switch (fragmentId) {
            case 14:
                return 182;
            case 19:
                return 181;
            case 24:
                return 197;
            case 53:
                return 183;
            case 58:
                return 184;
            case 63:
                return 185;
            case 68:
                return 198;
            case 88:
                return 184;
            default:
                return 182;
        }

    }


    /**
     * Charged: slot from getChargedNPlusR4NitrogenID plus UNKNOWN. Uncharged: only fragment 54
     * with Ionizer carboxy code 1200 gets slot 76; every other case returns -1 and fails validate.
     */
    protected int getNPlusR4NitrogenID(int actIndex, List<Integer> vec) {
        int retInt;
        if (isCharged(actualAtom)) {
            UNKNOWN = true;
            retInt = getChargedNPlusR4NitrogenID();
            vec.add(retInt);
            return retInt;
        } else {
            switch (fragmentId) {
                case 54:
                    if (ionizer.getCarboxy(actualAtom) == 1200) {
                        retInt = 76;
                        vec.add(retInt);
                        return retInt;
                    }
                    break;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Tests for Ionizer basic type 3 at level 0; getChargedSP3Nitrogen uses it to choose 195 over
     * 194.
     */
    private boolean isAmidineorGuanidine(int actIndex) {
        int type = ionizer.getpKaBasicType(actIndex, 0);
        return type == 3;
    }

    /**
     * Slot for a charged hybridState 3 nitrogen. Fragment 223 chooses 195 or 194 by the basic-type
     * test; unlisted codes first return 0 (ionicIncIndex) when the carboxy code is 1200, then make
     * the same choice. Every path returns 0 or more.
     */
    protected int getChargedSP3Nitrogen() {
        switch (fragmentId) {
            case 223:
                if (isAmidineorGuanidine(actualAtom)) {
                    return 195;
                } else {
                    return 194;
                }
            case 228:
                return 196;
            case 267:
                return 193;
            case 2593:
                return 193;
            case 2598:
                return 199;
            case 9078:
                return 194;
            case 9108:
                return 193;
            default:
                if (ionizer.getCarboxy(actualAtom) == 1200) {
                    return 0;
                } else if (isAmidineorGuanidine(actualAtom)) {
                    return 195;
                } else {
                    return 194;
                }
        }
    }
    // TODO: az atomi szinten szamolt kEs molekula szinten szamolt gasteiger
    // charge ertekek eltEszerEsEge miatt szEtbuga-zhat ez a metodus.
    // Nem levEn-e czelszerEens ezek valamiylyesgek puffereleEse?

    protected int getSP3NitrogenID(int actIndex, List<Integer> vec) {
        int retInt = -1;
        if (isCharged(actualAtom)) {
            //TODO: uj nitrogen fajtat bevezetem ebben az esetben
            retInt = getChargedSP3Nitrogen();

            if (retInt > -1) {
                vec.add(retInt);
            }
            if (retInt != 196 && retInt != 199) {
                UNKNOWN = true;
            }
            return retInt;
        }
        if (isAlphaKeto(actualAtom)) {
            // Fragment 57 gets 70, any other alpha-keto fragment 72.
            if (fragmentId == 57) {
                retInt = 70;
            } else {
                retInt = 72;
            }
            //Primary Nitrogen alpha keto
            vec.add(0, retInt);
            return retInt;
        }
        switch (fragmentId) {
            //normal aliphatic nitrogen fragment
            case 8:
                retInt = 66;
                break;
            //normal aromatic nitrogen fragment
            case 13:
                retInt = 67;
                break;
            //oxo amino
            case 18:
                retInt = 68;
                break;
            // (nitro)amino
            case 38:
            case 43:
            case 52:
                retInt = 69;
                break;
            //alpha keto
            case 48:
                retInt = 72;
                break;
            //alpha keto
            case 57:
                retInt = 70;
                break;
            //alpha keto
            case 62:
                retInt = 71;
                break;
            //nitro
            case 73:
                retInt = 67;
                break;
            //nitro
            case 78:
                if (ionizer.getCarboxy(actualAtom) == 100) {
                    retInt = 77;
                } else {
                    retInt = 76;
                }
                break;
            //imine
            case 87:
                retInt = 78;
                break;
            //imine; oxo imine
            case 92:
                retInt = 71;
                break;
            //nitroso, nitro and amino on (nitroso,nitro)aromatic
            case 101:
            case 106:
            case 150:
            case 2593:
            case 2598:
                retInt = 73;
                break;

            case 108:
                retInt = 76;
                break;
            //nitro
            case 122:
                if (ionizer.getCarboxy(actualAtom) == 1300) {
                    retInt = 76;
                } else {
                    retInt = 76;
                }
                break;
            //Schiff base
            case 258:
                retInt = 78;
                break;
            //Schiff base (arylimine)
            case 302:
                retInt = 78;
                break;
            //pyridine oxide
            case 2628:
            case 9108:
                if (ispyridineOxide(actualAtom)) {
                    retInt = 76;
                } else {
                    retInt = 75;
                }
                break;
            //Aromatic
            case 3888:
                retInt = 75;
                break;
            //(nitro, nitroso and amino on) aromatic non hetero, primary
            case 9073:
            case 15553:
            case 15558:
            case 47953:
                retInt = 73;
                break;
            //amine, amine oxide
            case 9078:
                retInt = 73;
                break;
            //hydrazine
            case 9122:
                retInt = 73;
                break;
            //amine on aromatic more substituent, tertier, primary?
            case 10368:
            case 16848:
                retInt = 73;
                break;
            //aliphatic
            case 54433:
                retInt = 75;
                break;
        }
        if (retInt > -1)
        {
            vec.add(0, retInt);
        }
        return retInt;
    }

    /**
     * Fragment 12 chooses 190 over 189 when the polar group property is 410; unlisted codes return
     * -1 when the carboxy code is 400 and 189 otherwise.
     */
    protected int getChargedSP2Nitrogen() {

        switch (fragmentId) {
            case 7:
            case 156:
                return 191;
            case 12:
                if (ionizer.getPolarGroupProperty(actualAtom) == 410) {
                    return 190;
                } else {
                    return 189;
                }
            case 36:
                return 192;
            case 72:
                return 191;
            case 200:
                return 0;
            case 2592:
                return 188;
            default:
                if (ionizer.getCarboxy(actualAtom) == 400) {
                    return -1;
                } else {
                    return 189;
                }
        }

    }

    /**
     * Unlike the hybridState 3 path, a charged nitrogen here does not set UNKNOWN, so its slot is
     * accepted without acceptAny; a -1 from getChargedSP2Nitrogen adds nothing and fails validate.
     * Uncharged atoms take the alpha-keto slot 72 before the fragment table.
     */
    protected int getSP2NitrogenID(int actIndex, List<Integer> vec) {
        int retInt;
        if (isCharged(actualAtom)) {
            retInt = getChargedSP2Nitrogen();
            if (retInt > -1) {
                vec.add(retInt);
            }
            return retInt;
        }
        if (isAlphaKeto(actualAtom)) {
            retInt = 72;
            //Primary Nitrogen alpha keto
            vec.add(0, retInt);
            return retInt;
        }
        retInt = -1;
        switch (fragmentId) {
            case 6:
                retInt = 74;
                break;
            //alpha keto
            case 12:
            case 42:
            case 217:
                retInt = 74;
                break;
            //Sulfoxide
            case 37:
            case 222:
            case 54432:
            case 93312:
                retInt = 74;
                break;
            //nitro (nitroso)
            case 72:
            case 86:
                retInt = 78;
                break;
            //alpha hydroxy, diazanol
            case 150:
                retInt = 74;
                break;
            //Nitroso nitro and substituent on Nitrogen (non pyridine)
            case 252:
                retInt = 74;
                break;
            //imine
            case 266:
                retInt = 73;
                break;
            case 2592:
                retInt = 75;
                break;
            case 9072:
                retInt = 75;
                break;
            //pyridine ring (nitrogen part is primary)
            case 15552:
            case 47952:
                retInt = 75;
                break;
        }
        if (retInt > -1) {
            vec.add(0, retInt);
        }
        return retInt;
    }


    /**
     * States 1 and 2 share the sp2 path, 3 takes the sp3 path, 4 the NPlusR4 path and 5 the
     * always-unknown path; other states set UNKNOWN and return -1.
     */
    private int getNitrogenID(int actIndex, List<Integer> vec) {
        //hybridization case
        switch (hybridState) {
            case 1:
            case 2:
                return getSP2NitrogenID(actIndex, vec);
            case 3:
                return getSP3NitrogenID(actIndex, vec);
            case 4:
                return getNPlusR4NitrogenID(actIndex, vec);
            case 5:
                return getQuaternerNitrogenID(actIndex, vec);
            default:
                UNKNOWN = true;
                return -1;
        }

    }

    /**
     * True when Ionizer.getsAra reports 1 for the atom.
     */
    protected boolean isSemiAraAtom(int actIndex) {
        return ionizer.getsAra(actIndex) == 1;
    }

    //-------------Oxigene
    // NO conjugative vinyl hydroxy ketone group!
    protected int get2OxigenID(int actIndex, List<Integer> vec) {

        switch (fragmentId) {
            //carbonyl
            case 7:
                // Called for its side effect: it resets and sets the alphaKeto field tested on the
                // next line.
                isAlphaKeto(actualAtom);
                // Amide group
                if (alphaKeto) {
                    vec.add(57);
                }
                // Enol group (with aromatic-OH)
                else if (isEnol(actualAtom)) {
                    vec.add(57);
                } else {
                    vec.add(56);
                }
                break;
            //carboxycarbonic acid and its derivates
            case 12:
                vec.add(60);
                break;
            //Sulphonimidoyl, 	Silanone, OX=sis Silicon  (-O)
            case 37:
                vec.add(57);
                break;
            //carbon, silicon, nitrogen, sulfoxide oxygen, aromatic sulfoxide oxygen
            case 42:
            case 56:
            case 72:
            case 86:
            case 100:
            case 2592:
            case 9072:
            //pyridine N oxide
            case 15552:
                vec.add(0, 60);
                break;
            //Carboxylic acid on Carbonsilicyclo
            case 51:
                vec.add(57);
                break;
            default:
                //only OH or O-/O2- Group possibility
                if (isCharged(actualAtom)) {
                    UNKNOWN = true;
                    switch (fragmentId) {
                        // Oxide Ion
                        case 217:
                            vec.add(137);
                            break;
                        // -O- Group
                        case 252:
                            vec.add(138);
                            break;
                    }
                }
        }
        if (vec.isEmpty()) {
            return -1;
        } else return vec.get(0);
    }

    /**
     * For hybridState 1 oxygen. Charged: 6 gives 180, 36 gives 190, anything else sets UNKNOWN and
     * counts in slot 0. Uncharged: 36 gives 61 for a nitro-type oxygen and 58 otherwise, 216 gives
     * 58, and other codes return -1.
     */
    protected int get1OxigenID(int actIndex, List<Integer> vec) {
        //TODO: azt gondolom, itt hibEs volt, nem kene kulon kezelni a 0z- es a -1 toltEseket
        if (isCharged(actualAtom)) {
            switch (fragmentId) {
                case 6:
                    //Hydroxy
                    vec.add(180);
                    break;
                case 36:
                    vec.add(190);
                    break;
                case 50:
                    //				behaviour unknown!
                    //				Distinguish between some common carbon-negative substituents, e.g.
                    //				one of this two for alkynyl carbanions:
                    //				[C-]#C[-] or [C-]#[C-],
                    //			 	OR
                    //				use molecule.removeExplicitHydrogens() to correct Structure.
                    UNKNOWN = true;
                    vec.add(0);
                    break;
                default:
                    UNKNOWN = true;
                    vec.add(0);
                    break;
            }
        } else {
            switch (fragmentId) {
                //Carbonhydroxy
                case 36:
                    if (isNitroTypeOxigen(actualAtom)) {
                        vec.add(61);
                    } else {
                        vec.add(58);
                    }
                    break;
                //Sulfit, Sulfur Sulfinyl
                case 216:
                    vec.add(58);
                    break;
            }
        }

        if (vec.isEmpty()) {
            return -1;
        } else return vec.get(0);
    }

    /**
     * Every hybridState 3 oxygen sets UNKNOWN and fails validate.
     */
    protected int get3OxigenID(int actIndex, List<Integer> vec) {
        UNKNOWN = true;
        return -1;
    }

    /**
     * Oxygen dispatch by hybridState 1, 2 or 3; other states set UNKNOWN and return -1.
     */
    private int getOxigenID(int actIndex, List<Integer> vec) {
        int retInt;
        //hybridization case
        switch (hybridState) {
            case 1:
                retInt = get1OxigenID(actIndex, vec);
                break;
            case 2:
                retInt = get2OxigenID(actIndex, vec);
                break;
            case 3:
                retInt = get3OxigenID(actIndex, vec);
                break;
            default:
                retInt = -1;
                UNKNOWN = true;
        }
        return retInt;
    }

    //-------------Sulfur

    protected int getSulfurID(int actIndex, List<Integer> vec) {
        int retInt;
        if (isCharged(actualAtom)) {
            retInt = -1;
            switch (fragmentId) {
                case 6:
                    retInt = 170;
                    break;
                case 50:
                    retInt = 171;
                    break;
                default:
                    retInt = 171;
                    break;

            }
            UNKNOWN = true;
            if (retInt > -1) {
                vec.add(retInt);
                return vec.get(0);
            }
        } else {
            switch (fragmentId) {
                // sulfate group
                case 6:
                case 36:
                case 216:
                case 228:
                case 258:
                case 288:
                    vec.add(108);
                    break;
                // Sulfinic Carbonic acid
                case 7:
                case 37:
                    vec.add(106);
                    break;
                // Carbonic Vinildisulfide
                case 12:
                case 42:
                case 72:
                case 100:
                    vec.add(0, 107);
                    break;
                // Carbonic Sulfide
                case 48:
                case 92:
                case 122:
                case 136:
                    vec.add(0, 109);
                    break;
                // Thiocarboxylic Thioester
                case 51:
                case 56:
                case 86:
                    vec.add(111);
                    break;
                // Sulfinic Carbonic acid/ Heterocyclic resonance thiol/thioketone group
                case 84:
                case 128:
                case 144:
                case 172:
                    vec.add(110);
                    break;
                // Sulfur azide
                case 108:
                    vec.add(114);
                    break;
                // Elemental Sulfur
                case 114:
                case 158:
                    vec.add(112);
                    break;
                case 2592:
                case 9072:
                case 15552:

                    vec.add(113);
                    break;
            }
        }
        if (vec.isEmpty()) {
            UNKNOWN = true;
            return -1;
        } else return vec.get(0);
    }


    //-----------Other

    //sp3, P atom ID
    protected int getMinoricAtomID(int actIndex, List<Integer> vec) {

        int retInt;
        //element case
        switch (atomArray[actIndex].getAtno()) {
            case 15:
                if (skipPhosphor()) {
                    UNKNOWN = true;
                    vec.add(171);
                    return vec.get(0);
                } else {
                    switch (fragmentId) {
                        case 18:
                            vec.add(119);
                            break;
                        case 54:
                            vec.add(116);
                            break;
                        case 114:
                            vec.add(120);
                            break;
                        case 144:
                            vec.add(117);
                            break;
                        case 108:
                            vec.add(118);
                            break;
                        default:
                            UNKNOWN = true;
                            return -1;
                    }
                }
                break;
            case 34:
                switch (fragmentId) {
                    //Organic Selenate or Selenite
                    case 2592:
                    case 9072:
                    case 15552:
                        vec.add(64);
                        break;
                    //selenium atom sulfur-conected
                    default:
                        vec.add(65);
                        break;
                }
                break;
            //metal ions
            case 5:
            case 11:
            case 12:
            case 13:
            case 14:
            case 19:
            case 20:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33:
            case 38:
            case 47:
            case 48:
            case 50:
            case 51:
            case 56:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                vec.add(130);
                return vec.get(0);
            //TODO: sodium ion negative charge, but not deleted?
            default:
                UNKNOWN = true;
                break;
        }
        if (vec.isEmpty()) {
            return -1;
        } else {
            retInt = vec.get(0);
        }
        return retInt;
    }

    /**
     * Overridable test; here phosphorus is skipped exactly when it carries a nonzero charge.
     */
    protected boolean skipPhosphor() {
        return isCharged(actualAtom);
    }

    // Is there an aromatic atom in the neighborhood
    protected boolean isAraConnect(int actIndex) {
        for (int i = 0; i < cHtab[actIndex].length; i++)
            if (ionizer.isArA(cHtab[actIndex][i]))
                return true;
        return false;
    }

    /**
     * True as soon as any neighbour is oxygen.
     */
    protected boolean isOxigenConnect(int actIndex) {
        for (int i = 0; i < cHtab[actIndex].length; i++)
            if (atomArray[cHtab[actIndex][i]].getAtno() == 8)
                return true;
        return false;
    }

    /**
     * Only the first neighbour is examined: it must be carbon or silicon and must itself have a
     * double bond (type 2) to carbon or silicon. Example: O bound to C1 with C1=C2 gives true. The
     * atom needs at least one neighbour, as cHtab[actIndex][0] is read directly.
     */
    protected boolean isEnol(int actIndex) {
        int nei = cHtab[actIndex][0];
        int atno = atomArray[nei].getAtno();
        // No Enol group fullfilled
        if (!(atno == 6 || atno == 14))
            return false;
        else {
            for (int i = 0; i < cHtab[nei].length; i++) {
                int ikon = cHtab[nei][i];
                if (ikon < atomArray.length)
                    if (mol.getBond(bHtab[nei][ikon]).getType() == 2) {
                        atno = atomArray[ikon].getAtno();
                        if (atno == 6 || atno == 14)
                            return true;
                    }
            }
        }
        return false;
    }

    // Is the atom charged
    protected boolean isCharged(int actIndex) {
        if (atomArray[actIndex].getCharge() != 0)
            return true;
        return false;
    }


    //----------Halogen

    private int getHalogenID(int actIndex, List<Integer> vec) {
        int atno = atomArray[actIndex].getAtno();
        int flag = 0;
        try {
            int nei = cHtab[actIndex][0];
            if (atomArray[cHtab[actIndex][0]].getAtno() == 6) {
                // From here hybridState is the carbon's neighbour count; atomIDs already holds the
                // value from getAtomID.
                hybridState = cHtab[nei].length;
                flag = getFormalOxidationNumber(nei, getEN(nei));
            } else {
                switch (atno) {
                    case 9:
                        vec.add(85);
                        break;
                    case 17:
                        vec.add(90);
                        break;
                    case 35:
                        vec.add(95);
                        break;
                    case 53:
                        vec.add(100);
                        break;
                    default:
                        UNKNOWN = true;
                        break;
                }
                if (vec.isEmpty())
                    return -1;
                return vec.get(0);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
        // Flag 0 uses the same 81/86/91/96 slots as flag 1 with four neighbours; hybridState 2
        // with flag 2 or 3, or a state outside 2 to 4, adds nothing and returns -1.
        switch (flag) {
            case 0:
                switch (atno) {
                    case 9:
                        vec.add(81);
                        break;
                    case 17:
                        vec.add(86);
                        break;
                    case 35:
                        vec.add(91);
                        break;
                    case 53:
                        vec.add(96);
                        break;
                }
                break;
            case 1:
                switch (hybridState) {
                    case 2:
                        switch (atno) {
                            case 9:
                                vec.add(85);
                                break;
                            case 17:
                                vec.add(90);
                                break;
                            case 35:
                                vec.add(95);
                                break;
                            case 53:
                                vec.add(100);
                                break;
                        }
                        break;
                    case 3:
                        switch (atno) {
                            case 9:
                                vec.add(84);
                                break;
                            case 17:
                                vec.add(89);
                                break;
                            case 35:
                                vec.add(94);
                                break;
                            case 53:
                                vec.add(99);
                                break;
                        }
                        break;
                    case 4:
                        switch (atno) {
                            case 9:
                                vec.add(81);
                                break;
                            case 17:
                                vec.add(86);
                                break;
                            case 35:
                                vec.add(91);
                                break;
                            case 53:
                                vec.add(96);
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (hybridState) {
                    case 2:
                        break;
                    case 3:
                        switch (atno) {
                            case 9:
                                vec.add(85);
                                break;
                            case 17:
                                vec.add(90);
                                break;
                            case 35:
                                vec.add(95);
                                break;
                            case 53:
                                vec.add(100);
                                break;
                        }
                        break;
                    case 4:
                        switch (atno) {
                            case 9:
                                vec.add(82);
                                break;
                            case 17:
                                vec.add(87);
                                break;
                            case 35:
                                vec.add(92);
                                break;
                            case 53:
                                vec.add(97);
                                break;
                        }
                        break;
                }
                break;
            case 3:
                switch (hybridState) {
                    case 2:
                        break;
                    case 3:
                        switch (atno) {
                            case 9:
                                vec.add(85);
                                break;
                            case 17:
                                vec.add(90);
                                break;
                            case 35:
                                vec.add(95);
                                break;
                            case 53:
                                vec.add(100);
                                break;
                        }
                        break;
                    case 4:
                        switch (atno) {
                            case 9:
                                vec.add(83);
                                break;
                            case 17:
                                vec.add(88);
                                break;
                            case 35:
                                vec.add(93);
                                break;
                            case 53:
                                vec.add(98);
                                break;
                        }
                        break;
                }
                break;
            case 4:
                switch (hybridState) {
                    case 2:
                    case 3:
                    case 4:
                        switch (atno) {
                            case 9:
                                vec.add(85);
                                break;
                            case 17:
                                vec.add(90);
                                break;
                            case 35:
                                vec.add(95);
                                break;
                            case 53:
                                vec.add(100);
                                break;
                        }
                        break;
                }
                break;
            default:
                UNKNOWN = true;
                return -1;
        }
        if (vec.isEmpty())
            return -1;
        return vec.get(0);
    }

    //-----

    private void addToVec(List<Integer> vec, int retInt, int count) {
        for (int i = 0; i < count; i++)
            vec.add(retInt);
    }

    //---------------Hydrogene
    private int getHidrogenID(int actIndex, int hCount, List<Integer> vec) {
        int heavyAtomCount = cHtab[actIndex].length;
        switch (atomArray[actIndex].getAtno()) {
            case 6:
                //alpha C H atom (now alpha ene included)
                if (isAlphaCarbon(actIndex)) {
                    addToVec(vec, 51, hCount);
                    return 51;
                }
                // unmatched cases fall through to the next oxidation level
                switch (getFormalOxidationNumber(actIndex, getEN(actIndex))) {
                    case 0:
                        switch (heavyAtomCount) {
                            //Methyl C in R-CH3 or CH4
                            case 2:
                                addToVec(vec, 48, hCount);
                                return 48;
                            //Methylen H
                            case 3:
                                addToVec(vec, 47, hCount);
                                return 47;
                            //CH-Atom, all other CH
                            case 4:
                                // With oxidation 0 and four entries, the number of
                                // heavier-than-carbon atoms two bonds away picks 46 for none, 52,
                                // 53 or 54 for one to three, and 55 for more.
                                switch (getBetaXAtoms(actIndex)) {
                                    case 0:
                                        addToVec(vec, 46, hCount);
                                        return 46;
                                    case 1:
                                        addToVec(vec, 52, hCount);
                                        return 52;
                                    case 2:
                                        addToVec(vec, 53, hCount);
                                        return 53;
                                    case 3:
                                        addToVec(vec, 54, hCount);
                                        return 54;
                                    default:
                                        addToVec(vec, 55, hCount);
                                        return 55;
                                }
                        }
                    case 1:
                        switch (heavyAtomCount) {
                            //Methyl C in CH2=C, C=C2H2 , HC=CH2	(carbenium), Methyl C  in R-CH3
                            case 3:
                                addToVec(vec, 48, hCount);
                                return 48;
                            //R2C=C(R)H
                            case 4:
                                addToVec(vec, 47, hCount);
                                return 47;
                        }
                    case 2:
                        switch (heavyAtomCount) {
                            //Methyl C in R-CH3 and R=NH+-CH3	 and	R=N+R-CH3
                            case 3:
                                addToVec(vec, 49, hCount);
                                return 49;
                            //Methyl C in CH2=C, C=C2H2 , HC=CH2 	(carbenium), Methyl C  in R-CH3
                            case 4:
                                addToVec(vec, 48, hCount);
                                return 48;
                        }
                    case 3:
                        switch (heavyAtomCount) {
                            // C in =CH2= CHR2
                            case 2:
                                addToVec(vec, 49, hCount);
                                return 49;
                            // Methyl C in R2-NH+-CH3	 and	R3N+-CH3
                            case 3:
                                addToVec(vec, 49, hCount);
                                return 49;
                            // Methyl C in R-N+-CH3
                            case 4:
                                addToVec(vec, 49, hCount);
                                return 49;
                        }
                }
                addToVec(vec, 50, hCount);
                return 50;
        }
        addToVec(vec, 50, hCount);
        return 50;
    }

    /**
     * Counts atoms two bonds away that are heavier than carbon, with sulfur counted only when not
     * aromatic. Every path counts, so an atom reachable through two neighbours counts twice; the
     * start atom is excluded, but in a three-membered ring a direct neighbour is reached and
     * counted.
     */
    private int getBetaXAtoms(int actIndex) {
        int getIndex, count, ii;
        count = 0;
        for (int i = 0; i < cHtab[actIndex].length; i++) {
            int con = cHtab[actIndex][i];
            if (con < atomArray.length)
                for (int j = 0; j < cHtab[con].length; j++) {
                    ii = cHtab[con][j];

                    if (ii != actIndex && ii < atomArray.length) {
                        getIndex = atomArray[ii].getAtno();
                        // heavier than C
                        if (getIndex > 6) {
                            if (getIndex != 16) {
                                count++;
                            } else if (!isArA(ii)) {
                                count++;
                            }
                        }
                    }
                }
        }
        return count;
    }

    // Alpha hydrogen atom
    //TODO: A cheminfoi token nem ad lehetoseget ennek a javitasara! ezert kellett ez
    private boolean isAlphaCarbon(int actIndex) {
        alphaKeto = false;
        for (int i = 0; i < cHtab[actIndex].length; i++) {
            int neighborIndex_c = cHtab[actIndex][i];
            if (neighborIndex_c < atomArray.length) {
                int nATno = atomArray[neighborIndex_c].getAtno();
                int nBorder_c = mol.getBond(bHtab[actIndex][neighborIndex_c]).getType();
                //Search for a carboxylate
                if (nATno == 6 || nATno == 16) {
                    if (nBorder_c != 1) {
                        continue;
                    }
                    for (int j = 0; j < cHtab[neighborIndex_c].length; j++) {
                        int iCurr = cHtab[neighborIndex_c][j];
                        if (iCurr < atomArray.length) {
                            int nBorder_S = mol.getBond(bHtab[neighborIndex_c][iCurr]).getType();
                            if (nBorder_S > 1 && !isPyrroleN(iCurr)) {
                                alphaKeto = true;
                                int atno = atomArray[iCurr].getAtno();
                                if (atno > 6) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only aromatic atoms can give true. Nitrogen with two neighbours and no charge, or three
     * neighbours and charge +1, gives false; three neighbours with any other charge, or two with
     * charge -1, gives true; any other nitrogen gives false. An aromatic atom that is neither
     * carbon nor nitrogen gives true, aromatic carbon false.
     */
    private boolean isPyrroleN(int atomIndex) {
        int nATno;
        if (isArA(atomIndex)) {
            nATno = atomArray[atomIndex].getAtno();
            if (nATno == 7) {
                int charge = atomArray[atomIndex].getCharge();
                if (cHtab[atomIndex].length == 2 && charge == 0) {
                    return false;
                }
                if (cHtab[atomIndex].length == 3) {
                    if (charge == 1) {
                        return false;
                    }
                    return true;
                }
                if (cHtab[atomIndex].length == 2 && charge == -1) {
                    return true;
                }
                if (ispyridineOxide(atomIndex)) {
                    return false;
                }

            } else if (nATno != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the atom has a double bond (type 2) to an oxygen.
     */
    private boolean ispyridineOxide(int atomIndex) {
        for (int j = 0; j < cHtab[atomIndex].length; j++) {
            int iPomVal = cHtab[atomIndex][j];
            if (iPomVal < atomArray.length) {
                if (atomArray[iPomVal].getAtno() == 8 && mol.getBond(bHtab[atomIndex][iPomVal]).getType() == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the first neighbour; if it is nitrogen, counts oxygens bound to it by bonds of order
     * above 1. A nitrogen with an aromatic bond needs exactly one such oxygen, any other nitrogen
     * exactly two. Example: a non-aromatic N with two doubly bonded oxygens makes each of those
     * oxygens nitro-type.
     */
    private boolean isNitroTypeOxigen(int actIndex) {
        int ni = cHtab[actIndex][0];
        int iPomVal;
        if (ni < atomArray.length)
            if (atomArray[ni].getAtno() == 7) {
                //				Nitro or nitroso
                //				some Bond with oxigen
                iPomVal = 0;
                for (int j = 0; j < cHtab[ni].length; j++) {
                    int iCurr = cHtab[ni][j];
                    if (iCurr < atomArray.length)
                        if ((mol.getBond(bHtab[ni][iCurr]).getType() > 1) &&
                                (atomArray[iCurr].getAtno() == 8)) {
                            iPomVal++;
                        }
                }
                //				alcsodott raeeletu aromas orto esetere
                if (atomArray[ni].hasAromaticBond()) {
                    if (iPomVal == 1) {
                        return true;
                    }
                } else if (iPomVal == 2) {
                    return true;
                }
            }
        return false;
    }

    /**
     * Electronegativity of the atom's element from MolAtom.electronegOf, used here only for
     * comparisons.
     */
    private double getEN(int actIndex) {
        return MolAtom.electronegOf(atomArray[actIndex].getAtno());
    }

    /**
     * Sums bond orders to neighbours more electronegative than centralEN. Bond type 4 is scored
     * separately: a nitrogen partner adds 2 when it has two neighbours or a double-bonded oxygen
     * and 1 when it has three; any other element adds 1. The sum is capped at 4. Example: a carbon
     * with C=O and C-O scores 2 + 1 = 3, oxygen being more electronegative than carbon.
     */
    private int getFormalOxidationNumber(int actIndex, double centralEN) {
        int count = 0, bondtype;
        double EN, atno;
        boolean flag;
        for (int i = 0; i < cHtab[actIndex].length; i++) {
            int con = cHtab[actIndex][i];
            if (con < atomArray.length) {
                flag = false;
                EN = getEN(con);
                // only more electronegative neighbours count
                if (EN > centralEN) {
                    bondtype = mol.getBond(bHtab[actIndex][con]).getType();
                    if (bondtype == 4) {
                        atno = atomArray[con].getAtno();
                        //NxO-
                        if (atno == 7.0) {
                            if (ispyridineOxide(con)) {
                                flag = true;
                            }
                            // substituted
                            if (cHtab[con].length == 2 || flag) {
                                count += 2;
                            }

                            // semi bond at atom
                            else if (cHtab[con].length == 3) {
                                count++;
                            }

                        }
                        // not aromatic N (schiff base. keteniminum ion), not O- also
                        else if (atno != 7.0) {
                            count++;
                        }
                    } else if (bondtype != 4) {
                        count += bondtype;
                    }
                }
            }
        }
        if (count > 4) {
            count = 4;
        }
        return count;
    }

    // Alpha keto (oxo group & alpha hydrogen atom)
    protected boolean isAlphaKeto(int actIndex) {
        alphaKeto = false;
        for (int i = 0; i < cHtab[actIndex].length; i++) {
            int ii = cHtab[actIndex][i];
            if (ii < atomArray.length) {
                int nBorder_C = mol.getBond(bHtab[actIndex][ii]).getType();
                if (nBorder_C == 1 || nBorder_C == 4) {
                    for (int j = 0; j < cHtab[ii].length; j++) {
                        int iCurr = cHtab[ii][j];
                        if (iCurr < atomArray.length) {
                            int atno = atomArray[iCurr].getAtno();

                            if (alphaKetoHeteroAtoms.contains(atno)) {
                                int nBorder_S = mol.getBond(bHtab[ii][iCurr]).getType();
                                if (nBorder_S == 2) {
                                    alphaKeto = true;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * ARomatic Atom
     */

    private boolean isArA(int i) {
        return i < atomArray.length && atomArray[i].hasAromaticBond();
    }

    /**
     * Builds a separate Ionizer, leaving the field one untouched, and calculates pKa values on
     * mol. The result is true only when there are ionizable atoms and the Ionizer reports a true
     * zwitterion.
     */
    protected boolean isZwitterion(Molecule mol) {
        Ionizer ionizer = new Ionizer();
        Molecule pOTMol = mol.cloneMoleculeWithDocument();
        ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
        ionizer.setMolecule(mol);
        ionizer.setMspHCalc(true);
        ionizer.calculatepKa(0);
        if (ionizer.getIonizableAtomCount() != 0) {
            if (ionizer.isTrueZwitterIon()) {
                mol = pOTMol;
                return true;
            }
        }
        mol = pOTMol;
        return false;
    }

    /**
     * Uses the first neighbour ni of atom i, which must have no carboxy code (-1 from the
     * Ionizer). It returns true only when ni has an aromatic neighbour and also a non-aromatic
     * neighbour joined by a double bond; atom i counts among those neighbours.
     */
    protected boolean isArOHVinil(int i) {
        boolean arBond = false, doubleBond = false;
        int ii;
        int ni = cHtab[i][0];
        if (ionizer.getCarboxy(ni) != -1)
            return false; //carboxy-type group
        for (int j = 0; j < cHtab[ni].length; j++) {
            ii = cHtab[ni][j];
            if (ii < atomArray.length) {
                if (isArA(ii)) {
                    arBond = true;
                } else if (mol.getBond(bHtab[ni][ii]).getType() == 2) {
                    doubleBond = true;
                }
            }
        }
        if (arBond && doubleBond) {
            return true;
        }
        return false;
    }
}

/*
 * Builds, for every pKa center of a molecule, a row of descriptor strings. Each string names one
 * nearby substituent class and adds its topological distance, its ortho/meta/para or ring
 * position, a charge prefix and often an element symbol. createpKaParamters is the entry point: it
 * finds the centers through the superclass, fills per-atom aromatic ring indexes and alkyl-carbon
 * classes, then calls setFGroupParameters once for each selected center. That method computes
 * distances from the center, collects the aromatic rings bordering it, runs a delocalization
 * search and walks the surrounding atoms; helper calls in that walk pass results through fields
 * such as Sres, Lres, araSub, centGCorr, gAtom and actChargeState, so they must run in the order
 * shown. Each row ends with "END" and its length goes to pTypeCount; setIonizableAtoms, if used,
 * must be called before createpKaParamters.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

/*
 *      Molekulak parameteres strukturaja
 *      Reprezentalja  azokat a fizikokemial
 *      jellemzoket, melyeket az ionizacios
 *      allando szamitasanal felhasznalunk.
 *
 */
public class pKaParameters extends pKaCentrumType {

    /**
     * Row i holds the descriptors of center i, followed by the marker "END"; printpKaParameters
     * walks a row until that marker, so every built row must keep it last.
     */
    public String[][] pType;  //centrumokhoz tartozo parameterek

    /**
     * Number of descriptors stored for each center, not counting "END". A center that found
     * nothing still counts 1 for its "CONSTANT" entry, and a center skipped by the ionizable-atom
     * filter stays 0.
     */
    public int[] pTypeCount;  //centrum parameterek szama

    /**
     * Clone made by the one-argument constructor; the no-argument constructor leaves it null.
     */
    Molecule molCopy;
    /**
     * Number of centers reported by the superclass after calcpKaCenters; it sizes pType and
     * pTypeCount.
     */
    int cc;                         //centrumok szama

    /**
     * Parallel arrays rebuilt by setCenterNbAraRing for each center. Entry k gives the smallest
     * and the largest aromatic ring index of one aromatic atom bordering the center or its group,
     * and the center distance of the group member touching that ring. They are null when no such
     * ring exists, and isParentRingExist and istheSameCentSubLrindx check for null before looping.
     */
    int[] centSaraIdx;
    int[] centLaraIdx;
    int[] centGroupDist;
    /**
     * Per-atom smallest and largest aromatic ring indexes from pkalc, filled in
     * createpKaParamters; -1 marks an atom for which isArA is false, and several helpers test for
     * that value before indexing ring tables.
     */
    int[] sAraRingIndx;
    int[] lAraRingIndx;

    /**
     * Set for each substituent by isParentRingExist: Sres when the atom or its group touches the
     * center's smallest aromatic ring, Lres when it touches the center's larger ring instead.
     * Every branch that sets Lres clears Sres and returns, so the two never end up both true. Sres
     * selects the ortho/meta/para suffix, Lres the ",R<n>" suffix.
     */
    boolean Sres;
    boolean Lres;

    /**
     * araCent is true when the center atom itself is aromatic; araSub is true when the substituent
     * lies in the aromatic ring it was matched to. Either one shifts getOMPPrefix by one position,
     * so distance 3 reads "meta" instead of "ortho".
     */
    boolean araCent;
    boolean araSub;
    /**
     * centGCorr is the center distance of the group member that borders the matched aromatic ring;
     * it is subtracted from sphere distances, so ring positions are counted from that member.
     * subLi records the largest-ring index of the matched substituent. gAtom is the nearest group
     * member chosen by getTheClosestGroupDist and is used for element symbols and common-ring
     * tests.
     */
    int centGCorr;
    int subLi;
    int gAtom;

//************************************************************************************************************

    String actChargeState;
    /**
     * actChargeState is the prefix of the current descriptor: "CHARGE-,", "CHARGE+," or empty.
     * resPathState is ",A" when calcDelocPath reached the current sphere atom, otherwise empty,
     * and it is appended only to ",D<n>" suffixes.
     */
    String resPathState;

//************************************************************************************************************
    int diSphereSize;
    /**
     * Output of calcDelocPath: di[a] holds a reached flag, the hop count from the center and the
     * predecessor atom. diAtom lists the reached atoms in visiting order; its first diSphereSize
     * entries are valid and the rest are -1.
     */
    int[][] di;
    int[] diAtom;
    /**
     * Set by istheSameCentSubLrindx: true when the substituent's largest aromatic ring equals one
     * of the center's largest bordering rings.
     */
    boolean theSameRing;

//************************************************************************************************************
    int ionizableAtomCount = 0;
    /**
     * Filter set by setIonizableAtoms; a count of 0 means every center is processed.
     */
    int[] ioAtoms;
    /**
     * Per-atom class from setAlkylCarbon: 1, 2, or 0 for atoms that qualify as neither.
     */
    int[] alkylC;

    public pKaParameters(){}

    /**
     * Keeps the molecule and a clone of it made with cloneMoleculeWithDocument.
     */
    public pKaParameters(Molecule mol){
        this.mol = mol;
        molCopy = mol.cloneMoleculeWithDocument();
    }

    /**
     * Restricts createpKaParamters to centers whose atom index is among the first
     * ionizableAtomCount entries of ioAtoms. It takes effect only if called before that method,
     * and a count of 0 turns the filter off.
     */
    protected void setIonizableAtoms(int ionizableAtomCount, int[] ioAtoms) {
        this.ionizableAtomCount = ionizableAtomCount;
        this.ioAtoms = ioAtoms;
    }

    /**
     * Order matters here: the centers must exist before getCenterCount is read, and the ring-index
     * and alkyl tables must be filled before setFGroupParameters, which reads them for every
     * sphere atom.
     */
    protected void createpKaParamters() {
        initpKaCenters();              //elso korben csak a centrumok indexet hatarozzuk meg
        cc = getCenterCount();         //centrumok szama a vizsgalt molekulaban
        // Each row gets 40 slots. The sphere loop stops adding at 30 entries and adds at most one
        // per atom; then come at most three trailing entries (strained ring, pyrrolidine ring,
        // aromatic group) and the "END" marker, so at most 34 slots are used.
        pType = new String[cc][40];    //centrumonkent 40 parameter hely
        pTypeCount = new int[cc];

        sAraRingIndx = new int[atomCount];
        lAraRingIndx = new int[atomCount];

        for (int i = 0; i < atomCount; i++) {
            lAraRingIndx[i] = -1;
            sAraRingIndx[i] = -1;
            // Only aromatic atoms get ring indexes; every other atom keeps -1.
            if (pkalc.isArA(i) == true) {
                sAraRingIndx[i] = pkalc.findSmallestAraRing(i);
                lAraRingIndx[i] = pkalc.getLargestAraRingIndex(i);
            }
        }

        alkylC = new int[atomCount];
        setAlkylCarbon();
        // With the filter on, unlisted centers get no descriptors: their row stays all null with
        // no "END", and their count stays 0.
        if (ionizableAtomCount != 0) {
            for (int i = 0; i < cc; i++) {
                int centerAtom = centerIndex[i];
                if (isIonizableAtom(centerAtom)) {
                    setFGroupParameters(centerAtom, i);   //centrumokhoz tartozo parameterek keszitese
                }
            }
        } else {
            for (int i = 0; i < cc; i++) {
                setFGroupParameters(centerIndex[i], i);   //centrumokhoz tartozo parameterek keszitese
            }
        }
    }

    /**
     * Linear scan over the first ionizableAtomCount entries of ioAtoms.
     */
    private boolean isIonizableAtom(int atom) {
        for (int k = 0; k < ionizableAtomCount; k++) {
            if (ioAtoms[k] == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints each center's atom index, type and descriptors to standard error. It walks each row
     * until "END", so every row must have been built first.
     */
    private void printpKaParameters() { //nyomkovetes cel nem hasznalt fugveny
        for (int i = 0; i < cc; i++) {
            System.err.println("================================CENTRUM==================================== ");
            System.err.println("/ ");
            System.err.println("/ " + centerIndex[i] + "   " + centerType[i]);
            System.err.println("/ ");
            System.err.println("=========================================================================== ");
            System.err.println("CENTRUM PARAMETERS ");
            for (int k = 0; pType[i][k].equals("END") == false; k++) {
                System.err.println(pType[i][k]);
            }
        }
    }

    /**
     * Center detection is delegated to calcpKaCenters; it must run before getCenterCount and
     * centerIndex are read.
     */
    private void initpKaCenters() {
        calcpKaCenters();
    }

    /*
    * †ltal†nos gy°r¶ vizsg†l¢ fugveny
    * Eldontjuk hogy egy adott rendszer es egy adott R menten talalhato atom kozos gyurube tartozik-e
    */
    private boolean isCommonAliRing(int ringIdx, int atom) {
        // A ring index of -1 means the center is in no non-aromatic ring, so no common ring is
        // possible.
        if (ringIdx == -1) {
            return false;
        }
        return pkalc.isTheSameRing(ringIdx, atom);
    }

    /*
    * †ltal†nos kozos aromas gyurube taroz†st v†laszf¢ fugveny
    */
    private boolean isCommonAraRing(int ringIdx, int atom) {
        // Both a real ring index and an aromatic atom are required before pkalc is asked whether
        // the atom belongs to that aromatic ring.
        if (ringIdx == -1) {
            return false;
        }
        if (pkalc.isArA(atom) == false) {
            return false;
        } else {
            return pkalc.isTheSameAraRing(ringIdx, atom);
        }
    }

    /*  functional group parameters  */
    private void setFGroupParameters(int atom, int typeIdx) {
        // Builds the descriptor row for one center. Distances, bordering rings and the
        // delocalization map are computed first; then each sphere atom is classified by its
        // functional-group code, and at most one descriptor is added per atom. The hasD flags
        // record plain carbon aromatic rings at distance 2, 3 or 4 that got no positional label.
        // Only one "AROMATIC GROUP" entry is added at the end, with distance 2 preferred over 3
        // and 3 over 4.
        int hasD3 = 0;
        int hasD4 = 0;
        int hasD2 = 0;
        int unusedLimit = 100;
        int spareA = 0;
        int spareB = 0;
        int etinCount = 0;
        int semiAromaticRingCount = pkalc.getSemiAromaticRingCount();
        int aRingNum = pkalc.getARingNum();

        // groupSeen makes a multi-atom functional group count once, even though each of its atoms
        // appears in the sphere. The center's own group is marked at the start, so it is never
        // described as its own substituent.
        boolean[] groupSeen = new boolean[pkalc.pg.gCount];
        // Indexed by largest aromatic ring index and set to 1 once a charged ring carbon has
        // produced an "AROMATIC RING" entry. Later carbons of that ring are then neither reported
        // again nor counted for the hasD flags.
        int[] aromRingSeen = new int[semiAromaticRingCount + aRingNum];
        int centNonARing = -1;
        int spareC = -1;
        int spareD = -1;
        int spareE = -1;

        for (int g = 0; g < pkalc.pg.gCount; g++) {
            groupSeen[g] = false;
        }

        int centGroup = pkalc.pg.groupIndex[atom];
        if (centGroup != -1) {
            groupSeen[centGroup] = true;
        }

        // Stays -1 for a center outside every ring, which makes every "in common ring" test false.
        if (pkalc.isInRing[atom] == true) {
            centNonARing = pkalc.getNonARingIndex(atom);
        }
        int typeCount = 0;
        int subCount = 0;
        // Lists ring indexes already reported as "PHENYL GROUP". isResAra reads it up to the first
        // -1, so the unused tail must stay -1.
        int[] subLiSeen = new int[50];
        for (int s = 0; s < 50; s++) {
            subLiSeen[s] = -1;
        }
        // These fields are shared across centers, so they are reset here for each one.
        araCent = false;
        araSub = false;
        if (pkalc.isArA(atom) == true) {
            araCent = true;
        }

        // Must come first, because setCenterNbAraRing and the loop below read pkalc.dist and
        // pkalc.sphere as distances from this center. After it, the bordering aromatic rings and
        // the delocalization map are rebuilt for this center.
        pkalc.getAtomDistances(atom, 5);
        setCenterNbAraRing(atom);
        calcDelocPath(atom, 0, 0);

        // Ends when the sphere is exhausted or 30 descriptors exist. Each pass adds at most one,
        // so the row cannot outgrow its 40 slots.
        for (int sphereIdx = 0; sphereIdx < pkalc.sphereSize && typeCount < 30; sphereIdx++) {
            int sAtom = pkalc.sphere[sphereIdx];
            int charge = pkalc.atomArray[sAtom].getCharge();
            // Reset for each sphere atom. The group branches below overwrite it through
            // getTheClosestGroupDist, which uses the group's charge state instead of this atom's
            // charge.
            actChargeState = "";
            if (charge < 0) {
                actChargeState = "CHARGE-,";
            } else if (charge > 0) {
                actChargeState = "CHARGE+,";
            }

            // The return value is ignored; only the fields it sets matter. When it returns early
            // for a rejected aromatic carbon, Sres, Lres and araSub are false, but centGCorr keeps
            // the previous atom's value.
            isParentRingExist(atom, sAtom); // sets Sres, Lres, araSub and centGCorr for this substituent

            // Distance counted from the ring-bordering group member. Example: a sphere atom 4
            // bonds from the center with centGCorr 1 gives dist 3, which getOMPPrefix turns into
            // "meta" when the center or the substituent is aromatic, and "ortho" otherwise.
            int dist = pkalc.dist[sAtom] - centGCorr;

            resPathState = "";
            // Appended only to ",D<n>" suffixes, so ring-positioned descriptors never carry it.
            if ((di[sAtom][0] == 1)) {
                resPathState = ",A";
            }

            // Code 400 yields an entry only for a carbon atom or a positively charged atom, using
            // that atom's own distance. There is no groupSeen check, so each such atom adds its
            // own entry. Lres is tested before Sres here, unlike some later branches; the result
            // is the same because the two flags are never both set.
            if (pkalc.pg.carboxy[sAtom] == 400) // cyano
            {
                if (pkalc.getSymbol(sAtom).equals("C") == true || charge > 0) {
                    String suffix = ",D" + String.valueOf(dist) + resPathState;
                    if (Lres == true) {
                        suffix = ",R" + String.valueOf(dist);
                    } else if (Sres == true) {
                        suffix = "," + getOMPPrefix(dist);
                    }
                    if (charge > 0) {
                        pType[typeIdx][typeCount] = "CHARGE+,CYANO" + suffix;
                    } else {
                        pType[typeIdx][typeCount] = "CYANO" + suffix;
                    }
                    typeCount++;
                }

            } else if ((pkalc.pg.carboxy[sAtom] == 2) || // ester
                    (pkalc.pg.carboxy[sAtom] == 1830) || // oxym ester
                    (pkalc.pg.carboxy[sAtom] == 600) || // carbamoyl
                    (pkalc.pg.carboxy[sAtom] == 700) || // PhCarb
                    (pkalc.pg.carboxy[sAtom] == 200) || // PrimAmid
                    (pkalc.pg.carboxy[sAtom] == 500) || // ArilAmid
                    (pkalc.pg.carboxy[sAtom] == 800) || // sulfonamide
                    (pkalc.pg.carboxy[sAtom] == 300)) // carboxyl
            {
                // A carboxyl group is described once, from the member nearest the center;
                // getTheClosestGroupDist also sets gAtom and the charge prefix.
                if (pkalc.pg.carboxy[sAtom] == 300) { // carboxyl
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        int d = getTheClosestGroupDist(sAtom) - centGCorr;
                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        }
                        if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        }
                        pType[typeIdx][typeCount] = actChargeState + "CARBOXYL" + suffix;
                        typeCount++;
                    }

                } else if ((pkalc.pg.carboxy[sAtom] == 200) ||
                        (pkalc.pg.carboxy[sAtom] == 500) ||
                        (pkalc.pg.carboxy[sAtom] == 800)) { // amides, sulfonamide
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        int d = getTheClosestGroupDist(sAtom) - centGCorr;
                        String prop = "";
                        // Property codes 410, 420 and 409 give a more specific label and take
                        // precedence over the class code.
                        if (pkalc.pg.groupProperty[sAtom] == 410) {
                            prop = "RCONHCOR";
                        } else if (pkalc.pg.groupProperty[sAtom] == 420) {
                            prop = "SEMIARACARBAZID";
                        } else if (pkalc.pg.groupProperty[sAtom] == 409) {
                            prop = "RCONHR";
                        } else if (pkalc.pg.carboxy[sAtom] == 200) {
                            prop = "CONH2";
                        } else if (pkalc.pg.carboxy[sAtom] == 500) {
                            prop = "PhCONH2";
                        } else if (pkalc.pg.carboxy[sAtom] == 800) {
                            prop = "RNHSO2";
                        }

                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        } else if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        }
                        // gAtom is the nearest group member chosen by getTheClosestGroupDist in
                        // this same branch, so the symbol and the common-ring test refer to that
                        // atom, not to sAtom.
                        String symb = "," + pkalc.getSymbol(gAtom);
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        if (isCommonAliRing(centNonARing, gAtom) == true) {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + ",in common ring" + symb;
                            typeCount++;
                        } else {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb;
                            typeCount++;
                        }
                    }

                } else {
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        int d = getTheClosestGroupDist(sAtom) - centGCorr;
                        String prop = "";
                        if (pkalc.pg.carboxy[sAtom] == 2) {
                            prop = "ESTER";
                        } else if (pkalc.pg.carboxy[sAtom] == 1830) {
                            prop = "OXYM_ESTER";
                        } else if (pkalc.pg.carboxy[sAtom] == 600) {
                            prop = "CARBAMOYL";
                        } else if (pkalc.pg.carboxy[sAtom] == 700) {
                            prop = "PhCARBAMOYL";
                        }

                        // Semi-aromatic atoms (sAra equal to 1) get an "ara" prefix, for example
                        // "araESTER".
                        if (pkalc.sAra[sAtom] == 1) {
                            prop = "ara" + prop;
                        }

                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        } else if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        }
                        String symb = "," + pkalc.getSymbol(gAtom);
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        if (isCommonAliRing(centNonARing, gAtom) == true) {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + ",in common ring" + symb;
                            typeCount++;
                        } else {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb;
                            typeCount++;
                        }
                    }
                }

            } else if ((pkalc.pg.carboxy[sAtom] == 100) || // NO2
                    (pkalc.pg.carboxy[sAtom] == 1300) ||
                    (pkalc.pg.carboxy[sAtom] == 1500) || //amidine
                    (pkalc.pg.carboxy[sAtom] == 1600) || //guanidine
                    (pkalc.pg.carboxy[sAtom] == 1800)) //oxim
            {
                if (pkalc.pg.carboxy[sAtom] == 1800) { //oxim
                    //ha a centrum csoportjaba tartozik, kihagyjuk
                    if (centGroup == pkalc.pg.groupIndex[sAtom]) {
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                    }
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        int d = getTheClosestGroupDist(sAtom) - centGCorr;
                        String prop = "OXYM";
                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        } else if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        }
                        String symb = "," + pkalc.getSymbol(gAtom);
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb;
                        typeCount++;
                    }
                } else if ((pkalc.pg.carboxy[sAtom] == 100) ||
                        (pkalc.pg.carboxy[sAtom] == 1300)) { // NO2
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        int d = getTheClosestGroupDist(sAtom) - centGCorr;
                        String prop;
                        // The nearest member chosen above decides between the aromatic and the
                        // plain nitro label.
                        if (pkalc.isAraNB(gAtom) == true) {
                            prop = "ARNO2";
                        } else {
                            prop = "NO2";
                        }
                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        } else if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        }
                        pType[typeIdx][typeCount] = actChargeState + prop + suffix;
                        typeCount++;
                    }
                } else {    // amidine, guanidine

                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        int d = getTheClosestGroupDist(sAtom) - centGCorr;
                        String prop = "";

                        if (pkalc.pg.carboxy[sAtom] == 1500) {
                            prop = "AMIDINE";
                        } else if (pkalc.pg.carboxy[sAtom] == 1600) {
                            prop = "GUANIDINE";
                        }

                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        } else if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        }
                        String symb = "," + pkalc.getSymbol(gAtom);
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        if (isCommonAliRing(centNonARing, gAtom) == true) {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + ",in common ring" + symb;
                            typeCount++;
                        } else {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb;
                            typeCount++;
                        }
                    }
                }

            } else if ((pkalc.pg.carboxy[sAtom] == 900)) //hydroxy alcohols
            {
                // Hydroxy atoms are described one by one, with their own distance and symbol and
                // without the groupSeen check; isAraNB selects "AROH" over "OH".
                String suffix = "," + pkalc.getSymbol(sAtom);
                String prop;
                if (pkalc.isAraNB(sAtom) == true) {
                    prop = "AROH";
                } else {
                    prop = "OH";
                }

                String metaSuf = ",D" + String.valueOf(dist) + resPathState;
                if (Lres == true) {
                    metaSuf = ",R" + String.valueOf(dist);
                } else if (Sres == true) {
                    metaSuf = "," + getOMPPrefix(dist);
                }
                pType[typeIdx][typeCount] = actChargeState + prop + metaSuf + suffix;
                typeCount++;

            } else if ((pkalc.pg.carboxy[sAtom] == 1000)) // ether,
            {
                String prop = "";
                String suffix = "";
                String symb = "," + pkalc.getSymbol(sAtom);

                // Group type 23 is split by sAra into "araO" and "AROR"; every other ether atom
                // becomes "ROR".
                if (pkalc.pg.groupType[sAtom] == 23) {
                    if (pkalc.sAra[sAtom] == 1) {
                        prop = "araO";
                    } else
                    {
                        prop = "AROR";
                    }
                } else {
                    prop = "ROR";
                }

                String metaSuf = ",D" + String.valueOf(dist) + resPathState;
                if (Lres == true) {
                    metaSuf = ",R" + String.valueOf(dist);
                } else if (Sres == true) {
                    metaSuf = "," + getOMPPrefix(dist);
                }
                pType[typeIdx][typeCount] = actChargeState + prop + metaSuf + symb;
                typeCount++;

            } else if ((pkalc.pg.carboxy[sAtom] == 1)) // ketones
            {
                String prop = "";
                String suffix = "";

                // A ketone group counts once, and its symbol is the terminal double-bonded
                // neighbour found by getKetoSymbol. When sAtom sits in a non-aromatic ring not
                // shared with the center, ring size picks the label: 6 atoms or fewer give "IN
                // RING6", 7 or more give "IN RING LARGE".
                if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                    groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                    int d = getTheClosestGroupDist(sAtom) - centGCorr;
                    prop = "KETO";
                    suffix = ",D" + String.valueOf(d) + resPathState;
                    String symb = "," + getKetoSymbol(sAtom);
                    if (Lres == true) {
                        suffix = ",R" + String.valueOf(d);
                    } else if (Sres == true) {
                        suffix = "," + getOMPPrefix(d);
                    }
                    if (isCommonAliRing(centNonARing, gAtom) == true) {
                        pType[typeIdx][typeCount] = actChargeState + prop + suffix + ",in common ring" + symb;
                        typeCount++;
                    } else if (pkalc.isInRing[sAtom] == true) {
                        int ringIndex = pkalc.getNonARingIndex(sAtom);
                        int ringSize = pkalc.nonAring[ringIndex].length;
                        if (ringSize <= 6) {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb + ",IN RING6";
                            typeCount++;
                        } else if (ringSize > 6) {
                            pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb + ",IN RING LARGE";
                            typeCount++;
                        }
                    } else {
                        pType[typeIdx][typeCount] = actChargeState + prop + suffix + symb;
                        typeCount++;
                    }
                }

            } else if ((pkalc.pg.carboxy[sAtom] == 1400)) //halogenes aliphatikus vagy ar
            {
                String prop = "";
                String suffix = "";
                String symb = "," + pkalc.getSymbol(sAtom);

                // isArAConnectHalogen chooses between the aryl and the alkyl halogen label; each
                // halogen atom adds its own entry.
                if (pkalc.isArAConnectHalogen(sAtom)) {
                    prop = "AR-HALOGEN";
                } else {
                    prop = "ALKYL-HALOGEN";
                }

                String metaSuf = ",D" + String.valueOf(dist) + resPathState;
                if (Lres == true) {
                    metaSuf = ",R" + String.valueOf(dist);
                } else if (Sres == true) {
                    metaSuf = "," + getOMPPrefix(dist);
                }
                pType[typeIdx][typeCount] = actChargeState + prop + metaSuf + symb;
                typeCount++;

            } else if ((pkalc.isArA(sAtom) == true) || (pkalc.sAra[sAtom] == 1)) // valamilyen aromas masodik (heteroatom, C,+,- )
            {
                String prop = "";
                String suffix = "";

                // Atomic numbers pick the label: 7 nitrogen, 8 oxygen, 16 sulfur, 34 selenium, 52
                // tellurium, 6 carbon. Labels start with a comma because "HETERO" or "SEMI-HETERO"
                // is put in front of them later. Any other element leaves prop empty.
                int atno = pkalc.atomArray[sAtom].getAtno();
                switch (atno) {
                case 7:
                    // Pyrrole-like nitrogens are tested first. A positive nitrogen becomes "ARN"
                    // when isProtonated finds a neighbour entry beyond the atom range, and
                    // "AR(N+)R" otherwise. A neutral non-aromatic nitrogen with three neighbour
                    // entries is also labelled pyrrole-like.
                    if (pkalc.isPyrroleLike(sAtom) == true) {
                        prop = ",Pyr-N";
                    } else if (charge > 0) {
                        if (isProtonated(sAtom) == true) {
                            prop = ",ARN";
                        } else {
                            prop = ",AR(N+)R";
                        }
                    } else {
                        if (isSemiAraPyrrole(sAtom) == true) {
                            prop = ",Pyr-N";
                        } else {
                            prop = ",ARN";
                        }
                    }
                    break;
                case 8:
                    prop = ",ARO";
                    break;
                case 16:
                    prop = ",ARS";
                    break;
                case 34:
                    prop = ",ARSe";
                    break;
                case 52:
                    prop = ",ARTe";
                    break;
                case 6:
                    boolean checked = false;
                    // The short-circuit keeps lAraRingIndx from being read for a semi-aromatic
                    // carbon, whose value is -1.
                    if (pkalc.isArA(sAtom) == true && aromRingSeen[lAraRingIndx[sAtom]] == 1) {
                        checked = true;
                    }
                    if (charge == 0) {
                        prop = "";
                        // A neutral carbon in an all-carbon, uncharged ring that is matched to the
                        // center's small ring (Sres) without sharing it becomes "PHENYL GROUP"
                        // with a position suffix, and its ring is remembered in subLiSeen.
                        // Otherwise the atom can only set a hasD flag for distance 2, 3 or 4, and
                        // only when all three hold: it is unmatched, its ring is not yet listed,
                        // and it is outside the center's largest ring.
                        if (isHeteroOrChargedRing(sAtom) == false && checked == false) {
                            if (Sres == true && araSub == false) {
                                String met = "," + getOMPPrefix(dist);
                                prop = "PHENYL GROUP";
                                pType[typeIdx][typeCount] = actChargeState + prop + met;
                                typeCount++;
                                subLiSeen[subCount] = subLi;
                                subCount++;
                            } else if (isResAra(subLiSeen, sAtom) == false) {
                                if (theSameRing == false) {
                                    if (dist == 3) {
                                        hasD3 = 1;
                                        spareA = sAtom;
                                    } else if (dist == 4) {
                                        hasD4 = 1;
                                        spareB = sAtom;
                                    } else if (dist == 2) {
                                        hasD2 = 1;
                                        spareC = sAtom;
                                    }
                                }
                            }
                        }
                    } else if (charge < 0) {
                        prop = ",ARC(-)";
                    } else if (charge > 0) {
                        prop = ",ARC(+)";
                    }
                    break;
                } //switch

                // Only heteroatoms and charged carbons reach this point; the switch has already
                // handled neutral carbons completely.
                if (atno != 6 || charge != 0) {
                    String metaSuf = ",D" + String.valueOf(dist) + resPathState;
                    if (Lres == true) {
                        metaSuf = ",R" + String.valueOf(dist);
                    } else if (Sres == true) {
                        // When both the center and the substituent are in the matched ring, one
                        // bond is added before naming the position; for example dist 3 becomes 4
                        // and reads "para". The change affects only this sphere atom.
                        if ((araCent == true) && (araSub == true)) {
                            dist = dist + 1;
                        }
                        metaSuf = "," + getOMPPrefix(dist);
                    }
                    if (pkalc.isArA(sAtom) == true) {
                        prop = "HETERO" + prop;
                    } else {
                        if (pkalc.sAra[sAtom] == 1) {
                            prop = "SEMI-HETERO" + prop;
                        }
                    }
                    // Heteroatoms get one entry each. A charged carbon gives at most one "AROMATIC
                    // RING" entry per largest aromatic ring, tracked in aromRingSeen, and only
                    // when the carbon itself is aromatic.
                    if (charge == 0 || atno != 6) {
                        pType[typeIdx][typeCount] = actChargeState + prop + metaSuf;
                        typeCount++;
                    } else {
                        if (pkalc.isArA(sAtom) == true) {
                            int araRingReg = lAraRingIndx[sAtom];
                            if (aromRingSeen[araRingReg] != 1) {
                                pType[typeIdx][typeCount] = actChargeState + "AROMATIC RING" + metaSuf;
                                typeCount++;
                                aromRingSeen[araRingReg] = 1;
                            }
                        }
                    }
                }
            } else { // non-aromatic neighbours: hyperconjugation, ETIN, imide-like, amine analogs, alkyl groups
                // Added only when the atom is matched to a center ring (Sres or Lres), has no
                // aromatic heteroatom neighbour, and the center's group lies at most one bond from
                // that ring. Three neighbour entries beyond the atom range give
                // "HYPERCONJUGATION", otherwise "ArR".
                if (pkalc.hconj[sAtom] == 1) { // hyperconjugation
                    boolean ringRes = true;
                    String met;
                    if (Lres == true) {
                        met = ",R" + String.valueOf(dist);
                    } else if (Sres == true) {
                        met = "," + getOMPPrefix(dist);
                    } else {
                        met = ",D" + String.valueOf(dist) + resPathState;
                        ringRes = false;
                    }
                    if (ringRes == true && isHeteroAraNbExist(sAtom) == false && isHyperConjAllowed() == true) {
                        if (isImpH3(sAtom) == true) {
                            pType[typeIdx][typeCount] = actChargeState + "HYPERCONJUGATION" + met;
                            typeCount++;
                        } else {
                            pType[typeIdx][typeCount] = actChargeState + "ArR" + met;
                            typeCount++;
                        }
                    }
                } else if ((pkalc.pg.carboxy[sAtom] == 1840)) // ETIN
                {
                    // Acetylenic and imide-like groups use the sphere atom's own corrected
                    // distance, not the nearest group member's, but still count once per group.
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        String prop = "";
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        int d = dist;
                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        } else if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        }
                        pType[typeIdx][typeCount] = actChargeState + prop + "ETIN" + suffix;
                        typeCount++;
                        etinCount++;
                    }

                } else if ((pkalc.pg.carboxy[sAtom] == 1700)) // imide-like
                {
                    if (groupSeen[pkalc.pg.groupIndex[sAtom]] == false) {
                        groupSeen[pkalc.pg.groupIndex[sAtom]] = true;
                        int d = dist;
                        String suffix = ",D" + String.valueOf(d) + resPathState;
                        if (Lres == true) {
                            suffix = ",R" + String.valueOf(d);
                        } else if (Sres == true) {
                            suffix = "," + getOMPPrefix(d);
                        }

                        pType[typeIdx][typeCount] = actChargeState + "IMIDLIKE" + suffix;
                        typeCount++;
                    }

                } else if (pkalc.pkaBasicType[sAtom][0] == 1) {
                    // Basic type 1 yields "ANILINE" at any distance, ahead of the distance-based
                    // cases below.
                    String met = ",D" + String.valueOf(dist) + resPathState;
                    if (Lres == true) {
                        met = ",R" + String.valueOf(dist);
                    } else if (Sres == true) {
                        met = "," + getOMPPrefix(dist);
                    }
                    pType[typeIdx][typeCount] = actChargeState + "ANILINE" + met;
                    typeCount++;
                } else if (dist >= 4) {
                    String met = ",D" + String.valueOf(dist) + resPathState;
                    String symb = "," + pkalc.getSymbol(sAtom);
                    if (pkalc.pkaBasicType[sAtom][0] == 1000) {
                        pType[typeIdx][typeCount] = actChargeState + "ALIPHATIC-N" + met;
                        typeCount++;
                    } else if (pkalc.pkaBasicType[sAtom][0] == 5) {
                        pType[typeIdx][typeCount] = actChargeState + "IMIDE" + met;
                        typeCount++;
                    } else if (pkalc.pkaBasicType[sAtom][0] == 2000) {
                        pType[typeIdx][typeCount] = actChargeState + "P-BASE" + met;
                        typeCount++;
                    } else if (charge > 0) {
                        pType[typeIdx][typeCount] = "CHARGE+" + met + symb;
                        typeCount++;
                    } else if (charge < 0) {
                        pType[typeIdx][typeCount] = "CHARGE-" + met + symb;
                        typeCount++;
                    }
                } else if (dist == 3) {
                    // At distance 3, basic types 1000 and 2000 may share the center's non-aromatic
                    // ring. Sigma type 2 atoms count only if isRingEten accepts them with the
                    // center's ring. Any remaining neutral atom is reported as an alkyl group only
                    // when isAllowedAlkylGroup passes.
                    String met = ",D" + String.valueOf(dist) + resPathState;
                    String prop = "";
                    String symb = "," + pkalc.getSymbol(sAtom);
                    if (pkalc.pkaBasicType[sAtom][0] == 1000 || pkalc.pkaBasicType[sAtom][0] == 2000) {
                        if (pkalc.pkaBasicType[sAtom][0] == 1000) {
                            prop = "ALIPHATIC-N";
                        } else if (pkalc.pkaBasicType[sAtom][0] == 2000) {
                            prop = "P-BASE";
                        }
                        if (isCommonAliRing(centNonARing, sAtom) == true) {
                            pType[typeIdx][typeCount] = actChargeState + prop + met + ",in common ring";
                            typeCount++;
                        } else {
                            pType[typeIdx][typeCount] = actChargeState + prop + met;
                            typeCount++;
                        }
                    } else if (pkalc.sigmaAtomType[sAtom] == 2) {
                        if (pkalc.isRingEten(sAtom, centNonARing) == true) {
                            pType[typeIdx][typeCount] = actChargeState + "EXOCYCLIC-DOUBLE-BOND" + met;
                            typeCount++;
                        }
                    } else if (charge > 0) {
                        pType[typeIdx][typeCount] = "CHARGE+" + met + symb;
                        typeCount++;
                    } else if (charge < 0) {
                        pType[typeIdx][typeCount] = "CHARGE-" + met + symb;
                        typeCount++;
                    } else {
                        if (isAllowedAlkylGroup(sAtom)) {
                            if (alkylC[sAtom] == 1) {

                                pType[typeIdx][typeCount] = actChargeState + "ALKYL GROUP" + met;
                                typeCount++;

                            } else if (alkylC[sAtom] == 2) {

                                pType[typeIdx][typeCount] = actChargeState + "ALKYL X GROUP" + met;
                                typeCount++;
                            }
                        }
                    }
                } else if (dist == 2) {
                    // At distance 2, a tert-butyl group is tested first and carries no charge
                    // prefix; neutral alkyl carbons are reported by class without the
                    // isAllowedAlkylGroup test. Sphere atoms at corrected distance 1 or less that
                    // reach this chain add nothing.
                    String met = ",D" + String.valueOf(dist) + resPathState;
                    String symb = "," + pkalc.getSymbol(sAtom);
                    if (pkalc.isTertButylGroup(sAtom) == true) {
                        pType[typeIdx][typeCount] = "TERT-BUTYL GROUP" + met;
                        typeCount++;
                    } else if (pkalc.pkaBasicType[sAtom][0] == 1000) {
                        pType[typeIdx][typeCount] = actChargeState + "ALIPHATIC-N" + met;
                        typeCount++;
                    } else if (charge > 0) {
                        pType[typeIdx][typeCount] = "CHARGE+" + met + symb;
                        typeCount++;
                    } else if (charge < 0) {
                        pType[typeIdx][typeCount] = "CHARGE-" + met + symb;
                        typeCount++;
                    } else {
                        if (alkylC[sAtom] == 1) {

                            pType[typeIdx][typeCount] = actChargeState + "ALKYL GROUP" + met;
                            typeCount++;

                        } else if (alkylC[sAtom] == 2) {

                            pType[typeIdx][typeCount] = actChargeState + "ALKYL X GROUP" + met;
                            typeCount++;
                        }
                    }
                }
            }
        }
        // Extra descriptors for a center of basic type 1000 or 2000. One marks a strained or
        // crowded ring found by setStericHidrance. The other marks a pyrrolidine ring when
        // basic-type slot 3 is 2, the center is in a ring and getSpecNonARingIncrement is nonzero.
        if (pkalc.pkaBasicType[atom][0] == 1000 || pkalc.pkaBasicType[atom][0] == 2000) {
            if (setStericHidrance(atom) == true) {
                pType[typeIdx][typeCount] = actChargeState + "AMINE in strained ring";
                typeCount++;
            }
            if (pkalc.pkaBasicType[atom][3] == 2 &&
                    pkalc.isInRing[atom] == true &&
                    pkalc.getSpecNonARingIncrement(atom) != 0) {
                pType[typeIdx][typeCount] = actChargeState + "AMINE in pyrrolidine ring";
                typeCount++;
            }
        }
        // Only one aromatic-group entry is added, for the nearest distance flagged.
        if (hasD2 == 1) {
            pType[typeIdx][typeCount] = actChargeState + "AROMATIC GROUP,D2";
            typeCount++;
        } else if (hasD3 == 1) {
            pType[typeIdx][typeCount] = actChargeState + "AROMATIC GROUP,D3";
            typeCount++;
        } else if (hasD4 == 1) {
            pType[typeIdx][typeCount] = actChargeState + "AROMATIC GROUP,D4";
            typeCount++;
        }

        // A center with no descriptors still gets "CONSTANT", so every built row has at least one
        // entry before "END".
        if (typeCount == 0) {
            pType[typeIdx][typeCount] = "CONSTANT";
            typeCount++;
        }
        // The marker takes the slot after the last entry and is not counted in pTypeCount.
        pType[typeIdx][typeCount] = "END";
        pTypeCount[typeIdx] = typeCount;
    }

    /**
     * Accepts a non-aromatic alkyl carbon only when every alkyl neighbour at distance 2 has a
     * higher class number. Example: a class-1 atom beside a class-1 neighbour at distance 2 is
     * rejected, but the same atom beside a class-2 neighbour is accepted. A class-2 atom is
     * rejected by any alkyl neighbour at distance 2.
     */
    private boolean isAllowedAlkylGroup(int atom) {

        int alkyl = alkylC[atom];
        if (alkylC[atom] != 0 && pkalc.isArA(atom) == false) {
            for (int h = 0; h < pkalc.cHtab[atom].length; h++) {
                int nb = pkalc.cHtab[atom][h];
                // Only neighbour entries below atomCount are looked up in alkylC and dist.
                if (nb < atomCount && pkalc.dist[nb] == 2) {
                    int nbAlkyl = alkylC[nb];
                    if (nbAlkyl != 0) {
                        if (alkyl >= nbAlkyl) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when exactly three neighbour entries lie at or beyond atomCount.
     */
    private boolean isImpH3(int atom) {
        int count = 0;
        for (int h = 0; h < pkalc.cHtab[atom].length; h++) {
            if (pkalc.cHtab[atom][h] >= atomCount) {
                count++;
            }
        }
        if (count == 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Classifies carbons that have four neighbour entries and hconj not equal to 1 by adding up
     * carbon neighbours and entries at or beyond atomCount. A total of 4 gives class 1 and 3 gives
     * class 2. Example: one carbon neighbour plus three entries beyond the range scores 4, so
     * class 1; one carbon, one nitrogen and two entries beyond the range scores 3, so class 2.
     * Every other atom keeps 0.
     */
    private void setAlkylCarbon() {
        for (int i = 0; i < atomCount; i++) {
            int atno = pkalc.atomArray[i].getAtno();
            int exo = 0;
            int carb = 0;

            int het = 0;
            if (atno == 6 && pkalc.hconj[i] != 1) {
                if (pkalc.cHtab[i].length == 4) {
                    for (int h = 0; h < pkalc.cHtab[i].length; h++) {
                        int nb = pkalc.cHtab[i][h];
                        if (nb < atomCount) {
                            int nbatno = pkalc.atomArray[nb].getAtno();
                            if (nbatno == 6) {
                                carb++;
                            }
                        } else {
                            exo++;
                        }
                    }
                }
            }

            if (exo + carb == 4) {
                alkylC[i] = 1;
            } else if (exo + carb == 3) {
                alkylC[i] = 2;
            }
        }
    }

    /**
     * True when any neighbour within the atom range is aromatic and not carbon; this blocks
     * hyperconjugation entries next to aromatic heteroatoms.
     */
    private boolean isHeteroAraNbExist(int atom) {
        for (int h = 0; h < pkalc.cHtab[atom].length; h++) {
            int nb = pkalc.cHtab[atom][h];
            if (nb < atomCount) {
                if (pkalc.isArA(nb) == true) {
                    int nbatno = pkalc.atomArray[nb].getAtno();
                    if (nbatno != 6) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hyperconjugation is allowed only when centGCorr is 0 or 1.
     */
    private boolean isHyperConjAllowed() {
        if (centGCorr > 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks the atom's largest aromatic ring: a charged member or any non-carbon member makes it
     * true, and an atom with no ring gives false.
     */
    private boolean isHeteroOrChargedRing(int atom) {
        int r1 = lAraRingIndx[atom];
        if (r1 == -1) {
            return false;
        }
        if (isChargedRing(atom) == true) {
            return true;
        } else {
            for (int k = 0; k < pkalc.aAtoms[r1].length; k++) {
                int ni = pkalc.aAtoms[r1][k];
                int atno = pkalc.atomArray[ni].getAtno();
                if (atno != 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as one neighbour entry lies at or beyond atomCount.
     */
    private boolean isProtonated(int a) {
        boolean HPres = false;
        for (int h = 0; h < pkalc.cHtab[a].length; h++) {
            if (pkalc.cHtab[a][h] >= atomCount) {
                HPres = true;
                break;
            }
        }
        return HPres;
    }

    /**
     * Any ring match (Sres or Lres) counts as resolved. Without one, the atom counts as resolved
     * only if it shares an aromatic ring with a ring listed before the first -1.
     */
    private boolean isResAra(int[] rings, int atom) {
        if (Sres == false && Lres == false) {
            for (int k = 0; rings[k] != -1; k++) {
                if (pkalc.isTheSameAraRing(rings[k], atom) == true) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Maps a corrected distance to a position name. Distance 2 is always "ortho" and 5 always
     * "para". For 3 and 4, an aromatic center or substituent gives "meta" and "para", otherwise
     * "ortho" and "meta". Any other value, such as 1 or 6, gives "R1" or "R6".
     */
    private String getOMPPrefix(int dist) {
        String prefix = "";
        if (dist == 2) {
            prefix = "ortho";
        } else if (dist == 3) {
            if (araCent == true || araSub == true) {
                prefix = "meta";
            } else {
                prefix = "ortho";
            }
        } else if (dist == 4) {
            if (araCent == true || araSub == true) {
                prefix = "para";
            } else {
                prefix = "meta";
            }
        } else if (dist == 5) {
            prefix = "para";
        } else {
            prefix = "R" + String.valueOf(dist);
        }

        return prefix;
    }

    /**
     * Matches a substituent to one of the center's bordering rings, setting Sres or Lres,
     * centGCorr, araSub and subLi. A grouped substituent is checked through the aromatic
     * neighbours of every group member, a lone atom through its own neighbours. A hit on the small
     * ring returns at once only when the small and large rings are the same; otherwise the search
     * continues, so a later hit on the large ring can switch to Lres.
     */
    private boolean isParentRingExist(int atom, int sAtom) {
        Sres = false;
        Lres = false;
        araSub = false;
        // A rejected atom leaves Sres, Lres and araSub false, while centGCorr and subLi keep the
        // values from the previous call.
        if (isRightSubstituent(atom, sAtom) == false) {
            return false;
        }
        int groupIdx = pkalc.pg.groupIndex[sAtom];
        centGCorr = 0;
        subLi = -1;
        if (centSaraIdx != null) {
            for (int k = 0; k < centSaraIdx.length; k++) {
                int centRing = centSaraIdx[k];
                int centLRing = centLaraIdx[k];
                if (groupIdx != -1) {
                    for (int gi = 0; gi < pkalc.pg.groups[groupIdx].length; gi++) {
                        int member = pkalc.pg.groups[groupIdx][gi];
                        for (int nbIdx = 0; nbIdx < pkalc.cHtab[member].length; nbIdx++) {
                            int nbAtom = pkalc.cHtab[member][nbIdx];
                            if (pkalc.isArA(nbAtom) == true) {
                                if (pkalc.isTheSameAraRing(centRing, nbAtom) == true) {
                                    Sres = true;
                                    centGCorr = centGroupDist[k];
                                    if (centLRing == centRing) {
                                        araSub = isCommonAraRing(centRing, sAtom);
                                        if (pkalc.isArA(member) == true) {
                                            subLi = lAraRingIndx[member];
                                        }
                                        return true;
                                    }
                                } else if (centLRing != centRing) {
                                    if (pkalc.isTheSameAraRing(centLRing, nbAtom) == true) {
                                        Lres = true;
                                        Sres = false;
                                        centGCorr = centGroupDist[k];
                                        araSub = isCommonAraRing(centLRing, sAtom);
                                        if (pkalc.isArA(member) == true) {
                                            subLi = lAraRingIndx[member];
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } else if (groupIdx == -1) {
                    for (int h = 0; h < pkalc.cHtab[sAtom].length; h++) {
                        int member = pkalc.cHtab[sAtom][h];
                        if (pkalc.isArA(member) == true) {
                            if (pkalc.isTheSameAraRing(centRing, member) == true) {
                                Sres = true;
                                centGCorr = centGroupDist[k];
                                if (centLRing == centRing) {
                                    araSub = isCommonAraRing(centRing, sAtom);
                                    if (pkalc.isArA(sAtom) == true) {
                                        subLi = lAraRingIndx[sAtom];
                                    }
                                    return true;
                                } else {
                                    // When the rings differ, an aromatic substituent whose own
                                    // smallest ring is the center's small ring is marked araSub,
                                    // and the search goes on.
                                    if (pkalc.isArA(sAtom) == true) {
                                        centGCorr = centGroupDist[k];
                                        if (sAraRingIndx[sAtom] == centRing) {
                                            araSub = true;
                                            subLi = lAraRingIndx[sAtom];
                                        }
                                    }
                                }
                            } else if (centLRing != centRing) {
                                if (pkalc.isTheSameAraRing(centLRing, member) == true) {
                                    Lres = true;
                                    Sres = false;
                                    centGCorr = centGroupDist[k];
                                    araSub = isCommonAraRing(centLRing, sAtom);
                                    if (pkalc.isArA(sAtom) == true) {
                                        subLi = lAraRingIndx[sAtom];
                                    }
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        // False whenever no returning match was found, even if Sres was set on the way.
        return false;
    }

    /**
     * Non-aromatic atoms always pass. An aromatic atom passes when it is charged, is not carbon,
     * or has a largest ring that is none of the center's largest bordering rings, so neutral
     * carbons of the center's own ring system are never matched as substituents. As a side effect
     * it refreshes theSameRing.
     */
    private boolean isRightSubstituent(int atom, int sAtom) {
        if (pkalc.isArA(sAtom) == true) {

            istheSameCentSubLrindx(atom, sAtom);
            int subatno = pkalc.atomArray[sAtom].getAtno();
            if (pkalc.atomArray[sAtom].getCharge() != 0) {
                return true;
            } else if (subatno != 6) {
                return true;
            } else if (theSameRing == false) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the atom's largest ring index with every entry of centLaraIdx; with no bordering
     * rings the result is false.
     */
    private boolean istheSameCentSubLrindx(int atom, int sAtom) {
        int ringIdx = lAraRingIndx[sAtom];
        theSameRing = false;
        if (centSaraIdx != null) {
            for (int k = 0; k < centSaraIdx.length; k++) {
                if (ringIdx == centLaraIdx[k]) {
                    theSameRing = true;
                }
            }
        }
        return theSameRing;
    }

    /**
     * Scans every atom of the largest aromatic ring for a nonzero charge; an index of -1 gives
     * false.
     */
    private boolean isChargedRing(int atom) {
        int ringIdx = lAraRingIndx[atom];
        if (ringIdx != -1) {
            for (int k = 0; k < pkalc.aAtoms[ringIdx].length; k++) {
                int ni = pkalc.aAtoms[ringIdx][k];
                if (pkalc.atomArray[ni].getCharge() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Decides whether the center's ring surroundings count as strained or crowded. With the center
     * in a non-aromatic ring and fewer than 18 entries in pkalc.nonAring, it sums
     * getAllNonAringIndex over that ring's atoms (only when there are more than 3 entries) and
     * accepts a sum above 16. It also accepts a largest ring of more than 10 atoms with getACount
     * at least 8. With more than 18 entries it inspects branching at distance 3; exactly 18 gives
     * false.
     */
    private boolean setStericHidrance(int atom) {
        int nonARingIndex = pkalc.getNonARingIndex(atom);
        int sumIncr = 0;
        int spare = 0;
        if (nonARingIndex != -1 && pkalc.nonAring.length < 18) {
            if (pkalc.nonAring.length > 3) {
                for (int k = 0; k < pkalc.nonAring[nonARingIndex].length; k++) {
                    int ringAtom = pkalc.nonAring[nonARingIndex][k];
                    sumIncr = sumIncr + pkalc.getAllNonAringIndex(ringAtom);
                }
            }
            if (sumIncr > 16) {
                return true;
            } else {
                int largestRingIndex = pkalc.getLargestRingIndex(atom);
                if (pkalc.nonAring[largestRingIndex].length > 10 && pkalc.getACount(largestRingIndex) >= 8) {
                    return true;
                }
            }
        } else if (pkalc.nonAring.length > 18) {
            // Counts distance-3 atoms with exactly two neighbours at distance 2, and stores the
            // first such atom in ringAtoms[0]. A single such branch is then tested with
            // isRingHidrance against the other distance-3 atoms. Two or more branches, or any atom
            // with three distance-2 neighbours, give true at once.
            int branchCount = 0;
            int branchAtom = 0;
            int[] ringAtoms = new int[10];
            for (int s = 0; s < pkalc.sphereSize; s++) {
                int sAtom = pkalc.sphere[s];
                if (pkalc.dist[sAtom] == 3) {
                    int nbCount = 0;
                    for (int h = 0; h < pkalc.cHtab[sAtom].length; h++) {
                        int nb = pkalc.cHtab[sAtom][h];
                        if (nb < pkalc.MOLATOMS) {
                            if (pkalc.dist[nb] == 2) {
                                nbCount++;
                                if (branchCount == 0) {
                                    ringAtoms[nbCount] = nb;
                                }
                            }
                        }
                    }

                    if (nbCount == 2) {
                        if (branchCount == 0) {
                            ringAtoms[0] = sAtom;
                        }
                        branchCount++;
                    }
                    if (nbCount == 3) {
                        branchCount = 2;
                    }
                }
            }
            if (branchCount == 1) {
                for (int s = 0; s < pkalc.sphereSize; s++) {
                    int sAtom = pkalc.sphere[s];
                    if (pkalc.dist[sAtom] == 3 && sAtom != ringAtoms[0]) {
                        if (pkalc.isRingHidrance(sAtom, ringAtoms) == true) {
                            return true;
                        }
                    }
                }
            } else if (branchCount != 0) {
                return true;
            }
        }

        return false;
    }

    /*
    * Segeadasi fuggveny : megkeresi a kozeli aromas gyurukat es eltarolja öket.
    */
    private void setCenterNbAraRing(int atom) {
        // Collects the aromatic rings next to the center for isParentRingExist. An aromatic center
        // for which isCrossArA is false uses its own two ring indexes with distance 0. Otherwise
        // each aromatic neighbour of each group member, or of the lone atom, adds one entry with
        // that member's distance; for example, a member at distance 1 with two aromatic neighbours
        // adds two entries with distance 1. With no aromatic neighbour the arrays stay null.
        int groupIdx = pkalc.pg.groupIndex[atom];
        centSaraIdx = null;
        centLaraIdx = null;
        centGroupDist = null;
        if (pkalc.isArA(atom) == true && pkalc.isCrossArA(atom) == false) {
            centSaraIdx = new int[1];
            centLaraIdx = new int[1];
            centGroupDist = new int[1];
            centSaraIdx[0] = sAraRingIndx[atom];
            centLaraIdx[0] = lAraRingIndx[atom];
            centGroupDist[0] = 0;
        } else {
            int count = 0;
            int found = 0;
            if (groupIdx != -1) {
                for (int g = 0; g < pkalc.pg.groups[groupIdx].length; g++) {
                    int member = pkalc.pg.groups[groupIdx][g];
                    count = count + pkalc.cHtab[member].length;
                }
            } else {
                count = pkalc.cHtab[atom].length;
            }

            // Sized by the total number of neighbour entries, an upper bound on the aromatic
            // neighbours found, then trimmed to the found count below.
            int[] sRings = new int[count];
            int[] lRings = new int[count];
            int[] dists = new int[count];

            if (groupIdx != -1) {
                for (int g = 0; g < pkalc.pg.groups[groupIdx].length; g++) {
                    int member = pkalc.pg.groups[groupIdx][g];
                    int memberDist = pkalc.dist[member];
                    for (int h = 0; h < pkalc.cHtab[member].length; h++) {
                        int nb = pkalc.cHtab[member][h];
                        if (pkalc.isArA(nb) == true) {
                            sRings[found] = sAraRingIndx[nb];
                            lRings[found] = lAraRingIndx[nb];
                            dists[found] = memberDist;
                            found++;
                        }
                    }
                }
            } else {
                if (groupIdx == -1) {
                    for (int g = 0; g < count; g++) {
                        int nb = pkalc.cHtab[atom][g];
                        int atomDist = pkalc.dist[atom];
                        if (pkalc.isArA(nb) == true) {
                            sRings[found] = sAraRingIndx[nb];
                            lRings[found] = lAraRingIndx[nb];
                            dists[found] = atomDist;
                            found++;
                        }
                    }
                }
            }
            if (found != 0) {
                centSaraIdx = new int[found];
                centLaraIdx = new int[found];
                centGroupDist = new int[found];
                for (int g = 0; g < found; g++) {
                    centSaraIdx[g] = sRings[g];
                    centLaraIdx[g] = lRings[g];
                    centGroupDist[g] = dists[g];
                }
            }
        }
    }

    /**
     * Returns the smallest nonzero center distance among the group's members and stores that
     * member in gAtom; it returns 100 if every member has distance 0. It also rebuilds
     * actChargeState from the members' chargeState codes, 1000 giving "CHARGE-," and 900
     * "CHARGE+,", with later members overriding earlier ones. The atom must belong to a group,
     * because groupIndex is used as an array index.
     */
    private int getTheClosestGroupDist(int gAtom) {

        int groupIdx = pkalc.pg.groupIndex[gAtom];
        int minDist = 100;
        // gAtom starts as the given atom, so it still holds an atom of this group when no member
        // has a nonzero distance.
        this.gAtom = gAtom;
        actChargeState = "";
        for (int g = 0; g < pkalc.pg.groups[groupIdx].length; g++) {
            int member = pkalc.pg.groups[groupIdx][g];
            int memberDist = pkalc.dist[member];
            if (memberDist < minDist && memberDist != 0) {
                minDist = memberDist;
                this.gAtom = member;
            }
            if (pkalc.pg.chargeState[member] == 1000) {
                actChargeState = "CHARGE-,";
            } else if (pkalc.pg.chargeState[member] == 900) {
                actChargeState = "CHARGE+,";
            }
        }
        return minDist;
    }

    /**
     * Returns the symbol of the first neighbour that has exactly one neighbour entry and a bond
     * type above 1 to the atom; "O" if none qualifies.
     */
    private String getKetoSymbol(int atom) {
        for (int h = 0; h < pkalc.cHtab[atom].length; h++) {
            int nb = pkalc.cHtab[atom][h];
            if (nb < pkalc.MOLATOMS) {
                if (pkalc.cHtab[nb].length == 1) {
                    if (isDBbonded(atom, nb) == true) {
                        return pkalc.getSymbol(nb);
                    }
                }
            }
        }
        return "O"; // ide altalaban nem jutunk
    }

    /**
     * Gets the bond index from bHtab and counts any bond type above 1 as a multiple bond.
     */
    private boolean isDBbonded(int atom, int nb) {
        if (pkalc.mol.getBond(pkalc.bHtab[atom][nb]).getType() > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A non-aromatic atom with exactly three neighbour entries counts as pyrrole-like; aromatic
     * atoms are left to isPyrroleLike.
     */
    private boolean isSemiAraPyrrole(int atom) {
        if (pkalc.isArA(atom) == true) {
            return false;
        }
        if (pkalc.cHtab[atom].length == 3) {
            return true;
        } else {
            return false;
        }
    }

//******************************************************************************************

    /*
    * Szelessegi bejarassal meghatarozza a kozponti atomtol elerheto delokalizalhato atomokat:
    * di[][0] jelzi az elerhetoseget, di[][1] a tavolsagot, di[][2] az elozo atomot az uton.
    */

    public void calcDelocPath(int atom, int fromAtom, int toAtom) {
        // Breadth-first search from the center over atoms whose delocAble flag is 1. Each newly
        // reached atom gets flag 1, its hop count and its predecessor, and is appended to diAtom,
        // which also serves as the queue. Atoms that are not delocalizable are neither recorded
        // nor expanded, so only unbroken chains are reached. Example: for center→A→B, both
        // delocalizable, di[A] = {1,1,center} and di[B] = {1,2,A}.
        int started = 0;
        int cur = atom;
        diSphereSize = 0;
        // Fresh arrays on every call, so nothing from the previous center carries over.
        di = new int[atomCount][3];
        diAtom = new int[atomCount];
        for (int k = 0; k < atomCount; k++) {
            diAtom[k] = -1;
        }

        int nb, dist = 1;
        boolean searching = true;
        boolean isBlocked = false;
        int diAtomIdx = 0, maxDist = atomCount + 1;
        while (dist < maxDist & searching) {
            int newCount = 0;
            int length = pkalc.cHtab[cur].length;
            for (int h = 0; h < length; h++) {
                nb = pkalc.cHtab[cur][h];
                if (started != 0) {
                    isBlocked = false;
                    if (cur == toAtom) {
                        if (nb == fromAtom) {
                            isBlocked = true;
                        }
                    }
                }
                if (nb < atomCount && isBlocked == false) {
                    // An atom is recorded only the first time it is reached, which gives it its
                    // shortest hop count.
                    if (di[nb][0] != 1) {
                        if (nb != atom) {
                            if (pkalc.delocAble[nb] == 1) {
                                di[nb][0] = 1;
                                di[nb][1] = dist; //distance from the central atom
                                di[nb][2] = cur;  //previous atom from the central atom
                                diAtom[diSphereSize] = nb;
                                diSphereSize++;
                            }
                        }
                    }
                }
            }
            // The next atom to expand comes from the queue; a -1 slot means the queue is empty,
            // and the loop also stops after atomCount atoms have been taken.
            if (diAtom[diAtomIdx] != -1) {
                cur = diAtom[diAtomIdx];
                dist = di[cur][1] + 1;
                searching = true;
            } else {
                searching = false;
            }
            diAtomIdx++;
            if (diAtomIdx == atomCount) {
                searching = false;
            }
        }

        // The center is marked reached at distance 0 only if the search found at least one other
        // atom.
        if (diSphereSize != 0) {
            di[atom][0] = 1;
            di[atom][1] = 0;
        }
    }

    /**
     * Linear search of the reached list.
     */
    private boolean isContiniousIsland(int atom) {
        int found = 0;
        for (int k = 0; k < diSphereSize && found == 0; k++) {
            if (diAtom[k] == atom) {
                found = 1;
            }
        }
        if (found == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * From each reached atom at distance 1, follows predecessor links forward through diAtom,
     * appending to path each atom whose recorded predecessor is the current one, until atom is
     * reached. visited marks atoms already used as a step, and path[0] holds firstAtom.
     */
    private void setResPath(int atom, int firstAtom) {
        int a = atom;
        int step = 0;
        int[] visited = new int[atomCount];
        int[] path = new int[atomCount];
        path[0] = firstAtom;
        int unusedCount = 0;
        int k = 0;
        int found = 0;
        while (k < diSphereSize && found == 0) {
            a = diAtom[k];
            if (di[a][1] == 1) {
                step = 0;
                path[1] = a;
                while (step < diSphereSize && found == 0) {
                    int cur = a;
                    int pathIdx = 2;
                    int kp = 0;
                    while (kp < diSphereSize && found == 0) {
                        int ap = diAtom[kp];
                        if (ap != cur) {
                            if (visited[ap] != -1) {
                                if (di[ap][2] == cur) {
                                    cur = ap;
                                    if (cur == atom) {
                                        found = 1;
                                    }
                                    path[pathIdx] = ap;
                                    pathIdx++;
                                }
                            }
                        }
                        kp++;
                    }
                    step++;
                    visited[cur] = -1;
                }
            }
            k++;
        }
    }

    /**
     * Tests the lowest bit; in two's complement this also gives true for negative odd values such
     * as -3.
     */
    protected boolean isOddNumber(int n) {
        return (n & 1) == 1 ? true : false;
    }

}

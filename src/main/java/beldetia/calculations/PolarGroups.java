/*
 * Classifies the polar functional groups of a Molecule atom by atom. After the molecule is set,
 * setGroups fills parallel per-atom arrays with a group code (carboxy), a group number
 * (groupIndex), a type, a property and a charge state, and finally builds groups, the atom list of
 * each numbered group. The main loop lets isDbBonded decide whether an atom is a multiply bonded
 * terminal atom or a halogen, and that call also tags amidines, imines, alkynes and charges along
 * the way. Each terminal atom then picks one branch from flags gathered around its partner,
 * joining or relabelling earlier groups through isGroupAssignedYet. resetFalseGroups repairs
 * effects of atom order before setAtomicGroups collects the atoms, and the scratch field actAtom
 * passes results from isDBExist and isEster to their callers.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class PolarGroups {
    /**
     * Marks a per-atom slot that holds no code yet; setGroups resets carboxy, groupIndex,
     * groupType and groupProperty to it before each run, and many helpers only claim atoms that
     * still hold it.
     */
    int UNKNOWN = -1;

    /**
     * Codes written into carboxy, the per-atom group code. They are instance fields, not static.
     * Several share numbers with the property codes below (PhCONH2 and ESTER_ROR are both 500), so
     * a value only has meaning together with the array it was read from.
     */
    public final int ALKOXY     = 3;
    public final int ESTER      = 2;
    public final int KETO       = 1;
    public final int NO2        = 100;
    public final int CONH2      = 200;
    public final int CARBOXYL   = 300;
    public final int CYANO      = 400;
    public final int PhCONH2    = 500;
    public final int CARBAMOYL  = 600;
    public final int PhCARBAMOYL= 700;
    public final int RNHSO2     = 800;
    public final int ROH        = 900;
    public final int ROR        = 1000;
    public final int ArOAr      = 1100;
    public final int RNO        = 1200;
    public final int ARNO2      = 1300;
    public final int HALOGEN    = 1400;
    public final int AMIDINE    = 1500;
    public final int GUANIDINE  = 1600;
    public final int IMIDLIKE   = 1700;
    public final int OXYM       = 1800;
    public final int HYDRAZIDE  = 1820;
    public final int OXYM_ESTER = 1830;
    public final int ETIN       = 1840;

    //groupType
    public final int CARBAMIDE      = 10;
    /**
     * Codes for groupType, from 10 to 24. groupType can also receive SULFONAMIDE, PRE_AMIDE and
     * the carboxy code IMIDLIKE during imine and oxime handling.
     */
    public final int THIOAMIDE      = 11;
    public final int THIOCARBAMIDE  = 12;
    public final int AMIDE          = 13;
    public final int COOR           = 14;
    public final int ARNHCOOR       = 15;
    public final int RNHCOOR        = 16;
    public final int CARBACID       = 17;
    public final int THIOKETO       = 18;
    public final int SULFATEESTER   = 19;
    public final int PHOSPHATEESTER = 20;
    public final int OKETO          = 21;
    public final int CSOR           = 22; // thio-ester
    public final int AROR           = 23;
    public final int ARACYANO       = 24;

    /**
     * More groupType codes. SULFONAMIDE is given to a partner that carries the terminal chalcogen,
     * a second terminal chalcogen and an amide-type nitrogen. PRE_AMIDE is given to an imine
     * carbon that also carries a hydroxyl-like or anionic chalcogen.
     */
    public final int SULFONAMIDE = 850;
    public final int PRE_AMIDE   = 870;

    //groupProperty
    public final int RCONHR         = 409;
    /**
     * Codes for groupProperty. RCONHR marks a simple amide-like centre, RCONHCOR one whose
     * nitrogen is shared with another centre, and RNHCONHR a centre flanked by two nitrogens.
     * Later atoms read these codes to decide how to merge groups.
     */
    public final int RCONHCOR       = 410;
    public final int RNHCONHR       = 411;
    public final int SEMIARAESTHER  = 412;
    public final int SEMIARACARBAZID= 420;
    public final int ALDEHYDE       = 421;
    public final int RSO2           = 422;
    /**
     * From here on the values coincide with carboxy codes. PROTONATED (900) equals ROH and
     * DEPROTONATED (1000) equals ROR. setGroups stores isAlkohol's result straight into carboxy,
     * and resetFalseGroups tests carboxy for these values. chargeState also holds them.
     */
    public final int ESTER_ROR      = 500;
    public final int NITRONICACID   = 600;
    public final int RSO3H          = 700;
    public final int PRE_RSO2       = 800;
    public final int PROTONATED     = 900;
    public final int DEPROTONATED   = 1000;
    public final int ARA_KETO       = 1100;
    public final int H3PO4          = 3000;
    public final int ISOCYANATE     = 3100;
    public final int KETENEROOT     = 3200;
    public final int SEMI_RSO2      = 3500;
    public final int DIAZONIUM_CATION= 3600;
    public final int HYDROXAMICACID_OR=3700;

    /**
     * Parallel per-atom arrays indexed like the molecule's atoms. init allocates them anew on
     * every setGroups. groupIndex holds a group number in 0..gCount-1 or -1, and chargeState holds
     * 0, PROTONATED or DEPROTONATED.
     */
    protected int[] groupIndex, groupType, groupProperty, chargeState;
    /**
     * groups[g] lists, in increasing atom order, the atoms whose carboxy code is set and whose
     * groupIndex is g. setAtomicGroups builds it at the end of setGroups.
     */
    protected int[][] groups;
    /**
     * Main per-atom group code: one of the carboxy constants, or PROTONATED/DEPROTONATED for plain
     * alcohols and ethers. A value of -1 means the atom belongs to no group.
     */
    protected int[] carboxy;

    /**
     * Summary flags. Each setGroups clears them, and they are raised as soon as one nitro, ester,
     * ether, keto or cyano group is assigned.
     */
    boolean nitroFlag = false, esterFlag = false, etherFlag = false, ketoFlag = false, cyanoFlag = false;
    int atomCount;
    Molecule mol;
    /**
     * Connection and bond tables taken from the molecule. cHtab[a] lists a's neighbours, and any
     * index at or above atomCount is treated as a hydrogen, so lookups into mol or the per-atom
     * arrays first check index < atomCount. bHtab[a][b] is the bond number handed to mol.getBond.
     */
    int[][] cHtab,bHtab;
    boolean[] isArom;
    boolean cantaurFlag = false;
    /**
     * Next free group number; after setGroups it is the length of groups. A number whose atoms
     * were later moved to another group stays counted and gives an empty entry in groups.
     */
    protected int       gCount;
    /**
     * Scratch result shared between helpers. isDBExist stores the multiply bonded neighbour it
     * found, and isEster stores the chalcogen it picked. Callers read it right after the call, so
     * no other helper call may come in between.
     */
    int actAtom;

    public PolarGroups() {}
    /**
     * Either constructor can be used, but mol must be set before setGroups, because init reads its
     * atom count and tables.
     */
    public PolarGroups(Molecule mol) { this.mol = mol;}

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /**
     * Sizes every per-atom array to the current atom count and rebuilds the tables, so nothing
     * from an earlier run is reused. isArom caches whether each atom has an aromatic bond; isArA
     * reads it.
     */
    private void init() {
        atomCount   = mol.getAtomCount();
        cHtab       = mol.createCHtab();
        bHtab       = mol.createBHtab();
        isArom      = new boolean[atomCount];
        carboxy = new int[atomCount];
        groupIndex  = new int[atomCount];
        groupType   = new int[atomCount];
        groupProperty=new int[atomCount];
        chargeState = new int[atomCount];
        for(int i=0; i<atomCount; i++) {
            MolAtom a = mol.getAtom(i);
            isArom[i] = a.hasAromaticBond();
        }
    }

    /**
     * Returns the live carboxy array, the same one getGroups returns. A later setGroups allocates
     * a new array and leaves this one unchanged.
     */
    public int[] getCarboxy()   { return carboxy; }
    
    private MolAtom getAtom(int n) { return mol.getAtom(n); }

    protected void setCanonicTauFlag(boolean b) { cantaurFlag=b; }

    /**
     * Runs the whole classification in a fixed order. init and the reset come first. The per-atom
     * pass then assigns groups and may overwrite earlier ones. resetFalseGroups repairs effects of
     * atom order, and setAtomicGroups reads the final carboxy and groupIndex, so it must stay
     * last.
     */
    public void setGroups() {
        init();
        gCount=0;
        nitroFlag=false; esterFlag=false; etherFlag=false; ketoFlag=false; cyanoFlag=false;

        // Every slot starts unassigned. chargeState starts at 0 because isDbBonded writes it only
        // for charged atoms.
        for(int i=0; i<atomCount; i++) {
            carboxy[i]      = -1;
            groupIndex[i]   = -1;
            groupType[i]    = -1;
            groupProperty[i]= -1;
            chargeState[i]  =  0;
        }

        // Type chosen by a branch from the terminal atom's or partner's symbol: AMIDE/THIOAMIDE,
        // CARBAMIDE/THIOCARBAMIDE, SULFATEESTER/PHOSPHATEESTER or OKETO/THIOKETO.
        int chosenGroupType=0;
        // nitrogen neighbours of the partner atom and whether they carry an aryl substituent
        int[] nAt    ={-1,-1,-1,-1,-1,-1}, nKind  ={-1,-1,-1,-1,-1,-1};
        // Two-neighbour chalcogens on the partner. etherO collects those without a hydrogen. alkoO
        // collects those with one, plus terminal anions. All four arrays hold six entries and are
        // refilled with -1 for each atom, because the while loops below stop at the first -1.
        int[] etherO ={-1,-1,-1,-1,-1,-1}, alkoO  ={-1,-1,-1,-1,-1,-1};
        // Values for nKind. A nitrogen gets arylN when any of its neighbours is aromatic, and
        // alkylN otherwise.
        int arylN=1, alkylN=2;

        // Each atom is visited once, in index order. A terminal multiply bonded atom (or halogen)
        // goes through the branch chain, and a two-neighbour atom may be coded as an alcohol or
        // ether. Later visits overwrite codes, so atom order decides which visit leaves the final
        // labels on shared atoms.
        for(int atom=0; atom<atomCount; atom++) {
            if(isDbBonded(atom)) {
                String atSymb=getSymbol(atom);
                // A terminal atom's only neighbour is the partner, the centre of the group (for
                // example the carbon of C=O). In the protonated two-neighbour case the first
                // neighbour may be a hydrogen index, which the guard below filters out.
                int partner=cHtab[atom][0];

                // Flags gathered from the partner's other neighbours. noFlag/nCount count
                // amide-type nitrogens and aromaFlag notes an aryl on one of them.
                // etherFound/alkoFound mark chalcogens without or with H, and rtOFlag marks a
                // second terminal chalcogen (termAt). multiBond marks another multiple bond on the
                // partner, and actAt keeps the last carbon neighbour.
                int aromaFlag=0,etherFound=0,chalcoFlag=0,alkoFound=0,noFlag=0,partnerIsN=0,nitroso=0;
                int atomIsN=0,rtOFlag=0,halogen=0,multiBond=0;
                int etherAt=-1,alkoAt=-1,termAt=-1,actAt=-1;
                int nCount=0,etherCount=0,alkoCount=0;
                for(int i=0; i<6; i++) {
                    nKind[i]=-1;
                    nAt[i]=-1;
                    etherO[i]=-1;
                    alkoO[i]=-1;
                }

                // Only heavy terminal atoms with a heavy partner are analysed. Otherwise every
                // flag stays 0 and nothing below is assigned for this atom, not even the halogen
                // step.
                if(!atSymb.equals("H") && partner<atomCount) {
                    if(atSymb.equals("O") || atSymb.equals("S") || atSymb.equals("Se")
                      || atSymb.equals("Te")) {
                        // partnerIsN sends N=O and N=S partners to the nitronic, nitroso and nitro
                        // branches further down instead of the amide ones.
                        if(getSymbol(partner).equals("N")) partnerIsN=1;
                        chalcoFlag=1;
                        // The scan skips the terminal atom itself and hydrogen indices of the
                        // partner.
                        for(int j=0; j<cHtab[partner].length; j++) {
                            int atom2=cHtab[partner][j];
                            if(atom2!=atom & atom2<atomCount) {
                                String s=getSymbol(atom2);
                                if(s.equals("O") || s.equals("S") || s.equals("Se") || s.equals("Te")) {
                                    // A two-neighbour chalcogen is sorted by isAlkohol according
                                    // to whether one of its neighbours is a hydrogen. For example,
                                    // the OH of C(=O)OH becomes an acid oxygen, and the O-R of an
                                    // ester becomes an ether oxygen.
                                    if(cHtab[atom2].length==2) {
                                        int protCase=isAlkohol(atom2);
                                        if(protCase==PROTONATED) {
                                            alkoAt=atom2;
                                            alkoFound=1;
                                            alkoO[alkoCount]=alkoAt;
                                            alkoCount++;
                                        } else if (protCase==DEPROTONATED){
                                            etherAt=atom2;
                                            etherFound=1;
                                            etherO[etherCount]=etherAt;
                                            etherCount++;
                                        }
                                    } else if(cHtab[atom2].length==1) {
                                        int charge=getAtom(atom2).getCharge();
                                        if(charge==0) {
                                            rtOFlag=1;
                                            termAt=atom2;
                                        } else if(charge>0) {
                                            rtOFlag=1;
                                            termAt=atom2;
                                        } else if(charge<0) {
                                            alkoAt=atom2;
                                            alkoFound=1;
                                            alkoO[alkoCount]=alkoAt;
                                            alkoCount++;
                                        }
                                    }
                                } else if(s.equals("N")) {
                                    // A nitrogen counts as amide-type when it has three neighbours
                                    // and a charge other than +1, four neighbours and charge +1,
                                    // or two neighbours and a negative charge. A two-neighbour
                                    // nitrogen with no negative charge only raises multiBond.
                                    if(cHtab[atom2].length==3) {
                                        if(getAtom(atom2).getCharge()!=1) {
                                            noFlag=1;
                                            nAt[nCount]=atom2;
                                            nKind[nCount]=alkylN;
                                            for(int m=0; m<cHtab[atom2].length; m++) {
                                                int atom3=cHtab[atom2][m];
                                                // nKind becomes arylN if any heavy neighbour of the
                                                // nitrogen has an aromatic bond, the partner
                                                // included. This sends N-aryl groups to the aryl
                                                // branches below.
                                                if(isArA(atom3)) {
                                                    aromaFlag=1;
                                                    nKind[nCount]=arylN;
                                                }
                                            }
                                            nCount++;
                                        }
                                    } else if(cHtab[atom2].length==4) {
                                        if(getAtom(atom2).getCharge()==1) {
                                            noFlag=1;
                                            nAt[nCount]=atom2;
                                            nKind[nCount]=alkylN;
                                            for(int m=0; m<cHtab[atom2].length; m++) {
                                                int atom3=cHtab[atom2][m];
                                                if(isArA(atom3)) {
                                                    aromaFlag=1;
                                                    nKind[nCount]=arylN;
                                                }
                                            }
                                            nCount++;
                                        }
                                    } else if(cHtab[atom2].length==2) {
                                        if(getAtom(atom2).getCharge()<0) {
                                            noFlag=1;
                                            nAt[nCount]=atom2;
                                            nKind[nCount]=alkylN;
                                            for(int m=0; m<cHtab[atom2].length; m++) {
                                                int atom3=cHtab[atom2][m];
                                                if(isArA(atom3)) {
                                                    aromaFlag=1;
                                                    nKind[nCount]=arylN;
                                                }
                                            }
                                            nCount++;
                                        } else {
                                            multiBond=1;
                                        }
                                    }
                                } else if(s.equals("C")) {
                                    // actAt ends as the last carbon neighbour; the nitro branch
                                    // uses it to tell aryl nitro from alkyl nitro. A multiple bond
                                    // from the partner to any carbon raises multiBond, which the
                                    // keto branch may turn into SEMI_RSO2.
                                    actAt=atom2;
                                    if(isVinyl(partner,atom2)) {
                                        multiBond=1;
                                    }
                                }
                            }
                        }
                    } else if(atSymb.equals("N")) {
                        // A terminal nitrogen with a multiple bond is handled by the
                        // cyano/diazonium branch.
                        atomIsN=1;
                    } else if(atSymb.equals("F") || atSymb.equals("Cl") || atSymb.equals("Br")
                              || atSymb.equals("I")) {
                        // A terminal halogen gets only the HALOGEN step after the branch chain.
                        halogen=1;
                    }
                }

                if(partnerIsN!=0) {
                    // isNitroso decides between the nitroso branches and the nitro branch by
                    // counting terminal chalcogens on the nitrogen.
                    if(isNitroso(partner)) nitroso=1;
                    else nitroso=0;
                }

                // Sulfonamide-like group: an amide-type nitrogen plus a second terminal chalcogen
                // on the partner. The chalcogen, partner, second chalcogen and first nitrogen form
                // one SULFONAMIDE group with property RCONHCOR. The nitrogen's carboxy code is
                // CONH2, so resetFalseGroups still treats it as an amide nitrogen.
                if(noFlag==1 && rtOFlag==1) {
                       carboxy[atom]=RNHSO2;
                       carboxy[partner]=RNHSO2;
                       carboxy[termAt]=RNHSO2;
                       int nitr=nAt[0];
                       carboxy[nitr]=CONH2;
                       // If the nitrogen already belongs to an amide-type group from an earlier
                       // atom, this group joins that group's number instead of opening a new one.
                       int[] kaucs=isGroupAssignedYet(atom,nAt,partner);
                       if (kaucs[0]==RCONHCOR) {
                            groupIndex[atom]=kaucs[2];
                            groupIndex[partner]=kaucs[2];
                            groupIndex[termAt]=kaucs[2];
                            groupIndex[nitr]=kaucs[2];

                            groupType[atom]=SULFONAMIDE;
                            groupType[partner]=SULFONAMIDE;
                            groupType[termAt]=SULFONAMIDE;
                            groupType[nitr]=SULFONAMIDE;
                            
                            groupProperty[atom]=RCONHCOR;
                            groupProperty[partner]=RCONHCOR;
                            groupProperty[termAt]=RCONHCOR;
                            groupProperty[nitr]=RCONHCOR;
                        } else if(kaucs[0] == RCONHR || kaucs[0] == RNHCONHR) {

                            // The earlier group was a plain amide or urea. Its members are
                            // upgraded to RCONHCOR because the shared nitrogen now bridges two
                            // centres.
                            for(int ii=0; ii<atomCount; ii++) {
                                if(groupIndex[ii]==kaucs[2]) {
                                    groupProperty[ii]=RCONHCOR;
                                }
                            }
                            groupIndex[atom]=kaucs[2];
                            groupIndex[partner]=kaucs[2];
                            groupIndex[termAt]=kaucs[2];
                            groupIndex[nitr]=kaucs[2];

                            groupType[atom]=SULFONAMIDE;
                            groupType[partner]=SULFONAMIDE;
                            groupType[termAt]=SULFONAMIDE;
                            groupType[nitr]=SULFONAMIDE;
                              
                            groupProperty[atom]=RCONHCOR;
                            groupProperty[partner]=RCONHCOR;
                            groupProperty[termAt]=RCONHCOR;
                            groupProperty[nitr]=RCONHCOR;
                       } else {
                            // No earlier group was found, so this group opens number gCount.
                            groupIndex[atom]=gCount;
                            groupIndex[partner]=gCount;
                            groupIndex[termAt]=gCount;
                            groupIndex[nitr]=gCount;

                            groupType[atom]=SULFONAMIDE;
                            groupType[partner]=SULFONAMIDE;
                            groupType[termAt]=SULFONAMIDE;
                            groupType[nitr]=SULFONAMIDE;
                              
                            groupProperty[atom]=RCONHCOR;
                            groupProperty[partner]=RCONHCOR;
                            groupProperty[termAt]=RCONHCOR;
                            groupProperty[nitr]=RCONHCOR;
                            gCount++;
                        }

                // carbamoyl group on a non-aromatic nitrogen
                } else if(noFlag==1 && (etherFound==1 || alkoFound==1) && aromaFlag==0) {
                    // Carbamate-type group: a nitrogen and an oxygen on the same partner, with no
                    // aryl on the nitrogen. The chalcogen and partner get CARBAMOYL and the
                    // nitrogen gets CONH2. The oxygen gets CARBOXYL if it bears H and ESTER if
                    // not; when several exist, alkoAt and etherAt are the last of each kind.
                    int nitr=nAt[0];
                    carboxy[atom]=CARBAMOYL;
                    carboxy[nitr]=CONH2;
                    carboxy[partner]=CARBAMOYL;
                    int esterO=-1,acidO=-1;
                    if(alkoFound==1) {
                        carboxy[alkoAt]=CARBOXYL;
                        acidO=alkoAt;
                    }
                    if(etherFound==1) {
                         carboxy[etherAt]=ESTER;
                         esterO=etherAt;
                    }

                    // Merging follows the pattern every amide branch uses. An earlier RCONHR or
                    // RNHCONHR means a shared nitrogen, so the whole earlier group is relabelled
                    // RCONHCOR and this group's atoms take its number and type. An earlier
                    // RCONHCOR group is simply joined.
                    int[] kaucs=isGroupAssignedYet(atom,nAt,partner);

                    if(kaucs[0] == RCONHR) {
                        
                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=kaucs[1];
                                groupProperty[ii]=RCONHCOR;
                            }
                        }

                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;
                        
                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[partner]=kaucs[1];
                        
                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];
                        
                        if(esterO!=-1) {
                            groupProperty[esterO]=RCONHCOR;
                            
                            groupType[esterO]=kaucs[1];
                            
                            groupIndex[esterO]=kaucs[2];
                        }
                        if(acidO!=-1) {
                            groupProperty[acidO]=RCONHCOR;
                            
                            groupType[acidO]=kaucs[1];

                            groupIndex[acidO]=kaucs[2];
                        }
                    } else if(kaucs[0] == RCONHCOR) {
                            groupProperty[atom]=kaucs[0];
                            groupProperty[nAt[0]]=kaucs[0];
                            groupProperty[partner]=kaucs[0];
                            
                            groupType[atom]=kaucs[1];
                            groupType[nAt[0]]=kaucs[1];
                            groupType[partner]=kaucs[1];
                            
                            groupIndex[atom]=kaucs[2];
                            groupIndex[nAt[0]]=kaucs[2];
                            groupIndex[partner]=kaucs[2];

                            if(esterO!=-1) {
                                groupProperty[esterO]=RCONHCOR;
                                
                                groupType[esterO]=kaucs[1];

                                groupIndex[esterO]=kaucs[2];
                            }

                            if(acidO!=-1) {
                                groupProperty[acidO]=RCONHCOR;
                                
                                groupType[acidO]=kaucs[1];

                                groupIndex[acidO]=kaucs[2];
                            }
                    } else if(kaucs[0] == RNHCONHR) {

                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=kaucs[1];
                                groupProperty[ii]=RCONHCOR;
                            }
                        }

                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];

                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[partner]=kaucs[1];
                        
                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;

                        if(esterO!=-1) {
                            groupProperty[esterO]=RCONHCOR;
                            
                            groupType[esterO]=kaucs[1];

                            groupIndex[esterO]=kaucs[2];
                        }
                        if(acidO!=-1) {
                            groupProperty[acidO]=RCONHCOR;
                            
                            groupType[acidO]=kaucs[1];

                            groupIndex[acidO]=kaucs[2];
                        }
                    } else {
                            // New carbamate group: type RNHCOOR and property RCONHR. The
                            // nitrogen's property is written inside the oxygen cases, and one of
                            // them always applies here because the branch needs an ether or acid
                            // oxygen.
                            groupIndex[atom]=gCount;
                            groupType[atom]=RNHCOOR;
                            groupProperty[atom]=RCONHR;
                            
                        if(esterO!=-1) {
                            groupIndex[esterO]=gCount;
                            groupType[esterO]=RNHCOOR;

                            groupProperty[nAt[0]]=RCONHR;
                            groupProperty[esterO]=RCONHR;
                        }
                        if(acidO!=-1) {
                            groupIndex[acidO]=gCount;
                            groupType[acidO]=RNHCOOR;
                            
                            groupProperty[nAt[0]]=RCONHR;
                            groupProperty[acidO]=RCONHR;
                        }
                            
                            groupIndex[nitr]=gCount;
                            groupType[nitr]=RNHCOOR;
                            groupProperty[partner]=RCONHR;
                            
                            groupIndex[partner]=gCount;
                            groupType[partner]=RNHCOOR;

                        gCount++;
                    }                    

                    // A sulfur partner with five neighbours or two multiple bonds overrides the
                    // property with SEMI_RSO2 on the chalcogen, the sulfur and the nitrogen.
                    if(getSymbol(partner).equals("S") && (cHtab[partner].length==5
                       || getDBCount(partner)==2)) {
                        groupProperty[atom]=SEMI_RSO2;
                        groupProperty[partner]=SEMI_RSO2;
                        groupProperty[nitr]=SEMI_RSO2;
                    }

                // carbamoyl group on an aryl substituted nitrogen
                } else if(noFlag==1 && (etherFound==1 || alkoFound==1) && aromaFlag==1) {
                    // Aryl carbamate: always a new ARNHCOOR group, with no merge and no property
                    // other than the sulfur override. Only the first nitrogen joins.
                    carboxy[atom]=PhCARBAMOYL;

                    groupIndex[atom]=gCount;
                    groupType[atom]=ARNHCOOR;

                    if(etherFound==1) {
                         carboxy[etherAt]=ESTER;
                         groupIndex[etherAt]=gCount;
                         groupType[etherAt]=ARNHCOOR;
                    }
                    if(alkoFound==1) {
                        carboxy[alkoAt]=CARBOXYL;
                        groupIndex[alkoAt]=gCount;
                        groupType[alkoAt]=ARNHCOOR;
                    }
                    int nitr=nAt[0];
                    carboxy[nitr]=PhCARBAMOYL;
                    groupIndex[nitr]=gCount;
                    groupType[nitr]=ARNHCOOR;

                    carboxy[partner]=PhCARBAMOYL;
                    groupIndex[partner]=gCount;
                    groupType[partner]=ARNHCOOR;

                    if(getSymbol(partner).equals("S") && (cHtab[partner].length==5
                       || getDBCount(partner)==2)) {
                        groupProperty[atom]=SEMI_RSO2;
                        groupProperty[partner]=SEMI_RSO2;
                        groupProperty[nitr]=SEMI_RSO2;
                    }

                    gCount++;

                // aryl amide / thioamide
                } else if(noFlag==1 && aromaFlag==1 && nCount==1) {

                    // Aryl amide. It is reached only without acid or ester oxygens, which the
                    // carbamate branches take first, and without a second terminal chalcogen,
                    // which the sulfonamide branch takes. Any chalcogen other than O gives
                    // THIOAMIDE.
                    if(getSymbol(atom).equals("O")) chosenGroupType=AMIDE;
                    else chosenGroupType=THIOAMIDE;

                    carboxy[atom]=PhCONH2;
                    carboxy[nAt[0]]=PhCONH2;
                    carboxy[partner]=PhCONH2;

                    // Same merge pattern as the carbamate branch. An earlier RCONHR or RNHCONHR
                    // group is relabelled and joined, and an earlier RCONHCOR group is joined as
                    // it is.
                    int[] kaucs=isGroupAssignedYet(atom,nAt,partner);
                    if(kaucs[0] == RCONHR) {
                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=chosenGroupType;
                                groupProperty[ii]=RCONHCOR;
                            }
                        }
                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;

                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[partner]=kaucs[1];

                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];
                        
                    } else if(kaucs[0] == RCONHCOR) {

                            groupProperty[atom]=kaucs[0];
                            groupProperty[nAt[0]]=kaucs[0];
                            groupProperty[partner]=kaucs[0];
                            
                            groupType[atom]=kaucs[1];
                            groupType[nAt[0]]=kaucs[1];
                            groupType[partner]=kaucs[1];
                            
                            groupIndex[atom]=kaucs[2];
                            groupIndex[nAt[0]]=kaucs[2];
                            groupIndex[partner]=kaucs[2];
                            
                    } else if(kaucs[0] == RNHCONHR) {

                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=chosenGroupType;
                                groupProperty[ii]=RCONHCOR;
                            }
                        }
                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];

                        groupType[atom]=chosenGroupType;
                        groupType[nAt[0]]=chosenGroupType;
                        groupType[partner]=chosenGroupType;

                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;
                        
                    } else {
                        groupIndex[atom]=gCount;
                        groupIndex[nAt[0]]=gCount;
                        groupIndex[partner]=gCount;

                        groupType[atom]=chosenGroupType;
                        groupType[nAt[0]]=chosenGroupType;
                        groupType[partner]=chosenGroupType;

                        groupProperty[atom]=RCONHR;
                        groupProperty[nAt[0]]=RCONHR;
                        groupProperty[partner]=RCONHR;
                        
                        gCount++;
                    }
                    
                // aryl urea / thiourea
                } else if(noFlag==1 && aromaFlag==1 && nCount==2) {

                    if(getSymbol(atom).equals("O")) chosenGroupType=CARBAMIDE;
                    else chosenGroupType=THIOCARBAMIDE;

                    carboxy[atom]=PhCONH2;
                    carboxy[partner]=PhCONH2;

                    // Aryl urea with two amide-type nitrogens. Each nitrogen's own carboxy code
                    // records whether it carries the aryl (PhCONH2) or not (CONH2).
                    carboxy[nAt[0]]=(nKind[0]==arylN)? PhCONH2 : CONH2;
                    carboxy[nAt[1]]=(nKind[1]==arylN)? PhCONH2 : CONH2;

                    int[] kaucs=isGroupAssignedYet(atom,nAt,partner);
                    if(kaucs[0]==RCONHR) {
                        for(int ii = 0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=kaucs[1];
                                groupProperty[ii]=RCONHCOR;
                            }
                        }
                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[nAt[1]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;

                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[nAt[1]]=kaucs[1];
                        groupType[partner]=kaucs[1];

                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[nAt[1]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];
                    } else if(kaucs[0] == RCONHCOR) {

                            groupProperty[atom]=kaucs[0];
                            groupProperty[nAt[0]]=kaucs[0];
                            groupProperty[nAt[1]]=kaucs[0];
                            groupProperty[partner]=kaucs[0];

                            groupType[atom]=kaucs[1];
                            groupType[nAt[0]]=kaucs[1];
                            groupType[nAt[1]]=kaucs[1];
                            groupType[partner]=kaucs[1];
                            
                            groupIndex[atom]=kaucs[2];
                            groupIndex[nAt[0]]=kaucs[2];
                            groupIndex[nAt[1]]=kaucs[2];
                            groupIndex[partner]=kaucs[2];
                            
                    } else if(kaucs[0]==RNHCONHR) {
                            
                        // When the earlier group is RNHCONHR, it and this group are both labelled
                        // RCONHR with the chosen urea type.
                        for(int ii = 0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=chosenGroupType;
                                groupProperty[ii]=RCONHR;
                            }
                         }
                            groupIndex[atom]=kaucs[2];
                            groupIndex[nAt[0]]=kaucs[2];
                            groupIndex[nAt[1]]=kaucs[2];
                            groupIndex[partner]=kaucs[2];

                            groupType[atom]=chosenGroupType;
                            groupType[nAt[0]]=chosenGroupType;
                            groupType[nAt[1]]=chosenGroupType;
                            groupType[partner]=chosenGroupType;

                            groupProperty[atom]=RCONHR;
                            groupProperty[nAt[0]]=RCONHR;
                            groupProperty[nAt[1]]=RCONHR;
                            groupProperty[partner]=RCONHR;
                    } else {
                            groupIndex[atom]=gCount;
                            groupIndex[nAt[0]]=gCount;
                            groupIndex[nAt[1]]=gCount;
                            groupIndex[partner]=gCount;

                            groupType[atom]=chosenGroupType;
                            groupType[nAt[0]]=chosenGroupType;
                            groupType[nAt[1]]=chosenGroupType;
                            groupType[partner]=chosenGroupType;
                            
                            // A new urea group gets property RNHCONHR on all four atoms.
                            groupProperty[atom]=RNHCONHR;
                            groupProperty[nAt[0]]=RNHCONHR;
                            groupProperty[nAt[1]]=RNHCONHR;
                            groupProperty[partner]=RNHCONHR;
                            
                            gCount++;
                    }
                // amide / thioamide
                } else if(noFlag==1 && chalcoFlag==1 && nCount==1 && partnerIsN==0) {

                    // Non-aryl amide or thioamide on a non-nitrogen partner. partnerIsN==0 leaves
                    // nitrogen partners to the nitroso and nitro branches.
                    if(getSymbol(atom).equals("O")) chosenGroupType=AMIDE;
                    else chosenGroupType=THIOAMIDE;

                    carboxy[atom]=CONH2;
                    carboxy[nAt[0]]=CONH2;
                    carboxy[partner]=CONH2;

                    int[] kaucs=isGroupAssignedYet(atom,nAt,partner);
                    // Example: in R-C(=O)-NH-C(=O)-R the first carbonyl oxygen visited finds no
                    // earlier group and opens group g with property RCONHR. The second finds its
                    // nitrogen already RCONHR and takes the else branch below. There it relabels
                    // all of g to RCONHCOR and puts its own oxygen and carbon into g. An earlier
                    // SEMI_RSO2 group is treated the same way.
                    if(kaucs[0] != RCONHR && kaucs[0] != SEMI_RSO2) {
                        if(kaucs[0] == RCONHCOR) {
                            groupProperty[atom]=kaucs[0];
                            groupProperty[nAt[0]]=kaucs[0];
                            groupProperty[partner]=kaucs[0];

                            groupType[atom]=kaucs[1];
                            groupType[nAt[0]]=kaucs[1];
                            groupType[partner]=kaucs[1];

                            groupIndex[atom]=kaucs[2];
                            groupIndex[nAt[0]]=kaucs[2];
                            groupIndex[partner]=kaucs[2];
                        } else if(kaucs[0] == RNHCONHR) {
                            for(int ii=0; ii<atomCount; ii++) {
                                if(groupIndex[ii]==kaucs[2]) {
                                    groupType[ii]=chosenGroupType;
                                    groupProperty[ii]=RCONHCOR;
                                }
                            }
                            groupIndex[atom]=kaucs[2];
                            groupIndex[nAt[0]]=kaucs[2];
                            groupIndex[partner]=kaucs[2];

                            groupType[atom]=chosenGroupType;
                            groupType[nAt[0]]=chosenGroupType;
                            groupType[partner]=chosenGroupType;

                            groupProperty[atom]=RCONHCOR;
                            groupProperty[nAt[0]]=RCONHCOR;
                            groupProperty[partner]=RCONHCOR;
                        } else {
                            groupIndex[atom]=gCount;
                            groupIndex[nAt[0]]=gCount;
                            groupIndex[partner]=gCount;

                            groupType[atom]=chosenGroupType;
                            groupType[nAt[0]]=chosenGroupType;
                            groupType[partner]=chosenGroupType;

                            groupProperty[atom]=RCONHR;
                            groupProperty[nAt[0]]=RCONHR;
                            groupProperty[partner]=RCONHR;

                            gCount++;
                        }
                    } else {
                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=chosenGroupType;
                                groupProperty[ii]=RCONHCOR;
                            }
                        }
                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;

                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[partner]=kaucs[1];

                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];
                    }

                // amide-like group with two nitrogens
                } else if(noFlag==1 && chalcoFlag==1 && nCount==2 && partnerIsN==0) {

                    // Two amide-type nitrogens on a non-aryl, non-nitrogen partner, as in urea.
                    // The group is typed AMIDE/THIOAMIDE and, when new, gets property RNHCONHR.
                    if(getSymbol(atom).equals("O")) chosenGroupType=AMIDE;
                    else chosenGroupType=THIOAMIDE;

                    carboxy[atom]=CONH2;
                    carboxy[nAt[0]]=CONH2;
                    carboxy[nAt[1]]=CONH2;
                    carboxy[partner]=CONH2;

                    int[] kaucs=isGroupAssignedYet(atom,nAt,partner);
                    if(kaucs[0]==RCONHR) {
                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=chosenGroupType;
                                groupProperty[ii]=RCONHCOR;
                            }
                        }
                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[nAt[1]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;

                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[nAt[1]]=kaucs[1];
                        groupType[partner]=kaucs[1];

                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[nAt[1]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];
                    } else if(kaucs[0]==RCONHCOR) {
                        groupProperty[atom]=kaucs[0];
                        groupProperty[nAt[0]]=kaucs[0];
                        groupProperty[nAt[1]]=kaucs[0];
                        groupProperty[partner]=kaucs[0];

                        groupType[atom]=kaucs[1];
                        groupType[nAt[0]]=kaucs[1];
                        groupType[nAt[1]]=kaucs[1];
                        groupType[partner]=kaucs[1];

                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[nAt[1]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];
                    } else if(kaucs[0]==RNHCONHR) {
                        for(int ii=0; ii<atomCount; ii++) {
                            if(groupIndex[ii]==kaucs[2]) {
                                groupType[ii]=chosenGroupType;
                                groupProperty[ii]=RCONHCOR;
                            }
                        }
                        groupIndex[atom]=kaucs[2];
                        groupIndex[nAt[0]]=kaucs[2];
                        groupIndex[nAt[1]]=kaucs[2];
                        groupIndex[partner]=kaucs[2];

                        groupType[atom]=chosenGroupType;
                        groupType[nAt[0]]=chosenGroupType;
                        groupType[nAt[1]]=chosenGroupType;
                        groupType[partner]=chosenGroupType;

                        groupProperty[atom]=RCONHCOR;
                        groupProperty[nAt[0]]=RCONHCOR;
                        groupProperty[nAt[1]]=RCONHCOR;
                        groupProperty[partner]=RCONHCOR;
                    } else {
                        groupIndex[atom]=gCount;
                        groupIndex[nAt[0]]=gCount;
                        groupIndex[nAt[1]]=gCount;
                        groupIndex[partner]=gCount;

                        groupType[atom]=chosenGroupType;
                        groupType[nAt[0]]=chosenGroupType;
                        groupType[nAt[1]]=chosenGroupType;
                        groupType[partner]=chosenGroupType;

                        groupProperty[atom]=RNHCONHR;
                        groupProperty[nAt[0]]=RNHCONHR;
                        groupProperty[nAt[1]]=RNHCONHR;
                        groupProperty[partner]=RNHCONHR;

                        gCount++;
                    }

                // nitronic acid
                } else if(alkoFound!=0 && nitroso!=0) {
                    // Nitroso-type nitrogen partner that also bears an OH or O-. The three atoms
                    // get property NITRONICACID and no groupType.
                    carboxy[atom]=CARBOXYL;
                    groupIndex[atom]=gCount;
                    groupProperty[atom]=NITRONICACID;

                    carboxy[alkoAt]=CARBOXYL;
                    groupIndex[alkoAt]=gCount;
                    groupProperty[alkoAt]=NITRONICACID;

                    carboxy[partner]=CARBOXYL;
                    groupIndex[partner]=gCount;
                    groupProperty[partner]=NITRONICACID;

                    gCount++;
                } else if(etherFound!=0 && nitroso!=0) {
                    // Nitroso-type nitrogen with an O-R neighbour: coded as an ester and typed
                    // COOR.
                    carboxy[atom]=ESTER;
                    groupIndex[atom]=gCount;
                    groupType[atom]=COOR;

                    carboxy[etherAt]=ESTER;
                    groupIndex[etherAt]=gCount;
                    groupType[etherAt]=COOR;
                    
                    carboxy[partner]=ESTER;
                    groupIndex[partner]=gCount;
                    groupType[partner]=COOR;

                    esterFlag=true;

                    gCount++;
                // nitroso
                } else if(nitroso!=0) {
                    // Plain nitroso: the chalcogen and the nitrogen form an RNO group with no type
                    // or property.
                    carboxy[atom]=RNO;
                    groupIndex[atom]=gCount;
                    carboxy[partner]=RNO;
                    groupIndex[partner]=gCount;
                    gCount++;
                // nitro
                } else if(partnerIsN!=0) {
                    // Nitro: ARNO2 when the nitrogen's last carbon neighbour is aromatic, NO2
                    // otherwise. The second oxygen, found as termAt, joins when present.
                    int c=NO2;
                    if(actAt!=-1 && isArA(actAt)) {
                        c=ARNO2;
                    }
                    
                    carboxy[atom]=c;
                    groupIndex[atom]=gCount;
                    carboxy[partner]=c;
                    groupIndex[partner]=gCount;

                    if(termAt!=-1) {
                        carboxy[termAt]=c;
                        groupIndex[termAt]=gCount;
                    }

                    nitroFlag=true;

                    gCount++;
                } else if(atomIsN!=0) {
                // CN cyano
                    carboxy[atom]=CYANO;
                    // A terminal nitrogen with a multiple bond forms a CYANO group with its
                    // partner.
                    groupIndex[atom]=gCount;

                    carboxy[partner]=CYANO;
                    groupIndex[partner]=gCount;

                    cyanoFlag=true;
                    
                    // ARACYANO when the partner has an aromatic neighbour. A nitrogen partner with
                    // charge +1 additionally gets DIAZONIUM_CATION.
                    if(isAraNbExist(partner)) {
                        groupType[atom]=ARACYANO;
                        groupType[partner]=ARACYANO;
                    }
                    if(getAtom(partner).getCharge()==1 && getSymbol(partner).equals("N")) {
                        groupProperty[atom]=DIAZONIUM_CATION;
                        groupProperty[partner]=DIAZONIUM_CATION;
                    }

                    gCount++;
                // acid with both ester and hydroxyl oxygens
                } else if(etherFound!=0 && chalcoFlag!=0 && alkoFound!=0) {

                    // Partner carrying both an O-R and an OH, as in a phosphate or sulfate half
                    // ester. Ether oxygens become ESTER/ESTER_ROR, and hydroxyl oxygens and the
                    // centre become CARBACID, all in one group.
                    if(getSymbol(partner).equals("S")) chosenGroupType=SULFATEESTER;
                    else if(getSymbol(partner).equals("P")) chosenGroupType=PHOSPHATEESTER;

                    // For a phosphate, an ether oxygen already marked ESTER_ROR by an earlier
                    // centre lends its group number. The bridging oxygen of P-O-P thus puts both
                    // phosphorus centres into one group, and gCount still advances.
                    int gType=gCount;

                    int m=0;
                    while(etherO[m]!=-1 && m<6) {
                        if(chosenGroupType==PHOSPHATEESTER && groupProperty[etherO[m]]==ESTER_ROR)
                            gType=groupIndex[etherO[m]];
                        m++;
                    }

                    m=0;
                    while(etherO[m]!=-1 && m<6) {
                        carboxy[etherO[m]]=ESTER;
                        groupIndex[etherO[m]]=gType;
                        groupType[etherO[m]]=chosenGroupType;
                        groupProperty[etherO[m]]=ESTER_ROR;
                        m++;
                    }

                    m=0;
                    while(alkoO[m]!=-1 && m<6) {
                        carboxy[alkoO[m]]=CARBOXYL;
                        groupIndex[alkoO[m]]=gType;
                        groupType[alkoO[m]]=CARBACID;
                        
                        if(chosenGroupType==PHOSPHATEESTER)
                            groupProperty[alkoO[m]]=H3PO4;
                        m++;
                    }

                    // A second terminal chalcogen joins the group as an acid atom.
                    if(rtOFlag!=0) {
                        carboxy[termAt]=CARBOXYL;
                        groupIndex[termAt]=gType;
                        groupType[termAt]=CARBACID;
                    }

                    carboxy[atom]=CARBOXYL;
                    groupIndex[atom]=gType;
                    groupType[atom]=CARBACID;

                    carboxy[partner]=CARBOXYL;
                    groupIndex[partner]=gType;
                    groupType[partner]=CARBACID;

                    esterFlag=true;

                    gCount++;
                // ester
                } else if(etherFound!=0 && chalcoFlag!=0) {
                    int m=0;
                    // Ester. The type comes from the partner symbol and stays 0 for other partners
                    // until the carbon case below.
                    chosenGroupType=0;
                    if(getSymbol(partner).equals("S")) chosenGroupType=SULFATEESTER;
                    else if(getSymbol(partner).equals("P")) chosenGroupType=PHOSPHATEESTER;
                    
                    // With a second terminal chalcogen, every ether oxygen joins with ESTER_ROR.
                    // termAt itself is not coded here; it gets its labels from its own visit as a
                    // terminal atom.
                    if(rtOFlag!=0) {
                        carboxy[atom]=ESTER;
                        groupIndex[atom]=gCount;
                        groupType[atom]=chosenGroupType;

                        carboxy[partner]=ESTER;
                        groupIndex[partner]=gCount;
                        groupType[partner]=chosenGroupType;

                        while(etherO[m]!=-1 && m<6) {
                            carboxy[etherO[m]]=ESTER;

                            groupIndex[etherO[m]]=gCount;
                            groupType[etherO[m]]=chosenGroupType;
                            groupProperty[etherO[m]]=ESTER_ROR;
                            m++;
                        }
                   } else {
                        // Otherwise only etherAt, the last ether oxygen found, joins the group.
                        carboxy[atom]=ESTER;
                        groupIndex[atom]=gCount;

                        carboxy[etherAt]=ESTER;
                        groupIndex[etherAt]=gCount;

                        carboxy[partner]=ESTER;
                        groupIndex[partner]=gCount;

                        groupProperty[etherAt]=ESTER_ROR;
                        // chosenGroupType is 0 unless the partner is S or P. A carbon partner then gives
                        // CSOR for C=S and COOR for C=O.
                        if(chosenGroupType!=0) {
                            groupType[atom]=chosenGroupType;
                            groupType[etherAt]=chosenGroupType;
                            groupType[partner]=chosenGroupType;
                        } else {
                            if(getSymbol(atom).equals("S")) {
                                groupType[atom]=CSOR;
                                groupType[etherAt]=CSOR;
                                groupType[partner]=CSOR;
                            } else {
                                groupType[atom]=COOR;
                                groupType[etherAt]=COOR;
                                groupType[partner]=COOR;
                            }
                        }
                    }

                    esterFlag=true;

                    gCount++;
                // acid
                } else if(alkoFound!=0 && chalcoFlag!=0) {
                    // Acid: the terminal chalcogen, the partner and every OH/O- oxygen become one
                    // CARBACID group.
                    carboxy[atom]=CARBOXYL;
                    groupIndex[atom]=gCount;

                    groupType[atom]=CARBACID;

                    carboxy[partner]=CARBOXYL;
                    groupIndex[partner]=gCount;
                    groupType[partner]=CARBACID;

                    for(int i=0; i<alkoCount; i++) {
                        carboxy[alkoO[i]]=CARBOXYL;
                        groupIndex[alkoO[i]]=gCount;
                        groupType[alkoO[i]]=CARBACID;
                    }
                    if(rtOFlag!=0) {
                        // With a second terminal chalcogen the property is RSO3H. Among the acid
                        // oxygens only alkoAt, the last one found, gets it.
                        groupProperty[atom]=RSO3H;
                        groupProperty[alkoAt]=RSO3H;
                        groupProperty[partner]=RSO3H;
                        groupProperty[termAt]=RSO3H;
                        carboxy[termAt]=CARBOXYL;
                        groupIndex[termAt]=gCount;
                        groupType[termAt]=CARBACID;
                    } else if(!getSymbol(partner).equals("C") && isCrossAtom(partner)) {
                        // A non-carbon partner with at least two multiple bonds, or a bond-order
                        // sum above 4 (see isCrossAtom), gets PRE_RSO2 instead.
                        groupProperty[atom]=PRE_RSO2;
                        groupProperty[alkoAt]=PRE_RSO2;
                        groupProperty[partner]=PRE_RSO2;
                    }

                    gCount++;
                // keto / thioketo
                } else if(chalcoFlag!=0) {
                    // Keto or thioketo: a terminal chalcogen not taken by any earlier branch. An
                    // aromatic partner adds ARA_KETO.
                    if(getSymbol(atom).equals("O")) {
                        chosenGroupType=OKETO;
                    } else {
                        chosenGroupType=THIOKETO;
                    }

                    carboxy[atom]=KETO;
                    carboxy[partner]=KETO;

                    if (isArA(partner)) {
                        groupProperty[partner]=ARA_KETO;
                        groupProperty[atom]=ARA_KETO;
                    }
                    
                    groupIndex[partner]=gCount;
                    groupIndex[atom]=gCount;
                    groupType[atom]=chosenGroupType;
                    groupType[partner]=chosenGroupType;

                    // A second terminal chalcogen makes the centre RSO2. Each of its two terminal
                    // atoms opens its own group here, so the first one ends up in a different
                    // number from the centre. resetFalseGroups later gathers them under the
                    // sulfur's number.
                    if(rtOFlag!=0) {
                        groupProperty[partner]=RSO2;
                        groupProperty[atom]=RSO2;
                        groupProperty[termAt]=RSO2;
                    } else {
                        // isAldehyde inspects the partner. For R-CH=O the partner has two heavy
                        // neighbours (O and R) plus a hydrogen index, giving ALDEHYDE. O=C=N-R has
                        // two heavy non-carbon neighbours and no hydrogen, giving ISOCYANATE with
                        // the nitrogen included.
                        int[] proton1=isAldehyde(partner,atom);
                        if(proton1[0]==1) {
                            groupProperty[partner]=ALDEHYDE;
                            groupProperty[atom]=ALDEHYDE;
                        } else if(proton1[0]==2) {
                            groupProperty[partner]=ISOCYANATE;
                            groupProperty[atom]=ISOCYANATE;
                            groupProperty[proton1[1]]=ISOCYANATE;
                        } else if(multiBond!=0 && groupProperty[partner]!=ARA_KETO) {
                            // Another multiple bond on a non-aromatic partner gives SEMI_RSO2.
                            groupProperty[partner]=SEMI_RSO2;
                            groupProperty[atom]=SEMI_RSO2;
                        }
                    }
                    ketoFlag=true;
                    gCount++;
                }
                // This step runs after the branch chain. For a halogen it is the only step, and
                // each halogen forms its own group.
                if(halogen!=0) {
                    carboxy[atom]=HALOGEN;
                    groupIndex[atom]=gCount;
                    gCount++;
                }
            } else if(cHtab[atom].length==2) {
                // A two-neighbour chalcogen already claimed by a group above keeps its code. One
                // reached first gets a provisional code and group here, which a later visit of its
                // carbonyl overwrites, leaving that group number empty.
                if(carboxy[atom]==UNKNOWN) {
                    String at=getSymbol(atom);
                    if(at.equals("S") || at.equals("O")) {
                        // A cationic two-neighbour chalcogen bonded to nitrogen is coded RNO,
                        // together with that nitrogen if the nitrogen is still free.
                        if(getAtom(atom).getCharge()==1) {
                            int nso=chargedNitroso(atom);
                            if(nso!=-1) {
                                carboxy[atom]=RNO;
                                groupIndex[atom]=gCount;
                                if(carboxy[nso]==UNKNOWN) {
                                    carboxy[nso]=RNO;
                                    groupIndex[nso]=gCount;
                                }
                                gCount++;
                            }
                        } else {
                            // A neutral one gets PROTONATED (read as ROH) when a neighbour is
                            // hydrogen, or DEPROTONATED (ROR) for an ether. Diaryl ethers are
                            // recoded ArOAr, and aryl-alkyl ethers keep ROR with type AROR. Each
                            // such atom opens its own group.
                            carboxy[atom]=isAlkohol(atom);
                            if(carboxy[atom]==DEPROTONATED) {
                                etherFlag=true;
                                if(isDiArylEther(atom)) {
                                    carboxy[atom]=ArOAr;
                                    groupIndex[atom]=gCount;
                                } else if (isArOR(atom)) {
                                    groupType[atom]=AROR;
                                }
                            }
                            groupIndex[atom]=gCount;
                            gCount++;
                        }
                    }
                }
            }
        }
        // The repairs need the complete per-atom codes, and setAtomicGroups needs the repaired
        // groupIndex, hence this order.
        resetFalseGroups();
        setAtomicGroups();
    }

    /**
     * Debug dump of every group's atoms with all their codes, printing atom numbers 1-based.
     * groups must already be built.
     */
    private void print() {
        for(int i=0; i<gCount; i++) {
            for(int j=0; j<groups[i].length; j++) {
                System.out.print(groups[i][j]+"  ");
                int atom=groups[i][j];
                System.out.println("atom = "+(atom+1)+"  "+carboxy[atom]+"  "+groupProperty[atom]+"  "+
                                   groupType[atom]+"  "+chargeState[atom]+"  "+groupIndex[atom]);
            }
        }
    }

    /**
     * True when the bond between the two atoms has order above 1. Both must be heavy atoms with a
     * bond entry.
     */
    private boolean isVinyl(int atom1, int atom2) {
        if(mol.getBond(bHtab[atom1][atom2]).getType()>1) return true;
        return false;
    }

    /**
     * Builds groups in three passes: count the coded atoms per groupIndex, allocate arrays filled
     * with -1, then place each atom in its group's first free slot. Every atom with a carboxy code
     * must hold a groupIndex in 0..gCount-1 for the indexing to work.
     */
    private void setAtomicGroups() {
        groups = new int[gCount][];
        
        int[] darab=new int[gCount];
        
        for(int i=0; i<atomCount; i++) {
            if(carboxy[i]!=-1) darab[groupIndex[i]]++;
        }

        for(int i=0; i<gCount; i++) {
	        int b=darab[i];
            groups[i] = new int[b];
	        for(int j=0; j<b; j++) {
                groups[i][j]=-1;
	        }
        }

        for(int i=0; i<atomCount; i++) {
            if(carboxy[i]!=-1) {
		        int indexGroup=groupIndex[i];
		        int k=0;
		        while(groups[indexGroup][k]!=-1) k++;
                groups[indexGroup][k]=i;
            }
        }
    }

    private boolean isDbBonded(int at) {
        int atom=at;
        // Terminal atom: true when it is not an anion and either has a multiple bond to its heavy
        // neighbour or is F, Cl, Br or I.
        if(cHtab[atom].length==1) {
            if(getAtom(atom).getCharge()!=-1) {
                int p=cHtab[atom][0];
                if(p<atomCount) if(mol.getBond(bHtab[atom][p]).getType()>1) return true;
                String str=getSymbol(atom);
                if(str.equals("F") || str.equals("Cl") || str.equals("Br") || str.equals("I")) {
                    return true;
                }
            } else {
                // A terminal anion counts as not double bonded. It gets DEPROTONATED and, if it is
                // oxygen, an alcoholate group from setAlcoholate.
                chargeState[atom]=DEPROTONATED;
                setAlcoholate(atom);
            }
        } else if(cHtab[atom].length==2) {
            // Two-neighbour cation, such as O+-H on a carbonyl. It counts as double bonded when
            // its heavy neighbour is multiply bonded and the other neighbour is a hydrogen index,
            // or when the atom itself is an explicit H. Which side is tested depends on the order
            // in cHtab.
            if(getAtom(atom).getCharge()==1) {
                int atom1=cHtab[atom][0];
                int atom2=cHtab[atom][1];
                if(atom1<atomCount) {
                    if(mol.getBond(bHtab[atom][atom1]).getType()>1) {
                        if(atom2>=atomCount) {
                            chargeState[atom]=PROTONATED;
                            return true;
                        } else if(getSymbol(atom).equals("H")) {
                            chargeState[atom]=PROTONATED;
                            return true;
                        }
                    }
                } else {
                    if(atom2<atomCount) if(mol.getBond(bHtab[atom][atom2]).getType()>1) {
                        if(atom1>=atomCount) {
                            chargeState[atom]=PROTONATED;
                            return true;
                        } else if(getSymbol(atom).equals("H")) {
                            chargeState[atom]=PROTONATED;
                            return true;
                        }
                    }
                }
            } else if(getAtom(atom).getCharge()==-1) {
                chargeState[atom]=DEPROTONATED;
            }
        } else {
            if(getAtom(atom).getCharge()==-1) {
                chargeState[atom]=DEPROTONATED;
            }
        }
        
        // Every atom that did not return true above is tagged here during the main loop. An imine,
        // amidine or alkyne set now can still be overwritten when a later terminal atom reaches
        // the same atoms.
        if(cHtab[atom].length==2) {
            if(getSymbol(atom).equals("N")) {
                if(!setGuaOrAmidine(atom))
                    if(carboxy[atom]==UNKNOWN) setImidLikeN(atom);
            } else if(! isArA(atom) && getSymbol(atom).equals("C")) {
                isTripBondExist(atom);
            }
        } else if(getAtom(atom).getCharge()==1 && getSymbol(atom).equals("N")){
            // N+ gets PROTONATED. With three neighbours and exactly one multiple bond it is tried
            // as amidine/guanidine first and as an imine second.
            chargeState[atom]=PROTONATED;
            if (cHtab[atom].length==3 && getDBCount(atom)==1) {
                if (! setGuaOrAmidine(atom))
                    if(carboxy[atom]==UNKNOWN) setImidLikeN(atom);
            }
        }
        return false;
    }

    /**
     * A still uncoded terminal O- gets code PROTONATED and its own group. resetFalseGroups later
     * moves it into a neighbouring carboxyl, keto, nitroso or oxime group when there is one.
     */
    private void setAlcoholate(int atom) {
        if(carboxy[atom]==UNKNOWN) {
             if(getSymbol(atom).equals("O")) {
                carboxy[atom]=PROTONATED;
                groupIndex[atom]=gCount;
                gCount++;
             }
        }
    }

    /**
     * Counts heavy neighbours joined by a bond of order above 1.
     */
    private int getDBCount(int atom) {
        int count=0;
        for(int k=0; k<cHtab[atom].length; k++) {
            int actAtom=cHtab[atom][k];
            if(actAtom<atomCount && mol.getBond(bHtab[atom][actAtom]).getType()>1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the first heavy neighbour joined by a triple bond. If that neighbour is not nitrogen
     * (atomic number 7), both atoms form an ETIN group. Returns true for any triple bond, nitrile
     * included, and the caller ignores the result.
     */
    private boolean isTripBondExist(int atom) {
        for(int k=0; k<cHtab[atom].length; k++) {
            int actAtom=cHtab[atom][k];
            if(actAtom<atomCount && mol.getBond(bHtab[atom][actAtom]).getType()==3) {
                if(mol.getAtom(actAtom).getAtno()!=7) {
                    carboxy[atom]=ETIN;
                    groupIndex[atom]=gCount;
                    carboxy[actAtom]=ETIN;
                    groupIndex[actAtom]=gCount;
                    gCount++;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether any heavy neighbour is joined by a multiple bond, leaving the first such
     * neighbour in cHtab order in the actAtom field.
     */
    private boolean isDBExist(int atom) {
        for(int k=0; k<cHtab[atom].length; k++) {
            int actAtom=cHtab[atom][k];
            if(actAtom<atomCount && mol.getBond(bHtab[atom][actAtom]).getType()>1) {
                this.actAtom=actAtom;
                return true;
            }
        }
        return false;
    }

    /**
     * Imine nitrogen. It needs at least one multiply bonded heavy neighbour (dbAtom keeps the last
     * one) and at least one single-bonded or hydrogen neighbour. The nitrogen and, if still free,
     * dbAtom then form an IMIDLIKE group that the other neighbours of dbAtom refine.
     */
    private void setImidLikeN(int atom) {
        int singleCount=0,doubleCount=0,dbAtom=0;

        for(int k=0; k<cHtab[atom].length; k++) {
            int actAtom=cHtab[atom][k];
            if(actAtom<atomCount) {
                if(mol.getBond(bHtab[atom][actAtom]).getType()>1) {
                    doubleCount=1;
                    dbAtom=actAtom;
                } else {
                    singleCount=1;
                }
            } else {
                singleCount=1;
            }
        }
        if(singleCount==1 && doubleCount==1) {
            
            carboxy[atom]=IMIDLIKE;
            groupIndex[atom]=gCount;

            if(carboxy[dbAtom]==UNKNOWN) {
                carboxy[dbAtom]=IMIDLIKE;
                groupIndex[dbAtom]=gCount;
            }
            // A second double bond on dbAtom, cumulated as in N=C=O, marks the nitrogen KETENEROOT
            // and skips the ester check.
            if(isKetene(atom,dbAtom)) {
                groupProperty[atom]=KETENEROOT;
            } else {
                // isEster leaves the chosen chalcogen in actAtom. R-N=C(OR')-R'' gives ESTER, and
                // the ether oxygen joins with type IMIDLIKE. R-N=C(OH)-R'' gives CARBOXYL, and the
                // three atoms become a PRE_AMIDE group.
                int ester=isEster(atom,dbAtom);
                if(ester==ESTER) {
                    groupProperty[atom]=ESTER;
                    groupProperty[dbAtom]=ESTER;
                    groupProperty[actAtom]=ESTER;
                    groupIndex[actAtom]=gCount;
                    carboxy[actAtom]=ESTER;
                    carboxy[atom]=ESTER;
                    carboxy[dbAtom]=ESTER;

                    groupType[atom]=IMIDLIKE;
                    groupType[dbAtom]=IMIDLIKE;
                    groupType[actAtom]=IMIDLIKE;
                } else if(ester==CARBOXYL) {
                    groupProperty[atom]=CARBOXYL;
                    groupProperty[dbAtom]=CARBOXYL;
                    groupProperty[actAtom]=CARBOXYL;

                    groupType[atom]=PRE_AMIDE;
                    groupType[dbAtom]=PRE_AMIDE;
                    groupType[actAtom]=PRE_AMIDE;
                    
                    groupIndex[actAtom]=gCount;
                    carboxy[actAtom]=CARBOXYL;
                    carboxy[atom]=CARBOXYL;
                    carboxy[dbAtom]=CARBOXYL;
                }
            }
            gCount++;
        }
    }

    /**
     * True if atomCarb has a bond of type 2 to a heavy neighbour other than the imine nitrogen.
     */
    private boolean isKetene(int atomIm, int atomCarb) {
        for(int j=0; j<cHtab[atomCarb].length; j++) {
            int actAtom=cHtab[atomCarb][j];
            if(actAtom<atomCount && actAtom!=atomIm) {
                if(mol.getBond(bHtab[actAtom][atomCarb]).getType()==2) return true;
            }
        }
        return false;
    }
                    
    /**
     * Scans atomCarb's single-bonded heavy neighbours other than the nitrogen and skips N and C.
     * It returns for the first one that fits. With no hydrogen index, more than one neighbour
     * gives ESTER, and a terminal atom with charge -1 gives CARBOXYL. With a hydrogen index and
     * two neighbours it gives CARBOXYL. -1 means none fits.
     */
    private int isEster(int atomIm, int atomCarb) {
        actAtom=-1;
        for(int j=0; j<cHtab[atomCarb].length; j++) {
            int actAtom=cHtab[atomCarb][j];
            if(actAtom<atomCount && actAtom!=atomIm) {
                if(mol.getBond(bHtab[actAtom][atomCarb]).getType()==1) {
                    String a=getSymbol(actAtom);
                    if(a.equals("N") || a.equals("C")) {
                        continue;
                    } else if(isHexist(actAtom)==false){
                        if(cHtab[actAtom].length>1) {
                            this.actAtom=actAtom;
                            return ESTER;
                        } else if(getAtom(actAtom).getCharge()==-1){
                            this.actAtom=actAtom;
                            return CARBOXYL;
                        }
                    } else if(cHtab[actAtom].length==2) {
                        this.actAtom=actAtom;
                        return CARBOXYL;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Tries to read a nitrogen as part of an amidine, guanidine, amidoxime or oxime ether. It
     * needs exactly one carbon double-bonded to the nitrogen. That carbon's free nitrogens without
     * multiple bonds are collected in amN and counted by atropine, while isMaybeAlkohol sorts the
     * nitrogen's non-carbon neighbours into OH-like and OR-like.
     */
    private boolean setGuaOrAmidine(int atom) {
        int amidineC=-1,amidineCount=0, amidineO=0, atropineUrOxym=0, atropineUrEther=0, atropine=0;
        int[] amN={-1,-1};
        for(int j=0; j<cHtab[atom].length; j++) {
            int actAtom=cHtab[atom][j];
            if(actAtom<atomCount) {
                if(getSymbol(actAtom).equals("C")) {
                    if(mol.getBond(bHtab[atom][actAtom]).getType()==2) {
                        amidineC=actAtom;
                        amidineCount++;
                        // A nitrogen double bonded to two carbons is not treated as an amidine.
                        if(amidineCount>1) return false;
                        for(int i=0; i<cHtab[actAtom].length; i++) {
                            int atN=cHtab[actAtom][i];
                            if(atN<atomCount && atN!=atom && getSymbol(atN).equals("N") && ! isDBExist(atN)
                               && atN!=atom && carboxy[atN]==UNKNOWN) {
                                amN[atropine]=atN;
                                atropine++;
                            }
                        }
                    }
                } else {
                    int oxym2=isMaybeAlkohol(actAtom);
                    if(oxym2==PROTONATED) {
                        atropineUrOxym++;
                    } else if(oxym2==DEPROTONATED) {
                        atropineUrEther++;
                        amidineO=actAtom;
                    }
                }
            }
        }
        if(amidineC==-1) return false;

        // Example: HO-N=C(R)-NH2. The OH counts as OH-like and the carbon has one free amino
        // nitrogen, so NH2 gets AMIDINE while the N and C get OXYM, all in one new group.
        if(atropineUrOxym!=0) {
            if(atropine==1) {
                carboxy[amN[0]]=AMIDINE;
                groupIndex[amN[0]]=gCount;
            } else if(atropine==2) {
                carboxy[amN[0]]=GUANIDINE;
                groupIndex[amN[0]]=gCount;
                carboxy[amN[1]]=GUANIDINE;
                groupIndex[amN[1]]=gCount;
            }
            carboxy[atom]=OXYM;
            groupIndex[atom]=gCount;
            carboxy[amidineC]=OXYM;
            groupIndex[amidineC]=gCount;
            gCount++;
            return true;
        }
        // Without an OH, one free amino nitrogen makes an amidine of N, C and that nitrogen, and
        // two make a guanidine.
        if(atropine==1) {
            carboxy[atom]=AMIDINE;
            carboxy[amN[0]]=AMIDINE;
            groupIndex[atom]=gCount;
            groupIndex[amN[0]]=gCount;
            carboxy[amidineC]=AMIDINE;
            groupIndex[amidineC]=gCount;
            gCount++;
            return true;
        }
        if(atropine==2) {
            carboxy[atom]=GUANIDINE;
            carboxy[amN[0]]=GUANIDINE;
            carboxy[amN[1]]=GUANIDINE;
            groupIndex[atom]=gCount;
            groupIndex[amN[0]]=gCount;
            groupIndex[amN[1]]=gCount;
            carboxy[amidineC]=GUANIDINE;
            groupIndex[amidineC]=gCount;
            gCount++;
            return true;
        }
        // With only an OR-like neighbour, N, C and the last such oxygen form an OXYM_ESTER group
        // typed IMIDLIKE.
        if(atropineUrEther!=0) {
            carboxy[atom]=OXYM_ESTER;
            carboxy[amidineC]=OXYM_ESTER;
            carboxy[amidineO]=OXYM_ESTER;
            groupIndex[atom]=gCount;
            groupIndex[amidineC]=gCount;
            groupIndex[amidineO]=gCount;
            groupType[atom]=IMIDLIKE;
            groupType[amidineC]=IMIDLIKE;
            groupType[amidineO]=IMIDLIKE;
            gCount++;
            return true;
        }
        
        // Returning false lets the caller fall back to setImidLikeN.
        return false;
    }

    /**
     * Sums bond orders to heavy neighbours and adds 1 per hydrogen index. A sulfur with two double
     * bonds has dbCount 2 and returns true. A phosphorus with one double and three single bonds
     * sums to 5, also true. A carbonyl carbon with two single bonds sums to 4 and returns false.
     */
    private boolean isCrossAtom(int atom) {
        int bType=0,dbCount=0;
        for(int j=0; j<cHtab[atom].length; j++) {
            int actAtom=cHtab[atom][j];
            if(actAtom<atomCount) {
                int btyp=mol.getBond(bHtab[atom][actAtom]).getType();
                bType+=btyp;
                if(btyp>1) dbCount++;
		    } else {
		        bType++;
            }
        }
        if(dbCount>=2) {
            return true;
        } else if(bType>4) {
            return true;
        }
        return false;
    }

    /**
     * True if any heavy neighbour has an aromatic bond.
     */
    private boolean isAraNbExist(int atom) {
        for(int j=0; j<cHtab[atom].length; j++) {
            int actAtom=cHtab[atom][j];
            if(actAtom<atomCount && isArA(actAtom)) return true;
        }
        return false;
    }

    /**
     * Counts O/S neighbours that are terminal and not -1, or that have two neighbours, chargeState
     * PROTONATED and a double bond to this atom. Exactly one counts as nitroso. A neutral N(=O)=O
     * counts two and goes to the nitro branch, while N+(=O)O- counts one.
     */
    private boolean isNitroso(int atom) {
        int doNoBond=0;
        for(int j=0; j<cHtab[atom].length; j++) {
            int actAtom=cHtab[atom][j];
            if(getSymbol(actAtom).equals("O") || getSymbol(actAtom).equals("S")) {
                if(cHtab[actAtom].length==1 && getAtom(actAtom).getCharge()!=-1) {
                    doNoBond++;
                } else if(cHtab[actAtom].length==2) {
                    if(chargeState[actAtom]==PROTONATED &&
                      mol.getBond(bHtab[atom][actAtom]).getType()==2) doNoBond++;
                }
            }
        }
        if(doNoBond==1) return true;
        return false;
    }

    /**
     * Hydrogen indices (atomCount and above) report "H", so callers can test a neighbour's symbol
     * without a bounds check.
     */
    private String getSymbol(int atom) {
        if(atom>=atomCount) return "H";
        return mol.getAtom(atom).getSymbol();
    }

    /**
     * For chalcogens, two neighbours defer to isAlkohol and a terminal anion counts as PROTONATED,
     * i.e. OH-like. Everything else returns -1.
     */
    private int isMaybeAlkohol(int atom) {
        String str=getSymbol(atom);
        if(str.equals("O") || str.equals("S") || str.equals("Se") || str.equals("Te")) {
            if(cHtab[atom].length==2) {
                return isAlkohol(atom);
            } else if(cHtab[atom].length==1 && getAtom(atom).getCharge()<0) {
                return PROTONATED;
            }
        }
        return -1;
    }

    /**
     * Reads only the first two neighbours: PROTONATED if either is a hydrogen (an index or an
     * explicit H), DEPROTONATED otherwise. Every caller checks for exactly two neighbours first.
     */
    private int isAlkohol(int atom) {
        int p1=cHtab[atom][0];
        int p2=cHtab[atom][1];
        
        if(!getSymbol(p1).equals("H") && !getSymbol(p2).equals("H")) {
            return DEPROTONATED;
        }
        return PROTONATED;
    }

    /**
     * Post-pass in atom order, so a change made for one atom is seen when later atoms are checked.
     */
    private void resetFalseGroups() {
        for(int i=0; i<atomCount; i++) {
            // An alcohol or alkoxide oxygen still coded PROTONATED joins a neighbouring CARBOXYL,
            // KETO, RNO or OXYM group by copying all its codes. Next to an IMIDLIKE carbon,
            // setPreAmide turns the imine into a PRE_AMIDE group instead.
            if(carboxy[i]==PROTONATED) {
                for(int m=0; m<cHtab[i].length; m++) {
                    int atn=cHtab[i][m];
                    if(atn<atomCount && (carboxy[atn]==CARBOXYL || carboxy[atn]==KETO
                                         || carboxy[atn] == RNO || carboxy[atn]==OXYM)) {
                        carboxy[i]=carboxy[atn];
                        groupIndex[i]=groupIndex[atn];
                        groupType[i]=groupType[atn];
                        groupProperty[i]=groupProperty[atn];
                     } else if(atn<atomCount && carboxy[atn]==IMIDLIKE) {
                         setPreAmide(i, atn);
                     }
                }                    
            } else if(carboxy[i]==CONH2) {
                // Amide nitrogen: a still free nitrogen neighbour becomes a new HYDRAZIDE group
                // copying the amide's type and property. setFalseCONHGroup then merges bordering
                // amide groups.
                if(getSymbol(i).equals("N")) {
                    for(int m=0; m<cHtab[i].length; m++) {
                        int atn=cHtab[i][m];
                        if(atn<atomCount && getSymbol(atn).equals("N")) {
                            if(carboxy[atn]==UNKNOWN) {
                            carboxy[atn]=HYDRAZIDE;
                            groupIndex[atn]=gCount;
                            groupType[atn]=groupType[i];
                            groupProperty[atn]=groupProperty[i];
                            gCount++;
                            }
                        }
                    }
                    setFalseCONHGroup(i);
                }
            } else if(carboxy[i]==DEPROTONATED || carboxy[i]==ESTER) {
                // Ethers and esters are checked for phosphorus neighbours.
                setFalsePESTERGroup(i);
            } else if(carboxy[i]==KETO && groupProperty[i]==RSO2) {
                // On the sulfur of an RSO2 centre, its RSO2 neighbours take the sulfur's group,
                // joining the two groups its terminal atoms opened.
                if(!getSymbol(i).equals("S")) continue;
                for(int m=0; m<cHtab[i].length; m++) {
                    int atn=cHtab[i][m];
                    if(atn<atomCount && groupProperty[atn]==RSO2) {
                        carboxy[atn]=carboxy[i];
                        groupIndex[atn]=groupIndex[i];
                        groupType[atn]=groupType[i];
                        groupProperty[atn]=groupProperty[i];
                    }
                }
            } else if(carboxy[i]==AMIDINE) {
                // A double-bonded amidine nitrogen is checked against the neighbour that isDBExist
                // just left in actAtom.
                if(getSymbol(i).equals("N") && isDBExist(i)) {
                    setFalseAmidineGuanidine(i,actAtom);
                }
            } else if(carboxy[i]==UNKNOWN && chargeState[i]==DEPROTONATED) {
                // An uncoded anion takes all codes of a coded neighbour; with several, the last in
                // cHtab order wins.
                for(int m=0; m<cHtab[i].length; m++) {
                    int atn=cHtab[i][m];
                    if(atn<atomCount && carboxy[atn] != UNKNOWN) {
                        carboxy[i]=carboxy[atn];
                        groupIndex[i]=groupIndex[atn];
                        groupType[i]=groupType[atn];
                        groupProperty[i]=groupProperty[atn];
                    }
                }
            }
        }
    }

    /**
     * For each IMIDLIKE nitrogen on atomCarb, the nitrogen, carbon and oxygen become a
     * CARBOXYL-coded PRE_AMIDE group. The oxygen takes the nitrogen's group number, and the carbon
     * keeps its own.
     */
    private void setPreAmide(int atomOxy, int atomCarb) {
        for(int i=0; i<cHtab[atomCarb].length; i++) {
            int atn=cHtab[atomCarb][i];
            if(atn<atomCount && getSymbol(atn).equals("N") && carboxy[atn]==IMIDLIKE) {

                groupType[atn]=PRE_AMIDE;
                groupType[atomCarb]=PRE_AMIDE;
                groupType[atomOxy]=PRE_AMIDE;
                    
                carboxy[atn]=CARBOXYL;
                carboxy[atomCarb]=CARBOXYL;
                carboxy[atomOxy]=CARBOXYL;

                groupProperty[atn]=CARBOXYL;
                groupProperty[atomCarb]=CARBOXYL;
                groupProperty[atomOxy]=CARBOXYL;

                groupIndex[atomOxy]=groupIndex[atn];
            }
        }
    }

    /**
     * Rechecks an amidine or guanidine after other groups claimed some of its nitrogens.
     * falseGroup ends as the number of the carbon's other nitrogens still sharing amidN's code,
     * minus those that do not. An amidine carbon whose only other nitrogen now carries another
     * code gives -1, so the carbon and amidN fall back to IMIDLIKE.
     */
    private void setFalseAmidineGuanidine(int amidN, int amidC) {
        int kaucsGroupType=carboxy[amidN];
        int falseGroup=0,nKiegyenlit=0,nAt=-1;
        for(int i=0; i<cHtab[amidC].length; i++) {
            int atn=cHtab[amidC][i];
            if(atn<atomCount && atn!=amidN && getSymbol(atn).equals("N")) {
                if(carboxy[atn]!=carboxy[amidN]) falseGroup--;
                else {
                    nKiegyenlit++; nAt=atn;
                }
            }
        }
        falseGroup+=nKiegyenlit;
        if(kaucsGroupType==AMIDINE) {
            if(falseGroup==-1) {
                carboxy[amidC]=IMIDLIKE;
                carboxy[amidN]=IMIDLIKE;
            }
        } else if(kaucsGroupType==GUANIDINE) {
            if(falseGroup==-2) {
                carboxy[amidC]=IMIDLIKE;
                carboxy[amidN]=IMIDLIKE;
            } else if(falseGroup==0) {
                carboxy[amidC]=AMIDINE;
                carboxy[amidN]=AMIDINE;
                carboxy[nAt]=AMIDINE;
            }
        }
    }

    /**
     * Where an amide nitrogen borders a multiply bonded atom of another group, and one side is
     * RCONHR while the other is RCONHCOR, the RCONHR atom takes the RCONHCOR group's codes. Its
     * double-bonded neighbours follow. The loop stops at the first such pair.
     */
    private void setFalseCONHGroup(int atom) {
	    boolean iss=false;
	    int actAt=-1,amN=-1;
        for(int i=0; iss==false && i<cHtab[atom].length; i++) {
            int atn=cHtab[atom][i];
            if(atn<atomCount && carboxy[atn]!=UNKNOWN && groupIndex[atn]!=groupIndex[atom]
               && isDBExist(atn)) {
	            if(groupProperty[atn]==RCONHR && groupProperty[atom]==RCONHCOR) {
			        iss=true;
			        amN=atn;
			        actAt=atom;
                } else if(groupProperty[atom]==RCONHR && groupProperty[atn]==RCONHCOR) {
			        iss=true;
			        amN=atom;
			        actAt=atn;
                }
            }
        }
	        if(iss==true) {
		    carboxy[amN]=carboxy[actAt];
		    groupIndex[amN]=groupIndex[actAt];
		    groupType[amN]=groupType[actAt];
		    groupProperty[amN]=groupProperty[actAt];

		    for(int i=0; i<cHtab[amN].length; i++) {
			    int atn=cHtab[amN][i];
			    if(atn<atomCount && mol.getBond(bHtab[amN][atn]).getType()==2) {
				    carboxy[atn]=carboxy[actAt];
				    groupIndex[atn]=groupIndex[actAt];
				    groupType[atn]=groupType[actAt];
				    groupProperty[atn]=groupProperty[actAt];
			    }
		    }
        }
    }

    /**
     * Links ethers and esters to phosphorus centres. For a phosphorus coded ESTER, the last
     * single-bonded ESTER neighbour gives its group number to the phosphorus and then to all of
     * its heavy neighbours.
     */
    private void setFalsePESTERGroup(int atom) {
	    boolean iss=false;
	    if(getSymbol(atom).equals("P")) {
		    for(int i=0; i<cHtab[atom].length; i++) {
			    int atn=cHtab[atom][i];
			    if(atn<atomCount && !isDBExist(atn) && carboxy[atn]==ESTER) {
				    this.groupIndex[atom]=groupIndex[atn];
				    iss=true;
			    }
		    }
		    if(iss) {
			for(int i=0; i<cHtab[atom].length; i++) {
				int atn=cHtab[atom][i];
				if(atn<atomCount) groupIndex[atn]=groupIndex[atom];
			    }
			return;
                }
	    }
	    // For an oxygen bonded to a coded phosphorus that has a multiple bond: an oxygen not yet
	    // ESTER becomes ESTER with type PHOSPHATEESTER, property ESTER_ROR and the phosphorus's
	    // group. An ESTER oxygen in another group instead pulls the phosphorus and its neighbours
	    // into its own group.
	    for(int i=0; i<cHtab[atom].length; i++) {
		    int atn=cHtab[atom][i];
		    if(atn<atomCount && getSymbol(atn).equals("P") && carboxy[atn]!=UNKNOWN && 
               isDBExist(atn)) {
            
                if(carboxy[atom]!=ESTER) {
			        carboxy[atom]=ESTER;
			        groupIndex[atom]=groupIndex[atn];

				    groupType[atom]=PHOSPHATEESTER;
				    groupProperty[atom]=ESTER_ROR;
                    
                } else if(this.groupIndex[atom]!=groupIndex[atn]){
			        groupIndex[atn]=this.groupIndex[atom];
			        for(int m=0; m<cHtab[atn].length; m++) {
				        int ateN=cHtab[atn][m];
				        if(ateN<atomCount) groupIndex[ateN]=this.groupIndex[atom];
			        }
                }
            }
	    }
	    // An ether oxygen still DEPROTONATED next to an amide nitrogen, as in R-O-NH-C(=O)R, gets
	    // property HYDROXAMICACID_OR.
	    if(carboxy[atom]==DEPROTONATED) {
		    for(int i=0; i<cHtab[atom].length; i++) {
			    if(cHtab[atom][i]<atomCount) {
				    if(carboxy[cHtab[atom][i]]==CONH2 && getSymbol(cHtab[atom][i]).equals("N")) {
					    groupProperty[atom]=HYDROXAMICACID_OR;
			        }
            }
		}
	}
    }

    /**
     * Reads only the first two neighbours: true when either is aromatic.
     */
    private boolean isArOR(int atom) {
        if(isArA(cHtab[atom][0]) || isArA(cHtab[atom][1])) return true;
        return false;
    }

    private boolean isArA(int atom) {
        if(atom>=atomCount) return false;
        return isArom[atom];
    }

    /**
     * Reads only the first two neighbours: true when both are aromatic.
     */
    private boolean isDiArylEther(int atom) {
        if(isArA(cHtab[atom][0]) && isArA(cHtab[atom][1])) return true;
        return false;
    }

    /**
     * True if any neighbour entry is a hydrogen index. Explicit H atoms are not counted.
     */
    private boolean isHexist(int atom) {
        for(int i=0; i<cHtab[atom].length; i++) {
            if(cHtab[atom][i]>=atomCount) return true;
        }
        return false;
    }

    /**
     * Classifies a keto partner by its heavy neighbours, atom2 included. size counts them, hCount
     * notes a hydrogen index, and hCount2 counts the non-carbon ones. The result is {1,-1} for
     * aldehyde-like, {2, other neighbour} for isocyanate-like, and {-1,-1} otherwise.
     */
    private int[] isAldehyde(int atom, int atom2) {
        int size=0,hCount=0,hCount2=0;
        int[] kauc={-1,-1};
        for(int i=0; i<cHtab[atom].length; i++) {
            int atn=cHtab[atom][i];
            if(atn<atomCount) {
                size++;
                if(!getSymbol(atn).equals("C")) hCount2++;
            } else hCount=1;
        }
        if(size==2) {
            if(hCount==1) {
                kauc[0]=1;
                return kauc;
            } else if(hCount==0 && hCount2==2) {
                kauc[0]=2;
                if(cHtab[atom][0]!=atom2) kauc[1]=cHtab[atom][0];
                else kauc[1]=cHtab[atom][1];

                return kauc;
            }
        }
        return kauc;
    }

    /**
     * Returns whichever of the first two neighbours is a heavy nitrogen, checking the first one
     * first, or -1. Hydrogen entries keep the empty symbol and never match.
     */
    private int chargedNitroso(int atom) {
        String at1="",at2="";
        if(cHtab[atom][0]<atomCount) at1=getSymbol(cHtab[atom][0]);
        if(cHtab[atom][1]<atomCount) at2=getSymbol(cHtab[atom][1]);
        
        if(at1.equals("N")) return cHtab[atom][0];
        else if(at2.equals("N")) return cHtab[atom][1];
        return -1;
    }

    /**
     * Reports an earlier group reached through this chalcogen or through the first two collected
     * nitrogens, as {property, type, index}. The first of those atoms that already has a property
     * wins, and {-1,-1,-1} means no earlier group.
     */
    private int[] isGroupAssignedYet(int atom, int[] hatNAt, int atom2) {

        int[] kaucs={-1,-1,-1};

        if(groupProperty[atom]!=-1) { 
            kaucs[0]=groupProperty[atom];
            kaucs[1]=groupType[atom];
            kaucs[2]=groupIndex[atom];
            return kaucs;
            
        } else if(hatNAt[0]!=-1 && groupProperty[hatNAt[0]]!=-1) { 
            kaucs[0]=groupProperty[hatNAt[0]];
            kaucs[1]=groupType[hatNAt[0]];
            kaucs[2]=groupIndex[hatNAt[0]];
            return kaucs;
            
        } else if(hatNAt[1]!=-1 && groupProperty[hatNAt[1]]!=-1) { 
            kaucs[0]=groupProperty[hatNAt[1]];
            kaucs[1]=groupType[hatNAt[1]];
            kaucs[2]=groupIndex[hatNAt[1]];
            return kaucs;
            
        } else if(groupProperty[atom]!=-1) { 
            kaucs[0]=groupProperty[atom2];
            kaucs[1]=groupType[atom2];
            kaucs[2]=groupIndex[atom2];
            return kaucs;
        }

        return kaucs;
    }

    /**
     * These accessors return the current arrays; each setGroups call allocates new ones, so read
     * them after the run.
     */
    public int[] getGroupIndex() { return groupIndex; }

    public int[] getGroupType() { return groupType;} 

    public int[] getGroupProperty() { return groupProperty;}

    /**
     * Same array as getCarboxy.
     */
    public int[] getGroups() { return carboxy; }

    public int[] getChargeState() { return chargeState; }

    /**
     * Summary flags from the last setGroups run.
     */
    public boolean getNitroFlag() { return nitroFlag; }

    public boolean getEsterFlag() { return esterFlag; }

    public boolean getEtherFlag() { return etherFlag; }

    public boolean getKetoFlag() { return ketoFlag; }

    public boolean getCyanoFlag() { return cyanoFlag; }
    
    public int getGroupType(int i) { return groupType[i]; }
}

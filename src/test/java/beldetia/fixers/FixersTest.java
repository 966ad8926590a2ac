/*
 * Builds checker results by hand, one error type at a time, passes each to a CheckerRunner, and
 * checks both the boolean it returns and how the molecule changed. The runner is built from an
 * action string. An empty string leaves the choice of fixer to the runner. Entries such as
 * valence->fixvalence name a fixer for an error type, and .. joins several entries. True means a
 * fixer mended the problem; false, as for the quaternary ammonium and the racemate, means the
 * molecule was left as it was. Atom indexes follow the atom order of each SMILES input.
 */
package beldetia.fixers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunner;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The checker runner mends the problems a checker reports with the default fixer of the
 * configuration or the first fixer the registry offers for the error type.
 */
public class FixersTest {

    /**
     * Builds a fresh runner from an action string; the test that fixes several error types in a
     * row reuses one runner.
     */
    private static CheckerRunner runner(String config) {
        return new CheckerRunnerImpl(new ActionStringBasedConfigurationReader(config));
    }

    /**
     * Wraps the given atoms in a default result for one error type. The atom list is a mutable
     * copy, the bond list is empty, and every other field is null.
     */
    private static StructureCheckerResult result(StructureCheckerErrorType type, Molecule mol, MolAtom... atoms) {
        return new DefaultStructureCheckerResult(null, new ArrayList<MolAtom>(Arrays.asList(atoms)),
                new ArrayList<MolBond>(), type, mol, null, null, null, null, null);
    }

    /**
     * Writes the molecule in the same smiles:u form that the expected strings are written in.
     */
    private static String smiles(Molecule mol) {
        return mol.toFormat("smiles:u");
    }

    @Test
    public void chargesAndRadicalsAreRemovedWhereTheValenceAllows() throws Exception {
        // Atom 3 is the hydroxyl oxygen. It is made -1 and valence-checked, then the fix removes
        // the charge and gives back its hydrogen, which yields acetic acid again.
        Molecule acetate = MolImporter.importMol("CC(=O)O");
        acetate.getAtom(3).setCharge(-1);
        acetate.valenceCheck();
        assertTrue(runner("").fix(result(StructureCheckerErrorType.MOLECULE_CHARGE, acetate, acetate.getAtom(3))));
        assertEquals("CC(=O)O", smiles(acetate));

        Molecule ammonium = MolImporter.importMol("C[N+](C)(C)C");
        // A nitrogen with four carbon neighbours has no neutral form, so its +1 charge stays and
        // fix returns false.
        assertFalse(runner("").fix(result(StructureCheckerErrorType.MOLECULE_CHARGE, ammonium, ammonium.getAtom(1))));
        assertEquals(1, ammonium.getAtom(1).getCharge());

        Molecule methyl = MolImporter.importMol("[CH3]C");
        // The radical is set on a CH3 that already has its three hydrogens. The fix only clears
        // the flag, so the formula stays C2H6.
        methyl.getAtom(0).setRadical(MolAtom.RAD1);
        assertTrue(runner("").fix(result(StructureCheckerErrorType.RADICAL, methyl, methyl.getAtom(0))));
        assertEquals(0, methyl.getAtom(0).getRadical());
        assertEquals("C2H6", methyl.getFormula());
    }

    @Test
    public void valenceErrorOfNitrogenIsMendedByItsCharge() throws Exception {
        // Nitrogen with four carbon neighbours; valenceCheck has to run before hasValenceError can
        // report the overload.
        Molecule mol = MolImporter.importMol("CN(C)(C)C");
        MolAtom n = mol.getAtom(1);
        n.valenceCheck();
        assertTrue(n.hasValenceError());
        // fixvalence mends the overload by charge rather than by removing a bond, giving +1.
        assertTrue(runner("valence->fixvalence").fix(result(StructureCheckerErrorType.VALENCE, mol, n)));
        assertEquals(1, n.getCharge());
        assertFalse(n.hasValenceError());
    }

    @Test
    public void solventAtomsAndAttachedDataAreRemoved() throws Exception {
        Molecule mol = MolImporter.importMol("CCO.O");
        // Atom 3 is the water. The solvent fix removes its fragment and leaves ethanol.
        assertTrue(runner("").fix(result(StructureCheckerErrorType.SOLVENT, mol, mol.getAtom(3))));
        assertEquals("CCO", smiles(mol));

        // A data group on the oxygen. The attached-data fix removes the group but keeps its atom,
        // so 3 atoms remain.
        DataSgroup data = new DataSgroup(mol);
        data.add(mol.getAtom(2));
        mol.addSgroup(data, true);
        assertTrue(runner("").fix(result(StructureCheckerErrorType.ATTACHED_DATA, mol, mol.getAtom(2))));
        assertEquals(0, mol.getSgroupCount());
        assertEquals(3, mol.getAtomCount());
    }

    @Test
    public void aliasBecomesItsAbbreviatedGroupUnlessConfiguredOtherwise() throws Exception {
        Molecule mol = MolImporter.importMol("CC");
        mol.getAtom(1).setAliasstr("Ph");
        // With no alias entry in the configuration, the alias Ph becomes an abbreviated group.
        // Atom 1 is replaced by a group atom, so the atom count stays 2.
        assertTrue(runner("").fix(result(StructureCheckerErrorType.ALIAS, mol, mol.getAtom(1))));
        assertEquals(2, mol.getAtomCount());
        assertTrue(mol.getAtom(1) instanceof SgroupAtom);
        assertEquals("Ph", mol.getAtom(1).getSymbol());

        Molecule chlorine = MolImporter.importMol("CC");
        chlorine.getAtom(1).setAliasstr("Cl");
        // Naming aliastoatom instead turns the alias Cl into a real chlorine atom.
        assertTrue(runner("alias->aliastoatom").fix(result(StructureCheckerErrorType.ALIAS, chlorine, chlorine.getAtom(1))));
        assertEquals("CCl", smiles(chlorine));
    }

    @Test
    public void abbreviatedGroupsAreUngroupedOrContracted() throws Exception {
        Molecule mol = MolImporter.importMol("OCc1ccccc1");
        SuperatomSgroup phenyl = new SuperatomSgroup(mol);
        // Atoms 2 to 7 are the benzene ring, grouped under the subscript Ph.
        for (int i = 2; i < 8; i++) {
            phenyl.add(mol.getAtom(i));
        }
        phenyl.setSubscript("Ph");
        mol.addSgroup(phenyl, true);
        List<Sgroup> groups = new ArrayList<Sgroup>();
        groups.add(phenyl);
        StructureCheckerResult expanded = new SgroupCheckerResult(null, new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED, mol, null, groups, null, null, null, null);
        // A group shown only expanded is contracted: its six ring atoms give way to one Ph atom at
        // index 2, leaving 3 atoms in all.
        assertTrue(runner("").fix(expanded));
        assertEquals(3, mol.getAtomCount());
        assertEquals("Ph", mol.getAtom(2).getSymbol());

        StructureCheckerResult contracted = new SgroupCheckerResult(null, new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED, mol, null, groups, null, null, null, null);
        // The same group, now reported as only contracted, is ungrouped. The group is removed and
        // the ring comes back, so the SMILES matches the input.
        assertTrue(runner("").fix(contracted));
        assertEquals(0, mol.getSgroupCount());
        assertEquals("OCc1ccccc1", smiles(mol));
    }


    @Test
    public void metalloceneRingsGetMulticenterGroupsBondedToTheMetal() throws Exception {
        // Two five-membered rings joined through iron: ring atoms 0-4, iron at 5, then ring atoms
        // 6-10. Iron is bonded to atoms 4 and 6.
        Molecule mol = MolImporter.importMol("C1=CC=CC1[Fe]C1C=CC=C1");
        MolAtom iron = mol.getAtom(5);
        List<List<MolAtom>> rings = new ArrayList<List<MolAtom>>();
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        atoms.add(iron);
        // Collects atoms 0-4 and 6-10 as the two rings. The result's atom list holds iron followed
        // by every ring atom.
        for (int start : new int[] {0, 6}) {
            List<MolAtom> ring = new ArrayList<MolAtom>();
            for (int i = start; i < start + 5; i++) {
                ring.add(mol.getAtom(i));
            }
            rings.add(ring);
            atoms.addAll(ring);
        }
        // The two original iron bonds are reported. After the fix, iron still has two bonds, now
        // to the new groups.
        List<MolBond> ironBonds = new ArrayList<MolBond>(Arrays.asList(iron.getBond(0), iron.getBond(1)));
        StructureCheckerResult result = new MetalloceneCheckerResult(null, atoms, ironBonds,
                StructureCheckerErrorType.METALLOCENE, mol, null, rings, Arrays.asList(iron), null, null, null, null);
        assertTrue(runner("metallocene").fix(result));
        assertEquals(2, mol.getSgroupCount());
        assertEquals(2, iron.getBondCount());
        for (int i = 0; i < 2; i++) {
            MulticenterSgroup group = (MulticenterSgroup) mol.getSgroup(i);
            assertEquals(5, group.getAtomCount());
            // getBondTo finds a bond only because the fixer bonded iron to each group's central
            // atom.
            assertEquals(9, iron.getBondTo(group.getCentralAtom()).getType());
        }
        // An extra bond from iron to ring atom 0, reported as an invalid coordination system. The
        // coordsystem fixer removes it, so getBondTo returns null.
        MolBond extra = new MolBond(iron, mol.getAtom(0));
        mol.add(extra);
        StructureCheckerResult coordination = new DefaultStructureCheckerResult(null, new ArrayList<MolAtom>(),
                new ArrayList<MolBond>(Arrays.asList(extra)), StructureCheckerErrorType.INVALID_COORD_SYSTEM, mol,
                null, null, null, null, null);
        assertTrue(runner("coordsystem").fix(coordination));
        assertEquals(null, iron.getBondTo(mol.getAtom(0)));
    }

    @Test
    public void isotopesAtomMapsAndAtomValuesAreCleared() throws Exception {
        // Atom 0 carries an isotope, atom 1 a map number and atom 2 gets an extra label. Each fix
        // clears one of these and none removes an atom.
        Molecule mol = MolImporter.importMol("[13CH3][CH2:1]O");
        mol.getAtom(2).setExtraLabel("x");
        // One runner built from three entries joined by ..; only the isotope entry names a fixer.
        CheckerRunner runner = runner("isotope->converttoelementalform..atommap..atomvalue");
        assertTrue(runner.fix(result(StructureCheckerErrorType.ISOTOPE, mol, mol.getAtom(0))));
        assertTrue(runner.fix(result(StructureCheckerErrorType.ATOM_MAP, mol, mol.getAtom(1))));
        assertTrue(runner.fix(result(StructureCheckerErrorType.ATOM_VALUE, mol, mol.getAtom(2))));
        assertEquals(3, mol.getAtomCount());
        assertEquals("CCO", smiles(mol));
        assertEquals(null, mol.getAtom(2).getExtraLabel());
    }

    @Test
    public void counterionsBecomeIonsMapsAreCompletedAndChiralFlagsCleared() throws Exception {
        // Sodium is bonded to the oxygen. The counterion fix breaks that bond and charges both
        // atoms, leaving a sodium cation and acetate.
        Molecule salt = MolImporter.importMol("CC(=O)O[Na]");
        MolBond bond = salt.getAtom(4).getBond(0);
        StructureCheckerResult covalent = new DefaultStructureCheckerResult(null,
                new ArrayList<MolAtom>(Arrays.asList(salt.getAtom(4))), new ArrayList<MolBond>(Arrays.asList(bond)),
                StructureCheckerErrorType.COVALENT_COUNTERION, salt, null, null, null, null, null);
        assertTrue(runner("").fix(covalent));
        assertEquals("[Na+].CC([O-])=O", smiles(salt));

        Molecule mapped = MolImporter.importMol("[CH3:2]CO");
        // Only atom 0 has a map number, 2. Atoms 1 and 2 get the next numbers, 3 and 4.
        assertTrue(runner("").fix(result(StructureCheckerErrorType.MISSING_ATOM_MAP, mapped, mapped.getAtom(1), mapped.getAtom(2))));
        assertEquals(2, mapped.getAtom(0).getAtomMap());
        assertEquals(3, mapped.getAtom(1).getAtomMap());
        assertEquals(4, mapped.getAtom(2).getAtomMap());

        mapped.setAbsStereo(true);
        // A chiral-flag result needs no atoms; the fix turns off absolute stereo for the whole
        // molecule.
        assertTrue(runner("").fix(result(StructureCheckerErrorType.CHIRAL_FLAG, mapped)));
        assertFalse(mapped.isAbsStereo());
    }

    @Test
    public void wigglyBondsAndCrossedDoubleBondsTurnIntoEachOther() throws Exception {
        Molecule mol = MolImporter.importMol("CC=CC");
        MolBond wavy = mol.getBond(0);
        MolBond doubleBond = mol.getBond(1);
        // Bond 0, the single bond next to double bond 1, is drawn wavy.
        wavy.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
        StructureCheckerResult wiggly = new DefaultStructureCheckerResult(null, new ArrayList<MolAtom>(),
                new ArrayList<MolBond>(Arrays.asList(wavy)), StructureCheckerErrorType.WIGGLY_DOUBLE_BOND, mol,
                null, null, null, null, null);
        // The wiggly-double-bond fix clears the wavy flag and sets all bits of mask 192 on the
        // double bond.
        assertTrue(runner("").fix(wiggly));
        assertEquals(0, wavy.getFlags() & MolBond.STEREO1_MASK);
        assertEquals(192, doubleBond.getFlags() & 192);

        StructureCheckerResult crossed = new DefaultStructureCheckerResult(null, new ArrayList<MolAtom>(),
                new ArrayList<MolBond>(Arrays.asList(doubleBond)), StructureCheckerErrorType.CROSSED_DOUBLE_BOND, mol,
                null, null, null, null, null);
        // The crossed-double-bond fix does the reverse: it clears those bits and puts a wavy flag
        // on a single bond at one end of the double bond, here bond 0 again.
        assertTrue(runner("").fix(crossed));
        assertEquals(0, doubleBond.getFlags() & 192);
        assertEquals(MolBond.WAVY, wavy.getFlags() & MolBond.STEREO1_MASK);
        assertTrue(wavy.getAtom1() == doubleBond.getAtom1() || wavy.getAtom1() == doubleBond.getAtom2());
    }

    @Test
    public void wedgesAreDrawnAgainFromTheStereoCenters() throws Exception {
        // Laid out in 2D so wedges can be drawn; atom 1 is the only stereocenter.
        Molecule mol = MolImporter.importMol("C[C@H](N)C(O)=O");
        mol.clean(2, null);
        // Stores the parity of atom 1 alone, so the check after the wedge fix can show that the
        // parity survived.
        int[] parities = new int[mol.getAtomCount()];
        parities[1] = mol.getParity(1);
        assertTrue(mol.setParity(parities));
        // Bond 3 joins the carboxyl carbon to its hydroxyl oxygen and touches no stereocenter, so
        // an up wedge there is misplaced. wedgeclean removes it and redraws from the parity, as
        // the unchanged SMILES shows.
        MolBond misplaced = mol.getBond(3);
        misplaced.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        assertTrue(runner("wedge->wedgeclean").fix(result(StructureCheckerErrorType.WEDGE_ERROR, mol)));
        assertEquals(0, misplaced.getFlags() & MolBond.STEREO1_MASK);
        assertEquals(parities[1], mol.getParity(1));
        assertEquals("C[C@H](N)C(O)=O", mol.toFormat("smiles"));
    }

    @Test
    public void pseudoAtomsBecomeGroupsAndExplicitHydrogensImplicit() throws Exception {
        // Atom 3, the last carbon, becomes a pseudo atom with alias Ph. The pseudo fix turns it
        // into a group with symbol Ph.
        Molecule mol = MolImporter.importMol("[H]OCC");
        mol.getAtom(3).setAtno(MolAtom.PSEUDO);
        mol.getAtom(3).setAliasstr("Ph");
        assertTrue(runner("").fix(result(StructureCheckerErrorType.PSEUDO, mol, mol.getAtom(3))));
        assertEquals("Ph", mol.getAtom(3).getSymbol());

        // Atom 0 is the explicit hydrogen on the oxygen. Removing it leaves 3 atoms, and the
        // oxygen, now atom 0, counts one implicit hydrogen.
        StructureCheckerResult hydrogens = new ExplicitHydrogenResult(null, new ArrayList<MolAtom>(Arrays.asList(mol.getAtom(0))),
                new ArrayList<MolBond>(), mol, null, 0, null, null, null, null);
        assertTrue(runner("").fix(hydrogens));
        assertEquals(3, mol.getAtomCount());
        assertEquals(1, mol.getAtom(0).getImplicitHcount());
    }

    @Test
    public void ambiguousMetalloceneRingsAreJoinedToTheMetalAndOverlapsCleaned() throws Exception {
        // Iron 2+ and two ring anions with no bonds between them: atoms 1-5 and 6-10 are the
        // rings.
        Molecule mol = MolImporter.importMol("[Fe+2].[CH-]1C=CC=C1.[CH-]1C=CC=C1");
        List<List<MolAtom>> rings = new ArrayList<List<MolAtom>>();
        for (int start : new int[] {1, 6}) {
            rings.add(new ArrayList<MolAtom>(Arrays.asList(mol.getAtom(start), mol.getAtom(start + 1),
                    mol.getAtom(start + 2), mol.getAtom(start + 3), mol.getAtom(start + 4))));
        }
        MolAtom iron = mol.getAtom(0);
        StructureCheckerResult result = new MetalloceneCheckerResult(null, new ArrayList<MolAtom>(), new ArrayList<MolBond>(),
                StructureCheckerErrorType.METALLOCENE_AMBIGUOUS, mol, null, rings, Arrays.asList(iron), null, null, null, null);
        // The ambiguous form is joined up: the charges on iron and the rings are cleared, and each
        // ring gets a group bonded to iron.
        assertTrue(runner("").fix(result));
        assertEquals(0, iron.getCharge());
        assertEquals(2, mol.getSgroupCount());
        assertEquals(2, iron.getBondCount());
        assertEquals(0, mol.getAtom(1).getCharge());

        Molecule ethanol = MolImporter.importMol("CCO");
        ethanol.clean(2, null);
        MolAtom o = ethanol.getAtom(2);
        // Puts the oxygen on top of atom 1. Only the new distance is checked, not the value fix
        // returns; partialclean must move the oxygen more than 0.5 away.
        o.setXYZ(ethanol.getAtom(1).getX(), ethanol.getAtom(1).getY(), 0);
        runner("overlappingatoms->partialclean").fix(result(StructureCheckerErrorType.OVERLAPPING_ATOMS, ethanol, o));
        double dx = o.getX() - ethanol.getAtom(1).getX();
        double dy = o.getY() - ethanol.getAtom(1).getY();
        assertTrue(Math.sqrt(dx * dx + dy * dy) > 0.5);
    }
    @Test
    public void aProblemNoFixerMendsIsLeft() throws Exception {
        Molecule mol = MolImporter.importMol("CC(N)C(=O)O");
        // No fixer mends a racemate, so fix returns false and the SMILES is unchanged.
        assertFalse(runner("").fix(result(StructureCheckerErrorType.RACEMATE, mol, mol.getAtom(1))));
        assertEquals("CC(N)C(=O)O", smiles(mol));
    }
}

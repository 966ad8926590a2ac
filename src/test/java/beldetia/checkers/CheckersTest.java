/*
 * Runs every structure checker through a sketcher checker status bar whose configuration file
 * lists all of them, and tests each against a molecule built to show its problem. The class setup
 * writes that configuration into the temporary home once. check submits a molecule and polls until
 * the status bar gives a new result list, and find picks the first result of an error type. For
 * fixable problems findAndMend has a runner built from the same action name fix the result, then
 * checks again and expects the problem gone.
 */
package beldetia.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.CheckerRunnerImpl;
import beldetia.checkers.runner.configuration.reader.ActionStringBasedConfigurationReader;
import beldetia.formats.MolImporter;
import beldetia.license.EmptyUserHome;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Each checker, run where the license lets it run (the sketcher's checker status bar), finds its
 * problem in a molecule made to have it and none in a clean one; the fixer the configuration or
 * the registry gives for the problem mends it.
 */
public class CheckersTest {

    /**
     * The temporary user home holds the checker configuration written in the setup and is shared
     * by every test in the class.
     */
    @ClassRule
    public static EmptyUserHome tmp = new EmptyUserHome();

    /**
     * Built once in the class setup and reused by every check, so each call's results are told
     * apart from the list the previous call left.
     */
    private static CheckerStatusbarComponent statusBar;

    /** The checkers, by their action names (the configuration of the status bar lists them all). */
    private static final String[] CHECKERS = {"abbrevgroup", "alias", "aromaticity", "atommap",
        "atomvalue", "attacheddata", "bondangle", "bondlength", "chiralflag", "coordsystem",
        "covalentcounterion", "crosseddoublebond", "empty", "explicith", "explicitlp", "isotope",
        "metallocene", "missingatommap", "moleculecharge", "multicenter", "multicomponent", "ocr",
        "overlappingatoms", "overlappingbonds", "pseudoatom", "queryatom", "querybond", "radical", "reactionmap", "ringstrainerror", "solvent", "staratom", "3d", "valence",
        "wedge", "wigglydoublebond"};

    @BeforeClass
    public static void statusBarWithEveryChecker() throws Exception {
        StringBuilder xml = new StringBuilder("<checkerlist>");
        for (String name : CHECKERS) {
            // An action string of one name yields one checker, and only its class name goes into
            // the XML, so no parameters are written for it.
            StructureChecker c = new ActionStringBasedConfigurationReader(name).getCheckerList().get(0);
            xml.append("<checker><classname>").append(c.getClass().getName()).append("</classname></checker>");
        }
        // The settings below give only the file name all.xml; the file itself is placed under
        // home/.beldetia in the temporary root, with its folders created first.
        File config = new File(tmp.getRoot(), "home/.beldetia/all.xml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), xml.append("</checkerlist>").toString().getBytes("UTF-8"));
        UserSettings settings = new UserSettings();
        settings.setCheckerConfigFileName("all.xml");
        statusBar = new CheckerStatusbarComponent(settings);
    }

    private static List<StructureCheckerResult> check(Molecule mol) throws InterruptedException {
        List<StructureCheckerResult> before = statusBar.getResults();
        statusBar.check(mol);
        // The loop compares list identity, waiting 10 ms at a time, up to 3000 times or 30
        // seconds, until getResults gives a different list object than before the call; on timeout
        // the old list comes back.
        for (int i = 0; i < 3000 && statusBar.getResults() == before; i++) {
            Thread.sleep(10);
        }
        return statusBar.getResults();
    }

    private static StructureCheckerResult find(List<StructureCheckerResult> results, StructureCheckerErrorType type) {
        for (StructureCheckerResult r : results) {
            // Returns the first result of the type, or null when none matches, which the callers
            // use to tell found from mended.
            if (r.getErrorType() == type) {
                return r;
            }
        }
        return null;
    }

    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        return m;
    }

    /**
     * The checker of the action finds the problem; the fixer the action names, else the first
     * one of the registry, mends it (where the tree holds a fixer for it).
     */
    private static void findAndMend(String action, Molecule mol, StructureCheckerErrorType type,
                                    boolean fixable) throws Exception {
        StructureCheckerResult r = find(check(mol), type);
        assertNotNull(action + " found no " + type, r);
        if (fixable) {
            // The runner is built from the action string alone; fix must report success before the
            // molecule is checked again.
            assertTrue(action, new CheckerRunnerImpl(new ActionStringBasedConfigurationReader(action)).fix(r));
            assertNull(action + " left " + type, find(check(mol), type));
        }
    }

    @Test
    public void eachCheckerFindsItsProblemAndItsFixerMendsIt() throws Exception {
        // A clean cyclohexenol must give no result from any checker, so later finds come from the
        // problem each molecule is built to have.
        assertEquals(0, check(mol("OC1CC=CCC1")).size());

        Molecule m = mol("OCc1ccccc1");
        SuperatomSgroup phenyl = new SuperatomSgroup(m);
        // In OCc1ccccc1 atoms 0 and 1 are the O and the CH2 and atoms 2 to 7 the ring, so the
        // group holds the whole phenyl ring.
        for (int i = 2; i < 8; i++) {
            phenyl.add(m.getAtom(i));
        }
        phenyl.setSubscript("Ph");
        m.addSgroup(phenyl, true);
        findAndMend("abbrevgroup", m, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED, true);
        // After the mend the same molecule must report the contracted-only type instead.
        assertNotNull(find(check(m), StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED));

        m = mol("CC");
        m.getAtom(1).setAliasstr("Ph");
        findAndMend("alias", m, StructureCheckerErrorType.ALIAS, true);

        m = mol("C1=CC=C1");
        // All four bonds of the cyclobutadiene ring are marked aromatic, which the aromaticity
        // checker must report.
        for (int i = 0; i < 4; i++) {
            m.getBond(i).setType(MolBond.AROMATIC);
        }
        findAndMend("aromaticity", m, StructureCheckerErrorType.AROMATICITY, true);

        findAndMend("atommap", mol("[CH3:1]CO"), StructureCheckerErrorType.ATOM_MAP, true);

        m = mol("CCO");
        m.getAtom(2).setExtraLabel("x");
        findAndMend("atomvalue", m, StructureCheckerErrorType.ATOM_VALUE, true);

        m = mol("CCO");
        DataSgroup data = new DataSgroup(m);
        data.add(m.getAtom(2));
        data.setFieldName("note");
        data.setData("wet");
        m.addSgroup(data, true);
        findAndMend("attacheddata", m, StructureCheckerErrorType.ATTACHED_DATA, true);

        m = mol("CCC");
        // Atom 2 is placed at atom 1 plus the vector from atom 0 to atom 1, nudged by 0.001 in x,
        // so the C-C-C angle is almost straight.
        m.getAtom(2).setXY(2 * m.getAtom(1).getX() - m.getAtom(0).getX() + 1e-3, 2 * m.getAtom(1).getY() - m.getAtom(0).getY());
        findAndMend("bondangle", m, StructureCheckerErrorType.BOND_ANGLE, true);

        m = mol("CCCO");
        // Moving the O by 5 in x stretches its bond far beyond the others.
        m.getAtom(3).setXY(m.getAtom(3).getX() + 5, m.getAtom(3).getY());
        findAndMend("bondlength", m, StructureCheckerErrorType.BOND_LENGTH, true);

        m = mol("CCO");
        // Ethanol has no stereocentre, yet the absolute stereo flag is set.
        m.setAbsStereo(true);
        findAndMend("chiralflag", m, StructureCheckerErrorType.CHIRAL_FLAG, true);

        m = mol("C1=CC=CC1");
        MolAtom fe = new MolAtom(26);
        m.add(fe);
        MulticenterSgroup ring = new MulticenterSgroup(m);
        // The multicentre group spans the five ring carbons; its central atom gets a coordinate
        // bond to Fe while ring atom 0 also gets a plain single bond to Fe, so the link is drawn
        // two ways at once.
        for (int i = 0; i < 5; i++) {
            ring.add(m.getAtom(i));
        }
        m.addSgroup(ring, true);
        m.add(new MolBond(ring.addCentralAtom(), fe, MolBond.COORDINATE));
        m.add(new MolBond(m.getAtom(0), fe, 1));
        findAndMend("coordsystem", m, StructureCheckerErrorType.INVALID_COORD_SYSTEM, true);

        findAndMend("covalentcounterion", mol("CC(=O)O[Na]"), StructureCheckerErrorType.COVALENT_COUNTERION, true);

        m = mol("CC=CC");
        // CIS and TRANS are both set, as value and as mask, which marks the double bond as
        // crossed.
        m.getBond(1).setFlags(StereoConstants.CIS | StereoConstants.TRANS, StereoConstants.CIS | StereoConstants.TRANS);
        findAndMend("crosseddoublebond", m, StructureCheckerErrorType.CROSSED_DOUBLE_BOND, true);

        // Problems passed with false are only looked for: empty, multi-component, OCR, query atom,
        // reaction map and ring strain are found, but no fix is tried.
        findAndMend("empty", new Molecule(), StructureCheckerErrorType.EMPTY_STRUCTURE, false);
        findAndMend("explicith", mol("[H]C([H])([H])O"), StructureCheckerErrorType.EXPLICIT_H, true);

        m = mol("CO");
        MolAtom lp = new MolAtom(MolAtom.LONE_PAIR);
        m.add(lp);
        m.add(new MolBond(m.getAtom(1), lp, 1));
        findAndMend("explicitlp", m, StructureCheckerErrorType.EXPLICIT_LONE_PAIR, true);

        findAndMend("isotope", mol("[13CH3]O"), StructureCheckerErrorType.ISOTOPE, true);

        m = mol("[CH-]1C=CC=C1.[CH-]1C=CC=C1.[Fe+2]");
        for (int i = 0; i < 10; i++) {
            // Atoms 0 to 4 and 5 to 9 are the two rings' carbons and atom 10 is Fe, so the loop
            // bonds all ten ring carbons to the metal.
            m.add(new MolBond(m.getAtom(i), m.getAtom(10), 1));
        }
        findAndMend("metallocene", m, StructureCheckerErrorType.METALLOCENE, true);

        // Only the methyl carbon carries a map number, which leaves the other atoms without one.
        findAndMend("missingatommap", mol("[CH3:1]CO"), StructureCheckerErrorType.MISSING_ATOM_MAP, true);
        findAndMend("moleculecharge", mol("CC(=O)[O-]"), StructureCheckerErrorType.MOLECULE_CHARGE, true);

        m = mol("c1ccccc1");
        MulticenterSgroup pv = new MulticenterSgroup(m);
        // The group spans only three of benzene's six atoms, and Cl is bonded to its central atom.
        for (int i = 0; i < 3; i++) {
            pv.add(m.getAtom(i));
        }
        m.addSgroup(pv, true);
        MolAtom cl = new MolAtom(17);
        m.add(cl);
        m.add(new MolBond(pv.addCentralAtom(), cl, 1));
        findAndMend("multicenter", m, StructureCheckerErrorType.MULTI_CENTER, true);

        findAndMend("multicomponent", mol("CCO.CC"), StructureCheckerErrorType.MULTI_COMPONENT, false);

        m = mol("CC");
        m.getAtom(1).setAtno(MolAtom.PSEUDO);
        m.getAtom(1).setAliasstr("Xx");
        findAndMend("ocr", m, StructureCheckerErrorType.OCR, false);

        m = mol("CCCO");
        m.getAtom(3).setXY(m.getAtom(0).getX(), m.getAtom(0).getY());
        findAndMend("overlappingatoms", m, StructureCheckerErrorType.OVERLAPPING_ATOMS, true);

        m = mol("CCCC");
        // The atoms sit on the corners of a square of side 1.5, so bond 0-1 from (0,0) to
        // (1.5,1.5) and bond 2-3 from (1.5,0) to (0,1.5) cross at (0.75,0.75).
        m.getAtom(0).setXY(0, 0);
        m.getAtom(1).setXY(1.5, 1.5);
        m.getAtom(2).setXY(1.5, 0);
        m.getAtom(3).setXY(0, 1.5);
        findAndMend("overlappingbonds", m, StructureCheckerErrorType.OVERLAPPING_BONDS, true);

        m = mol("CC");
        m.getAtom(1).setAtno(MolAtom.PSEUDO);
        m.getAtom(1).setAliasstr("Ph");
        findAndMend("pseudoatom", m, StructureCheckerErrorType.PSEUDO, true);

        m = mol("CCO");
        m.getAtom(2).setAtno(MolAtom.ANY);
        findAndMend("queryatom", m, StructureCheckerErrorType.QUERY_ATOM, false);

        m = mol("CCO");
        m.getBond(1).setType(MolBond.ANY);
        findAndMend("querybond", m, StructureCheckerErrorType.QUERY_BOND, true);

        m = mol("CCO");
        m.getAtom(0).setRadical(MolAtom.RAD1);
        findAndMend("radical", m, StructureCheckerErrorType.RADICAL, true);

        // Imported without cleaning; atoms 1 and 2 are mapped on both sides, but Cl carries map 3
        // with no reactant atom to match.
        findAndMend("reactionmap", MolImporter.importMol("[CH3:1][OH:2]>>[CH3:1][Cl:3]"), StructureCheckerErrorType.REACTION_MAP, false);
        // Cyclohexyne puts a triple bond into a six-membered ring.
        findAndMend("ringstrainerror", mol("C1CCC#CC1"), StructureCheckerErrorType.RING_STRAIN, false);
        findAndMend("solvent", mol("CC(=O)Nc1ccccc1.O"), StructureCheckerErrorType.SOLVENT, true);

        m = mol("CC");
        m.getAtom(1).setAtno(MolAtom.STAR);
        findAndMend("staratom", m, StructureCheckerErrorType.STAR, true);

        m = mol("CCO");
        // A z of 1.2 on the O lifts the otherwise flat molecule out of the plane.
        m.getAtom(2).setXYZ(m.getAtom(2).getX(), m.getAtom(2).getY(), 1.2);
        findAndMend("3d", m, StructureCheckerErrorType.THREE_DIMENSION, true);

        // The N has four carbon neighbours and no charge.
        findAndMend("valence", mol("CN(C)(C)C"), StructureCheckerErrorType.VALENCE, true);

        m = mol("CCO");
        // The wedge goes on a bond with no stereocentre at either end.
        m.getBond(0).setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        findAndMend("wedge", m, StructureCheckerErrorType.WEDGE_ERROR, true);

        m = mol("CC=CC");
        // The wavy flag goes on single bond 0, next to the double bond.
        m.getBond(0).setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
        findAndMend("wigglydoublebond", m, StructureCheckerErrorType.WIGGLY_DOUBLE_BOND, true);
    }
}

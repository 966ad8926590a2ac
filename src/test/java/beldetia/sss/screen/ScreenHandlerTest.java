/*
 * Checks screening, in which a handler's accept compares a query descriptor built with screen
 * options against a target descriptor. Two helper overloads import both SMILES and run one
 * handler, the simple fingerprint handler by default. Only the third screen option changes between
 * calls; the other options stay fixed. A true result lets the target through and false stops it.
 */
package beldetia.sss.screen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.screen.composite.CompositeScreenHandler;
import beldetia.sss.screen.composite.parts.simplefp.SimpleFpHandler;
import beldetia.sss.screen.handler.ScreenHandlerBytes;
import beldetia.sss.screen.options.MatchingStrictnessOption;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.options.AtomPropertyMatchingOption;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * Screening lets a target through when it may hold the query and stops it when a feature of the
 * query is missing from it; an ignored property puts no demand on the target.
 */
public class ScreenHandlerTest {

    private static ScreenOptions options(AtomPropertyMatchingOption charge) {
        // Only the third argument varies across the tests; both strictness options and the last
        // two property options stay fixed.
        return new ScreenOptions(MatchingStrictnessOption.NATURAL, MatchingStrictnessOption.NATURAL,
                charge, AtomPropertyMatchingOption.DEFAULT, AtomPropertyMatchingOption.DEFAULT);
    }

    private static boolean accepts(String query, String target, ScreenOptions opts) throws Exception {
        return accepts(new SimpleFpHandler().getBytesHandler(), query, target, opts);
    }

    private static boolean accepts(ScreenHandlerBytes h, String query, String target,
            ScreenOptions opts) throws Exception {
        Molecule q = MolImporter.importMol(query);
        Molecule t = MolImporter.importMol(target);
        // Only the query descriptor is built with the options, and accept receives them again for
        // the comparison.
        return h.accept(h.generateQueryDescriptor(q, opts), h.generateTargetDescriptor(t), opts);
    }

    @Test
    public void screensBySubstructureFeatures() throws Exception {
        ScreenOptions opts = options(AtomPropertyMatchingOption.DEFAULT);
        assertTrue(accepts("c1ccccc1O", "Oc1ccc(N)cc1", opts));
        // The chlorine and the saturated ring of the query are missing from the aminophenol, so it
        // is stopped.
        assertFalse(accepts("C1CCCCC1Cl", "Oc1ccc(N)cc1", opts));
        // The charged query is stopped against the neutral amine by default but passes once the
        // property is ignored.
        assertFalse(accepts("CC[NH3+]", "CCN", opts));
        assertTrue(accepts("CC[NH3+]", "CCN", options(AtomPropertyMatchingOption.IGNORE)));
    }

    @Test
    public void compositeScreenCountsRingAtoms() throws Exception {
        ScreenOptions opts = options(AtomPropertyMatchingOption.DEFAULT);
        ScreenHandlerBytes h = new CompositeScreenHandler().getBytesHandler();
        // Methylcyclohexane holds the six-membered ring; heptane has seven carbons but no ring
        // atoms, so the composite screen stops it.
        assertTrue(accepts(h, "C1CCCCC1", "CC1CCCCC1", opts));
        assertFalse(accepts(h, "C1CCCCC1", "CCCCCCC", opts));
    }
}

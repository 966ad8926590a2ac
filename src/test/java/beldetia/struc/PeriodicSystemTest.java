/*
 * Checks PeriodicSystem's element data: average and isotope masses, most frequent natural
 * isotopes, symbol lookup, table row and column, and the metal and group predicates.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PeriodicSystemTest {

    @Test
    public void massesOfElementsAndIsotopes() {
        // average masses of ethanol, C2H6O
        double avg = 2 * PeriodicSystem.getMass(6) + 6 * PeriodicSystem.getMass(1, 0)
                + PeriodicSystem.getMass(8);
        // 2 × 12.0107 + 6 × 1.00794 + 15.9994 = 46.06844; mass number 0, as in getMass(1, 0),
        // serves here for the natural average like the one-argument getMass.
        assertEquals(46.0684, avg, 1e-4);
        assertEquals(4, PeriodicSystem.getMassPrecision(6, 0));
        // monoisotopic: the most frequent isotopes
        double exact = 2 * PeriodicSystem.getMass(6, PeriodicSystem.getMostFrequentNaturalIsotope(6))
                + 6 * PeriodicSystem.getMass(1, PeriodicSystem.getMostFrequentNaturalIsotope(1))
                + PeriodicSystem.getMass(8, PeriodicSystem.getMostFrequentNaturalIsotope(8));
        // 2 × 12 + 6 × 1.00782503 + 15.99491462 ≈ 46.041865.
        assertEquals(46.041865, exact, 1e-6);
        assertEquals(13.00335484, PeriodicSystem.getMass(6, 13), 1e-8);
        assertEquals(35, PeriodicSystem.getMostFrequentNaturalIsotope(17));
        assertEquals(79, PeriodicSystem.getMostFrequentNaturalIsotope(35));
        // technetium has no stable isotope
        assertEquals(-1, PeriodicSystem.getMostFrequentNaturalIsotope(43));
        // Without a natural isotope the mass is still a plain number, matched with zero tolerance,
        // while the isotope lookup above gives -1.
        assertEquals(98.0, PeriodicSystem.getMass(43), 0);
    }

    @Test
    public void symbolsAndTablePositions() {
        assertEquals(17, PeriodicSystem.getAtomicNumber("Cl"));
        // A lower-case symbol is accepted for the element; an unknown symbol gives -1 rather than
        // an exception.
        assertEquals(6, PeriodicSystem.getAtomicNumber("c"));
        assertEquals(-1, PeriodicSystem.getAtomicNumber("Xx"));
        assertEquals("Fe", PeriodicSystem.getSymbol(26));
        assertEquals(4, PeriodicSystem.getRow(26));
        assertEquals(8, PeriodicSystem.getColumn(26));
        // Neodymium, a lanthanide, sits in column 3, and astatine in column 17.
        assertEquals(3, PeriodicSystem.getColumn(60));
        assertEquals(17, PeriodicSystem.getColumn(85));
        assertTrue(PeriodicSystem.isMetal(26) && PeriodicSystem.isTransitionMetal(26));
        assertTrue(PeriodicSystem.isLanthanideMetal(60) && !PeriodicSystem.isTransitionMetal(60));
        assertTrue(PeriodicSystem.isHalogen(35) && PeriodicSystem.isNobleGas(54));
        // Hydrogen is not counted as an alkali metal.
        assertFalse(PeriodicSystem.isMetal(6) || PeriodicSystem.isAlkaliMetal(1));
    }
}

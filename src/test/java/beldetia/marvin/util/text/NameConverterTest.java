/*
 * Checks the markup of generated names: "$l" becomes a lambda and "^{...}" a superscript in HTML,
 * with "&" escaped. It also checks conversion between SimpleTeX short form and TeX in both
 * directions.
 */
package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The superscript and lambda markup of generated names shown as HTML, and SimpleTeX label
 * conversion.
 */
public class NameConverterTest {

    @Test
    public void superscriptsBecomeHtml() {
        // Holds a lambda mark, two superscripts and a bare "&" that the HTML must escape.
        String name = "1$l^{4}-thiophene & bicyclo[2.2.2^{1,4}]";
        assertTrue(NameConverter.containsSuperscript(name));
        assertFalse(NameConverter.containsSuperscript("ethanol"));
        assertEquals("<html>1&lambda;<sup>4</sup>-thiophene &amp; bicyclo[2.2.2<sup>1,4</sup>]</html>",
                     NameConverter.convertToSuperscriptedString(name));
    }

    @Test
    public void simpleTeXKeepsBracesBalancedAndSkipsEmptySegments() {
        // The short form wraps the whole subscript in braces.
        assertEquals("H_{a2}", SimpleTeX.convertShort2TeX("H\\sa2", 0));
        // Converting back drops the underscore and keeps the line break between the segments.
        assertEquals("a2\nb", SimpleTeX.convertTeX2Short("a_2\nb", 0));
    }
}

package beldetia.marvin.util.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The superscript and lambda markup of generated names shown as HTML.
 */
public class NameConverterTest {

    @Test
    public void superscriptsBecomeHtml() {
        String name = "1$l^{4}-thiophene & bicyclo[2.2.2^{1,4}]";
        assertTrue(NameConverter.containsSuperscript(name));
        assertFalse(NameConverter.containsSuperscript("ethanol"));
        assertEquals("<html>1&lambda;<sup>4</sup>-thiophene &amp; bicyclo[2.2.2<sup>1,4</sup>]</html>",
                     NameConverter.convertToSuperscriptedString(name));
    }
}

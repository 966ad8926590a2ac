/*
 * Reads checker configurations in two forms and checks the checkers and fixers they yield. An
 * action string lists checkers separated by two dots, each with colon-separated parameters and an
 * optional fixer after an arrow. An XML document lists checker class names with property elements,
 * and a single invalid entry empties the whole list.
 */
package beldetia.checkers.runner.configuration.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.checkers.AbbreviatedGroupChecker;
import beldetia.checkers.AromaticityErrorChecker;
import beldetia.checkers.MoleculeChargeChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.ConvertAliasToGroupFixer;
import beldetia.fixers.NeutralizeChargeFixer;
import beldetia.fixers.StructureFixer;
import beldetia.fixers.UngroupFixer;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Checker configurations as action strings and as XML documents.
 */
public class ConfigurationReaderTest {

    @Test
    public void actionStringNamesCheckersTheirParametersAndDefaultFixers() {
        ConfigurationReader reader = new ActionStringBasedConfigurationReader(
                "abbrevgroup:expanded=true:contracted=false->ungroup..Aromaticity:type=loose..nosuch"
                + "..moleculecharge->neutralize");
        List<StructureChecker> checkers = reader.getCheckerList();
        assertEquals(3, checkers.size());
        AbbreviatedGroupChecker groups = (AbbreviatedGroupChecker) checkers.get(0);
        assertTrue(groups.isSearchExpanded());
        assertFalse(groups.isSearchContracted());
        // type=loose reads back as 3 here, and basic as 1 in the XML test.
        assertEquals(3, ((AromaticityErrorChecker) checkers.get(1)).getType());
        assertTrue(checkers.get(2) instanceof MoleculeChargeChecker);
        assertEquals("moleculecharge", checkers.get(2).getName());

        Map<StructureCheckerErrorType, StructureFixer> fixers = reader.getErrorTypeDefaultFixerMap();
        assertTrue(fixers.get(StructureCheckerErrorType.ABBREVIATED_GROUP) instanceof UngroupFixer);
        assertTrue(fixers.get(StructureCheckerErrorType.MOLECULE_CHARGE) instanceof NeutralizeChargeFixer);
        // alias is not in the string, yet its error type still has a fixer, so the map holds
        // defaults beyond the listed actions.
        assertTrue(fixers.get(StructureCheckerErrorType.ALIAS) instanceof ConvertAliasToGroupFixer);
    }

    @Test
    public void xmlNamesCheckerClassesWithTheirProperties() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><checkerlist>"
                + "<checker><classname>beldetia.checkers.AromaticityErrorChecker</classname>"
                + "<property name=\"type\" value=\"basic\"/></checker>"
                + "<checker><classname> beldetia.checkers.SolventChecker </classname></checker></checkerlist>";
        List<StructureChecker> checkers = new XMLBasedConfigurationReader(
                new ByteArrayInputStream(xml.getBytes("UTF-8"))).getCheckerList();
        assertEquals(2, checkers.size());
        assertEquals(1, ((AromaticityErrorChecker) checkers.get(0)).getType());
        assertEquals("solvent", checkers.get(1).getName());
        // The sketcher checker module's bundled default configuration lists nine checkers.
        assertEquals(9, new XMLBasedConfigurationReader(getClass().getResourceAsStream(
                "/beldetia/marvin/sketch/swing/modules/checker/resources/default.xml")).getCheckerList().size());

        // a checker without its class name breaks the schema: no checker is kept
        String invalid = "<checkerlist><checker><classname>beldetia.checkers.SolventChecker</classname></checker>"
                + "<checker/></checkerlist>";
        assertTrue(new XMLBasedConfigurationReader(
                new ByteArrayInputStream(invalid.getBytes("UTF-8"))).getCheckerList().isEmpty());
    }
}

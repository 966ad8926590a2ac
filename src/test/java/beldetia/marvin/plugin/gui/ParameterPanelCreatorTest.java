/*
 * Builds parameter panels from the plugins' XML descriptors on the test classpath, reads their
 * values into Properties and passes those to the plugins. It checks that saved values override the
 * defaults and that the defaults can be restored. It also checks that every listed descriptor
 * gives parameters its plugin's setParameters accepts, and that an item without a Key attribute is
 * refused with a PluginException.
 */
package beldetia.marvin.plugin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.ElementalAnalyserPlugin;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Parameter panels built from the plugins' XML descriptors, and their values handed to the plugin.
 */
public class ParameterPanelCreatorTest {

    /**
     * The resource stream is wrapped in a PositionedInputStream, and a null saved value leaves the
     * descriptor's defaults in place.
     */
    private static ParameterPanelHandler panel(String resource, Properties saved) throws PluginException {
        return new ParameterPanelCreator().createPanel("x", null,
            new PositionedInputStream(ParameterPanelCreatorTest.class.getResourceAsStream(resource)), saved);
    }

    @Test
    public void elementalAnalysisPanelRunsThePlugin() throws Exception {
        Properties saved = new Properties();
        saved.setProperty("type", "mass,formula");
        saved.setProperty("precision", "3");
        ParameterPanelHandler h = panel("/xjars/ElementalAnalyserPluginParameters.xml", saved);
        Properties p = new Properties();
        h.getParameters(p);
        // The multiple-choice value is written with a comma before and after every entry, so the
        // saved "mass,formula" becomes ",mass,formula,".
        assertEquals(",mass,formula,", p.getProperty("type"));
        assertEquals("3", p.getProperty("precision"));
        ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
        plugin.setParameters(p);
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        // The result is tab-separated: the mass at precision 3, then the formula, so ethanol gives
        // 46.068 and C2H6O.
        assertEquals("46.068\tC2H6O", new CalculatorPluginOutput(plugin).getResult(null));
        // the descriptor's defaults come back
        h.restoreDefaultParameters();
        // Reading into the same Properties overwrites the keys written before.
        h.getParameters(p);
        assertEquals(",mass,exactmass,formula,composition,", p.getProperty("type"));
        assertEquals("2", p.getProperty("precision"));
    }

    @Test
    public void everyShippedDescriptorGivesParametersItsPluginTakes() throws Exception {
        String[] plugins = {"ElementalAnalyserPlugin", "StructuralFrameworksPlugin", "TopologyAnalyserPlugin",
                            "StereoisomerPlugin", "MarkushEnumerationPlugin", "ResonancePlugin", "ConformerPlugin",
                            "IUPACNamingPlugin", "RefractivityPlugin", "pKaPlugin", "MajorMicrospeciesPlugin",
                            "ChargePlugin", "logPPlugin", "logDPlugin", "TPSAPlugin", "HBDAPlugin",
                            "TautomerizationPlugin", "HuckelAnalysisPlugin", "GeometryPlugin"};
        for (String name : plugins) {
            ParameterPanelHandler h = panel("/xjars/" + name + "Parameters.xml", null);
            Properties p = new Properties();
            h.getParameters(p);
            assertTrue(name, !p.isEmpty());
            // Each plugin is created from its fully qualified class name, and the test fails only
            // if creating it or setParameters throws.
            beldetia.marvin.plugin.CalculatorPlugin.create("beldetia.marvin.calculations." + name, null).setParameters(p);
        }
    }

    @Test
    public void itemWithoutKeyIsRefused() {
        // The Number item has a Label and a Value but no Key.
        String xml = "<ParameterPanel><Group Title=\"g\"><Number Label=\"n\" Value=\"1\"/></Group></ParameterPanel>";
        try {
            new ParameterPanelCreator().createPanel("x", null,
                new PositionedInputStream(new ByteArrayInputStream(xml.getBytes())), null);
            fail("a number item without key was taken");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Key attribute is mandatory for element: Number"));
        }
    }
}

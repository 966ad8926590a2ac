/*
 * Shows isoelectric point results in a result view that holds a molecule, a text table and a chart
 * of charge against pH. store adds each result molecule and, in a parallel list, its charge
 * distribution. pop and clear trim or empty that list when the inherited versions run.
 * getResultComponent turns the stored lists into columns, one charge column per stored molecule,
 * all sharing the pH labels of the current plugin. It falls back to the inherited view when the
 * distribution is off.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Component for displaying the calculated isoelectric point value.
 */
public class IsoelectricPointPluginDisplay extends CalculatorPluginDisplay {

    // MEMBER

    private ArrayList chargeList = null;

    /**
     * Constructor.
     */
    public IsoelectricPointPluginDisplay() {
        super();
    }

    public MProgressMonitor getProgressMonitor(Component comp) {
        return new MDialogProgressMonitor(comp, "Isoelectric point");
    }

    public void pop() {
        super.pop();
        if (chargeList != null && chargeList.size() > 0) {
            // Drops the most recently stored distribution.
            chargeList.remove(chargeList.size() - 1);
        }
    }

    public void clear() {
        super.clear();
        if (chargeList != null) {
            chargeList.clear();
        }
    }

    public void store() throws PluginException {
        IsoelectricPointPlugin plugin = (IsoelectricPointPlugin) getPlugin();
        Molecule resultMol = plugin.getResultMolecule();
        if (resultMol != null) {
            if (resultMolList == null) {
                resultMolList = new ArrayList();
            }
            resultMolList.add(resultMol);
            // A distribution is added only when a result molecule was added, so both lists grow
            // together.
            if(chargeList == null) {
                chargeList = new ArrayList();
            }
            chargeList.add(plugin.getChargeDistribution());
        }
    }

    public Component getResultComponent() throws PluginException {
        IsoelectricPointPlugin plugin = (IsoelectricPointPlugin) getPlugin();
        if (!plugin.isChargeCalc()) {return super.getResultComponent();}
        // else

        if (resultMolList == null || resultMolList.isEmpty()) {return null;}
        // else
        ResultView rv =
            createResultView(
                "Isoelectric Point",
                parent instanceof MolPanel ? (MolPanel) parent : null);

        int molCount = resultMolList.size();
        String propInfo = "| pH";
        // Header columns: one molecule gives "| pH| chg", while three give "| pH|chg1|chg2|chg3".
        if (molCount == 1) {
            propInfo += "| chg";
        } else {
            for (int i = 1; i <= molCount; i++) {
                propInfo += "|chg" + i;
            }
        }

        // Each row is one stored molecule's charge array, while the labels come only from the
        // current plugin's pH points.
        double[][] values = new double[chargeList.size()][];
        chargeList.toArray(values);

        String[] labels = getLabels(plugin.getpHs());

        Molecule mol = (Molecule) resultMolList.get(0);
        String compound = getPropertyText(mol);
        rv.setTopMolViewer(mol, compound);

        // readable table
        rv.setBottomTextArea(getTableText(propInfo, labels, values));

        rv.setMenu();

        // Chart

        MarvinModule chart = (MarvinModule) MarvinModule.load("MChart", null);
        // If no chart module can be loaded, the view is still built with the molecule and the
        // table alone.
        if (chart != null) {

            chart.modfunc(new Object[]{"setTitle", "Charge"});
            chart.modfunc(new Object[]{"setSampleLabels", labels});
            chart.modfunc(new Object[]{"setSampleValues", values});
            chart.modfunc(new Object[]{"setRange", new double[]{
                Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});

            // Legend images and texts are set only for several molecules, and the first legend
            // text reuses the text already shown for the top molecule.
            if (molCount > 1) {
                Molecule[] molecules = new Molecule[molCount];
                resultMolList.toArray(molecules);

                chart.modfunc(new Object[]{"setLegendImages", molecules});

                String[] text = new String[molCount];
                text[0] = compound;
                for (int i = 1; i < molCount; i++) {
                    text[i] = getPropertyText(molecules[i]);
                }
                chart.modfunc(new Object[]{"setLegendTexts", text});

                chart.modfunc(new Object[]{
                    "setSampleHighlightOn", new Boolean(false)});
            }

            rv.setChart(chart);

        } else {
            System.err.println("Could not load chart.jar.");
        }

        rv.build();
        return rv;
    }
}

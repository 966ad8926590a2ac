/*
 * Builds the on-screen result for the pKa plugin and forces the large model whenever a plugin is
 * attached. In microspecies mode it assembles a ResultView for a single molecule, with a chart of
 * species distributions over pH and a text table. Other modes fall back to the inherited default
 * component. Species whose distribution is negligible are left out of the chart, the table and the
 * legend. The legend shows molecule images, or, for an overflow calculation, text labels.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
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
 * Result display for the pKa plugin.
 */
public class pKaPluginDisplay extends CalculatorPluginDisplay {

	public pKaPluginDisplay()
	{
	} //pKaPluginDisplay

	public synchronized void setPlugin(CalculatorPlugin pl)
	{
		// The superclass call must come first so that getPlugin returns the new plugin before the
		// cast; the model is then reset to MODEL_LARGE on every call.
		super.setPlugin(pl);
		((pKaPlugin)getPlugin()).setModel(pKaPlugin.MODEL_LARGE);
	} //setPlugin(CalculatorPlugin)

	public MProgressMonitor getProgressMonitor(Component par)
	{
		return new MDialogProgressMonitor(par, "Macro pKa");
	} //getProgressMonitor

	public boolean isMultipleDisplay()
	{
		// Microspecies results are shown as one combined view, and getResultComponent refuses more
		// than one molecule in that mode.
		return !((pKaPlugin)getPlugin()).isMsCalc();
	} //isMultipleDisplay

    /**
	 * If pKa calculation model is microspecies, returns a ResultView component containing the
	 * molecule, the microspecies distribution chart and its table.
	 * Otherwise returns the default result component.
	 * @return Component containing the calculated data
	 */
	public Component getResultComponent() throws PluginException
	{
		pKaPlugin pl = (pKaPlugin)getPlugin();
		if (!pl.isMsCalc())
		{
			return super.getResultComponent();
		}

		// No result molecule yields null rather than an empty view.
		if (resultMolList == null || resultMolList.isEmpty())
		{
			return null;
		}
		if (resultMolList.size() > 1)
		{
			throw new PluginException("pKa cannot display microspecies data for more molecules.");
		}

		ResultView rv = createResultView("pKa",
				parent instanceof MolPanel ? ((MolPanel)parent)
					: null);

		rv.setTopMolViewer((Molecule)resultMolList.get(0));

		String[] menuitems = { "pKa Values", "Open Viewer" };
		rv.setMenu(menuitems);

		// If the chart module cannot be loaded, the view is still built with only the molecule and
		// menu, and no chart or table.
		MarvinModule chartMM = (MarvinModule)MarvinModule.load("MChart",null);
		if (chartMM != null)
		{
			String[] labels = getLabels(pl.getpHs());
			double[][] distribution = pl.getMsDistributions();
			boolean overflow = pl.isOverflowCalculation();
			ArrayList useful = new ArrayList(distribution.length);
			ArrayList legend = new ArrayList(distribution.length);
			String table = "| pH";
			for (int i = 0; i < distribution.length; ++i)
			{
				// Kept rows of useful and legend stay index-aligned. In the non-overflow case the
				// label uses useful.size()-1, so numbering skips dropped species: with
				// distributions 0, 1 and 2 where 1 is negligible, the labels are "%-1" and "%-2",
				// while the images still come from species 0 and 2.
				if (!pl.isNegligible(distribution[i]))
				{
					useful.add(distribution[i]);
					if (overflow)
					{
						String label = getLegendLabel(i);
						legend.add(label);
						table += "|"+label;
					}
					else
					{
						legend.add(getLegendMolecule(i));
						table += "| "+getLegendLabel(useful.size()-1);
					}
				}
			}
			// values rows follow the legend order, so each chart series matches its legend entry.
			double[][] values = new double[useful.size()][];
			useful.toArray(values);
			chartMM.modfunc(new Object[] { "setTitle", getChartTitle()});
			chartMM.modfunc(new Object[] { "setSampleLabels", labels });
			chartMM.modfunc(new Object[] { "setSampleValues", values });
			// The y axis is fixed to 0–100 because the distributions are shown as percentages.
			chartMM.modfunc(new Object[] { "setRange", new double[] { 0, 100 } });
			if (overflow)
			{	
				String[] leg = new String[legend.size()];
				legend.toArray(leg);
				chartMM.modfunc(new Object[] { "setLegendLabels", leg });
			}
			else
			{
				Molecule[] mol = new Molecule[legend.size()];
				legend.toArray(mol);
				chartMM.modfunc(new Object[] { "setLegendImages", mol });
			}

			chartMM.modfunc(new Object[] { "setSampleHighlightOn", new Boolean(false) });
			chartMM.modfunc(new Object[] { "setRangeDecimalCount", new Integer(0) });

			rv.setChart(chartMM);
			rv.setBottomTextArea(getTableText(table,labels,values));
		}
		else
		{
			System.err.println("Could not load chart.jar.");
		}

		rv.build();
		return rv;
	} //getResultComponent

	private Molecule getLegendMolecule(int idx)
	{
		pKaPlugin pl = (pKaPlugin)getPlugin();
		if (pl.isOverflowCalculation())
		{
			return null;
		}

		// Groups are ungrouped and extra labels are cleared on the species molecule before it
		// becomes a legend image.
		Molecule ms = pl.getMsMolecule(idx);
		ms.ungroupSgroups();
		ms.clearExtraLabels();

		// Dearomatizing only when the input was not aromatized keeps the legend drawing in the
		// same form as the input.
		if (!pl.isInputMoleculeAromatized())
		{
			ms.dearomatize();
		}
		return ms;
	} //getLegendMolecule

	public String getLegendLabel(int idx)
	{
		pKaPlugin pl = (pKaPlugin)getPlugin();
		String label = "%";
		// With a single species the label is just "%". Otherwise species index 2 gives "%-3", and
		// in overflow mode a macrospecies charge of -1 gives "%(-1)".
		if (pl.getMsCount() > 1)
		{
			label += (pl.isOverflowCalculation() ? "("+pl.getMacroSpeciesCharge(idx)+")"
					: "-"+(idx+1));
		}
		return label;
	} //getLegendLabel

	private String getChartTitle()
	{
		// An overflow calculation reports macrospecies, so the chart title changes to match.
		return (((pKaPlugin)getPlugin()).isOverflowCalculation()) ? "Macrospecies distribution (%)"
				: "Microspecies distribution (%)";
	} //getChartTitle
} //pKaPluginDisplay

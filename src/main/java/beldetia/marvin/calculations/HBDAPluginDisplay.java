/*
 * Shows H-bond donor/acceptor results in a GUI, with a pH chart when the microspecies calculation
 * is on. Attaching the plugin puts it in GUI mode, so its later `setParameters` call picks the GUI
 * result types. Without microspecies, the superclass builds the usual atom-label views. With
 * microspecies, one result molecule is shown above a chart and a text table. Both take their
 * values from the plugin's pH list and its per-pH donor and acceptor site counts.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;

/**
 * Displays the H-bond donor/acceptor sites belonging to the atoms of a molecule
 * and their pH dependence.
 *
 */
public class HBDAPluginDisplay extends CalculatorPluginDisplay {

   /**
    * GUI mode only sets a flag that `HBDAPlugin.setParameters` reads, so it must be set before the
    * parameters are applied. The result types then become the GUI set, where "acc" and "don"
    * together turn into one "accdon" atom label.
    */
   public synchronized void setPlugin(CalculatorPlugin plugin) {
      super.setPlugin(plugin);
      ((HBDAPlugin) plugin).setGUIMode(true);
   }

   /**
    * Microspecies results describe a single molecule over a pH range, so multiple display is
    * turned off whenever they are calculated.
    */
   public boolean isMultipleDisplay() {
      return !((HBDAPlugin) getPlugin()).isMsCalc();
   }

   /**
    * Returns {@link beldetia.marvin.plugin.gui.ResultView ResultView}
    * containing H bond donor/acceptor list and the atom property viewer.
    * @return an {@link beldetia.marvin.plugin.gui.ResultView ResultView}
    * component containing the atom property viewer.
    * @exception PluginException if the result molecule cannot be created.
    */
   public Component getResultComponent() throws PluginException {

      HBDAPlugin plugin = (HBDAPlugin) getPlugin();

      // Without microspecies the results are only atom labels and molecule properties, which the
      // superclass can show.
      if (!plugin.isMsCalc()) {
         return super.getResultComponent();
      }

      if (resultMolList != null && !resultMolList.isEmpty()) {
         if (resultMolList.size() > 1) {
            // The chart and table hold one pH series, so a list with more than one result molecule
            // is rejected.
            throw new PluginException("HBDA cannot display microspecies data for more molecules.");
         }

         ResultView resultView = createResultView("H Bond Donor/Acceptor", (parent instanceof MolPanel) ? (MolPanel) parent : null);

         // structure display
         Molecule mol = (Molecule) resultMolList.get(0);
         resultView.setTopMolViewer(mol, appendpHText(getPropertyText(mol)));
         resultView.setMenu();

         // get chart objects
         MarvinModule chart = (MarvinModule) MarvinModule.load("MChart", null);

         // If the chart module cannot be loaded, the view is still built with the structure, but
         // with no chart and no table.
         if (chart != null) {
            // get types of data that are displayed
            int dispArr = 0;
            // Bit 0x01 marks acceptors and bit 0x02 marks donors; for example, types holding both
            // "msacc" and "msdon" give 0x03.
            Object[] types = plugin.getResultTypes();
            for (int i = 0; i < types.length; i++) {
               if ("msacc".equalsIgnoreCase(types[i].toString())) {
                  dispArr |= 0x01; // need to display acceptors
               } else if ("msdon".equalsIgnoreCase(types[i].toString())) {
                  dispArr |= 0x02; // need to display donors
               }
            }

            // all data must have the same labels
            String[] labels = getLabels(plugin.getpHs());

            double[][] sampleValues = null;
            String[] legendLabels = null;
            Color[] colors = null;
            String headerString = null;

            switch (dispArr) {
               case 0x01:
                  sampleValues = new double[1][];
                  sampleValues[0] = plugin.getMsAcceptorCounts();
                  colors = new Color[]{Color.red};
                  legendLabels = new String[]{"Acc"};
                  headerString = "| pH| Acc";
                  break;
               case 0x02:
                  sampleValues = new double[1][];
                  sampleValues[0] = plugin.getMsDonorCounts();
                  colors = new Color[]{Color.blue};
                  legendLabels = new String[]{"Don"};
                  headerString = "| pH| Don";
                  break;
               case 0x03:
                  sampleValues = new double[2][];
                  // When both are shown, donors come first, matching the colour, legend and header
                  // order (blue Don, then red Acc).
                  sampleValues[0] = plugin.getMsDonorCounts();
                  sampleValues[1] = plugin.getMsAcceptorCounts();
                  colors = new Color[]{Color.blue, Color.red};
                  legendLabels = new String[]{"Don", "Acc"};
                  headerString = "| pH| Don| Acc";
                  break;
            }

            // Each `modfunc` call passes an Object array whose first element names the chart
            // setting and whose second element is its value.
            chart.modfunc(new Object[]{"setSeriesColors", colors});

            chart.modfunc(new Object[]{"setTitle", "H bond donor/acceptor sites"});

            chart.modfunc(new Object[]{"setSampleLabels", labels});

            chart.modfunc(new Object[]{"setSampleValues", sampleValues});

            chart.modfunc(new Object[]{"setRange",
                                       new double[]{0.0, Double.NEGATIVE_INFINITY}});

            // legend
            chart.modfunc(new Object[]{"setLegendLabels", legendLabels});

            // sample highlighting
            chart.modfunc(new Object[]{"setSampleHighlightOn", new Boolean(true)});

            resultView.setChart(chart);

            // The table uses the same header, pH labels and series as the chart, so each row
            // matches one chart sample.
            resultView.setBottomTextArea(getTableText(headerString, labels, sampleValues));

         } else {
            System.err.println("Could not load chart.jar.");
         }

         resultView.build();

         return resultView;
      }

      // Null is returned when there is no result molecule to show.
      return null;
   }

}

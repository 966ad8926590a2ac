/*
 * Keeps one row of logD results for each stored molecule and shows them all together: two text
 * tables, one for the reference pH values and one for the pH profile, plus a chart when the chart
 * module loads. store() snapshots the current logDPlugin results into parallel lists, pop() and
 * clear() trim them, and getResultComponent() renders whatever has been stored.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Display component of logD/pH profile plugin.
 */
public class logDPluginDisplay extends CalculatorPluginDisplay {
  /**
   * Each entry is the reference-logD array from one store() call, at the same position as its
   * molecule in resultMolList.
   */
  private ArrayList reflogDList = null;
  /**
   * Each entry is the pH-profile logD array from one store() call, kept in step with reflogDList.
   */
  private ArrayList logDList = null;

  public logDPluginDisplay() {
  }

  /**
   * Drops the newest stored row from both local lists so they stay aligned with the molecule list
   * that super.pop() trims.
   */
  public void pop() {
    super.pop();
    if (reflogDList != null && reflogDList.size() > 0)
      reflogDList.remove(reflogDList.size() - 1);
    if (logDList != null && logDList.size() > 0)
      logDList.remove(logDList.size() - 1);
  }

  public void clear() {
    super.clear();
    if (reflogDList != null)
      reflogDList.clear();
    if (logDList != null)
      logDList.clear();
  }

  /**
   * Adds to all three lists only when a display molecule exists, so a row is never added without
   * its molecule.
   */
  public void store() throws PluginException {
    logDPlugin plugin = (logDPlugin)getPlugin();
    Molecule mol = plugin.getImageMolecule();
    if (mol != null) {
      if (resultMolList == null)
        resultMolList = new ArrayList();
      resultMolList.add(mol);
      if (reflogDList == null)
        reflogDList = new ArrayList();
      reflogDList.add(plugin.getReflogDs());
      if (logDList == null)
        logDList = new ArrayList();
      logDList.add(plugin.getlogDs());
    }
  }

  public Component getResultComponent() throws PluginException {
    if (resultMolList == null || resultMolList.isEmpty()) {
      return null;
    }
    logDPlugin plugin = (logDPlugin)getPlugin();
    ResultView resultView = createResultView("logD",
                               parent instanceof MolPanel ?
                               (MolPanel)parent : null);

    // Builds the table header, e.g. "| pH|logD" for one molecule or "| pH|logD1|logD2|logD3" for
    // three.
    int profileCount = resultMolList.size();
    String header = "| pH";
    if (profileCount == 1) {
      header += "|logD";
    } else {
      for (int i = 1; i <= profileCount; ++i) {
        header += "|logD" + i;
      }
    }

    double[][] data1 = new double[reflogDList.size()][];
    reflogDList.toArray(data1);
    double[][] data2 = new double[logDList.size()][];
    logDList.toArray(data2);

    // Row labels come from the plugin's current reference and profile pH values, so every stored
    // row is read against the most recent pH settings.
    double[] refpHs = plugin.getRefpHs();
    double[] pHs = plugin.getpHs();
    String[] labels1 = getLabels(refpHs);
    String[] labels2 = getLabels(pHs);
    resultView.setTopTextArea(getTableText(header, labels1, data1));
    resultView.setBottomTextArea(getTableText(header, labels2, data2));

    resultView.setMenu(new String[]{"logD at reference pH's", "Open Viewer"});

    MarvinModule module = (MarvinModule)MarvinModule.load("MChart", null);
    if (module != null) {
      module.modfunc(new Object[]{"setTitle", "logD"});
      module.modfunc(new Object[]{"setSampleLabels", labels2});
      module.modfunc(new Object[]{"setSampleValues", data2});
      module.modfunc(new Object[]{"setRange", new double[] {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});

      Molecule[] molArray = new Molecule[profileCount];
      resultMolList.toArray(molArray);
      module.modfunc(new Object[]{"setLegendImages", molArray});
      module.modfunc(new Object[]{"setSampleHighlightOn", new Boolean(false)});

      resultView.setChart(module);
    } else {
      // Without the chart module, the view still shows both tables.
      System.err.println("Could not load chart.jar.");
    }

    resultView.build();
    return resultView;
  }

}

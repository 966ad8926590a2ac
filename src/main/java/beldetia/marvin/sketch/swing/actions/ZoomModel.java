/*
 * Maps between the sketch panel's raw scale and zoom percentages, and turns zoom requests into
 * scale changes: 28 raw units equal 100%. Zoom in and out step through a fixed ladder of
 * percentages, optionally shifting the scrollbars around a clicked point. Text from the combo box
 * or menu is parsed as a number or percentage, or else matched against localized labels for
 * fit-all, selection, scaffold, R-group or the more-R-groups dialog. Every scale change turns
 * editor history recording off, restores the previous flag, then records one history step, so a
 * zoom becomes a single undoable entry.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ZoomModel
{
    public static final double ZOOM_FACTOR = 1.25;
    
    private static final String ALL = "all.label";
    private static final String SCAFFOLD = "scaffold.label";
    private static final String SELECTION = "selection.label";
    private static final String MORE = "more.label";
    private static final int MAX_RGROUP_COUNT = 4;
    /**
     * Percentages offered as list items; every one is also in ZOOM_VALUES, so choosing one lands
     * exactly on a ladder step.
     */
    private static final double[] VISIBLE_ZOOM_VALUES = {400d, 200d, 150d, 100d, 75d, 50d, 25d};
    /**
     * Ascending zoom ladder in percent; zoomIn and zoomOut move between neighbouring entries, and
     * the first and last entries bound canZoomOut and canZoomIn.
     */
    private static final double[] ZOOM_VALUES = {
            1d, 8.333333015441895d, 12.5d, 25d, 33.33333206176758d, 50d, 66.66666412353516d, 75d, 100d, 125d, 150d, 200d, 300d, 400d, 600d, 800d, 1200d, 1600d, 2400d, 3200d, 6400d
        };
    private static final double MIN_ZOOM_VALUE = ZOOM_VALUES[0];
    private static final double MAX_ZOOM_VALUE = ZOOM_VALUES[ZOOM_VALUES.length-1];
    /**
     * Supplies the localized label texts and dialog strings; the *_LABEL constants above are keys
     * into it, not display text.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle(ZoomModel.class.getPackage().getName()+".resources."+ZoomModel.class.getSimpleName());

    private SketchPanel panel;
    private NumberFormat numberFormat;
    private NumberFormat percentFormat;

    public ZoomModel(SketchPanel panel)
    {
        this.panel = panel;
        numberFormat = NumberFormat.getNumberInstance();
        percentFormat = NumberFormat.getPercentInstance();
    }

    public String getSelectedItem()
    {
        return format(getNormalizedScale(), true);
    }

    public double getNormalizedScale()
    {
        // A raw scale of 28 maps to 100; for example, 42 gives 42/28*100 = 150.
        return panel.getScale()/28.0*100.0;
    }

    public boolean canZoomIn()
    {
        return getNormalizedScale() < MAX_ZOOM_VALUE;
    }

    public boolean canZoomOut()
    {
        return getNormalizedScale() > MIN_ZOOM_VALUE;
    }

    /**
     * Zooms out 
     *
     */
    public void zoomOut(int x, int y)
    {
        if (!canZoomOut()) {
            return;
        }
        // Exclusive search finds the largest step strictly below the current value: at 100 it
        // returns the index of 75; at 110 it returns the index of 100.
        int idx = getZoomLevelIndex(getNormalizedScale(), false);
        // The guard only matters if no step lies below the current value; canZoomOut already
        // rejects values at or under the first step.
        idx = Math.max(0, idx);
        centeredZoom(x, y, getNormalizedScale()*0.01, ZOOM_VALUES[idx] * 0.01);
    }

    public void zoomOut()
    {
        if (!canZoomOut()) {
            return;
        }
        int idx = getZoomLevelIndex(getNormalizedScale(), false);
        idx = Math.max(0, idx);
        zoom(ZOOM_VALUES[idx] / 100.0);
    }

    /**
     * Zooms in
     *
     */
    public void zoomIn(int x, int y)
    {
        if (!canZoomIn()) {
            return;
        }
        // Inclusive search plus one moves to the next step: at 100 the match is 100 itself, so the
        // target is 125; at 110 the match is 100 and the target is still 125.
        int idx = getZoomLevelIndex(getNormalizedScale(), true);
        idx = Math.min(ZOOM_VALUES.length-1, idx+1);
        centeredZoom(x, y, getNormalizedScale()/100.0, ZOOM_VALUES[idx] / 100.0);
    }

    public void zoomIn()
    {
        if (!canZoomIn()) {
            return;
        }
        int idx = getZoomLevelIndex(getNormalizedScale(), true);
        idx = Math.min(ZOOM_VALUES.length-1, idx+1);
        zoom(ZOOM_VALUES[idx] / 100.0);
    }

    /**
     * Scans from the top down and returns the highest index whose value is below the scale, or
     * equal when inclusive is set; returns -1 when every step is larger.
     */
    private int getZoomLevelIndex(double scale, boolean inclusive)
    {
        for (int i = ZOOM_VALUES.length-1; i >= 0; i--) {
            if (ZOOM_VALUES[i] < scale || (inclusive && ZOOM_VALUES[i] == scale)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Zooms to an arbitrary value.<br>
     * The following values are allowed:
     * <ul>
     * <li>one of the "all", "scaffold", "selection", "more" labels (case-insensitive)
     * <li>an R-group label, e.g. "R1"
     * <li>a pure number (e.g. "150.0")
     * <li>a number with the percent formatting string, e.g. "150%"
     * </ul>
     *
     */
    public void setSelectedItem(String zoomString)
    {
        try {
            // Both "150" and "150%" parse to 1.5, the fraction zoom expects; only text that fails
            // both formats reaches the label checks.
            zoom(parse(zoomString));
        } catch (ParseException e) {
            if (equals(ALL, zoomString)) {
                zoomAll();
            } else if (equals(SELECTION, zoomString)) {
                zoomSelection();
            } else if (equals(SCAFFOLD, zoomString)) {
                zoomScaffold();
            } else if (equals(MORE, zoomString)) {
                showMoreDialog();
            } else if (zoomString.toUpperCase().startsWith("R")) {
                zoomRGroup(zoomString);
            }
        }
        panel.requestFocus();
    }

    private void centeredZoom(int x, int y, double currentScale, double newScale)
    {
        // mul is the fraction of the point's offset from the canvas centre to pass on; from 100%
        // to 125%, mul = 1 - 1/1.25 = 0.2, so a click 100 pixels right of centre gives deltax =
        // 20.
        double mul = 1.0 - (  currentScale / newScale );
        int deltax = (int)Math.round(mul * (x - (panel.getCanvas().getWidth() / 2)));
        int deltay = (int)Math.round(mul * (y - (panel.getCanvas().getHeight() / 2)));
        
        // setHistorizeEnabled returns the earlier flag, which is restored right after the scale
        // change so the single historize call records the zoom.
        boolean historizeEnabled = panel.getEditor().setHistorizeEnabled(false);
        panel.setScale(newScale * 28);
        panel.getEditor().setHistorizeEnabled(historizeEnabled);
        panel.getEditor().historize();
        panel.adjustScrollbars(deltax, deltay, true, true);
    }

    private void zoom(double scale)
    {
        boolean historizeEnabled = panel.getEditor().setHistorizeEnabled(false);
        panel.setScale(scale * 28);
        panel.getEditor().setHistorizeEnabled(historizeEnabled);
        panel.getEditor().historize();
        panel.setScrollbars(true, true);
    }

    private void zoomAll()
    {
        boolean historizeEnabled = panel.getEditor().setHistorizeEnabled(false);
        // The autoScale call picks the scale itself; the scrollbar update afterwards passes false
        // as its first argument, unlike a plain zoom.
        panel.autoScale();
        panel.getEditor().setHistorizeEnabled(historizeEnabled);
        panel.getEditor().historize();
        panel.setScrollbars(false, true);
    }

    private void zoomScaffold()
    {
        if (hasRScaffold()) {
            boolean historizeEnabled = panel.getEditor().setHistorizeEnabled(false);
            MoleculeGraph transformer = panel.zoomToScaffold();
            panel.getEditor().setHistorizeEnabled(historizeEnabled);
            // The scaffold graph returned by the panel is handed to the history step along with
            // the zoom.
            panel.getEditor().historizeAfterZoom(false, new MoleculeGraph[]{transformer});
            panel.setScrollbars(false, true);
        }
    }

    private void zoomSelection()
    {
        if (panel.getEditor().hasSelection()) {
            boolean historizeEnabled = panel.getEditor().setHistorizeEnabled(false);
            // The finally block restores history recording and still records a step and resets the
            // scrollbars even if fitting the selection throws.
            try {
                panel.fitFragment(true, null, 0);
            } finally {
                panel.getEditor().setHistorizeEnabled(historizeEnabled);
                panel.getEditor().historizeAfterZoom(true, null);
                panel.setScrollbars(false, true);
            }
        }
    }

    private void showMoreDialog()
    {
        if (!hasRGroups()) {
            return;
        }
        // The dialog is deferred to a later event-queue turn; it lists every R-group label with
        // the first preselected, and cancelling yields null, which changes nothing.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String[] items = getRGroupLabels();
                Object selectedValue = JOptionPane.showInputDialog(panel, bundle.getString("popup.message"), bundle.getString("popup.title"), JOptionPane.PLAIN_MESSAGE, null, items, items[0]);
                if (selectedValue != null) {
                    zoomRGroup(selectedValue.toString());
                }
            }
        });
    }

    private void zoomRGroup(String rgroup)
    {
        try {
            // Drops the first character and parses the rest as the id, so "R2" zooms to the group
            // with id 2; text with a non-numeric rest is ignored.
            zoomRGroup(Long.parseLong(rgroup.substring(1)));
        } catch (NumberFormatException e) {
            return;
        }
    }

    private void zoomRGroup(long id)
    {
        if (!hasRGroups()) {
            return;
        }
        boolean historizeEnabled = panel.getEditor().setHistorizeEnabled(false);
        RgMoleculeGraphIface mol = (RgMoleculeGraphIface)panel.getEditor().getMol();
        int rgroup = getRGroupIndex(mol, id);
        // An unknown id still restores the history flag before returning, so recording is not left
        // disabled.
        if (rgroup == -1) {
            panel.getEditor().setHistorizeEnabled(historizeEnabled);
            return;
        }
        // Collects every member graph of the group so the panel can fit them all and the history
        // step can refer to them.
        MoleculeGraph[] transformers = new MoleculeGraph[mol.getRgroupMemberCount(rgroup)];
        for (int i = 0; i < transformers.length; i++) {
            transformers[i] = mol.getRgroupMemberG(rgroup, i);
        }
        panel.fitFragment(false, transformers, (int)id);
        panel.getEditor().setHistorizeEnabled(historizeEnabled);
        panel.getEditor().historizeAfterZoom(false, transformers);
        panel.setScrollbars(false, true);
    }

    public String[] getItems()
    {
        // Builds the list in a fixed order: percentages, then "all", "selection" and "scaffold"
        // when they apply, then up to four R-group labels and "more" if there are more groups.
        List items = new ArrayList();

        for (int i = 0; i < VISIBLE_ZOOM_VALUES.length; i++) {
            items.add(format(VISIBLE_ZOOM_VALUES[i], true));
        }

        if (panel.isRgroupsVisible()) {
            items.add(bundle.getString(ALL));
        }
        if (panel.getEditor().hasSelection()) {
            items.add(bundle.getString(SELECTION));
        }
        if (hasRScaffold()) {
            items.add(bundle.getString(SCAFFOLD));
            RgMoleculeGraphIface mol = (RgMoleculeGraphIface)getMolecule();
            items.addAll(Arrays.asList(getRGroupLabels(MAX_RGROUP_COUNT)));
            if (mol.getRgroupCount() > MAX_RGROUP_COUNT) {
                items.add(bundle.getString(MORE));
            }
        }

        return (String[])items.toArray(new String[items.size()]);
    }

    private boolean hasRScaffold()
    {
        Molecule mol = getMolecule();
        // Reads the document's main molecule graph, whereas hasRGroups reads the editor's current
        // molecule.
        return mol != null && mol instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface)mol).getRgroupCount() > 0;
    }

    private String[] getRGroupLabels() 
    {
        return getRGroupLabels(-1);
    }

    /**
     * A limit of zero or less means no limit; with seven groups and limit 4, only the first four
     * labels come back.
     */
    private String[] getRGroupLabels(int limit)
    {
        if (!hasRGroups()) {
            return new String[0];
        }
        RgMoleculeGraphIface mol = (RgMoleculeGraphIface)panel.getEditor().getMol();
        int count = mol.getRgroupCount();
        if (limit > 0) {
            count = Math.min(count, limit);
        }
        String[] rgroups = new String[count];
        for (int i = 0; i < rgroups.length; i++) {
            rgroups[i] = "R" + mol.getRgroupId(i);
        }
        return rgroups;
    }

    private Molecule getMolecule()
    {
        MDocument document = panel.getEditor().getDocument();
        return document != null ? (Molecule)document.getMainMoleculeGraph() : null;
    }

    private boolean hasRGroups()
    {
        Molecule mol = panel.getEditor().getMol();
        return mol != null && mol instanceof RgMoleculeGraphIface && ((RgMoleculeGraphIface)mol).getRgroupCount() > 0;
    }

    private static int getRGroupIndex(RgMoleculeGraphIface mol, long id)
    {
        int rgroupCount = mol.getRgroupCount();
        for (int i = 0; i < rgroupCount; i++) {
            if (mol.getRgroupId(i) == id) {
                return i;
            }
        }
        return -1;
    }


    private String format(double val, boolean percent)
    {
        if (percent) {
            // Percent formatting multiplies by 100, so 150 is divided first and prints as 150% in
            // the default locale's style.
            return percentFormat.format(val / 100);
        } else {
            return numberFormat.format(val);
        }
    }

    private double parse(String text) throws ParseException
    {
        try {
            return percentFormat.parse(text).doubleValue();
        } catch (ParseException e) {
            // Plain numbers are read as percentages and scaled to a fraction, matching the percent
            // branch's result.
            return numberFormat.parse(text).doubleValue()/100.0;
        }
    }

    private boolean equals(String propName, String s2)
    {
        // Compares against the localized label text, ignoring case, so typed labels must match the
        // current locale's wording.
        return bundle.getString(propName).equalsIgnoreCase(s2);
    }

}

package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * The default plugin dialog display class.
 * <p>
 * After the plugin runs, its result molecules are shown in
 * a 2D or 3D ViewPanel, or in a MarvinSpace display.
 * <p>
 * To customize the way the result is displayed, write a subclass
 * of CalculatorPluginDisplay.
 */
public class CalculatorPluginDisplay {

    protected static final int CELLSIZE = 380;

    protected static final int NONE = 0;
    protected static final int LABEL = 1;
    protected static final int TEXT = 2;
    protected static final int HTML = 3;
    protected final static String WORD_SEPARATORS = "- ";
    protected final static int MAX_LINE_LENGTH = 50;

    // Plugin instance.
    private CalculatorPlugin plugin = null;

    // The parent component.
    protected Component parent = null;

    // The title of the display.
    protected String title = null;

    // The cell index.
    protected int icell = 0;

    // Display in MarvinSpace.
    protected boolean displayInMarvinSpace = false;

    // The parameter panel.
    private ParameterPanelHandler parameterPanel = null;

    // List of the result molecules.
    protected ArrayList resultMolList = null;

    // List of the atomic result values of each stored molecule.
    protected ArrayList resultValues = null;

    // The reaction arrow of the result.
    protected DPoint3[] reactionArrow = null;

    //-------------------------------------------------------------------------
    //
    //   Public methods.
    //
    //-------------------------------------------------------------------------

    /**
     * Sets the plugin instance.
     *
     * @param     plugin      the plugin instance.
     */
    public synchronized void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the current plugin instance.
     *
     * @return    the plugin instance.
     */
    protected final CalculatorPlugin getPlugin() {
        return this.plugin;
    }

    /**
     * Sets the parent component.
     *
     * @param     parent      the parent component.
     */
    public final synchronized void setParent(Component parent) {
        this.parent = parent;
    }

    /**
     * Returns the parent component.
     *
     * @return    the parent component.
     */
    synchronized final Component getParent() {
        return this.parent;
    }

    /**
     * Sets the cell index.
     *
     * @param     icell       the cell index.
     */
    public final synchronized void setCellIndex(int icell) {
        this.icell = icell;
    }


    /**
     * Sets the parameters.
     * <p>
     * Reads the "mspace" parameter, which determines whether the result
     * is displayed in MarvinSpace.
     */
    public void setParameters(Properties param) {
        // Only a present key changes the mode. Any value other than "true" (case-insensitive)
        // turns it off.
        if (param.get("mspace") != null) {
            this.displayInMarvinSpace = Boolean.valueOf((String)param.get("mspace")).booleanValue();
        }
    }

    /**
     * Sets the title of display.
     *
     * @param     title the title of the display.
     */
    public synchronized void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the title of display.
     *
     * @return the title of the display.
     */
    public String getTitle() {
        return title;
    }

    public void setReactionArrow(DPoint3[] reactionArrow){
        this.reactionArrow = reactionArrow;
    }

    /**
     * Returns progress monitor between jobs.
     *
     * @return    a MProgressMonitor instance or null.
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return null;
    }

    /**
     * Returns the parameter panel.
     *
     * @return     the parameter panel.
     */
    public final synchronized ParameterPanelHandler getParameterPanel()
        throws PluginException
    {
        // The panel is created on first request and then reused.
        if (parameterPanel == null) {
            parameterPanel = this.createParameterPanel();
        }
        return parameterPanel;
    }

    /**
     * Sets the parameter panel.
     *
     * @param     panel       the parameter panel
     */
    void setParameterPanel(ParameterPanelHandler panel) {
        this.parameterPanel = panel;
    }

    /**
     * Creates and returns the parameter panel.
     *
     * @return     the created parameter panel
     *
     * @exception  PluginException
     */
    protected ParameterPanelHandler createParameterPanel()
        throws PluginException
    {
        // Create a default ParameterPanel.
        return PluginFactory.createDefaultParameterPanel(this.plugin.getClass(),
                                              this.plugin.getClass().getName(),
                                              this.parent);
    }

    /**
     * Determines whether this display has its own stack of results or not.
     */
    public boolean isMultipleDisplay() {
        return true;
    }

    /**
     * Removes the last result from the display stack (if it exists).
     */
    public void pop(){
        // Molecules and value lists are removed together so that index pairing is kept.
        if (resultMolList != null && resultMolList.size() > 0){
            resultMolList.remove(resultMolList.size()-1);
        }
        if (resultValues != null && resultValues.size() > 0){
            resultValues.remove(resultValues.size()-1);
        }
        // The reaction arrow belongs only to the latest result, so it is dropped on any pop.
        reactionArrow = null;
    }

    /**
     * Removes all results from the display stack (if it exists).
     */
    public void clear(){
        if (resultMolList != null){
            resultMolList.clear();
        }
        if (resultValues != null){
            resultValues.clear();
        }
        reactionArrow = null;
    }

    /**
     * Adds the last result to the display stack (if it exists).
     */
    public void store() throws PluginException {

        // A null result molecule adds no molecule, but in MarvinSpace mode storeResults still runs
        // with it.
        Molecule resultMol = plugin.getResultMolecule();
        if (resultMol != null){
            // Both lists are created together, so resultValues is non-null whenever resultMolList
            // is.
            if (resultMolList == null){
                resultMolList = new ArrayList();
                resultValues = new ArrayList();
            }
            resultMolList.add(resultMol);
        }

        if (!displayInMarvinSpace){
            return;
        }
        storeResults(resultMol);
    }

    /**
     * Adds one entry to resultValues for this result molecule. The MarvinSpace display matches
     * entries to molecules by index, so the two lists must stay aligned.
     */
    private void storeResults(Molecule resultMol) throws PluginException{

        // get result types
        Object[] rts = plugin.getResultTypes();

        boolean notExists = true;

        // Only the first atomic result type adds a list, and then the method returns.
        for (int i = 0; i < rts.length; i++) {
            // 1: atomic result domain
            if (plugin.getResultDomain(rts[i]) == CalculatorPlugin.ATOM) {
                notExists = false;
                int naCount = resultMol.getAtomCount();
                Object result;
                ArrayList list = new ArrayList();
                // No implicit hydrogens means that one value per explicit atom is enough.
                // Non-numeric results become 0 so that list positions still match atom indices.
                if (resultMol.getImplicitHcount() == 0){
                    for (int j = 0; j < naCount; j++) {
                        result = plugin.getResult(rts[i], j);
                        if (result instanceof Number){
                            list.add(new Float(((Number) result).floatValue()));
                        }
                        else{
                            list.add(new Float(0f));
                        }
                    }
                    resultValues.add(list);
                    return;
                }
                // create float array with values for the implicit hydrogens also
                Molecule tmp = resultMol.cloneMolecule();
                tmp.hydrogenize(true);
                int allCount = tmp.getAtomCount();
                for (int j = 0; j < allCount; j++) {
                    // Original atoms take their value directly. An appended hydrogen instead gets
                    // a share of its heavy-atom parent's implicit-H result.
                    if (j < naCount || tmp.getAtom(j).getAtno() != 1){
                        result = plugin.getResult(rts[i], j);
                        if (result instanceof Number){
                            list.add(new Float(((Number) result).floatValue()));
                        }
                        else{
                            list.add(new Float(0f));
                        }
                    }
                    else {
                        // An added hydrogen has exactly one ligand, its parent. The parent's index
                        // is below naCount, so it is also valid in resultMol.
                        int parent = tmp.indexOf(tmp.getAtom(j).getLigand(0));
                        result = getHResult(parent);
                        if (result instanceof Number){
                            double dblRes = ((Number) result).doubleValue();
                            // The parent's implicit-H result is split evenly among its hydrogens.
                            // For example, 0.9 over 3 implicit hydrogens gives 0.3 each.
                            dblRes /= resultMol.getAtom(parent).getImplicitHcount();
                            list.add(new Float((float) dblRes));
                        }
                        else{
                            list.add(new Float(0f));
                        }
                    }
                }
                resultValues.add(list);
                return;
            }
        }
        // If no result type is atomic, an empty list is still added so that indices stay aligned
        // with resultMolList.
        if (notExists){
            resultValues.add(new ArrayList());
        }
    }

    /**
     * Returns the requested result for a hydrogen atom.
     * Subclasses / plugins may override this function if needed.
     */
    protected Object getHResult(int parent) throws PluginException{
        return plugin.getResult("implh", parent);
    }

    /**
     * Returns the output component.
     *
     * @return    the output component.
     */
    public Component getResultComponent()
        throws PluginException
    {

        if ((resultMolList == null) || resultMolList.isEmpty()) {
            return null;
        }

        // Get the result molecule.
        Molecule[] mols = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);
        if (displayInMarvinSpace){
            return createSpacePanel(mols);
        }
        return createViewPanel(mols);
    }

    /**
     * Creates and returns the result view (dialog) with the specified
     * title and the panel.
     *
     * @param     title       the title
     * @param     pnl         the panel
     *
     * @return    the created result view dialog.
     */
    protected ResultView createResultView(String title, MolPanel pnl)
        throws PluginException
    {
        // Get the parent dialog.
        Component comp = this.getParameterPanel().getComponent();
        // Walks up the component tree to the enclosing window. If there is no Dialog, the window
        // is cast to Frame.
        while ((comp != null) && (!(comp instanceof Window))) {
            comp = comp.getParent();
        }

        ResultView resultView = null;
        if (comp instanceof Dialog) {
            // When the parent is a dialog.
            resultView = new ResultView((Dialog)comp, title, pnl);
        }
        else {
            // When the parent is a frame.
            resultView = new ResultView((Frame)comp, title, pnl);
        }
        resultView.setLocationRelativeTo(comp);
        return resultView;
    }

    /**
     * Creates and returns the Mols frame.
     *
     * @return     the created Mols frame.
     *
     * @exception  PluginException
     */
    protected CallbackIface createMolsFrame()
        throws PluginException
    {
        // Get the parent dialog.
        Component comp = this.getParameterPanel().getComponent();
        while ((comp != null) && (!(comp instanceof Window))) {
            comp = comp.getParent();
        }

        // Any failure to load the module gives null instead of an exception.
        try {
            if (comp instanceof Dialog) {
                // When the parent is a dialog.
                return (CallbackIface)MarvinModule.load("view.swing.MolsFrame",
                                            new Class[] {Dialog.class},
                                            new Object[] {(Dialog)comp},
                                            (MolPanel)parent);
            }
            else {
                // When the parent is a frame.
                return (CallbackIface)MarvinModule.load("view.swing.MolsFrame",
                                            new Class[] {Frame.class},
                                            new Object[] {(Frame)comp},
                                            (MolPanel)parent);
            }
        }
        catch (Throwable thr) {
            return null;
        }
    }

    /**
     * Returns the error component.
     *
     * @return    the component containing the error or warning message. If there
     *            are no errors or warnings, it returns null.
     */
    public Component getErrorComponent()
        throws PluginException
    {
        String str = this.plugin.getErrorMessage();
        // The error message takes priority, and warnings are shown only when it is empty. Both are
        // expected to be non-null.
        if (str.length() == 0) {
            // Get the warning messages (if any)
            str = this.plugin.getWarningMessage();
        }
        if (str.length() == 0) {
            return null;
        }
        else {
            return new JOptionPane(str, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns the remark.
     *
     * @return    the remark.
     */
    public String getRemark()
        throws PluginException
    {
        return this.plugin.getRemark();
    }

    //-------------------------------------------------------------------------
    //
    //   Protected  methods.
    //
    //-------------------------------------------------------------------------

    /**
     * Creates a ViewPanel.
     *
     * @param     mols        the array of result molecules.
     *
     * @return    the created ViewPanel.
     */
    protected ViewPanel createViewPanel(Molecule[] mols)
        throws PluginException
    {

        if ((mols == null) || (mols.length == 0)) {
            return null;
        }

        // Check the properties of the result mols.
        for (int i = 0; i < mols.length; i++) {
            // The first molecule that has properties switches to one text cell per molecule.
            // Molecules without properties are then shown in separate cells instead of being
            // fused.
            if (mols[i].getPropertyCount() > 0) {

                int textType = TEXT;

                if (textType == TEXT) {
                    // Superscript markup in the property text needs HTML rendering.
                    if (NameConverter.containsSuperscript(getPropertyText(mols[i]))){
                        textType = HTML;
                    }
                }
                return createViewPanel(mols, 1, 1, CELLSIZE, textType);
            }
        }

        // Create one panel.
        Molecule mol = mols[0].cloneMoleculeWithDocument();
        for (int i = 1; i < mols.length; i++){
            mol.fuse(mols[i].cloneMoleculeWithDocument());
        }

        // When a reaction arrow is set, the fused molecule is wrapped in a reaction that has the
        // same dimension.
        if (reactionArrow != null){
            RxnMolecule rxnMol = new RxnMolecule();
            rxnMol.setDim(mol.getDim());
            rxnMol.setReactionArrow(reactionArrow);
            rxnMol.fuse(mol);
            mol = rxnMol;
        }
        
        return createViewPanel(new Molecule[] {mol}, 1, 1, CELLSIZE, NONE);
    }

    /**
     * Creates a ViewPanel.
     *
     * @param     mols        the molecule array
     * @param     maxRows     the maximum number of the visible rows
     * @param     cols        the number of the columns
     * @param     cellSize    the cell size
     * @param     textIndex   NONE, LABEL, TEXT, HTML
     *
     * @return    a ViewPanel for the user specified molecules
     */
    protected ViewPanel createViewPanel(Molecule[] mols,
                                        int maxRows,
                                        int cols,
                                        int cellSize,
                                        int textIndex)
    {

        if ((mols == null) || (mols.length == 0)) {
            return null;
        }
        int dim = mols[0].getDim();
        Color background;
        String sbackground;
        String rendering;

         // 3D results use a black background with ball-and-stick rendering. 2D results use white
         // with wireframe.
         if (dim == 3) {
            background = Color.black;
            sbackground = "#000000";
            rendering = "ballstick";
        }
        else {
            background = Color.white;
            sbackground = "#ffffff";
            rendering = "wireframe";
        }
        // Ceiling division: with 5 molecules and 2 columns, (5 + 1) / 2 = 3 rows. cols must be at
        // least 1, otherwise the division fails.
        int rows = (mols.length + (cols-1)) / cols;
        int vrows = Math.min(maxRows, rows);



        // Create the ViewPanel.
        ViewPanel viewPanel = new ViewPanel(null, dim, null);
        // Set the properties of the ViewPanel.
        Properties pr = new Properties();
        pr.put("rendering", rendering);
        pr.put("extrabonds", "arom,wedge");
        pr.put("molbg", sbackground);
        pr.put("viewmolbg2d", sbackground);
        pr.put("viewmolbg3d", sbackground);
        pr.put("rows", "" + rows);
        pr.put("cols", "" + cols);
        pr.put("visibleCols", "" + cols);

        String layout;
        String param;

        // If the plugin has a pH, the label is forced on even when no text was requested, so the
        // pH is always shown under the molecule.
        if (!Double.isNaN(plugin.getpH()) && textIndex == NONE){
            textIndex = LABEL;
        }
        // A scroll layout (with "visibleRows" set to vrows) is used only when there are more rows
        // than maxRows allows. Otherwise every row is shown and the layout places the text cell
        // above the molecule.
        if (rows > vrows) {
            switch (textIndex) {
                case LABEL:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":" + "L:12b";
                    break;
                case TEXT:
                    layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":" + "T:12b";
                    break;
                case HTML:
                   layout = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
                   param = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
                   break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + cellSize + ":" + cellSize;
            }
            pr.put("visibleRows", "" + vrows);
        }
        else {
            switch (textIndex) {
                case LABEL:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":" + "L:12b";
                    break;
                case TEXT:
                    layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:h:0:1";
                    param = ":M:" + cellSize + ":" + cellSize + ":" + "T:12b";
                    break;
                case HTML:
                   layout = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
                   param = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
                   break;
                default:
                    layout = ":1:1:M:0:0:1:1:c:b:1:1";
                    param = ":M:" + cellSize + ":" + cellSize;
            }
        }
        pr.put("layout", layout);
        pr.put("param", param);

        viewPanel.setProperties(pr);
        viewPanel.setBorderWidth(1);
        // Label layouts get a grey panel background. The molecule cells keep the dimension-based
        // color.
        if (textIndex == LABEL) {
            viewPanel.setBackground(new Color(0xcccccc));
        }
        else {
            viewPanel.setBackground(background);
        }
        viewPanel.setMolbg(background);

        // Locks the user interface of the ViewPanel.
        viewPanel.setEditable(0);

        viewPanel.setDetachable(false);

        // Display the mols.
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            // Text is set before the molecule is loaded into cell i. A null text leaves the cell
            // without a label.
            if (textIndex != NONE){
                String text = null;
                text = getPropertyText(mol);
                text = appendpHText(text);
                if (text != null) {
                    switch (textIndex) {
                        case LABEL:
                            viewPanel.setL(i, text);
                            break;
                        case TEXT:
                            viewPanel.setT(i, text);
                            break;
                        case HTML:
                            viewPanel.setT(i, NameConverter.convertToSuperscriptedString(text));
                            break;
                    }
                }
            }
            viewPanel.molLoaded(new Molecule[] {mol}, i);
        }
        return viewPanel;
    }

    /**
     * Builds "key = value" lines only for properties the plugin can name. It returns null if none
     * match. Long values wrap at MAX_LINE_LENGTH characters, breaking at '-' or space.
     */
    protected String getPropertyText(Molecule mol){
        String text = null;

        String[] keys = mol.properties().getKeys();
        for (int j = 0; j < keys.length; j++) {
            String name = keys[j];
            String key = plugin.getTypeString(name);
            if (key != null) {

                String value =
                    StringUtil.convertToMultiLine(mol.getProperty(name), WORD_SEPARATORS, MAX_LINE_LENGTH);
                // The first line starts the text; each later line is preceded by a newline.
                text = (text == null ? "" : text + "\n") + key;
                // A property whose value is empty is shown by its key alone.
                if (value.length() > 0) {
                    text += " = " + value;
                }
            }
        }
        return text;
    }


    /**
     * A NaN pH means there is no pH, and the text is returned unchanged. Null text becomes a
     * pH-only line.
     */
    protected String appendpHText(String text){
        double pH = plugin.getpH();
        if (Double.isNaN(pH)){
            return text;
        }
        String pHStr = plugin.format(pH);
        if (text == null){
            return " pH = " + pHStr;
        }
        else{
            return text + "\n at pH " + pHStr;
        }
    }



    protected boolean isMSpaceDisplayLabelOnlyOnHeavyAtoms(){
        return false;
    }
    /**
     * Each value is formatted with 3 as the precision argument to plugin.format.
     */
    public final String[] getLabels(double[] values){
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++){
            labels[i] = plugin.format(values[i], 3);
        }
        return labels;
    }

    /**
     * The first character of formatedLabels is used as the token separator. The string must be
     * non-empty.
     */
    protected final String getTableText(String formatedLabels, String[] labels, double[][] values){
        StringBuffer sb = new StringBuffer();

        // The first character of the formatted labels is the separator.
        StringTokenizer st = new StringTokenizer(formatedLabels, formatedLabels.charAt(0) + "");

        // Pass -1 builds the header cell from labels[0]. Pass i takes its width from the formatted
        // first value of column i. Each token keeps the label's leading spaces and '-' characters,
        // and is right-padded to the label's length.
        for (int i = -1; i < values.length && st.hasMoreTokens(); i++){
            String label = (i == -1 ?
                            labels[0] :
                            plugin.format(values[i][0], 3));
            int len = label.length();
            String s = st.nextToken();
            if (i >= 0){
                sb.append('\t');
            }
            int k;
            for (k = 0; k < len; k++){
                if (label.charAt(k) != ' ' && label.charAt(k) != '-'){
                    break;
                }
                sb.append(' ');
            }
            sb.append(s);
            for (int j = k + s.length(); j < len; j++){
                sb.append(' ');
            }
        }

        // One row per label. Column j of that row holds values[j][i], so every values[j] needs at
        // least labels.length entries.
        for (int i = 0; i < labels.length; i++){
            sb.append("\n");
            sb.append(labels[i]);
            for (int j = 0; j < values.length; j++){
                sb.append("\t");
                sb.append(plugin.format(values[j][i], 3));
            }
        }
    
        return sb.toString();
    }


    /**
     * Creates a MarvinSpace instance and displays the result molecules.
     * 
     * @return    the created MarvinSpace component.
     */
    protected Component createSpacePanel(Molecule[] mols)
        throws PluginException
    {

        if ((mols == null) || (mols.length == 0)) {
            return null;
        }
        // Check, whether MarvinSpace is available.
        try {
            // Each availability check turns MarvinSpace mode off on failure, so later results fall
            // back to the ViewPanel.
            Class.forName("beldetia.marvin.space.gui.MSpace");
        }
        catch (ClassNotFoundException cnf) {
            displayInMarvinSpace = false;
            return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
        }
        // Check, whether Jogl is available.
        try {
            Class.forName("com.sun.opengl.impl.NativeLibLoader");
        }
        catch (ClassNotFoundException cnf) {
            displayInMarvinSpace = false;
            return new JOptionPane("Jogl is not available", JOptionPane.ERROR_MESSAGE);
        }
        // Create MSpacePluginDisplay.
        CallbackIface nobj;
        try {
            // The display is created by reflection, so this class does not depend on MarvinSpace
            // at compile time.
            Object o = Class.forName("beldetia.marvin.space.MSpacePluginDisplay").getConstructor(
                new Class[] {boolean.class, URL.class}).newInstance(new Object[] {Boolean.TRUE, null});
            nobj = (CallbackIface)o;
        }
        catch (Throwable thr) {
            nobj = null;
        }

        if (nobj == null) {
            displayInMarvinSpace = false;
            return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
        }

        // Set the title, molecules and result values for the MSpacePluginDisplay.
        nobj.callback("setTitle", title);
        nobj.callback("setMolecules", mols);
        // resultValues holds one list per stored molecule, in the same order as mols.
        nobj.callback("setResultValues", resultValues);
        nobj.callback("setPrecision", new Integer(plugin.getDoublePrecision()));
        nobj.callback("setPalette", "Red to Blue");

        String[] propertyTexts = new String[mols.length];
        for (int i = 0; i < mols.length; i++){
            propertyTexts[i] = getPropertyText(mols[i]);
        }
        nobj.callback("setPropertyTexts", propertyTexts);

        nobj.callback("setDisplayLabelOnlyOnHeavyAtoms",
                      isMSpaceDisplayLabelOnlyOnHeavyAtoms() ?
                      Boolean.TRUE : Boolean.FALSE);

        // Returns the MSpaceDialog
        return (Component)nobj.callback("getMSpaceDialog",
                                        this.getParameterPanel().getComponent());
    }

}

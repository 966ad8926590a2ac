/*
 * Builds the Swing component that shows a plugin's result structures, either through the
 * superclass default display or through a MolsView panel loaded at run time and fed from the
 * plugin's result source. The source is fetched once and cached, its full record count is kept in
 * maxCount, and it is capped at getLimit() records. store() drops that cache so the next display
 * fetches anew. Overridable hooks decide whether records are cleaned, fused into one document by a
 * MolFragLoader, or read all at once for animation. getRemark joins a no-result notice, the
 * superclass remark and a truncation warning.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.IntRange;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class implements the display of the result moleculez of the plugin.
 * It acts as the default display of all plugins that return more than one molecules.
 * To customize it, overload the methods defined here.
 */
public abstract class MultipleMoleculeDisplay extends CalculatorPluginDisplay {
	private static final int LIMIT = 100000;
	/**
	 * Fused displays put every structure into one document, so they are held to far fewer
	 * structures than the normal limit.
	 */
	private static final int FUSED_LIMIT = 100;
	private static final int CELLSIZE = 200;
	private static final int FUSED_CELLSIZE = 400;
	private static final String NO_RESULT_MOLECULES_REMARK = "No result molecules were generated.";
	
	/**
	 * Set by getResultComponent, so getRemark reports it only after a component has been built.
	 */
	private boolean noResultMolecules = false;
	private PluginMDocSource docSource = null;
	/**
	 * -1 means getLimitedResultSource has not yet read the uncapped count.
	 */
	private long maxCount = -1;
	
	/**
	 * A non-fused display warns only above 100000 structures; a fused one warns for 150, since 150
	 * > 100.
	 */
	protected String getWarning() throws PluginException {
		long count = getMaxCount();
		if (count > getLimit()) {
			return
				"The number of structures (" + count + ") exceeds " + getLimit() + "." +
				"\nThe display will show the first " + getLimit() + " structures only." + 
				"\nUse batch processing to generate all structures.";
		}
		return null;
	}
	
	/**
	 * Before the source is cached, the count comes from a freshly requested result source.
	 */
	protected long getMaxCount() throws PluginException {
		return maxCount != -1 ? maxCount : getPlugin().getResultSource().getRecordCountMax();
	}

	/**
	 * Remarks are joined with blank lines in this order: no-result notice, superclass remark, then
	 * the limit warning, which the default display leaves out.
	 */
	public String getRemark() throws PluginException {
		String remark1 = noResultMolecules ? NO_RESULT_MOLECULES_REMARK : null;
		String remark2 = concatMessages(remark1, super.getRemark(), "\n\n");
		if (isDefaultDisplay()) {
			return remark2;
		}
		String remark3 = getWarning();
		return concatMessages(remark2, remark3, "\n\n");
	}
	
	/**
	 * Either argument may be null; ("A", null, sep) gives "A" and two nulls give null.
	 */
	private static String concatMessages(String s1, String s2, String sep) {
		if (s1 != null && s2 != null) {
			return s1.concat(sep).concat(s2);
		}
		if (s1 != null) {
			return s1;
		}
		if (s2 != null) {
			return s2;
		}
		return null;
	}
	
	/**
	 * Reads every remaining document into memory and keeps each main molecule graph; IOException
	 * is wrapped in PluginException.
	 */
	private static Molecule[] getMols(MDocSource mds) throws PluginException {
		ArrayList list = new ArrayList();
		MDocument mdoc = null;		
		try {
			while ((mdoc = mds.nextDoc()) != null) {
				list.add(mdoc.getMainMoleculeGraph());
			}
		} catch(IOException ex) {
			throw new PluginException(ex);
		}
		Molecule[] mols = new Molecule[list.size()];
		list.toArray(mols);
		return mols;
	}

	public boolean isMultipleDisplay() {
		return false;
	}
	
	/**
	 * @return false by default
	 */
	protected boolean isDefaultDisplay() {
		return false;
	}
	
	/**
	 * @return false by default
	 */
	protected boolean isFusedMultipleMoleculeDisplay() {
		return false;
	}

	/**
	 * This method will be called only if <code>isFusedMultipleMoleculeDisplay()</code> returns true.
	 * @return an instance of molecule fragment loader; it may be <code>MolFragLoader</code>
	 * or any instance of a subclass.
	 */
	protected MolFragLoader getMolFragLoader() {
		return new MolFragLoader();
	}
	
	/**
	 * @return false by default
	 * @see #getCleaningOptions()
	 */
	protected boolean isCleanNeeded() {
		return false;
	}
	
	/**
	 * This method will be called only if <code>isCleanNeeded()</code> returns true.
	 * @return the cleaning options; null by default
	 */
	protected String getCleaningOptions() {
		return null;
	}

	/**
	 * @return false by default
	 */
	protected boolean isAnimated() {
		return false;
	}

	/**
	 * @return the dimension of the input molecule by default
	 */
	protected int getViewDim() {
		return getPlugin().getInputMolDim();
	}
	
	/**
	 * @return true if the display is not animated
	 */
	protected boolean isSelectable() {
		return !isAnimated();
	}

	/**
	 * Limits the number of structures shown by the display.
	 */
	protected int getLimit() {
		return isFusedMultipleMoleculeDisplay() ? FUSED_LIMIT : LIMIT;
	}

	protected int getCellSize() {
		return isFusedMultipleMoleculeDisplay() ? FUSED_CELLSIZE : CELLSIZE;
	}
	
    /**
     * Clearing the cached source and count makes the next display read the newly stored results.
     */
    public void store() throws PluginException {
    	if (isDefaultDisplay()) {
    		super.store();
    	}
    	docSource = null;
    	maxCount = -1;
    }
    
    public void pop() {
    	if (isDefaultDisplay()) {
    		super.pop();
    	}
    }
    
    public void clear() {
    	if (isDefaultDisplay()) {
    		super.clear();
    	}
    }
    
    /**
     * The cap is applied only after the uncapped maximum has been saved, so getWarning can still
     * report the true count.
     */
    protected PluginMDocSource getLimitedResultSource() throws PluginException {
    	if (docSource != null) {
    		return docSource;
    	}
    	
    	docSource = getPlugin().getResultSource();
		maxCount = docSource.getRecordCountMax();
		docSource.limitRecordCount(getLimit());
    	return docSource;
    }
	
	/**
	 * Presents all wrapped molecules as a single record whose molecule is built by the
	 * MolFragLoader.
	 */
	private static class FusedMDocSource
	extends MDocSource
	{
		private MolFragLoader mfl;
		private MDocument nextDoc;
		
		public FusedMDocSource(MDocSource mds, MolFragLoader mfl) {
			this.mfl = mfl;
			// The loader's range is built from FUSED_LIMIT and its input is the wrapped source's
			// molecule iterator.
			mfl.setRange(new IntRange("-" + Integer.toString(FUSED_LIMIT)));
			mfl.setIterator(mds.getMoleculeIterator());
		}
		
		public int estimateNumRecords() {
			return 1;
		}
		
		/**
		 * Reports 0 until the fused document has been loaded, and 1 afterwards.
		 */
		public int getRecordCount() {
			return nextDoc == null ? 0 : 1;
		}
		
		public int getRecordCountMax() {
			return 1;
		}
		
		public boolean isEndReached() {
			return nextDoc != null;
		}
		
		public boolean isRewindable() {
			return false;
		}

		/**
		 * The document is built on the first call, and every later call returns the same document.
		 */
		public MDocument nextDoc() throws IOException {
			if (nextDoc == null) {
				// just one record (iterator is not seekable)
				nextDoc = new MDocument(mfl.loadFrags());
			}
			return nextDoc;
		}

		public void seekRecord(int recno, MProgressMonitor pm) throws EOFException, IOException {}
		protected void seekVisitedRecord(int recno) throws IOException {}
		public boolean skipRecord() throws IOException {
			return nextDoc == null;
		}
	}

	public Component getResultComponent() throws PluginException {
		
		if (isDefaultDisplay()) {
    		return super.getResultComponent();
    	}
		
		MDocSource mds = getLimitedResultSource();
		// Cleaning and fusing exclude each other; when both hooks return true, fusing is used and
		// no cleaning takes place.
		if (isCleanNeeded() && !isFusedMultipleMoleculeDisplay()) {
			mds = new CleanedMDocSource(mds, getViewDim(), getCleaningOptions());
		} else if (isFusedMultipleMoleculeDisplay()) {
			mds = new FusedMDocSource(mds, getMolFragLoader());
		}
		
		MolPanel molPanel = (parent instanceof MolPanel) ? (MolPanel) parent : null;
		
		try {
			CallbackIface intMolsView = (CallbackIface) MarvinModule.load(
	        		"view.swing.MolsView", molPanel);
			intMolsView.callback("setSize", new Integer(getCellSize()));
			intMolsView.callback("setVisibleRows", new Integer(2));
			intMolsView.callback("setCols", new Integer(2));
			
			intMolsView.callback("setDim", new Integer(getViewDim()));
			// Animation loads every record into memory at once, while the non-animated view only
			// gets the number of cells from the capped source.
			if (isAnimated()) {
				intMolsView.callback("setM", getMols(mds));
				intMolsView.callback("setCols", new Integer(1)); 	// single column for the animation
			} else {
				intMolsView.callback("setCells", mds.getRecordCountMax());
			}
			
			ViewPanel viewPanel = (ViewPanel) intMolsView.callback("createViewPanel", null);
			if (viewPanel != null && molPanel != null) {
				viewPanel.setDebug(molPanel.getDebug());
			}
			
			noResultMolecules = (viewPanel == null);
			
			// Without a MolPanel parent the bare view panel is returned, which may be null when
			// there is nothing to show.
			if (molPanel == null) {
				return viewPanel;
			}
			
			CallbackIface molsFrame = createMolsFrame();
			molsFrame.callback("setParent", molPanel);
			molsFrame.callback("setTitle", getTitle());
			molsFrame.callback("setSize", new Integer(getCellSize()));
			if (isSelectable()) {
				molsFrame.callback("setSelectButton", "Select");
			}
			// icell and parent come from the superclass and tie the frame back to the cell that
			// started the calculation.
			molsFrame.callback("setSourceCell", new Integer(icell));
			molsFrame.callback("setViewPanel", viewPanel);
			molsFrame.callback("setDocSource", mds);
			
			molsFrame.callback("build", null);
			
			return (Component) molsFrame;

		} catch(SecurityException se) {
			if (molPanel != null) {
				molPanel.getErrorDisplay().firewallError(se, null);
				return null;
			}
			throw new PluginException(se);
		}
	}

}

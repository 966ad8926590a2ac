/*
 * Drives a molecular dynamics run as a stream of molecule frames. Setting a non-empty molecule
 * builds the dynamics engine and a settings window, blocks while that window is shown, and then
 * each next() advances the engine one step. The step counter, maxStep and a shared Canceller
 * decide when hasNext() stops, and each caught MDException sets the canceller so iteration ends.
 * main() reads a molecule from a file and writes the frames to an SDF trajectory.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.marvin.modelling.util.CancellerImpl;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MD implements StructureStream{
	private Molecule m = null;
	private MolecularDynamics mDyn = null;
	private MDSettings settings = null;
	private UserSettings userSettings = null;
	private MDSettingsPanel settingsPanel = null;
	private long count = 0, maxStep = 0;
	private Canceller canceller = null;
	
	public MD(Molecule m){
		super();
		if(m == null || m.isEmpty())
			return;
		this.m=m;
		init();
	}
	
	public MD(MDSettings settings, Molecule m){
		super();
		// An empty or null molecule also drops the given settings, since they are stored only
		// after this return.
		if(m == null || m.isEmpty())
			return;
		this.m=m;
		this.settings = settings;
		init();
	}

	public MD(){
		super();
		init();
	}
	
	public MD(MDSettings settings){
		super();
		this.settings=settings;
		init();
	}
	
	/**
	 * Does its work only while no engine exists and the molecule is non-empty. It blocks the
	 * calling thread, polling every 10 ms, while the settings window is visible, so the user's
	 * choices are in settings before stepping starts.
	 */
	private void init(){
		if(settings == null)
			settings = new MDSettings();
		if(mDyn != null || m == null || m.isEmpty())
			return;

		try{
			if(m!=null)
				mDyn = new MolecularDynamics(settings, m);
			else{
				mDyn=new MolecularDynamics(settings);
			}
		}catch(MDException mdex){
			System.err.println(mdex.getMessage());
			// Creates a Canceller if none was set, so hasNext() returns false from now on.
			if(canceller == null)
				canceller = new CancellerImpl(true);
			canceller.set();
			return;
		}
		
		if(settingsPanel == null){
			settingsPanel = new MDSettingsPanel(settings);
			if(userSettings != null)
				settingsPanel.setUserSettings(userSettings);
			settingsPanel.run();
		}
		while(settingsPanel.isVisible()){
			try{
				Thread.sleep(10);
			}catch(InterruptedException e){
				Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, e);
			}
		}
		// Resistance is forced off whatever the checkbox chose, and maxStep is reset, so a step
		// limit must be set after the molecule, as main() does.
		settings.setResistance(false);
		setMaxStep(Long.MAX_VALUE);
	}
	
	@Override
	public void exit(){
		if(settingsPanel != null)
			settingsPanel.exit();
	}
	
	@Override
	public boolean isVisible(){
		if(settingsPanel != null)
			return settingsPanel.isVisible();
		return false;
	}
	
	public long getMaxStep(){
		return maxStep;
	}
	
	public void setMaxStep(long maxStep){
		this.maxStep=maxStep;
	}
	
	@Override
	public void setCanceller(Canceller canceller){
		this.canceller = canceller;
	}
	
	@Override
	public void setMolecule(Molecule m){
		this.m=m;
		try{
			if(mDyn == null)
				init();
			else
				mDyn.setInputMolecule(m);
		}catch(MDException mdex){
			System.err.println(mdex.getMessage());
			if(canceller == null)
				canceller = new CancellerImpl(true);
			canceller.set();
		}

	}

	@Override
	public void setVisible(boolean visible){
		if(settingsPanel != null)
			settingsPanel.setVisible(visible);
	}
	
	@Override
	public boolean hasNext() {
		if(canceller != null && canceller.isCancelled())
			return false;
		// With maxStep 10000, counts 0 through 10000 pass, so 10001 steps run.
		if(count > maxStep)
			return false;
		if(m == null || m.isEmpty())
			return false;
		return true;
	}

	@Override
	public Molecule next(){
		try{
			// count advances only on a successful step; a failure sets the canceller and returns
			// null.
			Molecule m = mDyn.NextStep();
			count++;
			return m;
		}catch(MDException mdex){
			mdex.printStackTrace();
			if(canceller == null)
				canceller = new CancellerImpl(true);
			canceller.set();
		}
		return null;
	}

	@Override
	public void remove(){
		m=null;
	}
	
	@Override
	public void run(){
		
	}
	
	public static void main(String[] args)
	{
		// if no input file is given, exit
		if (args.length == 0){
			System.err.println("No input file given.");
			System.exit(1);
		}
		
		MD md = null;
		// try to read the input file
		try {
			// read the input file
			MolImporter mi = new MolImporter(args[0]);
			// The cast selects the molecule constructor; null skips init(), which then runs inside
			// setMolecule().
			md = new MD((Molecule)null);
			md.setMolecule(mi.read());
		}
		catch (IOException ioe){
			Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ioe);
			return;
		}
		md.setMaxStep(10000);
		MolExporter me = null;
		Molecule m = null;
		try {
			// open the output stream
			FileOutputStream os = new FileOutputStream("trajectory.sdf");
			// create exporter
			me = new MolExporter(os,"sdf");
			while (md.hasNext()){
				// make one step and write out the result
				m = md.next();
				// A failed step yields null and is not written; the cancelled stream then ends the
				// loop.
				if (m != null)
					me.write(m);
			}
			me.close();
		} catch (MolExportException ex){
			Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ioe){
			Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, ioe);
		} catch (IllegalArgumentException e){ 
			Logger.getLogger(MD.class.getName()).log(Level.SEVERE, null, e);
		}
	}
	
	@Override
	public void setUserSettings(UserSettings userSettings){
		this.userSettings = userSettings;
		if(settingsPanel != null)
			settingsPanel.setUserSettings(userSettings);
	}
	
	@Override
	public String getLabel(){
		String label = "";
		if(mDyn != null){
			label += "t (fs): ";
			label += nDigit(mDyn.getElapsedTime(), 8, 1);
			label += " T: ";
			label += nDigit(mDyn.getLastTemperature(), 5, 0);
			label += " Ek: ";
			label += nDigit(mDyn.getLastKineticEnergy(), 5, 0);
			label += " Ep: ";
			label += nDigit(mDyn.getLastPotentialEnergy(), 5, 0);
			label += " E: ";
			label += nDigit(mDyn.getLastTotalEnergy(), 5, 0);
		}
		return label;
	}
	
	/**
	 * Rounds x to frac_dig decimals and left-pads with spaces to at least numbers characters,
	 * never cutting. Example: nDigit(123.456, 8, 1) rounds 1234.56 to 1235, divides to 123.5 and
	 * adds three spaces; with frac_dig 0, 298.7 becomes 299.0, keeping the .0.
	 */
	public String nDigit(double x, int numbers, int frac_dig){
		int fracp=1;
		for(int i=0;i<frac_dig;i++)
			fracp*=10;
		String s = Double.toString((double)Math.round(x*fracp)/fracp);
		while(s.length()<numbers)
			s = " "+s;
		return s;
	}

	@Override
	public void setDebugLevel(int level, String fileName){
		// With no molecule or a failed build, the debug level is silently not applied.
		if(mDyn == null)
			this.init();
		if(mDyn == null)
			return;
		mDyn.setDebugLevel(level, fileName);
	}

	/**
	 * Returns the <CODE>Canceller</CODE> that had been set.
	 * 
	 * @return the <CODE>Canceller</CODE> that had been set.
	 */
	public Canceller getCanceller(){
		return canceller;
	}
	
}

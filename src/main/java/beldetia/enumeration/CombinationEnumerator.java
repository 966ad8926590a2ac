package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.LicenseHandler;
import beldetia.marvin.util.CleanUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolFilter;

import java.awt.Color;
import java.util.Stack;
import java.util.logging.Level;

/**
 * <b>Do NOT instantiate this class directly! Use {@link EnumeratorFactory} instead!</b><br>
 * Marvin Enumerator class tool to generate combinatorial enumeration of a Markush structure.
 * <p>See also:
 * <ul>
 * <li>Sub-classes of the abstract {@link MolEnumerator} class for Markush syntax features</li>
 * <li>{@link MolFilter}</li>
 * <li>{@link HitColoringAndAlignmentOptions}</li>
 * <li>{@link HitDisplayUtil}</li>
 * <li>{@link #nextElement()}</li>
 * </ul>
 * 
 */
public class CombinationEnumerator extends MolEnumerator
 {
    private EnumeratorFactory factory = null;    
    private int features = 6201;
    private MolFilter filter = null;
    private String structureID = null;
    
    /**set the number of structures generated in Random mode.  The default value depends on the molecule.
     * @param numOfEnums	The number of structures generated in Random mode
     * @throws IllegalArgumentException if numOfEnums is less then one
     */
    @Override
    public void setNumberOfRandomEnumeratesToGenerate(int numOfEnums){
        // The value is the top-level budget and the only entry in enumsToGetFromBranch until the
        // enumeration descends.
        if (numOfEnums < 1) throw new IllegalArgumentException("The number of enumerates should be at least one");
        this.numOfEnums = numOfEnums;
        this.enumsToGetFromBranch.clear();
        enumsToGetFromBranch.add(numOfEnums);
    }
    
   
    protected CombinationEnumerator(){
    }
    
    protected CombinationEnumerator(Molecule mol){
        setMol(mol);
    } 
    
    /**Sets a filter for the generated molecules.
     * @param molFilter a {@link MolFilter} filter to apply
     */
    public void setFilter(MolFilter molFilter) {
        filter = molFilter;
    }
    
    /**
     * 
     * @return the molecule filter that was set for this enumerator
     * @see #setFilter(MolFilter)
     */
    public MolFilter getFilter(){
        return filter;
    }
    
    /**Sets the Markush features to enumerate.
     * @param features int value of the features
     */
    @Override
    protected void setFeatures(int features) {
        this.features = features;
    }
    
    /**
     * Redefined clone method. This clone method shares objects like mol and
     * factory with the original, copies the mols stack and starts with an
     * empty enumerators stack. Changing the shared objects in the clone
     * affects the original and vice versa.
     */
    @Override
    public Object clone() {
        // Shallow on purpose: the clone shares the molecule and factory but keeps its own copy of
        // the pending structures, and it rebuilds enumerators from an empty stack.
        CombinationEnumerator retval = (CombinationEnumerator) super.clone();
        retval.factory = factory;
        retval.mol = mol;
        retval.mols = ((Stack<Molecule>) mols.clone());
        retval.enumerators = new Stack<MolEnumerator>();
        return retval;
    }
    
    /**
     * Tells whether there are more enumerates; if a filter is set, only accepted ones count.
     * @see java.util.Enumeration#hasMoreElements()
     * @return true if the enumeration contains more elements; false otherwise.
     */
    @Override
    public boolean hasMoreElements(){
        // With a filter, existence can only be known by producing the next accepted enumerate. It
        // is cached in nextMol so nextElement returns it instead of skipping it.
        if (filter==null) return hasMoreElements0();
        
        if (nextMol==null){
            nextMol = nextElement0(this.random);
        }
        return nextMol != null;
    }

    @Override
	protected boolean hasMoreElements0()
    { 
        return !mols.empty();
    }
    
    
    /** Returns the next enumerate.
     * 
     * <p>If a {@link MolFilter} was set for this Enumerator, only enumerates accepted by the filter are returned.
     */
    @Override
    public Molecule nextElement() {
    	Molecule obj = null;
        if (filter==null){
            obj = nextElement0(this.random);
        } else {
            if (nextMol==null){
                obj = nextElement0(this.random);
            }else{
                obj = nextMol;
                nextMol = null;
            }
        }
    	return obj;
    }
    
    /**
     * If some homology atoms has not been enumerated then it is considered
     * a failure and we throw an IllegalArgumentException.
     * @param mol the enumerated molecule to check
     */
    private void checkRemainingHomologies(Molecule mol) {
        if (!enumHomology) {
            return;
        }
        int atoms = mol.getAtomCount();
        for (int i = 0; i < atoms; i++) {
            MolAtom atom = mol.getAtom(i);
            // A marked homology pseudo atom left in a finished product means expansion failed. The
            // message that stage stored on the atom, if any, is attached to the exception.
            if (ExpansionUtil.isMarkedAtom(atom) && atom.isPseudo() && HomologyConstants.isHomology(atom.getAliasstr())) {
                Object object = atom.getProperty(
                        "homology_property_enumeration_failure");
                String errmsg = object instanceof String ? (String) object : "";
                throw new IllegalArgumentException(
                        "Some homology atoms could not be enumerated. " + errmsg);
            }
        }
    }
    
    //next enumerate accepted by the filter
    private static Molecule getNextFilteredMol(MolEnumerator enumerator, MolFilter filter) {
        Molecule ret = null;
        // Products rejected by the filter are skipped. Null means the enumerator ran out without
        // an accepted product.
        while(ret==null && enumerator.hasMoreElements()){
            ret = enumerator.nextElement();
            if (filter != null && !filter.accept(ret)) {//not accepted
                ret = null;
            }
        }          
        return ret;
    }

    private void addEnumerators(boolean random) 
    {
        if (logger.isLoggable(Level.FINER)) {
            logEnumerators();
        }
        // The top of mols is the deepest partial product built so far. The factory picks the next
        // feature to expand on it, skipping kinds already on the enumerators stack and limited to
        // the requested features.
        Molecule m = mols.peek();
        MolEnumerator enumerator = this.factory.getFirstEnumeratorClone(m, enumerators, features,markushSearch, licenseEnvironment);
            
        // A null enumerator means nothing in m is left to expand, so m stays on top of mols as a
        // finished enumerate for nextElement0 to pop.
        if (enumerator == null) //no enumerator left
            return; 
        // A label of -1 means the enumerator is not tied to a labelled link node or R-group, so
        // nothing is shared through rp.
        int linknodeLabelNumber = enumerator.getEnumeratorLabel();
        if (random){
            logger.fine("depth : " + enumerators.size());
            // In random mode each enumerator gets a budget before it produces anything. A child's
            // budget is the parent's share for its current branch plus one; see
            // calcNumberOfRandomEnumeratesToGenerate.
            enumerator.setNumberOfRandomEnumeratesToGenerate(calcNumberOfRandomEnumeratesToGenerate());

            if (enumerator.hasMoreElements() && linknodeLabelNumber!=-1){
                // The first enumerator seen for a label stores its randomPossibilities in rp.
                // Later enumerators for the same label reuse them, so repeated expansions of one
                // link node or R-group draw from the same distribution.
                if (rp[linknodeLabelNumber] != null) {
                    enumerator.randomPossibilities = rp[linknodeLabelNumber];
                }
            }
        }
        if (random && linknodeLabelNumber!=-1 && rp[linknodeLabelNumber] == null) {
             rp[linknodeLabelNumber] = enumerator.randomPossibilities;
        }
        
        //there is possibility 
        //          1. that there are enumerators but there are no more elements. 
        //          2. more problems while filtering          
        Molecule current = getNextFilteredMol(enumerator, filter);
        // Depth-first descent: the enumerator and its first accepted product go on the stacks
        // together, so enumerators and the mols above the root stay paired by depth. The recursion
        // continues until nothing is left to expand.
        if (current != null) {
            enumerators.push(enumerator);
            mols.push(current);
            if (random){
                enumsToGetFromBranch.add(enumerator.getNumOfEnumsFromBranch()+1);
            }
            addEnumerators(random);
        }
        else{//current  == null
            if (hasMoreElements0()) {
               mols.pop();
            }
            step(random);
            if (hasMoreElements0()) {
                addEnumerators(random);
            }
        }
    }//! end of method addEnumerators()
     
    private IntVector enumsToGetFromBranch = new IntVector();
    private boolean afterBacktrack = false;
    /**
     * Budget for a new enumerator. Example: if the enumerator on top of the stack reports 3
     * enumerates for its branch, the child gets 4. With an empty stack the child gets the whole
     * requested count.
     */
    private int calcNumberOfRandomEnumeratesToGenerate(){
        int retval = 0;
        if (enumerators.size() > 0){
            retval = enumerators.peek().getNumOfEnumsFromBranch()+1;
        }else {//most top level
            retval = numOfEnums;
         }
        
        // The flag is set in step() whenever an exhausted enumerator is popped in random mode.
        // Here it only triggers one state log and is then cleared.
        if (afterBacktrack){
            afterBacktrack = false;

            if (logger.isLoggable(Level.FINE)) {
                logState(enumerators.peek(), retval);
            }
        }

        return retval;
    }//! end of method calcNumberOfRandomEnumeratesToGenerate()

    @Override
	protected Molecule nextElement0(boolean random)
    {
        if (!hasMoreElements0()) {
            return null;
        }
        // On return the top of mols, if any, is a fully expanded structure.
        addEnumerators(random);
        
        if (!this.hasMoreElements0()){
            return null;
        }
        // This pops the enumerate, and step() then refills the stacks with the next sibling
        // product. The work for the next call is therefore started before this result is finished.
        Molecule retval = mols.pop();
        if (origNeeded){
            retval.setPropertyObject("nonEnumeratedMol", mol.cloneMolecule());
        }
        step(random);
        checkRemainingHomologies(retval);
        unmarkUnionAtoms(retval);
        if (retval instanceof RgMolecule){
            ExpansionUtil.finishAromatize((RgMolecule)retval);
        }
        // The license is checked per returned enumerate, and only when feature value 6201 is among
        // the enumerated features.
        if (EnumeratorFactory.isEnumeratedFeature(6201, features)){//users want to generate it
            checkLicense();
        }
        
        HitColoringAndAlignmentOptions coloryAndAlign = getHitColoringAndAlignmentOptions();
        if (coloryAndAlign!=null){
            // Coordinates are recalculated before aligning or coloring, because substituted
            // fragments do not come with a layout that fits the scaffold.
            retval.clean(2,"t2000");
            if (getAlignScaffold()){
                retval = HitDisplayUtil.getScaffoldOrientatedHit(scaffoldSkeleton, retval);
            }
            if (coloryAndAlign.coloring){
                HitDisplayUtil.color(scaffoldSkeleton, retval,coloryAndAlign);
            }
        }
        
        if (getEnumCodeNeeded()){
            setEnumCode(retval, getStructureID(this.mol));
        }
        
        // Valence checking is turned on only on the finished product. Intermediate structures may
        // contain unexpanded pseudo atoms.
        retval.setValenceCheckEnabled(true);
        retval.valenceCheck();
        
        // The helper query properties EnumIndex and alignHit are reset to -1 here so they do not
        // leak into the returned molecule.
        removeHelperProperties(retval);
        
        // Atoms moved during substitution and cleaning, so brackets of type-2 S-groups are
        // regenerated from the new coordinates.
        fixBrackets(retval);
        return retval;
    }//! end of method nextElement0()
    
    /**
     * The Markush code takes these forms: with structure ID "A" and an existing code "1.2" it
     * becomes "A(1.2)"; with no existing code it becomes "A()"; with no ID the existing code is
     * kept, or "" is stored if there is none.
     */
    private static void setEnumCode(Molecule mol, String structureID){
        String oldEC = mol.getProperty("Markush code");
        String ec = null;
        // The structure ID is null whenever enum codes are off or no ID was set; see
        // getStructureID.
        if (structureID!=null){
            if (oldEC!=null){
                ec = structureID + "("+oldEC+")";
            }else{
                ec = structureID + "()";
            }
        }else{
            if (oldEC!=null){
                ec = oldEC;
            }else{
                ec = "";
            }
        }
        
        mol.setProperty("Markush code", ec);
    }
    
    /**
     * Returns null when neither alignment nor coloring is requested, and nextElement0 then skips
     * cleaning. Scaffold coloring uses red for hits, and red for non-hits as well when R-group
     * coloring is also on.
     */
    private HitColoringAndAlignmentOptions getHitColoringAndAlignmentOptions() {        
        HitColoringAndAlignmentOptions hcaao = null;
        if (getAlignScaffold()){
            hcaao = new HitColoringAndAlignmentOptions();
            hcaao.hitColor = Color.BLACK;
            hcaao.alignmentMode = 1;
        }
        if (isScaffoldColoring() || isRgroupColoring()){
            if (hcaao==null){
                hcaao = new HitColoringAndAlignmentOptions();
            }
            hcaao.coloring = true;
            if (isScaffoldColoring()){
                hcaao.hitColor=Color.RED;
                if (isRgroupColoring()){
                    hcaao.nonHitColor=Color.RED;
                }
            }
        }  
        return hcaao;    
    }//! end of method getHitColoringAndAlignmentOptions()
    
    private static void fixBrackets(Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            Sgroup sgr = mol.getSgroup(i);
            if (sgr.getType() == 2) {
                CleanUtil.generateBracketCoords(sgr, 1);
            }
        }
    }
    
    /**
     * Advances the enumerator on top of the stack to its next accepted product. Exhausted
     * enumerators are popped together with the structure they were expanding, so generation
     * resumes in the parent instead of restarting the child.
     */
    private void step(boolean random)
    {
        Molecule current = null;    
        int size = enumerators.size();
        MolEnumerator curenumerator = size == 0 ? null : enumerators.get(size-1);
        
        while(size!=0 && (current = getNextFilteredMol(curenumerator, this.filter))==null){
            //!! enumerator has no more elements, but it is possible that there is
            //!! some element for the parent enumerator. That is why it is not allowed
            //!! to re-call but generation should go up the enumerator stack.
            mols.pop();
            enumerators.pop();
            if (random) {
                this.enumsToGetFromBranch.removeLast();
                // Leaving a branch removes that depth's budget entry, keeping enumsToGetFromBranch
                // one entry per depth plus the top-level entry.
                afterBacktrack = true;
            }
            size--;
            curenumerator = size == 0 ? null : enumerators.peek();
            if (curenumerator!=null && random){
                // In random mode the parent's current branch is finished once its child is
                // exhausted, so the parent moves to its next branch before producing again.
                curenumerator.switchToTheNextBranch();
            }
        }//!while()
        if (current!=null){
            mols.push(current);
        }
    }//!end of method step()

    /**If you would like to enumerate a molecule, this method is to be called with
     * that <CODE>Molecule</CODE>. In the molecule should be defined the
     * validity of the Markush expression.
     * @param mol Molecule in that you would like to enumerate
     */
    @Override
	public void setMol(Molecule mol) {
        // All traversal state is cleared first, because state from an earlier molecule or mode
        // would mix with the new root.
        this.mols.clear();
        this.enumerators.clear();
        this.enumsToGetFromBranch.clear();
        afterBacktrack = false;
        nextMol = null;
        
        mol.setGUIContracted(false);
        this.origMol = mol;
        if (enumHomology && HomologyConstants.containsHomology(mol)) {
            mol = new HomologyConversionUtil(mol, true, false).getConvertedMol();
        }
        if (mol instanceof RgMolecule){
            if (mol == this.origMol){//is not set by setRandom
                // The working copy is aromatized; cloning keeps the caller's molecule unchanged. A
                // molecule already replaced by homology conversion is a new object and is used as
                // is.
                mol = mol.cloneMolecule();//the original molecule not to be changed (aromatic bonds!)
            }
            ExpansionUtil.initAromatize((RgMolecule)mol);
        }
        
        // A root rejected by the filter leaves mols empty, so the enumeration yields nothing,
        // while origMol is still kept for later resets.
        if (filter != null && !filter.accept(mol)) {//not accepted
            return;
        }
        this.mol = mol;
        mols.push(mol);
        

        // Link-node labels are numbered after the R-group labels, so both index the same rp array.
        int nln = 0;
        if (mol instanceof RgMolecule){
            nln = ((RgMolecule)mol).getRgroupCount();
            if (isRgroupColoring()){
                prepareRgroupsForColoring();
            }
        }
        this.nextLinkNode = nln;
        if (isRandom()){
            nln = labellingLinkNodes(nln);
        }

        if (nln > 0){        
            rp = new double[nln][];
        }
        
        if (getAlignScaffold() || isScaffoldColoring()){
            setScaffoldSkeleton(mol);
        }
        
        if (getEnumCodeNeeded()){
            prepareMarkushIndexesForEnumCode();
        }
    }
    
    private void prepareRgroupsForColoring() {
        if (mol==null) return;
        // The molecule is wrapped in a document, apparently so that per-atom set sequence colors
        // can be attached.
        new MDocument(mol);
        
        // Set sequence 1 is used for scaffold coloring in setScaffoldSkeleton, so R-group colors
        // start at 2, one per non-homology atom with atomic number 134.
        int nextStereoSymbolSeqN  = 2;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() ==134 &&!HomologyConstants.isHomologyRAtom(mol.getAtom(i))){
                mol.getAtom(i).setSetSeq(nextStereoSymbolSeqN++);
            }
        }
    }
    
    
    /**Sets the enumeration mode. There is a random enumeration mode, in that mode
     * the enumeration order will be random and a finite number of structure set
     * generation is possible. The default number of generated structures is very
     * low and it depends on the molecule: for every part a minimal number of structure should be generated to reach all xchemical
     * possibility, so to reach a given percentage of structures generated for all possible combination There is an other strategy: to generate structures in
     * ascending order. In that mode it is possible to generated inifinitly many
     * structures.
     * @param random	true if random generation mode should be used
     */
    @Override
	public void setRandom(boolean random) {
        // Changing the mode rebuilds the traversal through setMol, because stacks and budgets
        // built in one mode do not fit the other.
        if (isRandom()!=random){
            super.setRandom(random);
            factory.setRandom(random);
            if (origMol!=null){
                setMol(this.origMol);//resetting the Molecules
            }
        }
    }
    
    /**
     * Each link node gets a "randomlabel" starting at the given value. Example: with 3 R-groups
     * and 2 link nodes, the labels are 3 and 4, 5 is returned, and rp gets 5 slots.
     */
    private int labellingLinkNodes(int linknodelabel){
        for (int i = mol.getGraphUnion().getAtomCount() - 1; i>=0; i--){
            if (mol.getAtom(i).isLinkNode()){
                mol.getAtom(i).setQProp("randomlabel",linknodelabel++);
            }
        }
        return linknodelabel;   
    }
    
    /** Sets the enumerator factory.
     * @param factory the factory
     */
    protected void setFactory(EnumeratorFactory factory){
        this.factory = factory;
    }
    
    /**Set the alignment or not of structures. If there is a common part in structures
     * this property makes possible to align the enumerated structures according to
     * this common part - the scaffold part.
     * <p>
     * Can slow down the expansion speed, because the enumeration has to recognize 
     * the presence of the scaffold part in every case!
     * 
     * @param align true if the molecules should be aligned according to the common part (scaffold).
     * @see HitDisplayUtil To align structures the
     * {@link HitDisplayUtil} class, for that purpose was created.
     * By using the {@link #nextElement()} method the first element should be aligned as 
     * the original molecule and next elements in the same orientation.
     */
    @Override
	public void setAlignScaffold(boolean align) {
        super.setAlignScaffold(align);
        if (align)
            setScaffoldSkeleton(this.mol);
    }
    
    @Override
    protected void setColoring(int coloring) {
        super.setColoring(coloring);
        // Bit 0x01 requests scaffold coloring and bit 0x02 requests R-group coloring.
        if ((coloring & 0x01) !=0){
            setScaffoldSkeleton(this.mol);
        }
        if ((coloring & 0x02) !=0){
            prepareRgroupsForColoring();
        }
    }

       
    @Override
	public void setEnumCodeNeeded(boolean enumCodeNeeded) {
        super.setEnumCodeNeeded(enumCodeNeeded);
        if (enumCodeNeeded){
            prepareMarkushIndexesForEnumCode();
        }
    }
            
    public void setStructureID(String structureID){
        this.structureID = structureID;
    }
    
    /**
     * The structure ID is first treated as a property name on the original molecule. If that
     * property is absent, the ID text itself is used.
     */
    private String getStructureID(Molecule original){
        if (!getEnumCodeNeeded()) return null;
        String retval = structureID;
        if (retval==null) return null;
        Object property = original.getProperty(retval);
        if (property==null) property = retval;
        return (String)property;
    }
    
    
    private Stack<Molecule> mols = new Stack<Molecule>();
    private Stack<MolEnumerator> enumerators = new Stack<MolEnumerator>();

    //! For more details see addEnumerators() method
    
    private Molecule mol=null;
    private Molecule origMol=null;
    private Molecule nextMol = null;
    
    
    @Override
	public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Markush Enumeration Plugin",licenseEnvironment);
    }
    
    private void checkLicense() {
        LicenseHandler.getInstance().checkLicense("Markush Enumeration Plugin",licenseEnvironment);
    }
    
    private void setScaffoldSkeleton(Molecule mol){
        if (mol == null) return;
        if (mol instanceof RgMolecule){
            // For an R-group molecule only the root structure forms the scaffold.
            this.scaffoldSkeleton = ((RgMolecule)mol).getRoot().cloneMolecule();
        }else{
            this.scaffoldSkeleton = mol.cloneMolecule();
        }
        final int hitnum = scaffoldSkeleton.getAtomCount();
        int atoms = hitnum;
        int[] mappings = new int[hitnum];
        // The loop runs from the end so that removing an atom does not shift the indices still to
        // be visited. Atoms with atomic number above 109, apart from 128 and 129, are dropped from
        // the skeleton.
        for (int i = atoms - 1; i>=0; i--){
            MolAtom a = scaffoldSkeleton.getAtom(i);
            int atno = a.getAtno();
            if (atno > 109 && atno != 128 && atno != 129){
                scaffoldSkeleton.removeAtom(i);
                mappings[i] = -1;
                atoms--;
            }else{
                if (a.isLinkNode() && isScaffoldColoring()){
                    MolAtom mA = mol.getAtom(i);
                    mA.setSetSeq(1);
                    // On scaffold coloring, a link node and its two outer bonds are marked with
                    // the scaffold color set sequence values.
                    mA.getBond(mA.getLinkNodeOuterAtom(0)).setSetSeq(0x003f);
                    mA.getBond(mA.getLinkNodeOuterAtom(1)).setSetSeq(0x003f);
                }
                mappings[i] = i;
            }
        }
        if (isScaffoldColoring()){
            for (int i = mol.getSgroupCount() -1; i>=0; i--){
                Sgroup sgr = mol.getSgroup(i);
                if (sgr instanceof RepeatingUnitSgroup){
                    RepeatingUnitSgroup rusg = (RepeatingUnitSgroup)sgr;
                    for ( int atind = rusg.getAtomCount() - 1; atind>=0; atind--){
                        rusg.getAtom(atind).setSetSeq(1);
                    }
                    SelectionMolecule m = sgr.getSgroupGraph();
                    for (int bind = m.getBondCount()-1; bind>=0; bind--){
                        m.getBond(bind).setSetSeq(0x003f);
                    }
                    MolBond[] cbs = rusg.findCrossingBonds();
                    for (MolBond b: cbs){
                        b.setSetSeq(0x003f);
                    }
                }
            }
        }
        
        // Kept atoms are numbered 0, 1, 2… in order and tagged "alignHit" on the working molecule,
        // so hits can be matched to skeleton atoms.
        if (atoms > 0){
            int a=0;
            for (int i=0;i<atoms && a<hitnum;i++){
                
                while (mappings[a++] == -1);
                mol.getAtom(a-1).setQProp("alignHit",i);
            }
        }        
        
    }//! end of method setScaffoldSkeleton()
    
    private void prepareMarkushIndexesForEnumCode(){
        if (mol == null) return;
        MoleculeGraph m;
        if (mol instanceof RgMolecule){
            m = mol.getGraphUnion();
        }else{
            m = mol;
        }
        for (int i=0;i<m.getAtomCount();i++){
            MolAtom atom = m.getAtom(i);
            // Each atom records its index in the Markush molecule so the enum code can refer back
            // to the original positions.
            atom.setQProp("EnumIndex", mol.indexOf(atom));
        }
    }
    
    protected void removeHelperProperties(Molecule mol){
        final int acount = mol.getAtomCount();
        for (int i=0;i<acount;i++){
            MolAtom a = mol.getAtom(i);
            a.setQProp("EnumIndex",-1);
            a.setQProp("alignHit", -1);
        }
    }

    @Override
	public void setEnumerateHomology(boolean enumHomology) {
        // The change test is done before the setter, because only a real change needs setMol to
        // redo the homology conversion.
        boolean needsRefresh = super.enumHomology != enumHomology;
        super.setEnumerateHomology(enumHomology);
        if (needsRefresh && origMol != null) {
            setMol(origMol);
        }
    }
        
    private void logEnumerators() {
        StringBuffer sb = new StringBuffer();
        int enumSize = enumerators.size();
        sb.append("" + enumSize + " enumerators:\n");
        for (int i = 0; i < enumSize; i++) {
            sb.append(enumerators.get(i));
        }
        logger.finer(new String(sb));
    }
    
    private static void logState(MolEnumerator enumerator, int numberOfEnumsToGet){
        logger.fine("After backtrack, generate " + numberOfEnumsToGet + " on branch " + enumerator.getBranchIndex());
        enumerator.logState();
        int gen = enumerator.getNumberOfEnumeratesGeneratedSoFar();
        int numOfEnums = enumerator.getNumberOfRandomEnumeratesToGenerate();
        int remaining = enumerator.getRemainingEnumeratesOnTheBranches();
        logger.finer("Gen. " + gen + " of " + numOfEnums + ", remaining " + remaining);
        // The generated count plus the remaining count should equal the enumerator's budget.
        assert(numOfEnums == remaining + gen);
    }
    
}//! end of class CombinationEnumerator

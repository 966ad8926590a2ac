/*
 * Editor callback that overwrites the pointed atom or bond with the properties of a template atom
 * or bond, turning each change into editor edit operations. The "init" call must come first,
 * because it supplies the editor that every overwrite uses. Edits run with history recording off.
 * Afterwards unhistorize is called when the atom was replaced by merging, or when the pointed
 * object, main graph and grinvCC match those recorded after the previous overwrite; then the
 * current state is recorded. Overwrite actions return a Boolean telling whether anything changed.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

public class ObjectOverwriter implements CallbackIface {
    
    /**
     * Editor set by "init"; the last* fields hold the state recorded after the previous successful
     * overwrite, and unhistorizeIfNeeded compares against them.
     */
    private MolEditor medit;
    private PointedObject lastPointedObject = null;
    private MoleculeGraph lastMoleculeGraph;
    private long lastGrinvCC;
    
    /**
     * Overwrite actions expect a two-element array holding the pointed object and the template;
     * unknown actions and "init" return null.
     */
    public Object callback(String action, Object param) {
        if (action.equals("init")) {
            medit = (MolEditor) param;
        } else if (action.equals("overwriteAtom")) {
            Object[] paramArray = (Object[]) param;
            return overwriteAtom((AtomPO) paramArray[0], (MolAtom) paramArray[1]);
        } else if (action.equals("overwriteBond")) {
            Object[] paramArray = (Object[]) param;
            return overwriteBond((BondPO) paramArray[0], (MolBond) paramArray[1]);
        } else {
            return null;
        }
        return null;
    }
    
    private boolean overwriteAtom(AtomPO atomPO, MolAtom overWriter) {
        MoleculeGraph mainMoleculeGraph = medit.getDocument().getMainMoleculeGraph();
        // Read before any edit, so it can be compared with the value recorded after the previous
        // overwrite.
        long grinvCC = mainMoleculeGraph.getGrinvCC();
        boolean done = false;
        
        MolAtom overWritten = atomPO.getAtom();
        int atomIdx = medit.indexOf(overWritten);
        // An atom the editor cannot index is left alone, and false is returned.
        if (atomIdx < 0) {
            return false;
        }
        
        MoleculeGraph mainMolecule = medit.getDocument().getMainMoleculeGraph();
        
        int atno = overWritten.getAtno();
        int overWriterAtno = overWriter.getAtno();
        int charge = overWriter.getCharge();
        boolean stateChange = false;
        
        // A valence property on a template with atomic number 0 becomes edit code 31 and nothing
        // else is changed.
        if (overWriter.getValenceProp() != -1 && overWriterAtno == 0) {
            boolean histVal = medit.setHistorizeEnabled(false);
            medit.abEdit(31, atomIdx, overWriter.getValenceProp());
            done = true;
            medit.setHistorizeEnabled(histVal);
        } else if (overWriter.isQProp()) {
            boolean histVal = medit.setHistorizeEnabled(false);
            // The properties are tried in this order, and only the first one the template sets is
            // applied, because the loop breaks after it.
            String[] spropValues = {"X", "D", "H", "h", "R", "r", "a", "s", "rb", "u"};
            // edit operation codes matching the query property names above
            int[] sprops = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
            for (int sp = 0; sp < spropValues.length; sp++) {
                int input = overWriter.getQPropAsInt(spropValues[sp]);
                if (input != -1) {
                    medit.abEdit(sprops[sp], atomIdx, input);
                    done = true;
                    break;
                }
            }
            medit.setHistorizeEnabled(histVal);
        } else {
            boolean histVal = medit.setHistorizeEnabled(false);
            // Charge templates add to the current charge, e.g. a charge of 2 overwritten with -1
            // becomes 1.
            if (overWriterAtno == 0 && (charge == -1 || charge == 1)) {
                medit.abEdit(22, atomIdx, overWritten.getCharge() + charge);
                done = true;
            } else if (overWriterAtno == 209 || 
                    overWriterAtno == 210) {
                // Atom maps are not set on S-group atoms.
                if (atno != MolAtom.SGROUP) {
                    medit.abEdit(26, atomIdx, overWriter.getAtomMap());
                    done = true;
                }
            } else if (overWriterAtno == MolAtom.SGROUP || atno == MolAtom.SGROUP) {
                boolean[] res = replaceAtom(mainMolecule, overWriter, overWritten);
                done = res[0];
                stateChange = res[1];
            } else if (overWriterAtno == MolAtom.RGROUP) {
                medit.abEdit(24, atomIdx, overWriter.getRgroup());
                done = true;
            } else if (overWriterAtno != 0) {
                // A plain element change; list atoms also take the template's list, and pseudo
                // atoms take its symbol as their alias.
                medit.abEdit(20, atomIdx, overWriter.getAtno());
                
                if (overWriter.getAtno() == MolAtom.LIST || overWriter.getAtno() == MolAtom.NOTLIST) {
                    overWritten.setList(overWriter.getList());
                    stateChange = true;
                }
                
                if (overWriter.getMassno() != 0) {
                    int mno = overWriter.getMassno();
                    // The preferred-symbol choice travels in bit 0x1000 of the value, e.g. mass 13
                    // is sent as 13 | 0x1000 = 4109.
                    if (overWriter.isSpecIsotopeSymbolPreferred()) {
                        mno |= 0x1000;
                    }
                    medit.abEdit(21, atomIdx, mno);
                }
                if (overWriterAtno == MolAtom.PSEUDO) {
                    overWritten.setAliasstr(overWriter.getSymbol());
                }
                done = true;
            }
            medit.setHistorizeEnabled(histVal);
        }

        if (done) {
            unhistorizeIfNeeded(mainMoleculeGraph, grinvCC, stateChange);
        }
        
        return done;
    }
    
    private boolean overwriteBond(BondPO bondPO, MolBond overWriter) {
        MoleculeGraph mainMoleculeGraph = medit.getDocument().getMainMoleculeGraph();
        long grinvCC = mainMoleculeGraph.getGrinvCC();
        boolean done = false;
        
        MolBond overWritten = bondPO.getBond();
        int overwriterflags = overWriter.getFlags();
        // When the flags already match, nothing is edited and false is returned.
        if (overWritten.getFlags() != overwriterflags) {
            int bIdx = medit.indexOf(overWritten);
            if (bIdx >= 0) { // if bond exists, set the new properties
                boolean histEnable = medit.setHistorizeEnabled(false);
                medit.abEdit(42, bIdx, overwriterflags);
                medit.setHistorizeEnabled(histEnable);
                done = true;
            }
        }

        if (done) {
            unhistorizeIfNeeded(mainMoleculeGraph, grinvCC, false);
        }
        
        return done;
    }
    
    /**
     * Returns {done, stateChange}. An S-group template allows at most as many bonds as it has free
     * legal attachment atoms; any other template allows any count. For example, an old atom with 2
     * bonds against 1 free attachment atom gives {false, false}. On success the template takes the
     * old atom's place, is merged in, and becomes the pointed object.
     */
    private boolean[] replaceAtom(MoleculeGraph mainMolecule, MolAtom newAtom, MolAtom oldAtom) {
        int valenceLimit = Integer.MAX_VALUE;
        if (newAtom instanceof SgroupAtom) {
            valenceLimit = ((SgroupAtom) newAtom).getSgroup().getFreeLegalAttachAtoms().length;
        }
        if (oldAtom.getBondCount() <= valenceLimit) { // attachment point check for Sgroup atoms
            newAtom.setLocation(oldAtom.getLocation());
            mainMolecule.mergeAtoms(newAtom, oldAtom);
            newAtom.valenceCheck();
            medit.setPointedObject(new AtomPO(newAtom));
            return new boolean[] {true, true};
        } else {
            return new boolean[] {false, false};
        }
    }
    
    private void unhistorizeIfNeeded(MoleculeGraph mainMoleculeGraph,
            long grinvCC, boolean undo) {
        if (undo || isLastState(mainMoleculeGraph, grinvCC)) {
            medit.unhistorize();
        }
        setLastState();
    }
    
    /**
     * Every part is compared by identity or exact value, so any change of pointed object, main
     * graph or grinvCC counts as a new state.
     */
    private boolean isLastState(MoleculeGraph mainMoleculeGraph, long grinvCC) {
        PointedObject pointedObject = medit.getPointedObject();
        return (lastPointedObject == pointedObject &&
                lastMoleculeGraph == mainMoleculeGraph &&
                lastGrinvCC == grinvCC);
    }
    
    private void setLastState() {
        PointedObject pointedObject = medit.getPointedObject();
        MoleculeGraph mainMoleculeGraph = medit.getDocument().getMainMoleculeGraph();
        
        lastPointedObject = pointedObject;
        lastMoleculeGraph = mainMoleculeGraph;
        lastGrinvCC = mainMoleculeGraph.getGrinvCC();
    }
    
}

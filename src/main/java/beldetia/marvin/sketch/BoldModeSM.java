/*
 * Click handler that steps the pointed bond's flags through a fixed sequence of states. buttonDown
 * reads the current type, stereo and topology bits of the bond under the pointer and picks the
 * next flags from them. On several transitions it also ungroups the bond's S-group and rechecks
 * the valence of both ends. incType and changeUp carry the position in the sequence from click to
 * click; pointerMove clears both, so the sequence restarts whenever the pointer moves. Only BondPO
 * targets are changed.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

/**
 * Bold bond drawing mode.
 */
public class BoldModeSM extends SketchMode implements StereoConstants
{
    /**
     * Set once a bond whose flags are exactly 4 is clicked; it steers the following clicks into
     * the branches that ungroup.
     */
    private boolean incType = false;
    /**
     * Alternates on each swap of a type-4, stereo-16 bond, so every second swap also resets the
     * flags to 4.
     */
    private boolean changeUp = false;

    /**
     * Creates the mode for the given editor.
     */
    public BoldModeSM(MolEditor editor)
    {
	super(editor);
    }

    /**
     * Copy constructor.
     */
    protected BoldModeSM(BoldModeSM sm)
    {
        super(sm);
	incType = sm.incType;
	changeUp = sm.changeUp;
    }

    public boolean containedObjectEquals(SketchMode sm)
    {
	// Any two bold modes are equal, since this mode holds no template.
	return sm != null && sm instanceof BoldModeSM;
    }

    public Object clone()
    {
        return new BoldModeSM(this);
    }

    public boolean canPointToBond()
    {
	return true;
    }


    public boolean canPointToSgroup()
    {
	return true;
    }

    public int buttonDown(final boolean alt, final int clickCount)
    {
        int res = 0;
        MolEditor mad = getEditor();
        // A persistent move mode swallows the press with result 0.
        if (mad.isMoveModePersistent())
            return 0;

        Molecule molecule = mad.getMol();
	mad.setMoveMode(0, false);
        boolean edit = false;
        if (mad.getCurfrag().isEmpty())
        {
	    // Flags are read and changed under the molecule lock; historize runs only after the lock
	    // is released.
	    synchronized (molecule.getLock())
	    {
		mad.edit(14);

		PointedObject pointedObject = mad.getPointedObject();
		MolBond bond = 
		    (pointedObject != null && pointedObject instanceof BondPO) 
		    ? ((BondPO) pointedObject).getBond() : null;
		if (bond != null) 
		{
		    int oflags = bond.getFlags();
		    int otype = oflags & MolBond.TYPE_MASK;
		    int ostereo = oflags & MolBond.STEREO_MASK;
		    int oorient = oflags & MolBond.TOPOLOGY_MASK;

		    boolean ungroup = false;
		    // Flags of exactly 1 or 2 keep their value with 0x40000000 added, e.g. 2 becomes
		    // 0x40000002.
		    if (oflags == 1 || oflags == 2)
		    {
			bond.setFlags(0x40000000 | oflags);
		    }
		    else
		    {
			// A bond that isBold reports with type 1 or 2 is reduced to its bare type, which
			// closes the cycle for those types.
			if (bond.isBold() && 
			    (otype == 1 || otype == 2))
			{
			    bond.setFlags(otype);
			}
			else if (oflags == 4)
			{
			    bond.setFlags(0x40000004);
			    incType = true;
			}
			else if (bond.isBold() && otype == 4 && ostereo == 0)
			{
			    // E.g. a click on flags 4 sets incType; a following click that reaches this branch
			    // writes 0x14 instead of 4.
			    if (incType)
			    {
				bond.setFlags(0x14);
				ungroup = true;
			    }
			    else
			    {
				bond.setFlags(4);
			    }
			}
			else if ((otype == 4) && (ostereo == 16)
				    && (oorient == 0))
			{
			    if (!incType)
			    {
				bond.setFlags(0x40000004);
			    }
			    else
			    {
				// The first swap only reverses the ends; the second swap reverses them back and
				// sets the flags to 4.
				if (!changeUp)
				{
				    bond.swap();
				    changeUp = true;
				}
				else
				{
				    bond.swap();
				    bond.setFlags(4);
				    changeUp = false;
				}
			    }
			    ungroup = true;
			}
			else
			{
			    // Any other combination is reset to 0x40000001 and loses its S-group.
			    bond.setFlags(0x40000001);
			    ungroup = true;
			}
		    }

		    // Only branches that set ungroup dissolve the S-group and recheck valences; the others
		    // leave them as they are.
		    if (ungroup)
		    {
			mad.ungroupSgroupOf(bond);
			MolAtom at1 = bond.getAtom1();
			MolAtom at2 = bond.getAtom2();
			at1.valenceCheck();
			at2.valenceCheck();
		    }

		    edit = true;
		    res = 2;
		}
	    }
	}

	if (edit)
	    mad.historize();

	return res; 
    }

    public int buttonUp(final int clickCount, final boolean alt)
    {
	return  0;
    }


    /**
     * Mouse is moving.
     */
    public boolean pointerMove(final int modifiers)
    {		
	boolean res = false;
	// Moving the pointer ends the cycle, so the next click starts again from the bond's own flags.
	incType = false;
	changeUp = false;
	return res;
    }
	


    /**
     * Dragging the mouse.
     */
    public boolean pointerDrag(final int modifiers)
    {
    	return false;
    }


    /**
     * COPY dragging the mouse.
     */

    public boolean pointerCopyDrag(final int modifiers)
    {
   	return false;
    }

}

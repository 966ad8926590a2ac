/*
 * Records pending atom selection changes and later writes them onto a molecule graph. An ALL
 * request clears both index lists and stores a global select or unselect flag. Individual requests
 * put an index into one list and remove it from the other, so an index sits in at most one list.
 * apply runs the global flag first, then the selected list, then the unselected list, so per-atom
 * entries override the global flag.
 */
package beldetia.marvin.common;

import beldetia.common.util.IntVector;
import beldetia.struc.MoleculeGraph;

public class AtomSelectionHandler
{
	/**
	 * Passing this as the index to selectAtom addresses every atom.
	 */
	public static final int ALL = -2;
	private static final int ALL_SELECT = 1;
	private static final int ALL_UNSELECT = 2;
	private IntVector selection = null;
	private IntVector unselection = null;
	/**
	 * 0 means no global request is pending.
	 */
	private int allOption = 0;

	/**
	 * Instantiates the <code>AtomSelectionHandler</code>.
	 */
	public AtomSelectionHandler()
	{
	} //AtomSelectionHandler

	public final void selectAtom(int idx, boolean selected)
	{
		IntVector select = selection;
		IntVector unselect = unselection;

		if (idx == ALL)
		{
			selection = null;
			unselection = null;
			allOption = (selected ? ALL_SELECT : ALL_UNSELECT);
		}
		else
		{
			if (selected)
			{
				// After a global select, a selected index needs no entry, but it is still removed
				// from the unselected list below.
				if (allOption != ALL_SELECT)
				{
					if (select == null)
					{
						select = new IntVector();
						selection = select;
					}
					if (select.indexOf(idx) < 0)
					{
						select.add(idx);
					}
				}
				if (unselect != null)
				{
					int t;
					if ((t = unselect.indexOf(idx)) >= 0)
					{
						unselect.remove(t);
						// An emptied list is reset to null, which is what apply tests.
						if (unselect.size() == 0)
						{
							unselection = null;
						}
					}
				}
			}
			else
			{
				if (allOption != ALL_UNSELECT)
				{
					if (unselect == null)
					{
						unselect = new IntVector();
						unselection = unselect;
					}
					if (unselect.indexOf(idx) < 0)
					{
						unselect.add(idx);
					}
				}
				if (select != null)
				{
					int t;
					if ((t = select.indexOf(idx)) >= 0)
					{
						select.remove(t);
						if (select.size() == 0)
						{
							selection = null;
						}
					}
				}
			}
		}
	} //selectAtom

	public final void apply(MoleculeGraph mol)
	{
		// Indexes are resolved against the graph union's atoms.
		mol = mol.getGraphUnion();
		int na = mol.getAtomCount();

		IntVector select = selection;
		IntVector unselect = unselection;

		if (allOption != 0)
		{
			boolean b = (allOption == ALL_SELECT);
			for (int i = 0; i < na; i++)
			{
				apply(mol, i, b);
			}
		}
		if (select != null)
		{
			for (int i = 0; i < select.size(); i++)
			{
				apply(mol, select.get(i), true);
			}
		}
		if (unselect != null)
		{
			for (int i = 0; i < unselect.size(); i++)
			{
				apply(mol, unselect.get(i), false);
			} 
		}
	} //apply(MoleculeGraph)

	/**
	 * Per-atom hook called by apply; a subclass can override it to change how one atom is marked.
	 */
	public void apply(MoleculeGraph mol, int idx, boolean sel)
	{
		mol.getAtom(idx).setSelected(sel);
	}
}

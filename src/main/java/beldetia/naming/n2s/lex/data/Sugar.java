/*
 * Sugar token whose Kind fixes a special locant: 1 for pyranose and furanose, 2 for keto-furanose.
 * createParentMolecule tags terminal oxygens, marking the one on the special carbon differently.
 * consume accepts each of an α/β letter and a D/L stereo number once. generate removes or converts
 * that special oxygen before the superclass generates.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Sugar extends StructureToken {

	final Kind kind;
	Locant alphaBeta = null;
	StereoNumber dl = null;

	/**
	 * A name containing "pyranos" gives Pyranose; every other name gives Furanose.
	 */
	public Sugar(String name, String value) {
		super(name, value);
		if (name.contains("pyranos"))
			kind = Kind.Pyranose;
		else
			kind = Kind.Furanose;
	}

	public Sugar(String name, String value, Kind kind) {
		super(name, value);
		this.kind = kind;
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule m = super.createParentMolecule();
		// A terminal oxygen on the special carbon is tagged defCon and defEster, and every other
		// terminal oxygen is tagged ester. For keto-furanose, the special carbon also gets
		// defaultRadical.
		for (MolAtom a : m.getAtomArray()) {
			if (kind == Kind.KetoFuranose && this.hasKeyword(a, kind.specialLocant.toString())) {
				addLocant(a, "defaultRadical");
			}

			if (a.getAtno() == 8 && a.getBondCount() == 1) {
				if (this.hasKeyword(a.getLigand(0), kind.specialLocant.toString())) {
					addLocant(a, "defCon");
					addLocant(a, "defEster");
				} else {
					addLocant(a, "ester");
				}
			}
		}
		return m;
	}

	/**
	 * Only type -1 lists are taken, and each must hold exactly one locant.
	 */
	@Override
	public boolean consume(LocantList ll, int type) {
		if (type != -1)
			return false;
		// tries to consume a dl or a Locant: either alpha or beta
		return consumeAlphaBeta(ll) || consumeDL(ll);
	}

	private boolean consumeAlphaBeta(LocantList ll) {
		if (alphaBeta != null)
			return false;
		if (ll.size() != 1)
			return false;
		Locant u = ll.getLocant(0);
		if (!u.isGreekLetter())
			return false;

		// the two highest values are consumed but not stored
		if (u.getValue() != Integer.MAX_VALUE && u.getValue() != Integer.MAX_VALUE - 1)
			alphaBeta = u;
		return true;
	}

	private boolean consumeDL(LocantList ll) {
		if (dl != null)
			return false;
		if (ll.size() != 1)
			return false;
		Locant u = ll.getLocant(0);
		if (!(u instanceof StereoNumber))
			return false;
		StereoNumber n = (StereoNumber) u;
		if (!n.isDLconfiguration())
			return false;
		dl = n;
		return true;
	}

	@Override
	public void generate() {
		if (dl != null) {
		}
		if (alphaBeta != null) {
		}
		// pyranose, furanose, -id
		Suffix id = getSuffix("ide");
		// A salt ending that carries hydro is treated as if there were no "ide" suffix.
		if (id instanceof SaltEnding && ((SaltEnding) id).hasHydro())
			id = null;
		// A substituent without "ide" loses the special oxygen.
		if (id == null && isSubstituent())// e.g. mannopyranose
			removeSpecialOxy();
		if (id != null) {
			// A salt ending turns the special oxygen into the salt's element, clears its locant
			// and drops the "yl" name.
			if (id instanceof SaltEnding) {
				// "... urea 1-sulfate"
				// free the 1-position
				MolAtom sp = getSpecialO();
				changeAtom(sp, ((SaltEnding) id).getMolAtom().getAtno());
				setLocant(sp, null);
				removeSuffixName("yl");
			}
			suffixes.remove(id);
		}
		super.generate();
	}

	private void removeSpecialOxy() {
		getParentMol().removeAtom(getSpecialO());
	}

	private MolAtom getSpecialO() {
		return getNeighbourOH(getAtom(kind.specialLocant));
	}

	@Override
	public boolean isEsterParent() {
		return true;
	}

	static enum Kind {

		Pyranose(1), Furanose(1),
		KetoFuranose(2),
		;

		final Locant specialLocant;

		private Kind(int loc) {
			specialLocant = new SimpleLocant(loc);
		}
	}
}

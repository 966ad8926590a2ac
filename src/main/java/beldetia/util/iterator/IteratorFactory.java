/*
 * Builds iterators over a molecule's atoms, its bonds, the bonds or neighbours of one atom, the
 * components of a reaction and the members of R-groups, all filtered by one set of atom and bond
 * flags. The constructor turns two bit masks into boolean fields, which the inner iterator classes
 * read through the enclosing instance, along with the shared molecule. Filtering runs through two
 * private checks that end in overridable public hooks. The bond and neighbour iterators can add
 * generated secondary coordinate bonds after the real ones and walk both as one index range.
 */
package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IteratorFactory
{
    // Constants
    // ------------------------------------------------------------------------
    // Bond related stuff
    public static final int INCLUDE_ALL_BONDS = 0x0;
    /**
     * Bond flags are separate bits that may be OR-ed together; SKIP_COORDINATE_BONDS together with
     * SKIP_COVALENT_BONDS excludes every bond, since each bond either is coordinate or is not.
     */
    public static final int SKIP_COORDINATE_BONDS = 0x1;
    public static final int SKIP_COVALENT_BONDS = 0x2;
    /**
     * Excludes coordinate bonds that touch a multicenter atom and, unless coordinate bonds are
     * skipped, makes the bond and neighbour iterators add secondary bonds to the multicenter
     * group's atoms in their place.
     */
    public static final int REPLACE_COORDINATE_BONDS = 0x4;

    // Atom related stuff
    public static final int INCLUDE_ALL_ATOMS = 0x0;
    /**
     * Skip hydrogens only with atno=1
     *
     */
    public static final int SKIP_EXPLICIT_H = 0x1;
    /**
     * Atom flags are separate bits that may be OR-ed; each is tested on its own in
     * isExcludedAtomPrivate.
     */
    public static final int SKIP_MULTICENTER = 0x2;
    public static final int SKIP_LONE_PAIR = 0x4;
    public static final int SKIP_PSEUDO_ATOM = 0x8;

    /**
     * Combines all four atom skip bits, giving the value 0xF.
     */
    public static final int INCLUDE_CHEMICAL_ATOMS = SKIP_MULTICENTER |
    SKIP_LONE_PAIR | SKIP_PSEUDO_ATOM | SKIP_EXPLICIT_H;

    /**
     * Holds exactly the same bits as INCLUDE_CHEMICAL_ATOMS, so either name gives the same
     * filtering.
     */
    public static final int INCLUDE_CHEMICAL_ATOMS_ONLY = SKIP_MULTICENTER |
    SKIP_LONE_PAIR | SKIP_PSEUDO_ATOM | SKIP_EXPLICIT_H;
    // ------------------------------------------------------------------------

    private int bondRelatedBehavior = INCLUDE_ALL_BONDS;
    /**
     * The private checks run their flag tests only when the matching mask is nonzero.
     */
    private int atomRelatedBehavior = INCLUDE_ALL_ATOMS;
    /**
     * Molecule shared by every iterator this factory creates; the iterators query it on each step
     * rather than copying its atoms or bonds.
     */
    private Molecule molecule = null;
    /**
     * Set only by the three-argument constructor; with the one-argument constructor all flags stay
     * false and nothing is skipped by flag.
     */
    private boolean skip_multicenter = false;
    private boolean skip_lone_pair = false;
    private boolean skip_explicit_h = false;
    private boolean skip_pseudo_atom = false;
    private boolean skip_coordinate_bond = false;
    private boolean skip_covalent_bond = false;
    /**
     * Set by REPLACE_COORDINATE_BONDS; it both excludes the real multicenter coordinate bonds and
     * switches on secondary bond generation.
     */
    private boolean replace_bonds_to_multicenter_with_secondary = false;


    /**
     * The atom mask comes before the bond mask in the parameter list. Each boolean is set when its
     * bit is present, so bits without a named constant have no effect.
     */
    public IteratorFactory(Molecule molecule, int atomRelatedBehavior, int bondRelatedBehavior)
    {
        this.molecule = molecule;
        this.bondRelatedBehavior = bondRelatedBehavior;
        this.atomRelatedBehavior = atomRelatedBehavior;

        skip_multicenter = (this.atomRelatedBehavior & SKIP_MULTICENTER) != 0;
        skip_lone_pair = (this.atomRelatedBehavior & SKIP_LONE_PAIR) != 0;
        skip_explicit_h = (this.atomRelatedBehavior & SKIP_EXPLICIT_H) != 0;
        skip_pseudo_atom = (this.atomRelatedBehavior & SKIP_PSEUDO_ATOM) != 0;

        skip_coordinate_bond = (this.bondRelatedBehavior & SKIP_COORDINATE_BONDS) != 0;
        skip_covalent_bond = (this.bondRelatedBehavior & SKIP_COVALENT_BONDS) != 0;
        replace_bonds_to_multicenter_with_secondary = (this.bondRelatedBehavior & REPLACE_COORDINATE_BONDS) != 0;
    }


    /**
     * Leaves both masks at zero, so iterators include all atoms and bonds and build no secondary
     * bonds; only the overridable hooks can still exclude anything.
     */
    public IteratorFactory(Molecule molecule)
    {
        this.molecule = molecule;
    }


    /**
     * Each call returns a new, independent iterator already positioned on the first included atom.
     */
    public AtomIterator createAtomIterator()
    {
        return new AtomIterator();
    }


    /**
     * The returned iterator builds its secondary bonds when created, so that list reflects the
     * molecule as it is at that moment.
     */
    public BondIterator createBondIterator()
    {
        return new BondIterator();
    }


    /**
     * Yields the far atom of exactly the bonds that createBondNeighbourIterator would return for
     * the same atom, since both share NeighbourIterator.
     */
    public AtomNeighbourIterator createAtomNeighbourIterator(MolAtom atom)
    {
        return new AtomNeighbourIterator(atom);
    }


    public BondNeighbourIterator createBondNeighbourIterator(MolAtom atom)
    {
        return new BondNeighbourIterator(atom);
    }


    public RxnComponentIterator createRxnComponentIterator()
    {
        return new RxnComponentIterator();
    }


    public RgComponentIterator createRgComponentIterator()
    {
        return new RgComponentIterator();
    }


    /**
     * Consulted last by the private atom check, after the flag rules; subclasses can override it
     * to exclude further atoms.
     */
    public boolean isExcludedAtom(MolAtom atom)
    {
        return false;
    }


    /**
     * Consulted last by the private bond check, after the flag rules; subclasses can override it
     * to exclude further bonds.
     */
    public boolean isExcludedBond(MolBond bond)
    {
        return false;
    }


    /**
     * Counts by walking a new iterator to its end, so the cost is linear and the result honours
     * every exclusion.
     */
    public int numberOfAtoms()
    {
        return numberOf(new AtomIterator());
    }


    public int numberOfBonds()
    {
        // Builds a new bond iterator, so secondary bonds are generated again on each call and
        // counted with the real ones.
        return numberOf(new BondIterator());
    }


    /**
     * Counts bonds, not distinct atoms; an excluded atom gives 0 because its neighbour iterator
     * starts exhausted.
     */
    public int numberOfNeighbours(MolAtom atom)
    {
        return numberOf(new BondNeighbourIterator(atom));
    }


    private int numberOf(Iterator<?> iterator)
    {
        int ret = 0;

        while (iterator.hasNext())
        {
            iterator.next();
            ret++;
        }

        return ret;
    }


    /**
     * An atom is excluded by the first matching rule, and only otherwise by the hook. Example:
     * with SKIP_EXPLICIT_H set, an atom with atno 1 returns true before isExcludedAtom is asked.
     */
    private boolean isExcludedAtomPrivate(MolAtom atom)
    {
        if (atomRelatedBehavior != INCLUDE_ALL_ATOMS)
        {
            if (skip_multicenter && atom.getAtno() == MolAtom.MULTICENTER)
            {
                return true;
            }

            if (skip_pseudo_atom && atom.isPseudo())
            {
                return true;
            }

            if (skip_lone_pair && atom.getAtno() == MolAtom.LONE_PAIR)
            {
                return true;
            }

            if (skip_explicit_h && atom.getAtno() == 1)
            {
                return true;
            }
        }

        return isExcludedAtom(atom);
    }


    /**
     * Example: with only SKIP_COVALENT_BONDS set, a bond whose isCoordinate is false is excluded,
     * while a coordinate bond falls through to isExcludedBond.
     */
    private boolean isExcludedBondPrivate(MolBond bond)
    {
        if (bondRelatedBehavior != INCLUDE_ALL_BONDS)
        {
            if (skip_coordinate_bond && bond.isCoordinate())
            {
                return true;
            }

            if (skip_covalent_bond && !bond.isCoordinate())
            {
                return true;
            }

            // Drops the molecule's own coordinate bonds to a multicenter atom; the generated
            // secondary bonds take their place in the iteration.
            if (replace_bonds_to_multicenter_with_secondary && bond.isCoordinate() &&
                    (bond.getAtom1().getAtno() == MolAtom.MULTICENTER || bond.getAtom2().getAtno() == MolAtom.MULTICENTER))
            {
                return true;
            }
        }

        return isExcludedBond(bond);
    }


    /**
     * Walks molecule atom indexes in ascending order, keeping currentAtom on the next included
     * index, or on the atom count once none remain.
     */
    public class AtomIterator implements Iterator<MolAtom>
    {
        int currentAtom = 0;


        public AtomIterator()
        {
            // Starting the search from -1 makes index 0 the first one tested, so atom 0 goes
            // through the exclusion check like any other.
            currentAtom = nextAtomIndex(currentAtom - 1);
        }


        @Override
        public boolean hasNext()
        {
            return (currentAtom < molecule.getAtomCount());
        }


        /**
         * Always steps at least one index, then keeps stepping while the atom there is excluded.
         * Example: with 4 atoms where atoms 1 and 2 are excluded, from 0 it returns 3, and from 3
         * it returns 4, the atom count.
         */
        private int nextAtomIndex(int currentAtom)
        {
            do
            {
                currentAtom++;
            }
            while (currentAtom < molecule.getAtomCount() &&
                   isExcludedAtomPrivate(molecule.getAtom(currentAtom)));

            return currentAtom;
        }


        public MolAtom nextAtom()
        {
            int current = currentAtom;
            currentAtom = nextAtomIndex(currentAtom);
            return molecule.getAtom(current);
        }


        @Override
        public MolAtom next()
        {
            if (hasNext())
            {
                int current = currentAtom;
                // The cursor moves ahead before returning, so hasNext already reflects whether
                // another included atom exists.
                currentAtom = nextAtomIndex(currentAtom);
                return molecule.getAtom(current);
            }
            else
            {
                throw new NoSuchElementException();
            }
        }


        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }


    /**
     * Indexes below the molecule's bond count address its own bonds; higher indexes address the
     * generated secondary bonds in the order they were added.
     */
    public class BondIterator implements Iterator<MolBond>
    {
        protected int currentBond = 0;
        protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();


        public BondIterator()
        {
            // Secondary bonds must exist before the first index is computed, because getBondCount
            // and getBond include them.
            generateSecondaryBonds();
            currentBond = nextBondIndex(currentBond-1);
        }


        private int getBondCount()
        {
            return molecule.getBondCount() + secondaryBonds.size();
        }


        /**
         * Example: with 5 molecule bonds and 3 secondary bonds, index 6 maps to
         * secondaryBonds.get(1).
         */
        protected MolBond getBond(int index)
        {
            if (index < molecule.getBondCount())
            {
                return molecule.getBond(index);
            }
            else
            {
                return secondaryBonds.get(index - molecule.getBondCount());
            }
        }


        /**
         * For each coordinate bond touching a multicenter atom, adds one coordinate bond per atom
         * of the containing multicenter group. With both ends multicenter, every pairing of the
         * two groups' atoms is added, so groups of 2 and 3 atoms give 6 bonds; with one
         * multicenter end, a group of 3 atoms gives 3 bonds to the other end.
         */
        private void generateSecondaryBonds()
        {
            // Nothing is generated when coordinate bonds are skipped, because the secondary bonds
            // are coordinate and would be excluded anyway.
            if (replace_bonds_to_multicenter_with_secondary && !skip_coordinate_bond)
            {
                for (int i=0; i<molecule.getBondCount(); i++)
                {
                    MolBond bond = molecule.getBond(i);
                    if (bond.isCoordinate())
                    {
                        MolAtom atom1 = bond.getAtom1();
                        MolAtom atom2 = bond.getAtom2();
                        if (atom1.getAtno() == MolAtom.MULTICENTER || atom2.getAtno() == MolAtom.MULTICENTER)
                        {
                            if (atom1.getAtno() == MolAtom.MULTICENTER && atom2.getAtno() == MolAtom.MULTICENTER)
                            {
                                MulticenterSgroup multicenter1 = molecule.findContainingMulticenterSgroup(atom1);
                                MulticenterSgroup multicenter2 = molecule.findContainingMulticenterSgroup(atom2);
                                for (int j1=0; j1<multicenter1.getAtomCount(); j1++)
                                {
                                    for (int j2=0; j2<multicenter2.getAtomCount(); j2++)
                                    {
                                        secondaryBonds.add(new MolBond(multicenter1.getAtom(j1),
                                                multicenter2.getAtom(j2),
                                                MolBond.COORDINATE));
                                    }
                                }
                            }
                            else if (atom1.getAtno() == MolAtom.MULTICENTER)
                            {
                                MulticenterSgroup multicenter1 = molecule.findContainingMulticenterSgroup(atom1);
                                for (int j=0; j<multicenter1.getAtomCount(); j++){
                                    secondaryBonds.add(new MolBond(multicenter1.getAtom(j),
                                            atom2,
                                            MolBond.COORDINATE));
                                }
                            }
                            else if (atom2.getAtno() == MolAtom.MULTICENTER)
                            {
                                MulticenterSgroup multicenter2 = molecule.findContainingMulticenterSgroup(atom2);
                                for (int j=0; j<multicenter2.getAtomCount(); j++)
                                {
                                    secondaryBonds.add(new MolBond(atom1,
                                            multicenter2.getAtom(j),
                                            MolBond.COORDINATE));
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * Unsupported by this implementation
         *
         * @throws UnsupportedOperationException
         */
        @Override
        public void remove()
        {
            // Don't support this operation
            throw new UnsupportedOperationException();
        }


        @Override
        public boolean hasNext()
        {
            return (currentBond < getBondCount());
        }


        /**
         * A bond is skipped if it is excluded itself or if either end atom is excluded, so
         * excluding an atom also hides all its bonds, secondary ones included.
         */
        private int nextBondIndex(int currentBond)
        {
            do
            {
                currentBond++;
            }
            while (currentBond < getBondCount() &&
                    (isExcludedBondPrivate(getBond(currentBond)) ||
                            isExcludedAtomPrivate(getBond(currentBond).getAtom1()) ||
                            isExcludedAtomPrivate(getBond(currentBond).getAtom2())));

            return currentBond;
        }


        public MolBond nextBond()
        {
            int current = currentBond;
            currentBond = nextBondIndex(currentBond);

            return getBond(current);
        }


        @Override
        public MolBond next()
        {
            if (hasNext())
            {
                int current = currentBond;
                currentBond = nextBondIndex(currentBond);
                return getBond(current);
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

    }


    /**
     * Shared base of the per-atom iterators: indexes first cover the atom's own bonds, then the
     * secondary bonds built for it; subclasses turn the bond at an index into their element.
     */
    public abstract class NeighbourIterator<E> implements Iterator<E>
    {
        protected MolAtom atom = null;
        protected int currentBond = 0;
        protected List<MolBond> secondaryBonds = new ArrayList<MolBond>();


        public NeighbourIterator(MolAtom atom)
        {
            this.atom = atom;
            generateSecondaryBonds();
            // An excluded start atom yields an empty iteration by putting the cursor straight at
            // the end.
            if (isExcludedAtomPrivate(atom))
            {
                currentBond = getBondCount();
            }
            else
            {
                currentBond = nextBondIndex(currentBond - 1);
            }
        }


        private int getBondCount()
        {
            return atom.getBondCount() + secondaryBonds.size();
        }


        protected MolBond getBond(int index)
        {
            if (index < atom.getBondCount())
            {
                return atom.getBond(index);
            }
            else
            {
                return secondaryBonds.get(index - atom.getBondCount());
            }
        }


        /**
         * Adds two kinds of coordinate bonds to atom: one to each coordinate partner of the
         * central atom of atom's multicenter group, found through getSecondaryNeighbour, and one
         * from each member of any multicenter group that atom reaches through a coordinate bond.
         */
        private void generateSecondaryBonds()
        {

            if (replace_bonds_to_multicenter_with_secondary && !skip_coordinate_bond)
            {
                MolAtom secondaryNeighbour = getSecondaryNeighbour(atom);
                if (secondaryNeighbour != null)
                {
                    for (int i=0; i<secondaryNeighbour.getBondCount(); i++)
                    {
                        if (secondaryNeighbour.getBond(i).isCoordinate())
                        {
                           MolAtom neighbour = secondaryNeighbour.getBond(i).getOtherAtom(secondaryNeighbour);
                           // The partner reached through the central atom is paired directly with
                           // atom, so atom appears bound to it.
                           secondaryBonds.add(new MolBond(atom, neighbour, MolBond.COORDINATE));
                        }
                    }

                }
                for (int i=0; i<atom.getBondCount(); i++)
                {
                    MolBond bond = atom.getBond(i);
                    if (bond.isCoordinate())
                    {
                        MolAtom endAtom = bond.getOtherAtom(atom);
                        if (endAtom.getAtno() == MolAtom.MULTICENTER)
                        {
                            MulticenterSgroup multicenter1 = molecule.findContainingMulticenterSgroup(endAtom);
                            for (int j=0; j<multicenter1.getAtomCount(); j++){
                                // atom is the second end here; getOtherAtom(atom) in nextBondIndex
                                // and in the atom iterator then yields the group member.
                                secondaryBonds.add(new MolBond(multicenter1.getAtom(j),
                                        atom,
                                        MolBond.COORDINATE));
                            }
                        }
                    }
                }
            }
        }


        /**
         * Returns the group's central atom only when atom's smallest containing S-group is
         * multicenter, the central atom has at least one bond and the group has no non-coordinate
         * bond; otherwise null, and no bonds of the first kind are added. The parameter shadows
         * the field of the same name.
         */
        private MolAtom getSecondaryNeighbour(MolAtom atom)
        {
            MulticenterSgroup multicenter = null;
            Sgroup sgroup = molecule.findSmallestSgroupContaining(atom);
            if (sgroup != null && sgroup.getType() == Sgroup.ST_MULTICENTER)
            {
                multicenter = (MulticenterSgroup) sgroup;
                MolAtom centralAtom = multicenter.getCentralAtom();
                if (centralAtom != null && centralAtom.getBondCount() > 0 && !multicenter.hasNonCoordinateBond())
                {
                    return centralAtom;
                }
            }
            return null;
        }


        @Override
        public boolean hasNext()
        {
            return (currentBond < getBondCount());
        }


        /**
         * The skip loop tests the atom's own bonds and the secondary bonds alike, so both pass
         * through the exclusion checks.
         */
        protected int nextBondIndex(int currentBond)
        {
            do
            {
                currentBond++;
            }
            while (currentBond < getBondCount() &&
                    (isExcludedBondPrivate(getBond(currentBond)) ||
                     isExcludedAtomPrivate(getBond(currentBond).getOtherAtom(atom))));

            return currentBond;
        }


        /**
         * Unsupported by this implementation
         *
         * @throws UnsupportedOperationException
         */
        @Override
        public void remove()
        {
            // Don't support this operation
            throw new UnsupportedOperationException();
        }

    }


    /**
     * Yields the bonds themselves; the secondary ones among them are the objects built by
     * generateSecondaryBonds.
     */
    public class BondNeighbourIterator extends NeighbourIterator<MolBond>
    {

        public BondNeighbourIterator(MolAtom atom)
        {
            super(atom);
        }


        public MolBond nextBond()
        {
            int current = currentBond;
            currentBond = nextBondIndex(currentBond);

            return getBond(current);
        }


        @Override
        public MolBond next()
        {
            if (hasNext())
            {
                int current = currentBond;
                currentBond = nextBondIndex(currentBond);
                return getBond(current);
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

    }


    /**
     * Yields the far end of each remaining bond, once per bond, so an atom reached by two bonds is
     * returned twice.
     */
    public class AtomNeighbourIterator extends NeighbourIterator<MolAtom>
    {

        public AtomNeighbourIterator(MolAtom atom)
        {
            super(atom);
        }


        public MolAtom nextAtom()
        {
            int current = currentBond;
            currentBond = nextBondIndex(currentBond);

            return getBond(current).getOtherAtom(atom);
        }


        @Override
        public MolAtom next()
        {
            if (hasNext())
            {
                int current = currentBond;
                currentBond = nextBondIndex(currentBond);

                return getBond(current).getOtherAtom(atom);
            }
            else
            {
                throw new NoSuchElementException();
            }
        }

    }


    /**
     * Walks reaction components as one index range: reactants first, then products, then agents.
     * For a molecule that is not a reaction, n stays 0 and the iteration is empty.
     */
    public class RxnComponentIterator implements Iterator<Molecule>
    {
        int index = 0;
        private int nr = 0;
        private int m = 0;
        private int n = 0;
        private RxnMolecule rxn = null;


        public RxnComponentIterator()
        {
            if (molecule instanceof RxnMolecule)
            {
                rxn = (RxnMolecule)molecule;
                nr = rxn.getReactantCount();
                int np = rxn.getProductCount();
                int na = rxn.getAgentCount();

                // m and n are cumulative bounds. Example: 2 reactants, 1 product and 1 agent give
                // m = 3 and n = 4; index 2 maps to product 0, index 3 to agent 3 - m = 0.
                m = nr + np;
                n = m + na;
            }
        }


        public Molecule nextComponent()
        {
            Molecule ret = null;
            if (index < nr)
            {
                ret = rxn.getReactant(index);
            }
            else
            if (index < m)
            {
                ret = rxn.getProduct(index-nr);
            }
            else
            {
                ret = rxn.getAgent(index-m);
            }
            index++;

            return ret;
        }


        @Override
        public boolean hasNext()
        {
            return (index < n);
        }


        @Override
        public Molecule next()
        {
            if (hasNext())
            {
                Molecule ret = null;
                if (index < nr)
                {
                    ret = rxn.getReactant(index);
                }
                else
                if (index < m)
                {
                    ret = rxn.getProduct(index-nr);
                }
                else
                {
                    ret = rxn.getAgent(index-m);
                }
                index++;

                return ret;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }


        /**
         * Unsupported by this implementation.
         *
         * @throws UnsupportedOperationException
         */
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }


    /**
     * Walks each member of each R-group, group by group and in member order; for a molecule that
     * is not an RgMolecule rgroup_count stays 0, so rgm is never read.
     */
    public class RgComponentIterator implements Iterator<Molecule>
    {
        private RgMolecule rgm = null;
        private int current_rgroup = 0;
        private int current_member = 0;
        private int rgroup_count = 0;


        public RgComponentIterator()
        {
            if (molecule instanceof RgMolecule)
            {
                this.rgm = (RgMolecule)molecule;
                rgroup_count = rgm.getRgroupCount();
            }
        }


        @Override
        public boolean hasNext()
        {
            // R-groups with zero members are passed over, so any R-groups after them are reached.
            skipEmptyRgroups();
            return (current_rgroup < rgroup_count);
        }


        /**
         * Moves to the first group that still has a member at current_member. Example: with member
         * counts 0 and 2, starting from group 0 it stops at group 1 with member 0.
         */
        private void skipEmptyRgroups()
        {
            while (current_rgroup < rgroup_count &&
                    current_member >= rgm.getRgroupMemberCount(current_rgroup))
            {
                current_rgroup++;
                current_member = 0;
            }
        }


        public Molecule nextComponent()
        {
            skipEmptyRgroups();
            Molecule ret = rgm.getRgroupMember(current_rgroup, current_member);

            current_member++;
            // Moving to the next group right after its last member keeps the pair valid for the
            // following call.
            if (current_member >= rgm.getRgroupMemberCount(current_rgroup))
            {
                current_rgroup++;
                current_member = 0;
            }

            return ret;
        }


        @Override
        public Molecule next()
        {
            if (hasNext())
            {
                // hasNext has already skipped empty groups, so this pair exists. Example: counts 0
                // and 2 return members (1,0) and (1,1), then current_rgroup reaches 2 and
                // iteration ends.
                Molecule ret = rgm.getRgroupMember(current_rgroup, current_member);

                current_member++;
                if (current_member >= rgm.getRgroupMemberCount(current_rgroup))
                {
                    current_rgroup++;
                    current_member = 0;
                }

                return ret;
            }
            else
            {
                throw new NoSuchElementException();
            }
        }


        /**
         * Unsupported by this implementation.
         *
         * @throws UnsupportedOperationException
         */
        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

    }

}

package beldetia.transform;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * The MReactor class represents a reactor which can be used to
 * iterate through multiple reactant inputs. The setReactant() method
 * can be called before each react() method to input a new reactant into
 * the MReactor and generate another product.
 *
 */
public class MReactor
    extends ReactionPerformer {

    private final SubstructureSearch search = new SubstructureSearch();
    private boolean isFirst = true;
    private Molecule target;

    public MReactor() {
    }

    /**
     * Sets the reaction schema which will be performed.
     * @param rm The reaction schema which will be performed.
     */
    @Override
    public void setSchema(RxnMolecule rm)
        throws IllegalArgumentException {

        super.setSchema(rm);
        // Must follow super.setSchema, because getReactant() is only assigned while the schema is
        // initialized.
        search.setQuery(getReactant());
    }

    /**
     * Sets the reactant for the MReactor before reaction.
     * @param molecule a reactant for the MReactor.
     */
    public void setReactant(Molecule molecule) {
        target = molecule;
        // Resetting the flag makes the next react() start the search over on the new target with
        // findFirst.
        isFirst = true;
        search.setTarget(target);
    }

    /**
     * Performs the <code>ReactionPerformer</code>'s FCS on the previously
     * set reactant and if there was a match generates another product.
     * @return a product WITH the unmapped part of the previously
     *         set reactant molecule, or null if there is no further match.
     */
    public Molecule react() {
        final boolean ok = isFirst ? search.findFirst() : search.findNext();
        isFirst = false;
        if (ok) {
            final int[] map = search.getResult();
            // performReaction edits the molecule it gets in place, so it works on a clone and the
            // stored reactant stays intact.
            final Molecule product = target.cloneMolecule();
            performReaction(product, map);
            return product;
        }
        // null means no further match was found.
        return null;
    }
}

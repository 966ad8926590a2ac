package beldetia.transform;

import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ReactionPerformer performs a logical (not chemical) reaction on
 * a reactant molecule match found by a FCS search to create a product
 * molecule WITH the unmapped part of the reactant. The FCS search has
 * to be made by using this class' reactant molecule as query and
 * ReactionPerformer.performReaction() gets the molecule instance
 * to be (logically) reacted on along with the atom map to match the
 * atoms of the reactant with the atoms of the molecule to be reacted on.
 *
 */
public class ReactionPerformer {

    private RxnMolecule schema;

    private Map<MolAtom, Integer> productAtomAtomMap =
        new HashMap<MolAtom, Integer>();
    private Map<Integer, MolAtom> atomMapProductAtomMap =
        new HashMap<Integer, MolAtom>();
    private List<Integer> productAtomMaps =
        new ArrayList<Integer>();

    private AutoMapper mapper = new AutoMapper();
    private Molecule reactant;

    public ReactionPerformer() {
    }

    /**
     * Sets the reaction schema which will be performed.
     * @param rm The reaction schema which will be performed.
     */
    public void setSchema(RxnMolecule rm)
        throws IllegalArgumentException {

        // Only reactant 0 and product 0 are ever used, so at least one reactant is required.
        if (rm == null || rm.getReactantCount() < 1) {
            throw new IllegalArgumentException(
                "Invalid reaction schema!");
        }
        this.schema = rm;
        initialize();
    }

    private void initialize() {
        mapper.setMappingStyle(2);
        try {
            mapper.map(schema);
        }
        catch (AutoMapperException e) {
            // A mapping failure reaches the caller of setSchema as an IllegalArgumentException,
            // with the cause kept.
            throw new IllegalArgumentException(e);
        }

        reactant = schema.getReactant(0);
        final Molecule product = schema.getProduct(0);

        productAtomAtomMap.clear();
        atomMapProductAtomMap.clear();
        productAtomMaps.clear();

        // A product atom with atom map 0 is unmapped and is left out of all three lookup
        // structures.
        for (int i = 0; i < product.getAtomCount(); i++) {
            final int am = product.getAtom(i).getAtomMap();
            if (am != 0) {
                productAtomAtomMap.put(product.getAtom(i), am);
                atomMapProductAtomMap.put(am, product.getAtom(i));
                productAtomMaps.add(am);
            }
        }

    }

    protected Molecule getReactant() {
        return reactant;
    }

    /**
     * Performs an (almost) FCS reaction on the passed molecule with the
     * atom map which can be gained by a query search where the query
     * is the reactant molecule of the reaction schema.
     * @param reac_mol Molecule to be (logically) reacted on.
     * @param map Map to match the atoms of the reactant with the atoms
     *            of reac_mol .
     */
    public void performReaction(Molecule reac_mol, int[] map) {

        // This works on a copy so the schema's list is not used up across calls. Whatever remains
        // after the first loop is a product atom with no matched counterpart, and those atoms are
        // created below.
        final List<Integer> unmatchedProductAtomMaps = new ArrayList<Integer>();
        unmatchedProductAtomMaps.addAll(productAtomMaps);

        final List<MolAtom> atomsToDelete = new ArrayList<MolAtom>();
        final List<MolBond> bondsToDelete = new ArrayList<MolBond>();

        final Map<Integer, MolAtom> productAtomsInMolecule =
            new HashMap<Integer, MolAtom>();

        // map[j] is the index in reac_mol of the atom matched to reactant atom j.
        for (int j = 0; j < map.length; j++) {
            final int reactantAtomMap = reactant.getAtom(j).getAtomMap();
            final MolAtom productAtom = atomMapProductAtomMap.get(reactantAtomMap);

            final MolAtom reactantAtom = reac_mol.getAtom(map[j]);

            // A matched atom whose map number occurs in the product is kept and takes the product
            // atom's element and charge. Every other matched atom is deleted at the end.
            if (unmatchedProductAtomMaps.contains(reactantAtomMap)) {
                // Boxing selects remove(Object), which removes by value. remove(int) would remove
                // by position.
                unmatchedProductAtomMaps.remove(Integer.valueOf(reactantAtomMap));
                productAtomsInMolecule.put(reactantAtomMap, reactantAtom);
                reactantAtom.setAtomMap(reactantAtomMap);
                reactantAtom.setAtno(productAtom.getAtno());
                reactantAtom.setCharge(productAtom.getCharge());

            }
            else {
                atomsToDelete.add(reactantAtom);
            }
        }

        // Only bonds whose two ends both carry product map numbers are touched. Such a bond takes
        // the product bond's type, or is dropped if the product has no bond there.
        for (int j = 0; j < reac_mol.getBondCount(); j++) {
            final MolBond bond = reac_mol.getBond(j);

            final MolAtom atom1 = atomMapProductAtomMap.get(
                bond.getAtom1().getAtomMap());
            final MolAtom atom2 = atomMapProductAtomMap.get(
                bond.getAtom2().getAtomMap());

            if (atom1 != null && atom2 != null) {
                final MolBond bond2 = atom1.getBondTo(atom2);

                if (bond2 != null) {
                    bond.setType(bond2.getType());
                }
                else {
                    bondsToDelete.add(bond);
                }
            }
        }

        // All new atoms are added before any new bond, so both ends of each bond exist when it is
        // created.
        for (Integer newAtomMap : unmatchedProductAtomMaps) {
            final MolAtom productAtom =
                atomMapProductAtomMap.get(newAtomMap);
            final MolAtom molecAtom = new MolAtom(productAtom.getAtno());
            molecAtom.setAtomMap(productAtom.getAtomMap());

            productAtomsInMolecule.put(molecAtom.getAtomMap(), molecAtom);

            reac_mol.add(molecAtom);
        }

        for (Integer newAtomMap : unmatchedProductAtomMaps) {
            final MolAtom productAtom =
                atomMapProductAtomMap.get(newAtomMap);

            for (int j = 0; j < productAtom.getBondCount(); j++) {
                final MolBond bond = productAtom.getBond(j);

                final MolAtom atom2 = bond.getAtom1() == productAtom ?
                                bond.getAtom2() : bond.getAtom1();

                // This expects every neighbour of a created product atom to carry a non-zero map
                // number. Otherwise the lookup yields null, and unboxing it throws.
                final int am1 = productAtomAtomMap.get(atom2);

                // A bond between two created atoms is made once, from its lower-numbered end.
                if (unmatchedProductAtomMaps.contains(am1) && am1 < newAtomMap) {
                    continue;
                }

                final MolBond bond2 =
                    new MolBond(
                        productAtomsInMolecule.get(newAtomMap),
                        productAtomsInMolecule.get(am1));
                bond2.setType(bond.getType());
                reac_mol.add(bond2);
            }
        }

        // Removals are deferred to the end, so the index-based bond loop above walks a stable
        // molecule. Bonds are removed before atoms.
        for (MolBond bondToDelete : bondsToDelete) {
            reac_mol.removeBond(bondToDelete);
        }

        for (MolAtom atomToDelete : atomsToDelete) {
            reac_mol.removeAtom(atomToDelete);
        }
    }
}

package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

/**
 * Adds explicit hydrogens to a molecule. Use it as a module:
 * {@code callback("add", new Object[]{molecule, null})} turns the implicit hydrogens of the
 * molecule into explicit atoms and gives the molecule back.
 */
public class Hydrogenize implements CallbackIface {

    /**
     * Adds the explicit hydrogens.
     * @param name "add"
     * @param arg an array whose first element is the molecule
     * @return the molecule with its hydrogens explicit
     */
    public Object callback(String name, Object arg) {
        // Any other request fails rather than returning the molecule unchanged.
        if (!"add".equals(name)) {
            throw new IllegalArgumentException("unknown request: " + name);
        }
        // Only the first element is read; the rest of the array is ignored.
        Molecule mol = (Molecule) ((Object[]) arg)[0];
        // The molecule is changed in place; the same object is returned.
        mol.hydrogenize(true);
        return mol;
    }
}

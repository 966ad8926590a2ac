/*
 * Combines enumerators depth-first. The mols stack holds the input and each intermediate result.
 * For the molecule on top, the factory supplies the first applicable enumerator not already on the
 * stack, and that enumerator's output is pushed and expanded further. A top molecule for which no
 * enumerator applies is a finished result: nextElement pops it and step advances the deepest
 * unfinished enumerator. setMol and setFactory must both be called before nextElement.
 */
package beldetia.enumeration;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.util.Stack;
import java.util.logging.Level;

public class QueryCombinationEnumerator extends QueryMolEnumerator {

    private QueryEnumeratorFactory factory = null;
    private int features = 0;

    /**
     *  Molecule stack. Stores original molecule and intermediate molecules.
     */
    private Stack mols = new Stack();

    /**
     *  Stack of QueryMolEnumerator objects considering <code>enumerators.size() = mols.size() - 1</code>.
     */
    private Stack enumerators = new Stack();

    private Molecule mol = null;

    protected QueryCombinationEnumerator() {
    }

    protected QueryCombinationEnumerator (Molecule molP) {
        setMol(molP);
    }

    protected void setFeatures (int features) {
        this.features = features;
    }

    public Object clone() {
        QueryCombinationEnumerator ce = (QueryCombinationEnumerator)super.clone();
        ce.factory = factory;
        ce.mol = mol;
        // The molecule stack is copied and each enumerator is cloned, so the clone continues
        // from the same position.
        ce.mols = (Stack)mols.clone();
        ce.enumerators = new Stack();
        for (int i = 0; i < enumerators.size(); i++)
            ce.enumerators.push(((QueryMolEnumerator)enumerators.get(i)).clone());
        return ce;
    }

    public boolean hasMoreElements() {
        return !mols.empty();
    }

    public Molecule nextElement() {
        if (!hasMoreElements())
            return null;

        addEnumerators();

        if (!hasMoreElements())
            return null;

        // Trace with one enumerator E yielding a, then b: the stacks become [input, a] and [E]. a
        // is popped and step pushes b. b is popped, step finds E exhausted and pops input and E,
        // so mols ends empty. If no enumerator applies at all, the input itself is the only
        // result.
        Molecule result = (Molecule)mols.pop();
        if (origNeeded) {
            result.setPropertyObject("nonEnumeratedMol", mol.cloneMolecule());
        }
        step();
        AromUtil.finishAromatize(result);
        result.setValenceCheckEnabled(true);
        result.valenceCheck();
        return result;
    }

    /**
     * Fill enumerators stack with enumerators and mols stack with the molecules for which the
     * corresponding enumerator can generate at least one molecule.
     */
    private void addEnumerators() {
        if (logger.isLoggable(Level.FINER))
            logEnumerators();

        Molecule lastMol = (Molecule)mols.peek();

        // The enumerator stack is passed as the used list, so a non-repeatable enumerator type
        // appears at most once along a path. markushSearch and licenseEnvironment are forwarded
        // from this object.
        QueryMolEnumerator me = factory.getFirstEnumeratorClone(lastMol, enumerators, features, markushSearch, licenseEnvironment);

        if(me == null) // No new enumerators. Returning...
            return;

        Molecule m = getNextMol(me);

        if (m != null) {
            enumerators.push(me);
            mols.push(m);
            addEnumerators();
        } else {
            if (hasMoreElements())
                mols.pop();
            step();
            if (hasMoreElements())
                addEnumerators();
        }

        return;
    }

    private void step() {
        int size = enumerators.size();
        QueryMolEnumerator lastEnum = size == 0 ? null : (QueryMolEnumerator)enumerators.get(size - 1);
        Molecule m = null;

        // Pops each exhausted enumerator together with the molecule it was applied to, walking
        // down until one yields. The yielded molecule replaces the popped one; if every level is
        // exhausted, both stacks end empty.
        while (size != 0 && (m = getNextMol(lastEnum)) == null) {
            mols.pop();
            enumerators.pop();
            lastEnum = --size == 0 ? null : (QueryMolEnumerator)enumerators.peek();
        }

        if (m != null) {
            mols.push(m);
        }
    }

    private static Molecule getNextMol(QueryMolEnumerator me) {
        return me.hasMoreElements()? me.nextElement() : null;
    }

    /**
     *  Assigns a molecule for enumeration.
     *  @param  molP            the molecule
     */
    public void setMol(Molecule molP) {
        mols.clear();
        enumerators.clear();

        // This step changes the caller's molecule in place. Only an RgMolecule is cloned before
        // its aromatization is initialized.
        molP.setGUIContracted(false);

        if (molP instanceof RgMolecule) {
            molP = molP.cloneMolecule();
            AromUtil.initAromatize((RgMolecule)molP);
        }

        mol = molP;
        mols.push(mol);
    }

    protected void setFactory (QueryEnumeratorFactory f) {
        factory = f;
    }

    /**
     * For debug purpose.
     * Logs information on enumerators.
     */
    private void logEnumerators() {
        StringBuffer buffer = new StringBuffer();
        int size = enumerators.size();
        buffer.append("" + size + " enumerators:\n");
        for (int i = 0; i < size; i++)
            buffer.append(enumerators.get(i));

        logger.finer(new String(buffer));
    }

}

/*
 * Builds one disconnected molecule from a list of component structures, adding each component as
 * many times as its multiplicity; it works only as a root and never as a substituent of a parent.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class AggregateStr extends Str {
    
    private List<Str> components;
    
    
    public AggregateStr(final List<Str> components) {
        super();
        name = "AggregateStr";
        this.components = components;
    }    
    
    public AggregateStr(final Str str1, final Str str2) {
        super();
        name = "AggregateStr";
        components = new ArrayList<Str>(2);
        components.add(str1);
        components.add(str2);
    }

    @Override
    public Str cloneMe() {
        return null;
    }

    @Override
    public Molecule createParentMolecule() {
        final Molecule newMol = Util.newMolecule();
        // For each component, the first copy fuses its complete structure as is and every later
        // copy fuses a fresh clone, so multiplicity 3 yields the original plus two clones;
        // multiplicity 0 adds nothing for that component.
        for (Str comp : components) {
            Molecule parentMol = comp.getCompleteStructure();
            for (int i = 0; i < comp.multiplicity; i++) {
                if (i > 0) {
                    parentMol = parentMol.cloneMolecule();
                }
                newMol.fuse(parentMol, false);
            }
        }
        return newMol;
    }    
    
    @Override
    public void connectToParent(final Str parent) {
        throw new RuntimeException("AggregateStr cannot be a substitutent");
    }

}

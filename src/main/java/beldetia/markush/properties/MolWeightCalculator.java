/*
 * Computes an exact-mass range for the selected part. It copies the selection twice, rewrites bond
 * types 0, 5, 6 and 7 to the getMinType choice in one copy and to the getMaxType choice in the
 * other, and measures both copies with one shared ElementalAnalyser.
 */
package beldetia.markush.properties;

import beldetia.calculations.ElementalAnalyser;
import beldetia.markush.CalculatorDataProvider;
import beldetia.markush.PropertyCalculator;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

public class MolWeightCalculator implements PropertyCalculator<double[]> {

    private ElementalAnalyser elemanal = 
        new ElementalAnalyser();
    
    /**
     * Types 0, 5 and 6 map to 1, and type 7 maps to 4. Any other type maps to itself, so the
     * calculate loop leaves that bond untouched.
     */
    private static int getMinType(int type) {
        switch (type) {
        case 0:
        case 5:
        case 6:
            return 1;
        case 7:
            return 4;
        default:
            return type;
        }
    }
    
    /**
     * For example, a type-6 bond becomes 1 in the min copy and 4 in the max copy, while a type-2
     * bond stays 2 in both.
     */
    private static int getMaxType(int type) {
        switch (type) {
        case 0:
            return 3;
        case 5:
            return 2;
        case 6:
            return 4;
        case 7:
            return 2;
        default:
            return type;
        }
    }
    
    public MolWeightCalculator() {
    }
    
    @Override
    public double[] calculate(CalculatorDataProvider calcData) {
        SelectionMolecule mask = calcData.getCalcSelection();
        
        Molecule minMolecule = new Molecule();
        Molecule maxMolecule = new Molecule();
        // The loop relies on both copies keeping the mask's bond order, so that bond i of the mask
        // is bond i of each copy.
        mask.clonecopy(minMolecule);
        mask.clonecopy(maxMolecule);
        
        for (int i = mask.getBondCount() - 1; i >= 0; --i) {
            int type = mask.getBond(i).getType();
            
            int minType = getMinType(type);
            int maxType = getMaxType(type);
            
            if (minType != type) {
                minMolecule.getBond(i).setType(minType);
            }
            if (maxType != type) {
                maxMolecule.getBond(i).setType(maxType);
            }
        }
        
        elemanal.setMolecule(minMolecule);
        // The first mass must be read here, before setMolecule switches the shared analyser to the
        // other copy.
        double exactMass = elemanal.exactMass();
        elemanal.setMolecule(maxMolecule);

        // Slot 0 holds the mass of the max-type copy and slot 1 the mass of the min-type copy.
        // DoubleIntervalAggregator treats these slots as the bottom and top ends.
        return new double[] {elemanal.exactMass(), exactMass};
    }

}

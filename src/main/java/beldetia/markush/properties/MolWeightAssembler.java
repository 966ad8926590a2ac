/*
 * Assembles an exact-mass interval for a Markush structure from MolWeightCalculator and
 * DoubleIntervalAggregator, using attachment bond conversion 2. A command-line entry point prints
 * the interval for every molecule in a file.
 */
package beldetia.markush.properties;

import beldetia.formats.MolImporter;
import beldetia.markush.AdditivePropertyAssembler;
import beldetia.markush.graph.ExpansionGraphParameters;
import beldetia.struc.Molecule;

public class MolWeightAssembler extends AdditivePropertyAssembler<double[]> {

    private static final ExpansionGraphParameters PARAMS =
        new ExpansionGraphParameters() {
        @Override
        public int getAttachmentBondConversion() {
            return 2;
        }
    };
    
    public MolWeightAssembler() {
        super(new MolWeightCalculator(), 
                new DoubleIntervalAggregator(), PARAMS);
    }
    
    
    /**
     * Expects a file path in args[0]. Each molecule read is passed to calculate, and its [0] and
     * [1] values are printed. Reading stops when read returns null, and then the importer is
     * closed.
     */
    public static void main(String args[]) throws Exception {
    	MolWeightAssembler molWeightAssembler = new MolWeightAssembler();
    	MolImporter imp = new MolImporter(args[0]);
    	Molecule mol = null;
    	while ((mol = imp.read()) != null) {
    		double[] massInterval = molWeightAssembler.calculate(mol);
    		System.out.println("weight = [" + massInterval[0] + ", " 
    					+ massInterval[1] + "]");
    	}
    	imp.close();
    }
}

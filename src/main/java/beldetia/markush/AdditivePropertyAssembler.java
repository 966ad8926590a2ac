package beldetia.markush;

import beldetia.enumeration.ExpansionUtil;
import beldetia.markush.graph.ExpansionData;
import beldetia.markush.graph.ExpansionGraphParameters;
import beldetia.markush.graph.ExpansionGraphUtil;
import beldetia.markush.graph.FeatureNode;
import beldetia.markush.graph.StructureNode;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.util.IntRange;

import java.util.IdentityHashMap;

/**
 * Calculates a property of all structures of a Markush structure at once, over its expansion
 * graph: a structure's value joins ({@link PropertyAggregator#and}) the value of its fixed
 * part ({@link PropertyCalculator}) with those of its features, a feature's value takes the
 * alternatives together ({@link PropertyAggregator#or}), and a link node or repeating unit
 * takes its part joined 1, 2, ... times for each repetition count it allows.
 * @param <T> the type of the value
 */
public class AdditivePropertyAssembler<T> {

    /** Most repetition counts taken for an open range. */
    private static final int MAX_REPETITIONS = 10;

    private final PropertyCalculator<T> calculator;
    private final PropertyAggregator<T> aggregator;
    private final ExpansionGraphParameters params;

    /**
     * @param calculator calculates the value of a fixed part
     * @param aggregator combines values
     * @param params the parameters of the expansion graph
     */
    public AdditivePropertyAssembler(PropertyCalculator<T> calculator,
                                     PropertyAggregator<T> aggregator,
                                     ExpansionGraphParameters params) {
        this.calculator = calculator;
        this.aggregator = aggregator;
        this.params = params;
    }

    /**
     * Calculates the property over all structures of a Markush structure.
     * @param mol the structure, left unchanged
     * @return the value
     * @throws UnsupportedMarkushException if the structure has a feature that the expansion
     *         graph cannot hold
     */
    public T calculate(Molecule mol) throws UnsupportedMarkushException {
        RgMolecule markush;
        if (mol instanceof RgMolecule) {
            // R-groups that no R atom uses are dropped first.
            mol = ExpansionUtil.fixRgroupDefs((RgMolecule) mol.cloneMolecule());
        }
        if (mol instanceof RgMolecule) {
            markush = (RgMolecule) mol;
        } else {
            // A plain molecule becomes the root of a new R-group molecule, again as a clone.
            markush = new RgMolecule();
            markush.setRoot(mol.cloneMolecule());
        }
        // The check runs before the structure is changed, so an unsupported feature throws before
        // any further work.
        ExpansionGraphUtil.checkMarkush(markush);
        ExpansionGraphUtil.setAtomIndexProperties(markush);
        int conversion = params.getAttachmentBondConversion();
        ExpansionGraphUtil.addMissingAttachments(markush, conversion);
        ExpansionGraphUtil.convertAttachmentBonds(markush, conversion);
        ExpansionData data = new ExpansionData(markush, params);
        // The cache is keyed by node identity, so a feature node reached from several structure
        // nodes is calculated once.
        return value(data.createRootNode(), markush, new IdentityHashMap<FeatureNode, T>());
    }

    private T value(final StructureNode node, RgMolecule markush,
                    IdentityHashMap<FeatureNode, T> cache) {
        T v = calculator.calculate(new CalculatorDataProvider() {
            public SelectionMolecule getCalcSelection() {
                return node.getFixedPart();
            }
        });
        for (int i = 0; i < node.getFeatureNodeCount(); i++) {
            v = aggregator.and(v, value(node.getFeatureNode(i), markush, cache));
        }
        return v;
    }

    private T value(FeatureNode node, RgMolecule markush, IdentityHashMap<FeatureNode, T> cache) {
        T cached = cache.get(node);
        // A null entry means not yet calculated; a feature with no structure nodes has value null
        // and is recalculated each time.
        if (cached != null) {
            return cached;
        }
        T v = null;
        for (int i = 0; i < node.getStructureNodeCount(); i++) {
            T s = value(node.getStructureNode(i), markush, cache);
            // The first alternative is taken as it is; or joins only from the second on.
            v = v == null ? s : aggregator.or(v, s);
        }
        MarkushFeature f = node.getFeature();
        // For type 3 the counts come from the atom's repetition bounds, for type 5 from the
        // S-group subscript; other types keep the alternatives' value.
        if (v != null && f.getType() == 3) {
            MolAtom a = markush.getAtom(f.getData());
            // Example: bounds 1 and 3 give the range "1-3".
            v = repeat(v, new IntRange(a.getMinRepetitions() + "-" + a.getMaxRepetitions()));
        } else if (v != null && f.getType() == 5) {
            v = repeat(v, new IntRange(markush.getSgroup(f.getData()).getSubscript()));
        }
        cache.put(node, v);
        return v;
    }

    /** The part joined n times, taken together over the counts n of the range. */
    private T repeat(T part, IntRange range) {
        range.setMaxCount(MAX_REPETITIONS);
        T result = null;
        T joined = part;
        int n = 1;
        while (range.hasNext()) {
            int count = range.next();
            // Counts below 1 add nothing to the result.
            if (count < 1) {
                continue;
            }
            // n never goes back, so joined carries over between counts. Example: range 1-3 gives
            // part, part and part, part and part and part, taken together by or.
            for (; n < count; n++) {
                joined = aggregator.and(joined, part);
            }
            result = result == null ? joined : aggregator.or(result, joined);
        }
        // A range with no count of 1 or more yields the part itself.
        return result == null ? part : result;
    }
}

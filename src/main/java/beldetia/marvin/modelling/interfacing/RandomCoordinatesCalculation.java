package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.build.fafuse.FuseBuilder;

import java.util.Random;

/**
 * Gives random coordinates to the atoms of a fragment, in a cube that gives each atom about the
 * volume it takes in a liquid; they are not optimized (the result's optimization limit is -1).
 */
public class RandomCoordinatesCalculation extends InvokeCalculation {

    /**
     * Seeded once per instance. Repeated calls on one instance give different coordinates, while a
     * new instance repeats the same sequence.
     */
    private final Random rnd = new Random(InvokeFAFBuildCalculation.SEED);

    public CalculationResult invoke(CalculationInput input, boolean withSteps) {
        CalculationInput in = input.getInputDescriptor();
        MultipleConformersResultImpl r = new MultipleConformersResultImpl(in,
                FuseBuilder.randomStart(in.getAtomCount(), rnd));
        // -1 marks the coordinates as not optimized.
        r.overrideOptLimit(-1);
        return r;
    }
}

package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;

/**
 * The atomic contribution model of logP: the descriptors are the counts of the atom types of
 * {@link AtomicContributionBasedTrainingModel} (Viswanadhan-Ghose types and the structural
 * types); the logP models ({@link LogPVGModel}, {@link LogPDefaultModel}, {@link LogPUserModel})
 * refine it.
 */
public class LogPTrainingModel extends AtomicContributionBasedTrainingModel {
}

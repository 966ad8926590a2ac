/*
 * Predicts each added input right away and keeps the prediction next to its expected value, in the
 * same order. The validation score is the Pearson R^2 of those two series, computed by
 * Stat.pearsonR2.
 */
package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * A Validator that calculates the R^2 value of the given predictor on an external dataset.
 */
public class PearsonValidator<TT, CT> implements Validator<TT>{
	
	protected final Predictor<TT, CT> predictor;
	protected final List<Double> experimentalValues=new ArrayList<Double>();
	protected final List<Double> predictedValues=new ArrayList<Double>();
	
	public PearsonValidator(PredictionAlgorithm<CT> algorithm, TrainingModel<TT> model,
			CT trainingResults) {
		this.predictor=new FuturePredictor<TT, CT>(algorithm,model);
		predictor.setTrainingResults(trainingResults);
	}
	
	public PearsonValidator(Predictor<TT,CT> predictor, CT trainingResults) {
		this.predictor=predictor;
		this.predictor.setTrainingResults(trainingResults);
	}

	public boolean add(TT input, double valuetoPredict) {
		// Both lists grow by one on every call, so index i of each refers to the same input.
		predictedValues.add(predictor.predict(input));
		experimentalValues.add(valuetoPredict);
		return true;
	}

	public double validate() {
		double[] experimentalArray=new double[experimentalValues.size()];
		for(int i=0;i<experimentalArray.length;i++)experimentalArray[i]=experimentalValues.get(i);
		return Stat.pearsonR2(experimentalArray, getPrediction());
	}
	
	/**
	 * Recomputes the score from all values added so far on each call.
	 */
	public double getR2(){
		return validate();
	}
	
	public double[] getPrediction(){
		double[] result=new double[predictedValues.size()];
		for(int i=0;i<result.length;i++)result[i]=predictedValues.get(i);
		return result;
	}

}

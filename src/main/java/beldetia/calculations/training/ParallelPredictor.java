/*
 * Spreads predictions over a list of predictors, with setters applied to every predictor and
 * single-item queries answered by the first one only. Batch prediction runs in rounds: each round
 * starts one thread per available predictor, thread j asking predictor j for the next item, and
 * joins them all before the next round begins.
 */
package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * A Predictor which is allowed to execute calculations in parallel using one thread per predictor.
 */

public class ParallelPredictor<TT,CT> implements Predictor<TT,CT>{
	
	protected final List<Predictor<TT,CT>> predictors;
	
	public ParallelPredictor(PredictionAlgorithm<CT> algorithm,	TrainingModel<TT>[] trainingModels){
		predictors=new ArrayList<Predictor<TT,CT>>(trainingModels.length);
		for(int i=0;i<trainingModels.length;i++)
			predictors.add(new FuturePredictor<TT,CT>(algorithm,trainingModels[i]));
	}
	
	public ParallelPredictor(Predictor<TT, CT>[] predictors) {
		this.predictors=new ArrayList<Predictor<TT,CT>>(predictors.length);
		for(int i=0;i<predictors.length;i++)this.predictors.add(predictors[i]);
	}
	
	/**
	 * The list is stored as given, so later changes to it change which predictors are used.
	 */
	public ParallelPredictor(List<Predictor<TT,CT>> predictorList){
		predictors=predictorList;
	}
	
	public void setTrainingResults(CT trainingResults) {
		for(Predictor p:predictors)p.setTrainingResults(trainingResults);
	}

	public double predict(TT item) {
		return predictors.get(0).predict(item);
	}
	
	public double[] predict(TT...item){
		return predictAll(item);
	}
	
	protected double[] predictAll(final TT... item){
		final double resultPar[]=new double[item.length];
		for(int i=0;i<resultPar.length;){
			// A round uses at most one thread per predictor; with 3 predictors and 7 items the
			// rounds start 3, 3 and 1 threads.
			final Thread[] threads	=new Thread[Math.min(predictors.size(), resultPar.length-i)];
			for(int j=0;j<threads.length;j++){
				// Captures i before the increment below, so each thread writes only its own result
				// slot.
				final int i2=i;
				final int j2=j;
				threads[j]=new Thread(new Runnable() {
					
					public void run() {
						try{
						// An exception from a predictor yields NaN for that item instead of
						// stopping the batch.
						resultPar[i2]=predictors.get(j2).predict(item[i2]);}catch(Exception ex){resultPar[i2]=Double.NaN;}
					}
				});
				threads[j].start();i++;
			}
			for(int j=0;j<threads.length;j++){
				try {
					threads[j].join();
				} catch (InterruptedException e) {}
			}
		}
		return resultPar;
	}

	public int getThreadCount() {
		return predictors.size();
	}

	public void setPredictOnlyTrainables(boolean predictOnlyTrainables) {
		for(int i=0;i<predictors.size();i++)predictors.get(i).setPredictOnlyTrainables(predictOnlyTrainables);
	}

	public boolean isPredictOnlyTrainables() {
		return predictors.get(0).isPredictOnlyTrainables();
	}

}

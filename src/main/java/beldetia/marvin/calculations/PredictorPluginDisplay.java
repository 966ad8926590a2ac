/*
 * Builds the settings panel for the trained-prediction plugin from the general training ids that
 * PredictorPlugin.getTrainingIds returns. The panel always has a precision item and a training
 * selector. When no training exists, a help label and a separator go above them, and the OK action
 * stays disabled. The id list is fetched again each time the panel or selector is built or OK is
 * checked.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.Choice;
import beldetia.marvin.plugin.gui.LabelItem;
import beldetia.marvin.plugin.gui.ParameterItem;
import beldetia.marvin.plugin.gui.ParameterPanel;
import beldetia.marvin.plugin.gui.ParameterTab;
import beldetia.marvin.plugin.gui.PrecisionItem;
import beldetia.marvin.plugin.gui.SeparatorItem;
import beldetia.marvin.plugin.gui.SingleSelectionItem;

import java.util.ArrayList;
import java.util.List;

public class PredictorPluginDisplay extends CalculatorPluginDisplay {
	
	private final static String PREDICTOR_PLUGIN_NAME = "Predictor";
	
	private final static String HELP_TEXT = 
		  "<html> <body> You can run your own trained predictions here.<br> "
		+ "To learn how to train a new prediction see the <br> "
		+ "<a href=https://docs.example/help/calculations/predictor.html>documentation</a>."
		+ "</body> </html>";
	
	@Override
	protected ParameterPanelHandler createParameterPanel()
			throws PluginException {
		return new PredictionPluginParameterPanel();
	}
	
	private class PredictionPluginParameterPanel extends ParameterPanel {
		
		public PredictionPluginParameterPanel(){
		
			
			// The item array depends on whether any training id exists. With none, the help text
			// and separator come first, so the user sees how to create a training.
			super(new ParameterTab(
						PREDICTOR_PLUGIN_NAME, 
					null
			),
			null,
			PredictorPlugin.getTrainingIds().length > 0 ?
					new ParameterItem[]{
					new PrecisionItem("precision", "Decimal places", null, "2", "2"),
					new PredictionSelectorItem()}
						: new ParameterItem[]{
							new LabelItem(HELP_TEXT, null),
							new SeparatorItem(),
							new PrecisionItem("precision", "Decimal places", null, "2", "2"),
							new PredictionSelectorItem()}
			);
		}
		
		public boolean isOkActionEnabled(){
			// This is evaluated on each call, so OK is enabled only while at least one general
			// training id is listed.
			return PredictorPlugin.getTrainingIds().length > 0;
		}
	}	
		
	
	private class PredictionSelectorItem extends SingleSelectionItem {

		public PredictionSelectorItem() {
			// The "trainingid" key matches the property that PredictorPlugin.setParameters reads
			// before falling back to "type".
			super("trainingid", "Training", null);
			List<Choice> choices = new ArrayList<Choice>();
			String[] trainings = PredictorPlugin.getTrainingIds();
			for (int i = 0; i < trainings.length; i++) {
				choices.add(new Choice(trainings[i],trainings[i],null,i==0,i==0));
				setChoices(choices.toArray(new Choice[choices.size()]));
			}
			// With no trainings, the item shows one placeholder choice with an empty value and is
			// disabled, so nothing can be selected.
			if (choices.isEmpty()) {
				final String EMPTY_CHOICE="-----";
        setChoices(new Choice[] {new Choice("",EMPTY_CHOICE,null,true,true)});
        setEnabled(false);								
			}
		}			
							
	}		
	
}

/*
 * Lets the user choose, through three mutually exclusive radio buttons, whether a checker flags
 * expanded groups, contracted groups or both, and writes the choice back to an
 * AbbreviatedGroupCheckerItem as two boolean flags. getEditorComponent turns the item's flags into
 * one radio selection and then hands off to the inherited panel builder, which places the radio
 * panel from getCustomComponent under the name and description. The shared UPDATE_ITEM action
 * recomputes both flags from the radio state on each click. getConfigurationInfo maps the flags
 * back to the matching button's label.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AbbreviatedGroupCheckerItem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AbbreviatedGroupCheckerEditor extends DefaultCheckerEditor
{

	protected static final CellConstraints cc = new CellConstraints();

	/**
	 * Item being edited; set by getEditorComponent when a matching item arrives and written by
	 * UPDATE_ITEM.
	 */
	protected AbbreviatedGroupCheckerItem item = null;
	
	private JPanel controlPanel = null;
	private JRadioButton contractedOption = null;
	private JRadioButton expandedOption = null;
	private JRadioButton bothOption = null;
	
	/**
	 * Shared by all three radios. Picking the both option gives expanded=true and contracted=true,
	 * while picking expanded alone gives expanded=true and contracted=false. Programmatic
	 * setSelected calls fire no action event, so only user clicks change the item.
	 */
	private Action UPDATE_ITEM = new AbstractAction()
	{
		private static final long serialVersionUID = -4202713533761800941L;

		public void actionPerformed(ActionEvent e)
		{
			item.setExpanded(getExpandedOption().isSelected() || getBothOption().isSelected());
			item.setContracted(getContractedOption().isSelected() || getBothOption().isSelected());
		}
	};
	
	/**
	 * The radios are created here, after field initializers have run, so each receives the already
	 * built UPDATE_ITEM. The group keeps only one selected at a time.
	 */
	public AbbreviatedGroupCheckerEditor()
	{
		ButtonGroup group = new ButtonGroup();
		group.add(getContractedOption());
		group.add(getExpandedOption());
		group.add(getBothOption());	
	}

	public JComponent getEditorComponent(CheckerConfigurationItem item)
	{
		if(item instanceof AbbreviatedGroupCheckerItem)
		{
			this.item = (AbbreviatedGroupCheckerItem) item;
			
			// A single set flag picks its own radio; both flags set, or neither set, falls through
			// to the both option.
			if(this.item.isExpanded() && !this.item.isContracted())
			{
				getExpandedOption().setSelected(true);
			}
			else if (this.item.isContracted() && !this.item.isExpanded())
			{
				getContractedOption().setSelected(true);
			}
			else
			{
				getBothOption().setSelected(true);
			}
		}
		return super.getEditorComponent(item);
	}
	
	@Override
	protected Component getCustomComponent()
	{
		if(controlPanel == null)
		{
			controlPanel = new JPanel();
			controlPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			controlPanel.setBackground(Color.WHITE);
			// One growing column with 4dlu margins; rows 2, 4 and 6 hold the radios, separated by
			// 2dlu gaps.
			controlPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getExpandedOption(),cc.xy(2, 2));
			controlPanel.add(getContractedOption(),cc.xy(2, 4));
			controlPanel.add(getBothOption(),cc.xy(2, 6));
		}
		return controlPanel;
	}

	private JRadioButton getContractedOption()
	{
		if(contractedOption == null)
		{
			contractedOption = new JRadioButton(UPDATE_ITEM);
			contractedOption.setOpaque(false);
			contractedOption.setText("Detect Contracted Groups");
		}
		return contractedOption;
	}
	
	private JRadioButton getExpandedOption()
	{
		if(expandedOption == null)
		{
			expandedOption = new JRadioButton(UPDATE_ITEM);
			expandedOption.setOpaque(false);
			expandedOption.setText("Detect Expanded Groups");
		}
		return expandedOption;
	}
	
	private JRadioButton getBothOption()
	{
		if(bothOption == null)
		{
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect All Groups");
		}
		return bothOption;
	}

	/**
	 * Follows the same flag tests as getEditorComponent but returns null when neither flag is set,
	 * and also for items of another type.
	 */
	public String getConfigurationInfo(CheckerConfigurationItem item)
	{
		AbbreviatedGroupCheckerItem ci = null;
		if(item instanceof AbbreviatedGroupCheckerItem)
		{
			ci = (AbbreviatedGroupCheckerItem) item;
		}
		if(ci != null)
		{
			if(ci.isExpanded() && !ci.isContracted())
			{
				return getExpandedOption().getText();
			}
			else if (ci.isContracted() && !ci.isExpanded())
			{
				return getContractedOption().getText();
			}
			else if (ci.isExpanded() && ci.isContracted())
			{
				return getBothOption().getText();
			}
		}
		return null;
	}
}

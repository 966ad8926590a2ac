/*
 * Lets the user choose whether a bond length checker flags short bonds, long bonds or both,
 * through three mutually exclusive radio buttons bound to a BondLengthCheckerItem's short and long
 * flags. getEditorComponent maps the flags onto one radio before the inherited editor wraps the
 * radio panel from getCustomComponent with the name and description. The shared UPDATE_ITEM action
 * rebuilds both flags from the radio state after each click. getConfigurationInfo maps the flags
 * back to a button label.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.BondLengthCheckerItem;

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

public class BondLengthCheckerEditor extends DefaultCheckerEditor
{

	protected static final CellConstraints cc = new CellConstraints();

	protected BondLengthCheckerItem item = null;
	
	private JPanel controlPanel = null;
	private JRadioButton shortOption = null;
	private JRadioButton longOption = null;
	private JRadioButton bothOption = null;
	
	/**
	 * Clicking both gives short=true and long=true; clicking short gives short=true and
	 * long=false. Only user clicks run it, since setSelected fires no action event.
	 */
	private Action UPDATE_ITEM = new AbstractAction()
	{
		private static final long serialVersionUID = -4202713533761800941L;

		public void actionPerformed(ActionEvent e)
		{
			item.setShort(getShortOption().isSelected() || getBothOption().isSelected());
			item.setLong(getLongOption().isSelected() || getBothOption().isSelected());
		}
	};
	
	/**
	 * Field initializers have already run here, so each radio receives the built UPDATE_ITEM; the
	 * local group keeps one radio selected at a time.
	 */
	public BondLengthCheckerEditor()
	{
		ButtonGroup group = new ButtonGroup();
		group.add(getShortOption());
		group.add(getLongOption());
		group.add(getBothOption());	
	}

	public JComponent getEditorComponent(CheckerConfigurationItem item)
	{
		if(item instanceof BondLengthCheckerItem)
		{
			this.item = (BondLengthCheckerItem) item;
			
			// One flag alone picks its radio; both flags, or none, select the both option.
			if(this.item.isShort() && !this.item.isLong())
			{
				getShortOption().setSelected(true);
			}
			else if (this.item.isLong() && !this.item.isShort())
			{
				getLongOption().setSelected(true);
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
			// One growing column with 4dlu margins; rows 2, 4 and 6 hold the radios.
			controlPanel.setLayout(new FormLayout("4dlu, fill:pref:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getShortOption(),cc.xy(2, 2));
			controlPanel.add(getLongOption(),cc.xy(2, 4));
			controlPanel.add(getBothOption(),cc.xy(2, 6));
		}
		return controlPanel;
	}

	private JRadioButton getShortOption()
	{
		if(shortOption == null)
		{
			shortOption = new JRadioButton(UPDATE_ITEM);
			shortOption.setOpaque(false);
			shortOption.setText("Detect short bonds");
		}
		return shortOption;
	}
	
	private JRadioButton getLongOption()
	{
		if(longOption == null)
		{
			longOption = new JRadioButton(UPDATE_ITEM);
			longOption.setOpaque(false);
			longOption.setText("Detect long bonds");
		}
		return longOption;
	}
	
	private JRadioButton getBothOption()
	{
		if(bothOption == null)
		{
			bothOption = new JRadioButton(UPDATE_ITEM);
			bothOption.setOpaque(false);
			bothOption.setText("Detect both bonds");
		}
		return bothOption;
	}

	/**
	 * Returns null for other item types and when neither flag is set.
	 */
	public String getConfigurationInfo(CheckerConfigurationItem item)
	{
		BondLengthCheckerItem ci = null;
		if(item instanceof BondLengthCheckerItem)
		{
			ci = (BondLengthCheckerItem) item;
		}
		if(ci != null)
		{
			if(ci.isShort() && !ci.isLong())
			{
				return getShortOption().getText();
			}
			else if (ci.isLong() && !ci.isShort())
			{
				return getLongOption().getText();
			}
			else if (ci.isShort() && ci.isLong())
			{
				return getBothOption().getText();
			}
		}
		return null;
	}
}

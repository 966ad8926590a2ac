/*
 * Edits the aromaticity option of an AromaticityErrorCheckerItem through three mutually exclusive
 * radio buttons labelled General, Basic and Loose. getEditorComponent selects the radio matching
 * the item's current type and then delegates to the inherited editor, which embeds the radio panel
 * returned by getCustomComponent. Each radio carries its own action that stores its option in the
 * item when clicked. getConfigurationInfo reports the label of the radio matching the item's type.
 * The radios are created lazily, and each joins the shared button group the first time its getter
 * runs.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AromaticityErrorCheckerItem.AromaticityOption;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AromaticityErrorCheckerEditor extends DefaultCheckerEditor
{

	protected static final CellConstraints cc = new CellConstraints();

	protected AromaticityErrorCheckerItem item = null;
	
	private JPanel controlPanel = null;
	
	private JRadioButton generalRadio = null;
	private JRadioButton basicRadio = null;
	private JRadioButton looseRadio = null;
	
	/**
	 * Built with the instance, before any radio exists; each getter adds its radio when creating
	 * it, so exclusivity covers only radios already requested, and getCustomComponent requests all
	 * three.
	 */
	private ButtonGroup buttonGroup = new ButtonGroup();
	
	public JComponent getEditorComponent(CheckerConfigurationItem item)
	{
		if(item instanceof AromaticityErrorCheckerItem)
		{
			this.item = (AromaticityErrorCheckerItem) item;
			// Selecting a radio here fires no action event, so loading an item never writes back
			// to it. A type outside the three cases leaves the previous selection in place.
			switch (this.item.getType())
			{
				case BASIC:
					getBasicRadio().setSelected(true);
					break;
				case GENERAL:
					getGeneralRadio().setSelected(true);
					break;
				case LOOSE:
					getLooseRadio().setSelected(true);
					break;
	
				default:
					break;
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
			// A single preferred-width column with 4dlu margins and 2dlu gaps between the three
			// radio rows.
			controlPanel.setLayout(new FormLayout("4dlu, pref, 4dlu", "4dlu, min, 2dlu, min, 2dlu, min, 4dlu"));
			controlPanel.add(getGeneralRadio(),cc.xy(2, 2));
			controlPanel.add(getBasicRadio(),cc.xy(2, 4));
			controlPanel.add(getLooseRadio(),cc.xy(2, 6));
		}
		return controlPanel;
	}

	private JRadioButton getGeneralRadio()
	{
		if(generalRadio == null)
		{
			generalRadio = new JRadioButton(new AbstractAction()
			{
				private static final long serialVersionUID = -5901355106709047447L;
	
				public void actionPerformed(ActionEvent e)
				{
					// Writes only when this radio ended up selected after the click.
					if(generalRadio.isSelected())
					{
						item.setType(AromaticityOption.GENERAL);
					}
				}
			});
			generalRadio.setOpaque(false);
			generalRadio.setText("General");
			buttonGroup.add(generalRadio);
		}
		return generalRadio;
	}
	
	private JRadioButton getBasicRadio()
	{
		if(basicRadio == null)
		{
			basicRadio = new JRadioButton(new AbstractAction()
			{
				private static final long serialVersionUID = -2321710464624491913L;
	
				public void actionPerformed(ActionEvent e)
				{
					// Same guard as the General radio: stores BASIC only while this button is
					// selected.
					if(basicRadio.isSelected())
					{
						item.setType(AromaticityOption.BASIC);
					}
				}
			});
			basicRadio.setOpaque(false);
			basicRadio.setText("Basic");
			buttonGroup.add(basicRadio);
		}
		return basicRadio;
	}
	
	private JRadioButton getLooseRadio()
	{
		if(looseRadio == null)
		{
			looseRadio = new JRadioButton(new AbstractAction()
			{
				private static final long serialVersionUID = -1043606582551579394L;
	
				public void actionPerformed(ActionEvent e)
				{
					// Same guard again, storing LOOSE.
					if(looseRadio.isSelected())
					{
						item.setType(AromaticityOption.LOOSE);
					}
				}
			});
			looseRadio.setText("Loose");
			looseRadio.setOpaque(false);
			buttonGroup.add(looseRadio);
		}
		return looseRadio;
	}

	/**
	 * Returns null when the item is of another type or its type matches none of the three options.
	 */
	public String getConfigurationInfo(CheckerConfigurationItem item)
	{
		AromaticityErrorCheckerItem ci = null;
		if(item instanceof AromaticityErrorCheckerItem)
		{
			ci = (AromaticityErrorCheckerItem) item;
		}
		if(ci != null)
		{
			if(ci.getType().equals(AromaticityOption.GENERAL))
			{
				return getGeneralRadio().getText();
			}
			else if (ci.getType().equals(AromaticityOption.BASIC))
			{
				return getBasicRadio().getText();
			}
			else if (ci.getType().equals(AromaticityOption.LOOSE))
			{
				return getLooseRadio().getText();
			}
		}
		return null;
	}
}

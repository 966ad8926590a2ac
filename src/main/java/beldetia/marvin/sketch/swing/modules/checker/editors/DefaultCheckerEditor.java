/*
 * Builds a gray panel showing a checker item's icon, name and description, with room below for a
 * subclass control from getCustomComponent. getEditorComponent fills the labels, binds the item to
 * the panel and moves a property change listener from the previous item to the new one. A later
 * "Valid" change therefore refreshes the caption and name colour through updateValidationStatus.
 * The panel is built once and reused for every item, and it tints its background when the bound
 * item is a highlighted CheckerResultItem. Subclasses load their own controls from the item first
 * and then call this getEditorComponent.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.PropertyChangeNotificationSupport;
import beldetia.marvin.sketch.swing.checker.ValidationSupport;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.items.CheckerResultItem;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DefaultCheckerEditor implements CheckerEditor
{
	protected static final CellConstraints cc = new CellConstraints();
	
	/**
	 * Translucent fills with alpha 50 and 100 out of 255, painted over white; the stronger one is
	 * used while the panel keeps its light gray background.
	 */
	private static final Color HIGLIGHT_COLOR = new Color(255, 200, 0, 50);
	private static final Color SELECTED_HIGLIGHT_COLOR = new Color(205, 150, 50, 100);
	
	private JPanel component = null;
	
	private JLabel captionLabel = null;
	private JTextField nameText = null;
	private JLabel descriptionLabel = null;
	
	/**
	 * Defaults to true; when false, updateValidationStatus shows the plain caption and black name
	 * whatever the item reports.
	 */
	private boolean validating = true;
	
	private PropertyChangeListener listener = new PropertyChangeListener()
	{
		
		public void propertyChange(PropertyChangeEvent evt)
		{
			if("Valid".equals(evt.getPropertyName()))
			{
				updateValidationStatus();
			}
		}
	};

	/**
	 * Editors built this way show the name as read only.
	 */
	public DefaultCheckerEditor()
	{
		this(false);
	}
	
	public DefaultCheckerEditor(boolean renamable)
	{
		setRenamable(renamable);
	}

	private JPanel getComponent()
	{
		if(component == null)
		{
			component = new EditorPanel();
			component.setBackground(Color.LIGHT_GRAY);
			// Columns are margin, caption, gap, growing name field, margin; the description spans
			// columns 2 to 4 and the custom control spans 2 to 5 on row 6.
			component.setLayout(new FormLayout("4dlu, min, 2dlu, fill:min:grow, 4dlu", "4dlu, min, 2dlu, min, 2dlu, pref, 8dlu"));
			component.add(getCaptionLabel(), cc.xy(2, 2));
			component.add(getNameText(), cc.xy(4, 2));
			component.add(getDescriptionLabel(), cc.xyw(2, 4, 3));
			// Called here only on first build, so the subclass control placed in the panel stays
			// the same afterwards.
			Component customComponent = getCustomComponent();
			if(customComponent != null)
			{
				component.add(customComponent, cc.xyw(2, 6, 4));
			}
		}
		return component;
	}

	public JComponent getEditorComponent(CheckerConfigurationItem item)
	{
		getCaptionLabel().setIcon(item.getIcon());
		getNameText().setText(item.getName());
		getDescriptionLabel().setText(item.getDescription());
		
		JPanel component = getComponent();
		// Detaches from the previous item so its later Valid changes no longer update this editor,
		// then attaches to the new one.
		if(((EditorPanel)component).item instanceof PropertyChangeNotificationSupport)
		{
			((PropertyChangeNotificationSupport)((EditorPanel)component).item).getPropertyChangeSupport().removePropertyChangeListener(listener);
		}
		((EditorPanel)component).item = item;
		if(((EditorPanel)component).item instanceof PropertyChangeNotificationSupport)
		{
			((PropertyChangeNotificationSupport)((EditorPanel)component).item).getPropertyChangeSupport().addPropertyChangeListener(listener);
		}	
		// Run now so the caption reflects the new item without waiting for a property event.
		updateValidationStatus();
		
		return component;
	}

	protected void updateValidationStatus()
	{
		if(getComponent() instanceof EditorPanel)
		{
			EditorPanel component = (EditorPanel)getComponent();
			// Marks the item invalid only when validation is on, the item implements
			// ValidationSupport and it reports invalid; any other item shows the plain state.
			if(isValidating() && (component.item instanceof ValidationSupport) && !((ValidationSupport)component.item).isValid())
			{
				getCaptionLabel().setText("<html><body><b>(!)</b></body></html>");
				getNameText().setForeground(Color.RED);
			}
			else
			{
				getCaptionLabel().setText("");
				getNameText().setForeground(Color.BLACK);
			}
		}
	}

	/**
	 * Returns the subclass control alone, without name and description; null in this base class.
	 */
	public Component getUndecoratedEditorComponent()
	{
		return getCustomComponent();
	}

	protected JLabel getCaptionLabel()
	{
		if(captionLabel == null)
		{
			captionLabel = new JLabel();
			captionLabel.setForeground(Color.RED);
			captionLabel.setOpaque(false);
		}
		return captionLabel;
	}

	protected JTextField getNameText()
	{
		if(nameText == null)
		{
			nameText = new JTextField();
			nameText.setBorder(null);
			nameText.setFont(getCaptionLabel().getFont());
			nameText.setOpaque(false);
		}
		return nameText;
	}

	protected JLabel getDescriptionLabel()
	{
		if(descriptionLabel == null)
		{
			descriptionLabel = new JLabel();
			descriptionLabel.setOpaque(false);
		}
		return descriptionLabel;
	}
	
	protected Component getCustomComponent()
	{
		return null;
	}

	public String getConfigurationInfo(CheckerConfigurationItem item)
	{
		return null;
	}

	public void setValidating(boolean validating)
	{
		this.validating = validating;
	}
	
	public boolean isValidating() {
		return validating;
	}
	
	/**
	 * Follows the name field's editable state as set by setRenamable.
	 */
	public boolean isRenamable()
	{
		return getNameText().isEditable();
	}

	/**
	 * Renamable fields get focus, editing and a light gray line border; the others lose the border
	 * so they read as plain text.
	 */
	protected void setRenamable(boolean renamable)
	{
		getNameText().setFocusable(renamable);
		getNameText().setEditable(renamable);
		
		if(renamable)
		{
			getNameText().setBorder(BorderFactory.createLineBorder(new Color(210, 210, 210)));
		}
		else
		{
			getNameText().setBorder(null);
		}
	}
	
	private static final class EditorPanel extends JPanel
	{
		private static final long serialVersionUID = -2365857756251575957L;
		
		/**
		 * Item last bound by getEditorComponent; read by paintComponent and
		 * updateValidationStatus.
		 */
		CheckerConfigurationItem item = null;
		
		public EditorPanel()
		{
			super();
		}
		
		@Override
		protected void paintComponent(Graphics g)
		{
			// Highlighting clears to white and then draws the tinted fill over the whole panel,
			// skipping the default background paint. A copy of the graphics is used and disposed,
			// so the caller's context is left unchanged.
			if(item != null && (item instanceof CheckerResultItem) && ((CheckerResultItem) item).isHiglighted())
			{
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(getBackground().equals(Color.LIGHT_GRAY) ? SELECTED_HIGLIGHT_COLOR : HIGLIGHT_COLOR);
				
				g2.setBackground(Color.WHITE);
				g2.clearRect(0, 0, getWidth(), getHeight());
				
				g2.fillRect(0, 0, getWidth(), getHeight());
				g2.dispose();
			}
			else
			{
				super.paintComponent(g);
			}
		}
	}
}

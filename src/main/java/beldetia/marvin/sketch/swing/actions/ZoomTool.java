/*
 * Builds an editable zoom combo box for the sketch panel that both shows the current zoom and
 * accepts typed or chosen zoom entries. A panel scale change writes the formatted percentage into
 * the box; a user selection is passed to ZoomModel.setSelectedItem. A shared updating flag on the
 * combo box model stops these two paths from triggering each other. The item list is rebuilt from
 * ZoomModel.getItems whenever the combo box asks for its item count, so it reflects the current
 * selection and R-groups.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ZoomTool {

    private static final String TOOLTIP = "Zoom Level";
    private static final String PROTOTYPE_VALUE = "9999%";

	private SketchPanel panel;
    private ZoomModel zoomModel;

	private JComboBox comboBox;
	private Model comboBoxModel;
	
	public ZoomTool(SketchPanel panel)
    {
		this.panel = panel;
        zoomModel = new ZoomModel(panel);
		comboBoxModel = new Model(zoomModel);
	}
	
	public JComponent getTool()
    {
		if (comboBox == null) {
			comboBox = createTool();
			// The listener and the first sync are set up only when the combo box is first created,
			// so repeated calls return the same component.
			panel.addPropertyChangeListener(new ScaleHandler(this, panel));
			scaleChanged();
		}
		return comboBox;
	}
	
	private JComboBox createTool()
    {
		JComboBox comboBox = new JComboBox(comboBoxModel) {
			// Prevents the combo box from stretching beyond its preferred width in toolbar
			// layouts.
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			}
			public int getItemCount() {
				// Refills the items on every count query so the popup shows current entries; the
				// updating check stops the refill from recursing through its own calls.
				if (dataModel instanceof Model) {
					Model model = ((Model)dataModel);
					if (!model.isUpdating()) {
						model.update();
					}
				}
				return super.getItemCount();
			}
		};
		comboBox.setToolTipText(TOOLTIP);
		comboBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		comboBox.setAlignmentY(JComponent.CENTER_ALIGNMENT);
		comboBox.setPrototypeDisplayValue(PROTOTYPE_VALUE);
        // The look and feel can swap the editor, so the text field settings are reapplied each
        // time.
        comboBox.addPropertyChangeListener("editor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                configureEditor((JComboBox)evt.getSource());
            }
        });
		comboBox.setEditable(true);

		comboBox.addItemListener(new ItemHandler());
		// Stores the tool on its own combo box, so the tool stays reachable as long as the combo
		// box is.
		comboBox.putClientProperty(this, this);
        configureEditor(comboBox);
		return comboBox;
	}
	
	private void scaleChanged()
    {
		if (comboBoxModel.isUpdating()) {
			return;
		}
		// While updating is set, the item event caused by setting the selection is ignored, so
		// showing the zoom does not re-apply it.
		comboBoxModel.setUpdating(true);
        try {
            comboBox.setSelectedItem(zoomModel.getSelectedItem());
    	} finally {
        	comboBoxModel.setUpdating(false);
	    }
    }

	private void selectedItemChanged()
    {
		if (comboBoxModel.isUpdating()) {
			return;
		}
		// An empty selection re-syncs the box to the actual scale instead of zooming.
		if (comboBox.getSelectedItem() == null) {
            scaleChanged();
			return;
		}
        zoomModel.setSelectedItem(comboBox.getSelectedItem().toString());
	}
	
    private static void configureEditor(JComboBox comboBox)
    {
        if (comboBox.getEditor() != null && comboBox.getEditor().getEditorComponent() instanceof JTextField) {
            JTextField textfield = (JTextField)comboBox.getEditor().getEditorComponent();
            textfield.setColumns(PROTOTYPE_VALUE.length());
            textfield.setToolTipText(TOOLTIP);
        }
    }

	private class ItemHandler implements ItemListener
    {
		public void itemStateChanged(ItemEvent e)
        {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				selectedItemChanged();
			}
		}
	}
	
	private static class ScaleHandler extends WeakPropertyChangeListener
    {
		public ScaleHandler(ZoomTool tool, SketchPanel panel)
        {
			super(tool, panel);
		}

		protected void propertyChanged(Object target, Object evtSource, PropertyChangeEvent e)
        {
			// A null property name is also handled, so a general property change refreshes the
			// display as well.
			if (e.getPropertyName() != null && !"scale".equals(e.getPropertyName())) {
				return;
			}
			((ZoomTool)target).scaleChanged();
		}
	}
	
	private static class Model extends DefaultComboBoxModel
    {
		private boolean updating;
		private ZoomModel zoomModel;
		
		public Model(ZoomModel zoomModel)
        {
			this.zoomModel = zoomModel;
		}
		
		public boolean isUpdating()
        {
			return updating;
		}
		
		public void setUpdating(boolean updating)
        {
			this.updating = updating;
		}
		
		public void update()
        {
			// Saves the selection before clearing because removeAllElements drops it; updating is
			// reset in finally so a failed refill does not block later events.
			updating = true;
			try {
				Object selectedItem = getSelectedItem();
				removeAllElements();
                String[] items = zoomModel.getItems();
                for (int i = 0; i < items.length; i++) {
                    addElement(items[i]);
                }
                setSelectedItem(selectedItem);
			} finally {
				updating = false;
			}
		}
	}
}

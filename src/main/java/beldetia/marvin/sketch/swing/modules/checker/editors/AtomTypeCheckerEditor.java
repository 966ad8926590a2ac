/*
 * Edits the atom type list of an AtomTypeCheckerItem as free text in a single-line field, centred
 * in a panel below the inherited name and description. Every document change, whether typed or set
 * by code, is pushed straight into the item through handleChanges.
 */
package beldetia.marvin.sketch.swing.modules.checker.editors;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.modules.checker.items.AtomTypeCheckerItem;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AtomTypeCheckerEditor extends DefaultCheckerEditor
{

	JPanel textHolder = null;
	JTextField textArea = null;	
	
	AtomTypeCheckerItem item = null;
	
	@Override
	protected Component getCustomComponent()
	{
		if(textHolder == null)
		{
			textHolder = new JPanel();
			textHolder.setLayout(new BorderLayout());
			textHolder.add(getAtomTypeListTextArea(),BorderLayout.CENTER);
		}
		return textHolder;
	}
	
	@Override
	public JComponent getEditorComponent(CheckerConfigurationItem item)
	{
		if(item instanceof AtomTypeCheckerItem)
		{
			// The item must be assigned before setText, because setText fires the document
			// listener, which writes the text into this.item.
			this.item = (AtomTypeCheckerItem) item;
			getAtomTypeListTextArea().setText(((AtomTypeCheckerItem)item).getTypes());
		}
		return super.getEditorComponent(item);
	}
	
	private JTextField getAtomTypeListTextArea()
	{
		if(textArea == null)
		{
			textArea = new JTextField();
			// Insert, remove and attribute changes all copy the whole current text to the item,
			// not just the changed part.
			textArea.getDocument().addDocumentListener(new DocumentListener()
			{
				
				public void removeUpdate(DocumentEvent e)
				{
					handleChanges();
				}
				
				public void insertUpdate(DocumentEvent e)
				{
					handleChanges();
				}
				
				public void changedUpdate(DocumentEvent e)
				{
					handleChanges();
				}
			});
		}
		return textArea;
	}

	private void handleChanges()
	{
		item.setTypes(getAtomTypeListTextArea().getText());
	}
}

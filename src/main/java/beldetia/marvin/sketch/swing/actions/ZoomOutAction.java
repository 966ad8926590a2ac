/*
 * Toolbar or menu action that steps the sketch panel one level down the zoom ladder and enables
 * itself only while a lower level exists, re-checking when the panel's scale changes.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.ActionEvent;

public class ZoomOutAction extends AbstractPropertyAction
{
    private ZoomModel model;

    public ZoomOutAction()
    {
        super("scale");
    }

    public ZoomOutAction(SketchPanel panel)
    {
        super(panel, "scale");
        // Sets the initial enabled state so it matches the panel's scale.
        propertyChanged();
    }

    private ZoomModel getModel()
    {
        // Created lazily because the no-argument constructor has no panel yet.
        if (model == null) {
            model = new ZoomModel(getPanel());
        }
        return model;
    }

    protected void propertyChanged()
    {
        setEnabled(getModel().canZoomOut());
    }

    public void actionPerformed(ActionEvent e)
    {
        getModel().zoomOut();
    }

}

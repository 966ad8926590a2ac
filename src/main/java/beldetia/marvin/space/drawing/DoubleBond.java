/*
 * Wraps one drawable obtained from the shared factory and forwards draw and init to it;
 * construction throws DrawableException if no factory has been set.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;

public class DoubleBond {
    protected IDrawable _drawable = null;

    public DoubleBond(int order, float[] start, float[] stop, float[] coords) throws DrawableException {
        _drawable = DrawableFactory.Get().Create(order, DrawableTypes.Bond);
        init();
    }

    public void draw() {
        _drawable.draw();
    }

    public void init() {
        _drawable.init();
    }
}

/*
 * Groups drawables so that one call reaches all of them. Draw, init, selection, color and each
 * transform setter or apply step loop over the list in order and forward to every member.
 * transform() returns the collection itself, so transforming the group reaches each member's own
 * transform. The list is kept by reference, so the caller's later changes to it affect later
 * calls.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ITransform;

import java.util.ArrayList;

/**
 * This collection handles a direct position/rotation/scale and pass on these settings to the set of included elements,
 * plus any other behavior that is the same for all of the Drawable instances
 */
public class DrawableCollection implements IDrawable, ITransform {
        /**
         * Members in call order; a null list makes every method throw, and an empty one makes them
         * do nothing.
         */
        protected ArrayList<IDrawable> _drawable;

        public DrawableCollection(ArrayList<IDrawable> drawables) {
            _drawable = drawables;
        }

        @Override
        public void draw() {
            for(IDrawable drawable : _drawable) {
                drawable.draw();
            }
        }

        @Override
        public void init() {
            for(IDrawable drawable : _drawable) {
                drawable.init();
            }
        }

        /**
         * A member that is itself a collection returns itself here too, so transforms forward
         * through nested groups.
         */
        @Override
        public ITransform transform() {
            return this;
        }

        @Override
        public void select(boolean newVal) {
            for(IDrawable drawable : _drawable) {
                drawable.select(newVal);
            }
        }

        @Override
        public void setPos(float x, float y, float z) {
            // Gives every member the same position rather than keeping their offsets from each
            // other.
            for(IDrawable drawable : _drawable) {
                drawable.transform().setPos(x,y,z);
            }
        }

        @Override
        public void setRot(float x, float y, float z) {
            for(IDrawable drawable : _drawable) {
                drawable.transform().setRot(x,y,z);
            }
        }

        @Override
        public void setRot(float x, float y, float z, float angle) {
            for(IDrawable drawable : _drawable) {
                drawable.transform().setRot(x,y,z, angle);
            }
        }

        @Override
        public void setScale(float x, float y, float z) {
            for(IDrawable drawable : _drawable) {
                drawable.transform().setScale(x,y,z);
            }
        }

        @Override
        public void translate() {
            for(IDrawable drawable : _drawable) {
                drawable.transform().translate();
            }
        }

        @Override
        public void rotate() {
            for(IDrawable drawable : _drawable) {
                drawable.transform().rotate();
            }
        }

        @Override
        public void scale() {
            for(IDrawable drawable : _drawable) {
                drawable.transform().scale();
            }
        }

        @Override
        public void setColor(byte[] col) {
            for(IDrawable drawable : _drawable) {
                drawable.setColor(col);
            }
        }
}

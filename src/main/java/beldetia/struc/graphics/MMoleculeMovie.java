package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

/**
 * A molecule movie: the frames of an animation (e.g. the structures of an XYZ trajectory), one
 * of which is shown at a time, held in a document.
 */
public class MMoleculeMovie extends MObject {
    private static final long serialVersionUID = 1L;

    private final Molecule[] frames;
    /**
     * Starts at frame 0, so with no frames getCurrentMolecule throws.
     */
    private int current;

    /**
     * @param frames the molecules of the frames, in order
     */
    public MMoleculeMovie(Molecule[] frames) {
        // The array is copied, so later changes to the caller's array do not reach the frames. The
        // molecules themselves are shared.
        this.frames = frames.clone();
    }

    /** @return the number of frames */
    public int getMoleculeCount() {
        return frames.length;
    }

    /**
     * @param i the frame
     * @return its molecule
     */
    public Molecule getMolecule(int i) {
        return frames[i];
    }

    /** @return the molecule of the frame shown */
    public Molecule getCurrentMolecule() {
        return frames[current];
    }

    /** @return the frame shown */
    public int getCurrentIndex() {
        return current;
    }

    /** @param i the frame to show */
    public void setCurrentIndex(int i) {
        // Rejects out-of-range indexes, so current always stays a valid frame.
        if (i < 0 || i >= frames.length) {
            throw new IndexOutOfBoundsException("No frame " + i + " of " + frames.length);
        }
        current = i;
    }

    /** Moves every frame. */
    public void transform(CTransform3D t, int mode, CTransform3D total) {
        for (Molecule m : frames) {
            // Every frame is moved, not only the one shown, so the frames stay aligned when
            // switching.
            m.transform(t);
        }
    }

    public Object clone() {
        Molecule[] f = new Molecule[frames.length];
        for (int i = 0; i < f.length; ++i) {
            // Each frame is cloned, and the shown index is kept.
            f[i] = frames[i].cloneMolecule();
        }
        MMoleculeMovie m = new MMoleculeMovie(f);
        m.current = current;
        return m;
    }
}

package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;

import java.nio.FloatBuffer;

/**
 * A DrawableFactory instance produces the drawable objects
 */
public abstract class DrawableFactory {
    /**
     * A single process-wide factory and settings provider, set once and shared by every drawing
     * class.
     */
    private static DrawableFactory _dF = null;
    private static ISettingsProvider _sP = null;

    // circles
    abstract public IDrawable CreateCircle(float rad, int num);
    abstract public IDrawable CreateCircle(float rad);

    // circle displayed like a doughnut
    abstract public IDrawable CreateTorus(float rad, float trad, int ssides, int sring);
    abstract public IDrawable CreateTorus(float rad);

    // a group of datapoints that are interpreted as lines
    abstract public IDrawable CreateLines(FloatBuffer lines);
    abstract public IDrawable CreateLines(float[] lines);

    // aromatic ring of the given size and bond length
    abstract public IDrawable CreateAromaticRing(int size, float bondLength);

    // bond of the given order and draw type
    abstract public IDrawable CreateBond(int order, int drawType);

    // atom of the given draw type
    abstract public IDrawable CreateAtom(int drawType);

    public static void Set(DrawableFactory d) {
        _dF = d;
    }

    /**
     * Fails loudly instead of returning null, so callers must register a factory with Set before
     * creating any drawable.
     */
    public static DrawableFactory Get() throws DrawableException {
        if(_dF == null) {
            throw new DrawableException("DrawableFactory uninitialized...");
        }

        return _dF;
    }

    protected static final int DRAW_TYPE_WIRE = 2;
    protected static final int DRAW_TYPE_BALL = 3;
    protected static final int DRAW_TYPE_STICK = 4;
    protected static final int DRAW_TYPE_BALL_AND_WIRE = 5;
    protected static final int DRAW_TYPE_BALL_AND_STICK = 6;

    /**
     * Modeltype drawing related options supplier
     */
    public static void RegisterSettingsProvider(ISettingsProvider sP) {
        _sP = sP;
    }

    /**
     * Unlike Get, this returns null when no provider has been registered.
     */
    public static ISettingsProvider GetSettingsProvider() {
        return _sP;
    }

    /**
     * Common method to create any type of drawable
     * @param drawType draw type
     * @param type kind of drawable
     * @return the created drawable
     */
    abstract public IDrawable Create(int drawType, DrawableTypes type);
}

/*
 * Describes a circle of radius _r in the z = 0 plane, split into _s equal arcs, and writes one
 * point per call as an x, y, z float triple into the caller's buffer.
 */
package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

public class Circle
{
    private final float _r;
    private final int _s;

    public final static float R = 1.0f;
    public final static int S = 20;

    public Circle()
    {
        _r = R;
        _s = S;
    }

    public Circle(float r, int s)
    {
        _r = r;
        _s = s;
    }

    public float getR()
    {
        return _r;
    };

    public int getS()
    {
        return _s;
    };

    public void createVertex(int s, FloatBuffer circle)
    {
        // Point s lies at angle 2π·s/_s. With _s = 20, s = 5 gives π/2, so the point is (0, r, 0),
        // and s = _s lands back on the point for s = 0.
        double angle = (2 * Math.PI) / _s;
        float x = _r * (float) Math.cos(angle * s);
        float y = _r * (float) Math.sin(angle * s);
        circle.put(x);
        circle.put(y);
        circle.put(0.0f);
    }
}

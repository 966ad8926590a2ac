/*
 * Describes an open tube around the z axis with radius _r and height _h, split into _s sides and
 * _seg stacked rings. Each call writes one surface point and its normal into two parallel buffers,
 * three floats each, so both buffers advance together.
 */
package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

public class Cylinder
{
    private final float _r;
    private final float _h;
    private final int _s;
    private final int _seg;

    public static final float R = 1.0f;
    public static final int S = 20;
    public static final float H = 1.0f;
    public static final int SEG = 1;

    public Cylinder()
    {
        _r = R;
        _s = S;
        _h = H;
        _seg = SEG;
    }

    public Cylinder(float r, float h, int s, int seg)
    {
        _r = r;
        _s = s;
        _h = h;
        _seg = seg;
    }

    public float getR()
    {
        return _r;
    }

    public int getS()
    {
        return _s;
    }

    public int getSeg()
    {
        return _seg;
    }

    public float getHeight()
    {
        return _h;
    }

    public void createVertex(int level, int s, FloatBuffer _vertices, FloatBuffer _normals)
    {
        double angle = (2 * Math.PI) / _s;
        float fx = (float) Math.cos(angle * s); // coefx
        float fy = (float) Math.sin(angle * s); // coefy
        float x = _r * fx;
        float y = _r * fy;
        // The cast to float comes before the division, so level/_seg is not integer division. With
        // _seg = 1, level 0 gives z = 0 and level 1 gives z = _h.
        float z = (float) level / _seg * _h;
        _vertices.put(x);
        _vertices.put(y);
        _vertices.put(z);
        // The normal is the unscaled (cos, sin, 0) direction, so it has unit length whatever the
        // radius is.
        _normals.put(fx);
        _normals.put(fy);
        _normals.put(0);
    }
}

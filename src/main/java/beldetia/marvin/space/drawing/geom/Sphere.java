package beldetia.marvin.space.drawing.geom;

import java.nio.FloatBuffer;

public class Sphere
{
    private float _r; // az objektum sugara (r=1 -&gt; egyseg gomb)
    private int _t; // az aljanak szelessege (LL, ket L koze eso reszhez tartozo
    // szog)

    public final static float R = 1.0f;
    public final static int T = 16;

    public Sphere()
    {
        _r = R;
        _t = T;
    }

    public Sphere(float r, int t)
    {
        _r = r;
        _t = t;
    }

    public float getR()
    {
        return _r;
    }

    public int getT()
    {
        return _t;
    }

    /**
     * t is the polar step and s the azimuth step, both dividing 2PI by _t. Running t up to _t/2
     * covers the poles.
     */
    public void createVertex(int t, int s, FloatBuffer _vertices, FloatBuffer _normals)
    {
        double angle = (2 * Math.PI) / _t; // _t darab szog osszege 2PI, minden
        // szog _t-t reszevel
        double sint = Math.sin(angle * t);
        double sins = Math.sin(angle * s);
        double cost = Math.cos(angle * t);
        double coss = Math.cos(angle * s);

        double x = _r * sint * coss;
        double y = _r * sint * sins;
        double z = _r * cost;
        _vertices.put((float) x);
        _vertices.put((float) y);
        _vertices.put((float) z);

        // Dividing by the actual length keeps the normal at unit length even when _r is not 1. A
        // zero radius gives NaN here.
        double r_ = Math.sqrt(x * x + y * y + z * z);
        _normals.put((float) (x / r_));
        _normals.put((float) (y / r_));
        _normals.put((float) (z / r_));
    }
}

package beldetia.marvin.space.drawing.geom;

import beldetia.common.util.GeomCalc;

import java.nio.FloatBuffer;

public class Torus
{
    private final float _r1; // vastagsag sugara
    private final float _r2; // kozeppontjatol vastag retegig mert tav (szoval
    // ennyi helyet foglal magahol csak)
    private final int _s1; // vastagsag kerez-es _s1
    private final int _s2; // kerez-kor kerez-es _s2

    public final static float R1 = 0.1f;
    public final static float R2 = 1.0f;
    public final static int S1 = 10;
    public final static int S2 = 20;

    public Torus()
    {
        _r1 = R1;
        _r2 = R2;
        _s1 = S1;
        _s2 = S2;
    }

    public Torus(float r1, float r2, int s1, int s2)
    {
        _r1 = r1;
        _r2 = r2;
        _s1 = s1;
        _s2 = s2;
    };

    public final float getR1()
    {
        return _r1;
    }

    public final float getR2()
    {
        return _r2;
    }

    public final int getS1()
    {
        return _s1;
    }

    public final int getS2()
    {
        return _s2;
    }

    /**
     * The argument order is s2 first, then s1. s2 steps around the ring and s1 steps around the
     * tube cross-section.
     */
    public void createVertex(int s2, int s1, FloatBuffer _vertices, FloatBuffer _normals)
    {
        double angle1 = (2 * Math.PI) / _s1; // _s1 -szer a vastagsagon
        double angle2 = (2 * Math.PI) / _s2; // teljes kor _s2 -szer
        // The tube centre lies at distance _r2 from the axis, and the cross-section adds _r1 times
        // cos. For s1=0 the point sits at distance _r2+_r1.
        float pont_x = (_r2 + _r1 * (float) Math.cos(angle1 * s1)) * (float) Math.cos(angle2 * s2);
        float pont_y = (_r2 + _r1 * (float) Math.cos(angle1 * s1)) * (float) Math.sin(angle2 * s2);
        float pont_z = _r1 * (float) Math.sin(angle1 * s1);
        _vertices.put(pont_x);
        _vertices.put(pont_y);
        _vertices.put(pont_z);

        // The normal is the unit direction from the tube centre, so it points outward from the
        // tube surface.
        int vecNormal = GeomCalc.newVector((float) Math.cos(angle2 * s2) * (float) Math.cos(angle1 * s1), (float) Math
                .sin(angle2 * s2)
                * (float) Math.cos(angle1 * s1), (float) Math.sin(angle1 * s1));
        _normals.put(GeomCalc.getX(vecNormal));
        _normals.put(GeomCalc.getY(vecNormal));
        _normals.put(GeomCalc.getZ(vecNormal));
        // The vector is a handle from GeomCalc and has to be released after every call.
        GeomCalc.deleteVector(vecNormal);
    }
}

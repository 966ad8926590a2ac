package beldetia.marvin.space.drawing.geom;

import beldetia.common.util.GeomCalc;

import java.nio.FloatBuffer;

public class UniformSphere
{
    // the initial coordinates of the center of the sphere is 0,0,0
    private static float[] center = { 0, 0, 0 };

    private static float radius = 1;

    // the six vertices of the octahedron
    private static float[] XPLUS = { radius, 0, 0 };
    private static float[] XMIN = { -radius, 0, 0 };
    private static float[] YPLUS = { 0, radius, 0 };
    private static float[] YMIN = { 0, -radius, 0 };
    private static float[] ZPLUS = { 0, 0, radius };
    private static float[] ZMIN = { 0, 0, -radius };

    /**
     * each row is a triplet of vertices in one face
     */
    private static final float[][][] octahedron = { { XPLUS, YPLUS, ZPLUS }, { YPLUS, XMIN, ZPLUS },
            { XMIN, YMIN, ZPLUS }, { YMIN, XPLUS, ZPLUS }, { XPLUS, ZMIN, YPLUS }, { YPLUS, ZMIN, XMIN },
            { XMIN, ZMIN, YMIN }, { YMIN, ZMIN, XPLUS } };

    private final static int DEFAULT_VERTEX_COUNT = 6;

    public final static int DEFAULT_TRIANGLE_COUNT = 8;

    public final static int MAX_LEVEL = 4;

    /**
     * Number of subdivisions of the original surfaces of the octahedron to
     * generate the vertices
     */
    private int maxlevel = MAX_LEVEL;

    public int GetMaxLevel()
    {
        return maxlevel;
    }
    
    
    public UniformSphere()
    {
        
    }
    
    /**
     * This sets the static radius, which changes getRadius and later createVertices for all
     * instances.
     */
    public UniformSphere(float r, int level)
    {
        radius = r;
        maxlevel = level;
    }

    public double getRadius()
    {
        return radius;
    }

    public float[] getCenter()
    {
        return center;
    }

    public void setCenter(float[] center)
    {
        // This replaces the shared static array for every instance.
        UniformSphere.center = center;
    }

    public void setCenter(float c0, float c1, float c2)
    {
        center[0] = c0;
        center[1] = c1;
        center[2] = c2;
    }

    /**
     * Returns the precision of the sphere (how computational intensive)
     * 
     * @return
     */
    public int getPrecision()
    {
        return maxlevel;
    }

    /**
     * We can set the precision of the sphere
     * 
     * @param level
     */
    public void setPrecision(int level)
    {
        maxlevel = level;
    }

    /**
     * Generates the vertices of a sphere subdivided from an octahedron with given radius and level of
     * computation intensivity around the origin of the coordinate system.
     * 
     * @param vertex_buffer
     * @param normal_buffer
     */
    public void createVertices(FloatBuffer vertex_buffer, FloatBuffer normal_buffer)
    {
        // Vertices consists of many triplets of 3 coordinates forming a triangle
        float[][][] trianglesArray;

        // Only the outer array is copied, so the triangles still refer to the shared vertex
        // arrays. Those arrays are rescaled in place just below.
        float[][][] _temp = new float[DEFAULT_TRIANGLE_COUNT][3][3];
        // Copy the starting octahedron
        System.arraycopy(octahedron, 0, _temp, 0, octahedron.length);

        // Set the radius of all vertices in the octahedron -- making it
        // a sphere with radius this value
        XPLUS[0] = radius;
        XMIN[0] = -radius;
        YPLUS[1] = radius;
        YMIN[1] = -radius;
        ZPLUS[2] = radius;
        ZMIN[2] = -radius;

        // Subdivide the surface of the octahedron according to the requested level
        for (int level = 1; level < maxlevel; ++level)
        {
            // Create a new array to store the new triangles
            trianglesArray = new float[_temp.length * 4][3][3];

            for (int i = 0; i < _temp.length; ++i)
            {
                float[][] tvert = _temp[i];

                // Find the middle points of the 3 lines of the triangle
                int t0 = GeomCalc.half(tvert[0], tvert[1]);
                int t1 = GeomCalc.half(tvert[1], tvert[2]);
                int t2 = GeomCalc.half(tvert[0], tvert[2]);

                // Normalize the vectors so they all have the same length (1)
								GeomCalc.normalize(t0);
								GeomCalc.normalize(t1);
								GeomCalc.normalize(t2);

                // Scale the vectors to the radius of the sphere
                GeomCalc.scale(t0, radius);
                GeomCalc.scale(t1, radius);
                GeomCalc.scale(t2, radius);

                // Save the triangles using the new middle points
                trianglesArray[4*i] = new float[][]{
                    tvert[0],
                    GeomCalc.getFloatVector(t0), GeomCalc.getFloatVector(t2)};

                trianglesArray[4*i+1] = new float[][]{
                    GeomCalc.getFloatVector(t1),
                    tvert[2], GeomCalc.getFloatVector(t2)};

                trianglesArray[4*i+2] = new float[][]{
                    GeomCalc.getFloatVector(t0), GeomCalc.getFloatVector(t1),
                    GeomCalc.getFloatVector(t2)};

                trianglesArray[4*i+3] = new float[][]{
                    GeomCalc.getFloatVector(t0),tvert[1],
                  GeomCalc.getFloatVector(t1)};
								//Delete temporary vector objects
								GeomCalc.deleteVector(t0);
								GeomCalc.deleteVector(t1);
								GeomCalc.deleteVector(t2);
            }

            // Update the current set of triangles with the new one
            _temp = new float[trianglesArray.length][3][3];
            System.arraycopy(trianglesArray, 0, _temp, 0, trianglesArray.length);
        }

        // Creation of the sphere is complete.
        for (int i = 0; i < _temp.length; i++)
        {
            // Vertices are specified in CCW (counterclockwise) order in
            // OpenGL
            vertex_buffer.put(_temp[i][0]);
            vertex_buffer.put(_temp[i][1]);
            vertex_buffer.put(_temp[i][2]);
            
            // Vertices of a sphere have the same coordinates as the
            // normals to the surface directed outwards, so use them for
            // lighting calculations
            normal_buffer.put(_temp[i][0]);
            normal_buffer.put(_temp[i][1]);
            normal_buffer.put(_temp[i][2]);
        }
    }

    private void subdivide()
    {
    }
}

/*
 * Builds a sphere mesh by repeatedly splitting the faces of an octahedron into four and pushing
 * the new midpoints out to the radius. create(true) derives the counts from the precision,
 * allocates the inherited buffers and fills them through subdivideToDirectData, which writes three
 * vertices per triangle and uses each vertex position as its normal. Center and radius are static,
 * so setting them on one instance changes them for every instance, and the six axis vectors are
 * rescaled in place on each direct build.
 */
package beldetia.marvin.space.render;

import beldetia.common.util.GeomCalc;

import javax.media.opengl.GL;

/**
 * Generating sphere with triangles with approximately same size.
 */
public class UniformSphere extends Renderer{
	private static float[] center = new float[]{0,0,0};
	private static float radius = 1f;
	
	private static float[] XPLUS = new float[]{1,0,0};
	private static float[] XMIN = new float[]{-1,0,0};
	private static float[] YPLUS = new float[]{0,1,0};
	private static float[] YMIN = new float[]{0,-1,0};
	private static float[] ZPLUS = new float[]{0,0,1};
	private static float[] ZMIN = new float[]{0,0,-1};
       
	/**
	 * Eight faces, each made of three references to the shared axis vectors, so rescaling those
	 * vectors also moves these faces.
	 */
	private static final float[][][] octahedron =
		{
			{XPLUS,YPLUS,ZPLUS},// planes at +x, +y, +z
			{YPLUS,XMIN,ZPLUS},
			{XMIN,YMIN,ZPLUS},
			{YMIN,XPLUS,ZPLUS},
			{XPLUS,ZMIN,YPLUS},// planes at -z
			{YPLUS,ZMIN,XMIN},
			{XMIN,ZMIN,YMIN},
			{YMIN,ZMIN,XPLUS}
			
		};
	
	private static final int DEFAULT_VERTEX_COUNT = 6;
	private static final int DEFAULT_TRIANGLE_COUNT = 8;
	
	private int vertexCount;
	private int triangleCount;
	private int maxlevel;
	
	public UniformSphere(){
		vertexCount = DEFAULT_VERTEX_COUNT;
		triangleCount = DEFAULT_TRIANGLE_COUNT;
		maxlevel = 4;
	}
	
	public UniformSphere(int maxlevel){
		vertexCount = DEFAULT_VERTEX_COUNT;
		triangleCount = DEFAULT_TRIANGLE_COUNT;
		this.maxlevel = maxlevel;
	}
	
	/**
     * Creates the unit sphere.
     * 
     * @param direct whether we want to draw triangles without indices
     */
	public void create(boolean direct){
		if(direct){
			directDraw = true;
			
			// Each level past the first multiplies the eight faces by four: precision 4 gives 8 *
			// 4^3 = 512 triangles and 1536 direct vertices.
			triangleCount = (int) (DEFAULT_TRIANGLE_COUNT*Math.pow(4,maxlevel-1));
			vertexCount = triangleCount * 3;
			
			allocate();
	        subdivideToDirectData();
		} else{
			directDraw = false;
			
			triangleCount = (int) (DEFAULT_TRIANGLE_COUNT*Math.pow(4,maxlevel-1));
			
			allocate();
			subdivide();
		}
	}
	
	@Override
	public int getVertexCount() {
		return vertexCount;
	}

	@Override
	public int getTriangleCount() {
		return triangleCount;
	}

	@Override
	public int getElementType() {
		return GL.GL_TRIANGLES;
	}
	
	public double getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		UniformSphere.radius = radius;
	}

	public float[] getCenter() {
		return center;
	}

	public void setCenter(float[] center) {
		UniformSphere.center = center;
	}
	
	public void setCenter(float x, float y, float z){
		center[0] = x;
		center[1] = y;
		center[2] = z;
	}

	/**
	 * @return the maxlevel
	 */
	public int getPrecision() {
		return maxlevel;
	}

	/**
	 * @param maxlevel the maxlevel to set
	 */
	public void setPrecision(int maxlevel) {
		this.maxlevel = maxlevel;
	}
	
	/**
	 * Fills the vertex and normal buffers with the subdivided octahedron triangles
	 */
	private void subdivideToDirectData() {
        
        float[][][] faces = new float[8][3][3];
        // Only references are copied, so faces still points at the static axis vectors that the
        // next lines rescale to the radius.
        System.arraycopy(octahedron, 0, faces, 0, octahedron.length);
        
        XPLUS[0] = radius;
        XMIN[0] = -radius;
        YPLUS[1] = radius;
        YMIN[1] = -radius;
        ZPLUS[2] = radius;
        ZMIN[2] = -radius;

        for (int i = 1; i < maxlevel; ++i) {
            float tf[][][] = new float[faces.length*4][3][3];

            for (int oi = 0; oi < faces.length; ++oi) {
                float[][] f = faces[oi];

                // The midpoints are GeomCalc int handles; each is normalized and scaled by radius,
                // copied out with getFloatVector and then released with deleteVector.
                int hab = GeomCalc.half(f[0], f[1]);
                int hbc = GeomCalc.half(f[1], f[2]);
                int hca = GeomCalc.half(f[0], f[2]);

                GeomCalc.normalize(hab);
                GeomCalc.normalize(hbc);
                GeomCalc.normalize(hca);

                GeomCalc.scale(hab, radius);
                GeomCalc.scale(hbc, radius);
                GeomCalc.scale(hca, radius);

                // Children of face (a,b,c) are the corner a triangle, the corner c triangle, the
                // middle triangle of the three midpoints and the corner b triangle; each child
                // gets fresh midpoint copies, while corners stay shared with the parent.
                tf[oi*4][0] = f[0];
                tf[oi*4][1] = GeomCalc.getFloatVector(hab);
                tf[oi*4][2] = GeomCalc.getFloatVector(hca);

                tf[oi*4 + 1][0] = GeomCalc.getFloatVector(hbc);
                tf[oi*4 + 1][1] = f[2];
                tf[oi*4 + 1][2] = GeomCalc.getFloatVector(hca);

                tf[oi*4 + 2][0] = GeomCalc.getFloatVector(hab);
                tf[oi*4 + 2][1] = GeomCalc.getFloatVector(hbc);
                tf[oi*4 + 2][2] = GeomCalc.getFloatVector(hca);

                tf[oi*4 + 3][0] = GeomCalc.getFloatVector(hab);
                tf[oi*4 + 3][1] = f[1];
                tf[oi*4 + 3][2] = GeomCalc.getFloatVector(hbc);

                GeomCalc.deleteVector(hab);
                GeomCalc.deleteVector(hbc);
                GeomCalc.deleteVector(hca);

            }
            faces = new float[tf.length][3][3];
            System.arraycopy(tf, 0, faces, 0, tf.length);
        }
        
        for (int i=0; i < faces.length; i++) {
            vertices.put(faces[i][0]);
            vertices.put(faces[i][1]);
            vertices.put(faces[i][2]);
            // The position doubles as the normal; it points away from the origin and has unit
            // length only when radius is 1.
            normals.put(faces[i][0]);
            normals.put(faces[i][1]);
            normals.put(faces[i][2]);
        }
    }
	
	private void subdivide() {

    }

}

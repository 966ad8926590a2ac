/*
 * Builds a box mesh of 12 triangles for a Renderer: a constructor fills eight corner positions,
 * and create() expands them through a fixed index table into 36 separate vertices, each paired
 * with its face's normal in the inherited vertices and normals buffers.
 */
package beldetia.marvin.space.render;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;

public class Box extends Renderer{
	/**
	 * Six indices per face, two triangles each, with faces in the same order as faceNormals; for
	 * example the first group 0,1,4,1,5,4 uses the four corners at minimum y, which matches
	 * {0,-1,0}.
	 */
	private static byte[] triIndices = new byte[]{0,1,4,1,5,4,0,3,1,1,3,2,0,4,3,3,4,7,3,7,2,2,7,6,1,2,5,2,6,5,4,5,7,5,6,7};
	
	/**
	 * Corners 0 to 3 lie on z = 0 and 4 to 7 on z = c, each ring in the order (minX,minY),
	 * (maxX,minY), (maxX,maxY), (minX,maxY); entries never set stay 0.
	 */
	private float[][] positions = new float[8][3];
	private float[][] faceNormals = new float[][]{{0,-1,0},{0,0,-1},{-1,0,0},{0,1,0},{1,0,0},{0,0,1}};
	
	protected ByteBuffer indices;
	
	/**
     * Creates a default box.
     */
    public Box(){
    	allocate();
    }
    
    /**
     * Creates a box with the given params.
     * 
     * @param a horizontal dimension
     * @param b vertical dimension
     * @param c direction dimension
     */
    public Box(float a, float b, float c){
     	this(a,b,c,false);
     	allocate();
    }
    
    /**
     * Creates a box with the given params.
     * 
     * @param a horizontal dimension
     * @param b vertical dimension
     * @param c direction dimension
     * @param center center the box
     */
    public Box(float a, float b, float c, boolean center){
    	// Centering applies to x and y only; with a = 2 the box spans x from -1 to 1, while z
    	// still runs from 0 to c.
    	if(center){
    		float ha = a/2f;
    		float hb = b/2f;
    		
    		positions[0][0] = -ha;
    		positions[0][1] = -hb;
    		positions[0][2] = 0;
    		positions[1][0] = ha;
    		positions[1][1] = -hb;
    		positions[1][2] = 0;
    		positions[2][0] = ha;
    		positions[2][1] = hb;
    		positions[2][2] = 0;
    		positions[3][0] = -ha;
    		positions[3][1] = hb;
    		positions[3][2] = 0;
    		
    		positions[4][0] = -ha;
    		positions[4][1] = -hb;
    		positions[4][2] = c;
    		positions[5][0] = ha;
    		positions[5][1] = -hb;
    		positions[5][2] = c;
    		positions[6][0] = ha;
    		positions[6][1] = hb;
    		positions[6][2] = c;
    		positions[7][0] = -ha;
    		positions[7][1] = hb;
    		positions[7][2] = c;
    	} else{
    		positions[1][0] = a;
    		positions[2][0] = a;
    		positions[2][1] = b;
    		positions[3][1] = b;
    		positions[4][2] = c;
    		positions[5][0] = a;
    		positions[5][2] = c;
    		positions[6][0] = a;
    		positions[6][1] = b;
    		positions[6][2] = c;
    		positions[7][1] = b;
    		positions[7][2] = c;
    	}
    	allocate();
    }

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		positions = null;
		faceNormals = null;
		indices.clear();
		indices = null;
	}

	/**
	 * Each normal is put six times so that normal k lines up with vertex k of the face written by
	 * the first loop.
	 */
	public void create() {
		for(int i = 0; i < 36; i++){
			vertices.put(positions[triIndices[i]]);
		}
		
		for(int i = 0; i < 6; i++){
			for(int j = 0; j < 6; j++){
				normals.put(faceNormals[i]);
			}
		}
	}

	@Override
	public int getTriangleCount() {
		return 12;
	}

	@Override
	public int getVertexCount() {
		return 36;
	}

	@Override
	public int getElementType() {
		return GL.GL_TRIANGLES;
	}
}

package beldetia.marvin.space.render;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;

import javax.media.opengl.GL;

/**
 * Geometry of the 3D viewer drawn from vertex and normal arrays (x, y, z each): a subclass
 * gives its element type and counts, allocates the arrays and fills them; the geometry is then
 * drawn directly or compiled into an OpenGL display list.
 */
public abstract class Renderer {

    protected FloatBuffer vertices;
    protected FloatBuffer normals;
    /** Whether every element corner is stored (no shared, indexed vertices). */
    protected boolean directDraw = true;

    /** @return the OpenGL primitive of the elements, e.g. GL.GL_TRIANGLES */
    public abstract int getElementType();

    public abstract int getVertexCount();

    public abstract int getTriangleCount();

    /** Allocates the vertex and normal arrays for getVertexCount() vertices. */
    protected void allocate() {
        vertices = BufferUtil.newFloatBuffer(getVertexCount() * 3);
        normals = BufferUtil.newFloatBuffer(getVertexCount() * 3);
    }

    public FloatBuffer getVertices() {
        return vertices;
    }

    public FloatBuffer getNormals() {
        return normals;
    }

    /** Draws the geometry from its arrays. */
    public void draw(GL gl) {
        vertices.rewind();
        normals.rewind();
        gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices);
        gl.glNormalPointer(GL.GL_FLOAT, 0, normals);
        gl.glDrawArrays(getElementType(), 0, vertices.limit() / 3);
        gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
    }

    /** Compiles the drawing of the geometry into the display list. */
    public void generateRendererDisplayList(int list, GL gl) {
        gl.glNewList(list, GL.GL_COMPILE);
        draw(gl);
        gl.glEndList();
    }
}

package beldetia.marvin.space.render;

import com.sun.opengl.util.BufferUtil;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL;

/**
 * Geometry of the 3D viewer drawn from vertex and normal arrays (x, y, z each): a subclass
 * gives its element type and counts, allocates the arrays and fills them; the geometry is then
 * drawn directly or compiled into an OpenGL display list.
 */
public abstract class Renderer {

    /** The spheres made so far, shared by the drawings. */
    public static final SphereList spheres = new SphereList();
    /** The cylinders made so far, shared by the drawings. */
    public static final CylinderList cylinders = new CylinderList();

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
        // Three floats per vertex; e.g. a cylinder of 48 vertices needs 144 floats in each buffer.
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
        // OpenGL reads the buffers from their current position, so they are rewound first.
        vertices.rewind();
        normals.rewind();
        gl.glEnableClientState(GL.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL.GL_NORMAL_ARRAY);
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, vertices);
        gl.glNormalPointer(GL.GL_FLOAT, 0, normals);
        // The count comes from the buffer limit, 3 floats per vertex.
        gl.glDrawArrays(getElementType(), 0, vertices.limit() / 3);
        // The client states are switched off again, so later array drawing doesn't use these
        // pointers.
        gl.glDisableClientState(GL.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL.GL_VERTEX_ARRAY);
    }

    /** Compiles the drawing of the geometry into the display list. */
    public void generateRendererDisplayList(int list, GL gl) {
        // GL_COMPILE records without drawing. The array data is read into the list when it is
        // compiled, so later buffer changes don't reach it.
        gl.glNewList(list, GL.GL_COMPILE);
        draw(gl);
        gl.glEndList();
    }

    /**
     * Spheres by precision and radius, each made once.
     */
    public static class SphereList {
        private final Map<String, Renderer> made = new HashMap<String, Renderer>();

        /**
         * @param precision the subdivision level
         * @param radius the radius
         * @return a sphere of nearly equal triangles around the origin
         */
        public synchronized UniformSphere getUniformSphere(int precision, float radius) {
            // The "u" and "s" prefixes keep the two sphere kinds apart in one map, which the casts
            // depend on.
            String key = "u" + precision + ":" + radius;
            UniformSphere s = (UniformSphere) made.get(key);
            // Callers are synchronized, so two threads asking for the same key don't both build
            // it. The map only grows.
            if (s == null) {
                s = new UniformSphere(precision);
                s.setCenter(0, 0, 0);
                s.setRadius(radius);
                s.create(true);
                made.put(key, s);
            }
            return s;
        }

        /**
         * @param precision the number of bands
         * @param radius the radius
         * @return a sphere of latitude and longitude bands around the origin
         */
        public synchronized Sphere getSphere(int precision, double radius) {
            String key = "s" + precision + ":" + radius;
            Sphere s = (Sphere) made.get(key);
            if (s == null) {
                s = new Sphere(precision);
                s.setRadius(radius);
                s.create();
                made.put(key, s);
            }
            return s;
        }
    }

    /**
     * Unit length cylinders by precision and radius, each made once.
     */
    public static class CylinderList {
        private final Map<String, Cylinder> made = new HashMap<String, Cylinder>();

        /**
         * @param slices the number of sides
         * @param stacks the number of rings along the axis
         * @param radius the radius
         * @return the cylinder
         */
        public synchronized Cylinder getCylinder(int slices, int stacks, double radius) {
            // The key holds the radius as text, so radii that differ only slightly are made and
            // kept as separate cylinders.
            String key = slices + ":" + stacks + ":" + radius;
            Cylinder c = made.get(key);
            if (c == null) {
                c = new Cylinder(slices, stacks, radius);
                c.create();
                made.put(key, c);
            }
            return c;
        }
    }
}

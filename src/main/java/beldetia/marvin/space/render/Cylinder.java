package beldetia.marvin.space.render;

import javax.media.opengl.GL;

/**
 * An open cylinder of unit length along the z axis, from z = 0 to z = 1, drawn as triangles;
 * transformations give it its length and direction.
 */
public class Cylinder extends Renderer {
    private final int slices;
    private final int stacks;
    private final double radius;

    /**
     * @param slices the number of sides
     * @param stacks the number of rings along the axis
     * @param radius the radius
     */
    public Cylinder(int slices, int stacks, double radius) {
        // At least 3 sides and 1 ring, so the tube never collapses and the counts stay positive.
        this.slices = Math.max(3, slices);
        this.stacks = Math.max(1, stacks);
        this.radius = radius;
    }

    public int getElementType() {
        return GL.GL_TRIANGLES;
    }

    public int getVertexCount() {
        // Each side of each ring is two triangles of 6 unshared corners; e.g. 8 sides, 1 ring: 48
        // vertices, 16 triangles.
        return slices * stacks * 6;
    }

    public int getTriangleCount() {
        return slices * stacks * 2;
    }

    /**
     * Computes the vertices and normals.
     */
    public void create() {
        allocate();
        for (int k = 0; k < stacks; ++k) {
            for (int j = 0; j < slices; ++j) {
                put(j, k);
                // Slice j + 1 = slices lands at angle 2 pi, where slice 0 is, which closes the
                // tube.
                put(j + 1, k);
                put(j + 1, k + 1);
                put(j, k);
                put(j + 1, k + 1);
                put(j, k + 1);
            }
        }
        vertices.rewind();
        normals.rewind();
    }

    private void put(int slice, int stack) {
        double a = 2 * Math.PI * slice / slices;
        float nx = (float) Math.cos(a);
        float ny = (float) Math.sin(a);
        // The normals point outward with no z part, since the side runs parallel to the axis.
        normals.put(nx).put(ny).put(0);
        vertices.put((float) (radius * nx)).put((float) (radius * ny)).put((float) stack / stacks);
    }

    /**
     * Draws the cylinder with its color blending from the first color at z = 0 to the second at
     * z = 1.
     * @param gl the GL context
     * @param color1 the color of the start (bytes 0 to 127)
     * @param color2 the color of the end
     */
    public void draw(GL gl, byte[] color1, byte[] color2) {
        // create or an earlier draw leaves the buffers at their end, so they are rewound.
        vertices.rewind();
        normals.rewind();
        gl.glBegin(GL.GL_TRIANGLES);
        for (int i = 0; i < getVertexCount(); ++i) {
            float nx = normals.get();
            float ny = normals.get();
            float nz = normals.get();
            float x = vertices.get();
            float y = vertices.get();
            float z = vertices.get();
            // z runs from 0 to 1, so z 0.5 gives the mean of the two colors. glColor3b takes
            // signed bytes, and 127 is full intensity.
            gl.glColor3b((byte) Math.round(color1[0] + (color2[0] - color1[0]) * z),
                    (byte) Math.round(color1[1] + (color2[1] - color1[1]) * z),
                    (byte) Math.round(color1[2] + (color2[2] - color1[2]) * z));
            gl.glNormal3f(nx, ny, nz);
            gl.glVertex3f(x, y, z);
        }
        gl.glEnd();
    }
}

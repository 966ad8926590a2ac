package beldetia.marvin.space.render;

import javax.media.opengl.GL;

/**
 * A flat disk in the plane z = 0 around the origin, drawn as a triangle fan: the cap of a
 * cylinder, facing +z (upper) or -z (lower).
 */
public class Disk extends Renderer {
    private final double radius;
    private final int slices;
    private final boolean upper;

    /**
     * @param radius the radius
     * @param slices the number of sides
     * @param upper whether it faces +z
     */
    public Disk(double radius, int slices, boolean upper) {
        this.radius = radius;
        this.slices = Math.max(3, slices);
        this.upper = upper;
    }

    public int getElementType() {
        return GL.GL_TRIANGLE_FAN;
    }

    public int getVertexCount() {
        // The center, then slices + 1 rim points; the last repeats the first to close the fan.
        // E.g. 6 sides: 8 vertices, 6 triangles.
        return slices + 2;
    }

    public int getTriangleCount() {
        return slices;
    }

    /**
     * Computes the vertices and normals: the center, then the rim counterclockwise as seen from
     * the side the disk faces.
     */
    public void create() {
        allocate();
        float nz = upper ? 1 : -1;
        normals.put(0).put(0).put(nz);
        vertices.put(0).put(0).put(0);
        for (int j = 0; j <= slices; ++j) {
            // Angles run backwards for the lower disk, so its rim is counterclockwise seen from
            // -z, the side its normal faces.
            double a = 2 * Math.PI * (upper ? j : slices - j) / slices;
            normals.put(0).put(0).put(nz);
            vertices.put((float) (radius * Math.cos(a))).put((float) (radius * Math.sin(a))).put(0);
        }
        vertices.rewind();
        normals.rewind();
    }
}

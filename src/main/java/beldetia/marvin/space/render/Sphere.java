package beldetia.marvin.space.render;

import javax.media.opengl.GL;

/**
 * A sphere of latitude and longitude bands, drawn as one triangle strip: each band runs around
 * the sphere from one pole towards the other.
 */
public class Sphere extends Renderer {
    private final int precision;
    private double radius = 1;
    private float[] center = {0, 0, 0};

    /**
     * @param precision the number of bands, both around the sphere and from pole to pole
     */
    public Sphere(int precision) {
        // At least 3 bands, so the sphere never collapses.
        this.precision = Math.max(3, precision);
    }

    /** @param radius the radius */
    public void setRadius(double radius) {
        // The radius takes effect at the next create.
        this.radius = radius;
    }

    /** @param center the center (x, y, z) */
    public void setCenter(float[] center) {
        this.center = center.clone();
    }

    public int getElementType() {
        return GL.GL_TRIANGLE_STRIP;
    }

    public int getVertexCount() {
        // precision bands, each with precision + 1 vertex pairs (the last slice repeats the first
        // at 2 pi); e.g. 12 gives 312 vertices.
        return precision * (precision + 1) * 2;
    }

    public int getTriangleCount() {
        // All bands form one strip, so the count includes the degenerate triangles where one band
        // joins the next.
        return getVertexCount() - 2;
    }

    /**
     * Computes the vertices and normals.
     */
    public void create() {
        allocate();
        for (int i = 0; i < precision; ++i) {
            for (int j = 0; j <= precision; ++j) {
                put(i, j);
                put(i + 1, j);
            }
        }
        vertices.rewind();
        normals.rewind();
    }

    private void put(int stack, int slice) {
        double theta = Math.PI * stack / precision;
        double phi = 2 * Math.PI * slice / precision;
        float nx = (float) (Math.sin(theta) * Math.cos(phi));
        float ny = (float) (Math.sin(theta) * Math.sin(phi));
        float nz = (float) Math.cos(theta);
        // On the unit sphere the normal is the direction from the center; scaled by the radius, it
        // gives the vertex.
        normals.put(nx).put(ny).put(nz);
        vertices.put((float) (center[0] + radius * nx)).put((float) (center[1] + radius * ny))
                .put((float) (center[2] + radius * nz));
    }
}

/*
 * Draws a circle outline as a line strip, filling the vertex buffer from a Circle and inheriting
 * GLLine's line width and lighting handling.
 */
package beldetia.marvin.space.drawing.gl.def;

import beldetia.marvin.space.drawing.geom.Circle;

import javax.media.opengl.GL;

public class GLCircle extends GLLine
{
    private Circle _circle;

    public GLCircle(float r, int s)
    {
        _circle = new Circle(r, s);
        init();
    }

    public GLCircle()
    {
        _circle = new Circle();
        init();
    }

    public int getElementType()
    {
        return GL.GL_LINE_STRIP;
    }

    public int getVertexCount()
    {
        return _circle.getS() + 1;
    }

    protected void createGeometry()
    {
        for (int s = 0; s < _circle.getS(); s++)
        {
            _circle.createVertex(s, _vertices);
        }
        // Repeating point 0 after the _s points closes the loop, which is why getVertexCount
        // returns _s + 1; with _s = 20 the strip has 21 vertices.
        _circle.createVertex(0, _vertices);
    }
}

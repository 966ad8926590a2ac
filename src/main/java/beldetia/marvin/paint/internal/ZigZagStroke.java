/*
 * Draws a shape's outline as a zigzag. The path is flattened into straight segments, and a peak is
 * placed every wavelength along them, alternately on each side of the line at the amplitude's
 * distance. The resulting polyline is then passed to the wrapped stroke, by default a
 * square-capped BasicStroke of the given width, which gives it thickness. The distance to the next
 * peak carries over from one segment to the next, so the spacing stays even around corners.
 */
package beldetia.marvin.paint.internal;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

class ZigZagStroke implements Stroke {
	private float amplitude = 10;
	private float wavelength = 10;
	private Stroke stroke;
	private static final float FLATNESS = 1;

	public ZigZagStroke(float width) {
		stroke = new BasicStroke(width, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
		// For width 2 this gives amplitude 1.4 and wavelength 4; FLATNESS is 1, so it does not
		// change the values.
		amplitude = (float)(width*0.7*FLATNESS); 
		wavelength = (float)(width*0.5*4*FLATNESS);
	}
	public ZigZagStroke(Stroke stroke, float amplitude, float wavelength) {
		this.stroke = stroke;
		this.amplitude = amplitude;
		this.wavelength = wavelength;
	}

	public Shape createStrokedShape(Shape shape) {
		GeneralPath result = new GeneralPath();
		PathIterator it = new FlatteningPathIterator(shape.getPathIterator(null), FLATNESS);
		float points[] = new float[6];
		float moveX = 0, moveY = 0;
		float lastX = 0, lastY = 0;
		float thisX = 0, thisY = 0;
		int type = 0;
		int state = 0;
		float next = 0;
		int phase = 0;

		while( !it.isDone() ) {
			type = it.currentSegment(points);
			switch( type ){
				case PathIterator.SEG_MOVETO:
					moveX = lastX = points[0];
					moveY = lastY = points[1];
					result.moveTo( moveX, moveY );
					state = 1;
					// Each subpath starts over, putting its first peak half a wavelength from its
					// start point.
					next = wavelength/2;					
					break;
				case PathIterator.SEG_CLOSE:
					// A close is handled as a line back to the subpath's start point.
					points[0] = moveX;
					points[1] = moveY;
					// Fall into....


				case PathIterator.SEG_LINETO:
					thisX = points[0];
					thisY = points[1];
					float dx = thisX-lastX;
					float dy = thisY-lastY;
					float distance = (float)Math.sqrt( dx*dx + dy*dy );
					if( distance >= next ){
						float r = 1.0f/distance;
						float angle = (float)Math.atan2( dy, dx );
						while( distance >= next ){
							// (dy*r, -dx*r) is the segment's unit normal, so each peak lies
							// amplitude away from the point at distance next along the segment.
							float x = lastX + next*dx*r;
							float y = lastY + next*dy*r;
							// alternate the zigzag peaks on both sides of the line
							if( (phase&1) == 0 ){
								result.lineTo( x+amplitude*dy*r, y-amplitude*dx*r );
							}
							else{
								result.lineTo( x-amplitude*dy*r, y+amplitude*dx*r );
							}
							next += wavelength;
							phase++;
						}
					}
					// After the loop, next lies past this segment's end; subtracting the length
					// leaves the remaining distance measured from the start of the next segment.
					next -= distance;
					state = 0;
					lastX = thisX;
					lastY = thisY;
					if( type == PathIterator.SEG_CLOSE ) result.closePath();
					break;
			}
			it.next();
		}

		return stroke.createStrokedShape(result);
	}

}

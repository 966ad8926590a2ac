/*
 * Collects arrow, colour and thickness settings for a drawn line through its setters, then applies
 * them to a polyline in handleGraphicsGenericLines. That method scales the sizes and picks the
 * arrow ends and flags from the stored direction and style codes. The setters only store values
 * and nothing reaches a polyline until handleGraphicsGenericLines runs, so every setting it needs
 * must be set first.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Color;

public class MPolylineInfo {

    private double arrowLength = 0.0;
    private double arrowWidth = 0.0;
    /**
     * Defaults to 0, so if the direction is never set the dir 0 branch runs and the head gets the
     * half-mask flag.
     */
    private int arrowDir = 0;
    private int arrowStyle = 0;
    private Color penColor = null;
    private Color fillColor = null;
    private double thickness = 0.0;

    public void setArrowLength(double length) {
        arrowLength = length;
    }

    public void setArrowWidth(double width) {
        arrowWidth = width;
    }

    public void setArrowDir(int direction) {
        arrowDir = direction;
    }

    public void setArrowStyle(int style) {
        arrowStyle = style;
    }

    public void setPenColor(Color c) {
        penColor = c;
    }

    public void setFillColor(Color c) {
        fillColor = c;
    }

    public void setThickness(double th) {
        thickness = th;
    }


    public void handleGraphicsGenericLines(MPolyline polyline) {
        // Sizes are scaled down before use: an arrow length of 25 becomes 2.0 and an arrow width
        // of 25 becomes 2.5.
        double len = arrowLength / 12.5;
        double wid = arrowWidth / 10.0;
        int dir = arrowDir;
        int style = arrowStyle;

        // Direction decides which ends get arrows: 1 the head, 2 the tail, 3, 4 and 5 both ends.
        // Any other value leaves the arrow settings untouched. Inside each branch, styles 1-5 and
        // 15-17 set sizes, and styles 10-14 also set half-arrow flags; any other style sets
        // nothing.
        if (dir == 0) {
            polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_MASK);
        } else if (dir == 1) {
            // For the head alone, styles 1-5 and 15-17 set only the size and add no flag.
            if ((style >= 1 && style <= 5) || (style >= 15 && style <= 17)) {
                polyline.setArrowWidth(MPolyline.HEAD, wid);
                polyline.setArrowLength(MPolyline.HEAD, len);
            }
            if (style >= 10 && style <= 14) {
                polyline.setArrowWidth(MPolyline.HEAD, wid);
                polyline.setArrowLength(MPolyline.HEAD, len);
                polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
            }
        } else if (dir == 2) {
            if ((style >= 1 && style <= 5) || (style >= 15 && style <= 17)) {
                polyline.setArrowWidth(MPolyline.TAIL, wid);
                polyline.setArrowLength(MPolyline.TAIL, len);
                // Tail arrows in styles 1-5 and 15-17 get the back flag, while styles 10-14 get
                // flag value 5 instead.
                polyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }
            if (style >= 10 && style <= 14) {
                polyline.setArrowWidth(MPolyline.TAIL, wid);
                polyline.setArrowLength(MPolyline.TAIL, len);
                polyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        } else if (dir == 3) {
            if ((style >= 1 && style <= 5) || (style >= 15 && style <= 17)) {
                polyline.setArrowWidth(MPolyline.HEAD, wid);
                polyline.setArrowLength(MPolyline.HEAD, len);
                polyline.setArrowWidth(MPolyline.TAIL, wid);
                polyline.setArrowLength(MPolyline.TAIL, len);
                polyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            }
            if (style >= 10 && style <= 14) {
                polyline.setArrowWidth(MPolyline.HEAD, wid);
                polyline.setArrowLength(MPolyline.HEAD, len);
                polyline.setArrowWidth(MPolyline.TAIL, wid);
                polyline.setArrowLength(MPolyline.TAIL, len);
                polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
                polyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        } else if (dir == 4 || dir == 5) {
            // Works like direction 3, except that styles 15-17 set nothing here.
            if (style >= 1 && style <= 5) {
                polyline.setArrowWidth(MPolyline.HEAD, wid);
                polyline.setArrowLength(MPolyline.HEAD, len);
                polyline.setArrowWidth(MPolyline.TAIL, wid);
                polyline.setArrowLength(MPolyline.TAIL, len);
                polyline.setArrowFlags(MPolyline.TAIL, MPolyline.ARROW_BACK_FLAG);
            } else if (style >= 10 && style <= 14) {
                polyline.setArrowWidth(MPolyline.HEAD, wid);
                polyline.setArrowLength(MPolyline.HEAD, len);
                polyline.setArrowWidth(MPolyline.TAIL, wid);
                polyline.setArrowLength(MPolyline.TAIL, len);
                polyline.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_HALF_LEFT);
                polyline.setArrowFlags(MPolyline.TAIL, 5);
            }
        }

        // The fill colour is used only on rectangles. For any other polyline, or when no fill
        // colour is set, only the pen colour is applied, and a null pen colour is passed on as it
        // is.
        if (fillColor != null && (polyline instanceof MRectangle)) {
            ((MRectangle) polyline).setLineColor(penColor);
            ((MRectangle) polyline).setBackground(fillColor);
        } else {
            polyline.setColor(penColor);
        }

        // For example, a thickness of 20 gives 0.0706 before rounding, which is above 0.064 and so
        // is set. A thickness of 0 stays at 0 and leaves the polyline's own thickness in place.
        double threshold = MolBondInfo.round(thickness * 0.0035277777777777777, 2);
        if (threshold > 0.064) {
            polyline.setThickness(threshold);
        }
    }

}

/*
 * Holds the width, height and scale of a molecule image in public mutable fields; the copy
 * constructor and clone each yield a separate instance with the same three values.
 */
package beldetia.marvin.util;

import java.io.Serializable;

/**
 * Container class to specify the desired size of a molecule image. 
 */
@Deprecated
public class MolImageSize implements Cloneable, Serializable {
	
	private static final long serialVersionUID = -5798208351774983109L;

	@Deprecated
    public int width = 0;
    
	@Deprecated
    public int height = 0;
    
	@Deprecated
    public double scale = 0;

	@Deprecated
    public MolImageSize() {}

	@Deprecated
    public MolImageSize(int width,int height,double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }
    
	@Deprecated
    public MolImageSize(MolImageSize mis) {
        this.width = mis.width;
        this.height = mis.height;
        this.scale = mis.scale;
    }
    
	@Deprecated
    public String toString() {
        // For width 200, height 100 and scale 1.5 this gives "w200,h100,scale1.5".
        return "w"+width+",h"+height+",scale"+scale;
    }

	@Deprecated
    public Object clone() {
        // Built through the constructor rather than super.clone(), so a subclass instance clones
        // to a plain MolImageSize.
        return new MolImageSize(width,height,scale);
    }

}

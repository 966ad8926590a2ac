package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 A class representing a point in Cartesian coordinates and its properties.
 <table border="1" STYLE="width: 70%;">
 <caption>Summary of Methods</caption>
 <tr><th>short</th><th>double</th></tr>
 <tr><td><code><A HREF="#angle2D(double, double)">angle2D</A> (double x, double y)</code></td>
 <td>Returns the 2D angle.</td></tr>
 <tr><td><code><A HREF="#clone()">clone</A>()</code></td>
 <td>Creates and returns a copy of this <code>DPoint3</code> object.</td></tr>
 <tr><td><code><A HREF="#distance(beldetia.struc.DPoint3)">distance</A> (<A HREF="beldetia/struc/DPoint3.html#DPoint3()">DPoint3</A> p)</code></td>
 <td>Returns the 3D distance from the point <code>p</code>.</td></tr>
 <tr><td><code><A HREF="#distance2D(beldetia.struc.DPoint3)">distance2D</A> (<A HREF="beldetia/struc/DPoint3.html#DPoint3()">DPoint3</A> p)</code></td>
 <td>Returns the 2D distance from the point <code>p</code>.</td></tr>
 <tr><td><code><A HREF="#equals(java.lang.Object)">equals</A>(Object o)</code></td>
 <td>Compares pairs of <code>DPoint3</code> objects.</td></tr>
 <tr><td><code><A HREF="#set(beldetia.struc.DPoint3)">set</A> (<A HREF="beldetia/struc/DPoint3.html#DPoint3()">DPoint3</A> op)</code></td>
 <td>Sets 3D point components.</td></tr>
 <tr><td><code><A HREF="#toString()">toString</A>()</code></td>
 <td>Returns a string representation of the object.</td></tr>
 </table>
 <p><hr>
 */
public class DPoint3 implements Cloneable, Externalizable {
    /**
     * Fields are transient and written by writeExternal, so the default serialized form is not
     * used.
     */
    private static final long serialVersionUID = 0L;

    /**
     * X component.
     */
    public transient double x;
    
    /**
     * Y component.
     */
    public transient double y;
    
    /**
     * Z component.
     */
    public transient double z;

    
    /**
     * Constructs a 3D point that is initialized to [0, 0, 0].
     */
    public DPoint3() {
        this.x=this.y=this.z=0.0;
    }

    
    /**
     * Constructs a newly allocated <code>DPoint3</code> object that represents
     * the point [p.x, p.y, p.z].
     *
     * @param p The source point.
     */
    public DPoint3(DPoint3 p) {
        this.x=p.x;
        this.y=p.y;
        this.z=p.z;
    }
    
    
    /**
     * Constructs a newly allocated <code>DPoint3</code> object that represents
     * the point [(x, y, z)].
     *
     * @param x The X coordinate.
     * @param y The Y coordinate.
     * @param z The Z coordinate.
     */
    public DPoint3(double x, double y, double z) {
        this.x=x;
        this.y=y;
        this.z=z;
    }
    
    
    /**
     * Sets the 3D point components.
     *
     * @param op the 3D point to copy
     */
    public void set(DPoint3 op) {
        x=op.x;
        y=op.y;
        z=op.z;
    }
    
    
    /**
     * Compares this object against the specified object.
     * The result is true if the 2 <code>DPoint3</code> objects have equal x, y, z components.
     *
     * @param 	o The object to compare with.
     * @return  <code>true</code> if the objects are equal; <code>false</code> otherwise.
     */
    public boolean equals(Object o) {
        if (o instanceof DPoint3) {
            DPoint3 p=(DPoint3)o;
            // Exact double comparison: points that differ by rounding are not equal, and NaN
            // components never compare equal.
            return ((x == p.x) && (y == p.y) && (z == p.z));
        }
        return false;
    }
    
    
    /**
     * Returns a hash code consistent with <code>equals</code>.
     *
     * @return  the hash code of the x, y, z components.
     */
    public int hashCode() {
        // Adding 0.0 maps -0.0 to 0.0, since the two compare equal in equals.
        long h = Double.doubleToLongBits(x + 0.0);
        h = 31 * h + Double.doubleToLongBits(y + 0.0);
        h = 31 * h + Double.doubleToLongBits(z + 0.0);
        return (int)(h ^ (h >>> 32));
    }
    
    
    /**
     * Returns the 3D distance from the point <code>p</code>.
     *
     * @param p the second point
     * @return	the distance
     */
    public final double distance(DPoint3 p) {
        final double dx = this.x - p.x;
        final double dy = this.y - p.y;
        final double dz = this.z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    
    /**
     * Returns the 2D XY distance from the point <code>p</code>.
     * Z components are ignored.
     *
     * @param p the second point
     * @return	the distance
     */
    public final double distance2D(DPoint3 p) {
        final double dx = this.x - p.x;
        final double dy = this.y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    
    /**
     * Returns the 2D angle of the point (x,y) as seen from this point.
     * The returned angle value is in the range <tt>(-π, π]</tt> radian;
     * 0 is returned if the two points (nearly) coincide.
     *
     * @param x The X component of the 2D point.
     * @param y The Y component of the 2D point.
     * @return  the angle, measured from this point, in radian
     */
    public final double angle2D(double x, double y) {
        x -= this.x;
        y -= this.y;
        // Within 1e-7 on both axes the points count as the same, and 0 is returned rather than the
        // atan2 result for a near-zero vector.
        if (x < -1e-7 || x > 1e-7 || y < -1e-7 || y > 1e-7) {
            return Math.atan2(y, x);
        } else {
            return 0.0;
        }
    }
    
    
    /**
     * Creates and returns a copy of this <code>DPoint3</code> object.
     *
     * @return	the cloned object.
     */
    public Object clone() {
        // Builds a new object, so a subclass clone gives back a plain DPoint3.
        return new DPoint3(x, y, z);
    }
    
    
    /**
     * Returns a string representation of the object.
     *
     * @return	a string representation of the object.
     * Return values are of format:<br><code>DPoint3(x, y, z)</code>
     */
    public String toString() {
        return "DPoint3(" + x + ", " + y + ", " + z + ")";
    }

    
    /**
     * Writes x, y and z in order as three doubles; readExternal must read them in the same order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
    }

    
    public void readExternal(ObjectInput in) throws IOException,
                                                    ClassNotFoundException {
        x = in.readDouble();
        y = in.readDouble();
        z = in.readDouble();
    }
}

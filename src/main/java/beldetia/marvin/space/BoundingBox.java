package beldetia.marvin.space;

/**
 * The axis-aligned box around what a component or a cell shows, with its center and the radius
 * of the sphere around it.
 */
public class BoundingBox {

    private float minx;
    private float miny;
    private float minz;
    private float maxx;
    private float maxy;
    private float maxz;
    /**
     * A new box is empty; the first point sets both corners instead of widening the zeroed
     * corners.
     */
    private boolean empty = true;
    private final float[] center = new float[3];
    private float radius;

    /** Empties the box. */
    public void clear() {
        empty = true;
        minx = miny = minz = maxx = maxy = maxz = 0;
    }

    public void setMin(float x, float y, float z) {
        minx = x;
        miny = y;
        minz = z;
        empty = false;
    }

    public void setMax(float x, float y, float z) {
        maxx = x;
        maxy = y;
        maxz = z;
        empty = false;
    }

    /** Widens the box to hold the point. */
    public void setWithCondition(float x, float y, float z) {
        // Without this, the first point would merge with the zeroed corners, so points all at x 5
        // would span 0 to 5.
        if (empty) {
            setMin(x, y, z);
            setMax(x, y, z);
            return;
        }
        minx = Math.min(minx, x);
        miny = Math.min(miny, y);
        minz = Math.min(minz, z);
        maxx = Math.max(maxx, x);
        maxy = Math.max(maxy, y);
        maxz = Math.max(maxz, z);
    }

    /** Widens the box to hold the point. */
    public void setWithCondition(double x, double y, double z) {
        setWithCondition((float) x, (float) y, (float) z);
    }

    /** Widens the box to hold the other box. */
    public void setWithCondition(BoundingBox other) {
        // An empty box adds nothing; its zero corners would otherwise pull in the origin.
        if (other.empty) {
            return;
        }
        setWithCondition(other.minx, other.miny, other.minz);
        setWithCondition(other.maxx, other.maxy, other.maxz);
    }

    /** Computes the center and the radius after the box was set. */
    public void ready() {
        center[0] = (minx + maxx) / 2;
        center[1] = (miny + maxy) / 2;
        center[2] = (minz + maxz) / 2;
        float dx = maxx - minx;
        float dy = maxy - miny;
        float dz = maxz - minz;
        // Half the diagonal: a 2 by 3 by 6 box has diagonal 7, so the radius is 3.5.
        radius = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
    }

    /** @return whether the point is in the box */
    public boolean contains(double x, double y, double z) {
        // An empty box holds no point, even the origin where its zeroed corners lie.
        return !empty && x >= minx && x <= maxx && y >= miny && y <= maxy && z >= minz && z <= maxz;
    }

    public float minx() {
        return minx;
    }

    public float miny() {
        return miny;
    }

    public float minz() {
        return minz;
    }

    public float maxx() {
        return maxx;
    }

    public float maxy() {
        return maxy;
    }

    public float maxz() {
        return maxz;
    }

    public float centerx() {
        return center[0];
    }

    public float centery() {
        return center[1];
    }

    public float centerz() {
        return center[2];
    }

    /** @return the center computed by ready() */
    public float[] getBoundingCenter() {
        // This is the array itself, so writing into it changes the box's center until the next
        // ready().
        return center;
    }

    /** @return half the diagonal, computed by ready() */
    public float getBoundingRadius() {
        return radius;
    }
}

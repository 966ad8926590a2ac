/*
 * Merges two descriptors in place over the indices start to start+length-1, writing into descr1
 * and leaving descr2 as it was.
 */
package beldetia.sss.screen.util;

public class ScreenUtil {

    public static void intersectMin(final byte[] descr1, final byte[] descr2, final int start, final int length) {
        for (int i = start; i < start + length; ++i) {
            // Java bytes are signed, so the minimum of 3 and 5 is 3, and -1 is smaller than
            // either.
            descr1[i] = (descr1[i] < descr2[i]) ? descr1[i] : descr2[i];
        }
    }

    public static void intersectAnd(final byte[] descr1, final byte[] descr2, final int start, final int length) {
        for (int i = start; i < start + length; ++i) {
            descr1[i] &= descr2[i];
        }
    }

}

/*
 * Checked exception, thrown for example when no factory is set.
 */
package beldetia.marvin.space.drawing;

public class DrawableException extends Exception {
    public DrawableException(String s) {
        super(s);
    }
}

package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the parameter lists a function can be called with: the mandatory parameters with none,
 * the first, the first two, ... of the optional ones (in their order).
 */
public class ParamSetWalker implements Iterator<UserParam[]> {

    private final UserParam[] params;
    private final int optional;
    private int next;

    /**
     * @param params the parameters of the function
     */
    public ParamSetWalker(UserParam[] params) {
        this.params = params != null ? params : new UserParam[0];
        int n = 0;
        for (UserParam p : this.params) {
            if (!p.isMandatory()) {
                ++n;
            }
        }
        optional = n;
    }

    public boolean hasNext() {
        // There are optional + 1 lists. With 2 optional parameters, next runs 0, 1, 2, giving the
        // mandatory ones alone, then with the first optional one, then with both.
        return next <= optional;
    }

    public UserParam[] next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        List<UserParam> l = new ArrayList<UserParam>();
        int taken = 0;
        for (UserParam p : params) {
            if (p.isMandatory()) {
                l.add(p);
            } else if (taken < next) {
                l.add(p);
                ++taken;
            }
        }
        ++next;
        return l.toArray(new UserParam[l.size()]);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}

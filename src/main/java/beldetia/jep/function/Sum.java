/*
 * Expression function that takes exactly one argument and pushes the sum of every number it
 * contains, as a Double. It accepts a number, double, int or long arrays, and collections of any
 * of these, nested to any depth. An empty array or collection sums to 0.
 */
package beldetia.jep.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

public class Sum extends PostfixMathCommand {
	public Sum() {
	    numberOfParameters = 1;
	    curNumberOfParameters = 1;
    }

    public void run(Stack stack) throws ParseException {
		double sum;

		sum = sumValues(stack.pop());
	    stack.push(new Double(sum));
	}

	// sums numeric values recursively, also inside (nested) collections;
	// NaN elements of double arrays are skipped
	private double sumValues(Object obj) throws ParseException {
		double sum = 0.0;

		if (obj instanceof double[]) {
			double[] dArr = (double[])obj;
			for (int i=0; i<dArr.length; ++i) {
				// NaN is skipped only inside double arrays; a NaN Number or collection element
				// still makes the sum NaN.
				if (!(new Double(dArr[i])).isNaN()) {
					sum += dArr[i];
				}
			}
		} else if(obj instanceof int[]) {
			int[] iArr = (int[])obj;
			for (int i=0; i<iArr.length; ++i) {
				sum += iArr[i];
			}	
		} else if(obj instanceof long[]) {
			long[] lArr = (long[])obj;
			for (int i=0; i<lArr.length; ++i) {
				sum += lArr[i];
			}	
		} else if (obj instanceof Number) {
			Number num = (Number) obj;
			sum += num.doubleValue();
		} else if (obj instanceof Collection) {
			Collection ints = (Collection) obj;
			for (Iterator it = ints.iterator(); it.hasNext();) {
				sum += sumValues(it.next());
			}
		} else {
			// Any other element type fails the whole sum, including one found deep inside a
			// collection.
			throw new ParseException("Array "+
							"sum query is not implemented for class: " +
							obj.getClass().getName());
		}

		return sum;
	}
}

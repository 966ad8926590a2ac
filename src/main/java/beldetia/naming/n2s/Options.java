/*
 * Five public switches for name conversion; the package-private constructor turns on only
 * vieuxCon, and SystematicNameConverter reads ocrCorrection and dataMining through
 * N2S.getOptions().
 */
package beldetia.naming.n2s;

public class Options {

	public boolean systematic;
	public boolean ocrCorrection;
	public boolean nextGen;
	public boolean vieuxCon;
	public boolean dataMining;
	
	Options() {
		vieuxCon = true;
	}
	
    public Options(boolean systematic, boolean ocrCorrection, boolean nextGen, boolean vieuxCon, boolean dataMining) {
        this.systematic = systematic;
        this.ocrCorrection = ocrCorrection;
        this.nextGen = nextGen;
        this.vieuxCon = vieuxCon;
        this.dataMining = dataMining;
    }
}

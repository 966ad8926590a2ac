/*
 * Counts per bin for one atom type, with bins outside the stored range reading as zero. tanimoto
 * scores two histograms with equal bin size by dividing the summed minimum over their overlap by
 * the summed maximum over the overlap plus all counts outside it.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

class AtomicHistogram {

	public static final double EPS = 0.000001;
	int type;
	int[] histogram;
	double binsize;

	/**
	 * Bin number of histogram[0]; getMaxBin is exclusive, one past the last stored bin.
	 */
	int startMin;

	public int getMinBin() {
		return startMin;
	}

	public int getMaxBin() {
		return startMin + histogram.length;
	}

	public int getValue(int bin) {
		if (bin >= getMinBin() && bin < getMaxBin()) {
			return histogram[bin - startMin];
		} else {
			return 0;
		}
	}

	AtomicHistogram(int type, int[] histogram, double binsize, int startMin) {
		this.type = type;
		this.histogram = histogram;
		this.binsize = binsize;
		this.startMin = startMin;
	}

	/**
	 * Example: A starts at 0 with [2,1] and B starts at 1 with [3,4]. The overlap is bin 1, so min
	 * 1 and max 3. A's bin 0 lies below the overlap (2) and B's bin 2 above it (4), giving
	 * 1/(3+2+4) ≈ 0.111.
	 */
	public double tanimoto(AtomicHistogram second) {
		if (second.getBinsize() != getBinsize()) {
			throw new IllegalStateException("BinSize mismatch");
		}
		if (getMaxBin() < second.getMinBin() || second.getMaxBin() < getMinBin()) {
			return 0;
		}
		// The overlap runs from overlapStart to overlapEnd (exclusive).
		int overlapEnd = Math.min(getMaxBin(), second.getMaxBin());
		int overlapStart = Math.max(getMinBin(), second.getMinBin());
		int common = 0;
		int common2 = 0;
		for (int i = overlapStart; i < overlapEnd; i++) {
			common += Math.min(getValue(i), second.getValue(i));
			common2 += Math.max(getValue(i), second.getValue(i));
		}
		// counts of the bins outside the overlapping range, below and above it
		int ret = 0;
		int ret2 = 0;
		int firstBelow = 0;
		int secondBelow = 0;
		int secondAbove = 0;
		int firstAbove = 0;
		for (int i = second.getMinBin(); i < overlapStart; i++) {
			ret += second.getValue(i);
			secondBelow = 1;
		}
		for (int i = getMinBin(); i < overlapStart; i++) {
			ret += getValue(i);
			firstBelow = 1;
		}
		for (int i = overlapEnd; i < second.getMaxBin(); i++) {
			ret2 += second.getValue(i);
			secondAbove = 1;
		}
		for (int i = overlapEnd; i < getMaxBin(); i++) {
			ret2 += getValue(i);
			firstAbove = 1;
		}
		// overlapStart is the larger minimum and overlapEnd the smaller maximum, so at most one
		// histogram can have bins below or above; these checks throw if that ever fails.
		if (secondBelow == 1 && firstBelow == 1) {
			throw new UnsupportedOperationException();
		}
		if (secondAbove == 1 && firstAbove == 1) {
			throw new UnsupportedOperationException();
		}
		// Throws when every bin of both histograms is empty, instead of dividing by zero.
		if (common2 + ret + ret2 == 0) {
			System.err.println(this);
			System.err.println("");
			System.err.println(second);
			throw new UnsupportedOperationException();
		}
		return ((double) common) / (common2 + ret + ret2);
	}

	public int getType() {
		return type;
	}

	public double getBinsize() {
		return binsize;
	}

	public int[] getHistogram() {
		return histogram;
	}

	public boolean isComaparable(AtomicHistogram another, NodeColor color) {
		// Bin sizes must match exactly, as tanimoto requires.
		return color.isSameTypeOrBothShapeLabelled(type, another.getType()) && binsize == another.getBinsize();
	}

	public String toString(NodeColor color) {
		DecimalFormat f = new DecimalFormat("0.00");
		StringBuilder sb = new StringBuilder();
		sb.append(color.typeLabel(type)).append("\n");
		for (int i = 0; i < histogram.length; i++) {
			// Each line shows the bin's lower edge (index·binsize, two decimals) and its count.
			// With startMin 3 and binsize 0.5, the first line starts with 1.50.
			sb.append(f.format((i + startMin) * binsize)).append(" ").append(histogram[i]).append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		// Always throws; toString(NodeColor) is the form that prints the type label and bins.
		throw new UnsupportedOperationException("dont use this");
	}
}

/*
 * Holds the layout of a multipage view: an on/off flag, the selected page, a column by row grid of
 * pages, page size, four margins and the upper-left corner point. clone deep-copies the corner
 * point so copies never share it with the original. writeExternal and readExternal stream the same
 * fields in the same order, with the point last, so the two methods must change together. reset
 * puts every field except the corner point back to its starting value.
 */
package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PageSettings implements Externalizable {
	static final long serialVersionUID = -7674028514396457694L;

	private boolean enabled = false;

	/*
	 * page (frame) selected in a multipage
	 */
	private int selectedPage = 0;

	private int columnCount = 1;
	private int rowCount = 1;

	/**
	 * Width and the left and right margins default to positive values, while height and the top
	 * and bottom margins default to negative ones. reset repeats these defaults, so a change here
	 * must also be made there.
	 */
	private double width = 26.308333333333334;
	private double height = -40.65833333333334;

	private double leftMargin = 4.2;
	private double rightMargin = 4.2;
	private double topMargin = -4.2;
	private double bottomMargin = -4.2;

	/**
	 *  this x,y,z represents left up corner of page
	 */
	private DPoint3 upperLeftPoint= new DPoint3(-12.425, 10.091666666666667, 0.0);

	public PageSettings() {
		super();
	}

	@Override
	public Object clone() {
		final PageSettings pageSettings = new PageSettings();

		pageSettings.enabled = this.enabled;
		pageSettings.selectedPage = this.selectedPage;
		pageSettings.columnCount = this.columnCount;
		pageSettings.rowCount = this.rowCount;

		pageSettings.width = this.width;
		pageSettings.height = this.height;

		pageSettings.leftMargin = this.leftMargin;
		pageSettings.rightMargin = this.rightMargin;
		pageSettings.topMargin = this.topMargin;
		pageSettings.bottomMargin = this.bottomMargin;

		// A fresh point is built so that moving the clone's corner leaves this object's corner
		// unchanged.
		pageSettings.upperLeftPoint = new DPoint3(this.upperLeftPoint.x,
				this.upperLeftPoint.y, this.upperLeftPoint.z);

		return pageSettings;
	}

	public int getSelectedPage() {
		return selectedPage;
	}

	public void setSelectedPage(final int selectedPage) {
		this.selectedPage = selectedPage;
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(final int columnCount) {
		this.columnCount = columnCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(final int rowCount) {
		this.rowCount = rowCount;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(final double height) {
		this.height = height;
	}

	/**
	 * Returns the stored point itself, so a caller who changes it also changes these settings.
	 */
	public DPoint3 getUpperLeftPoint() {
		return upperLeftPoint;
	}

	/**
	 * Stores the given reference without copying it.
	 */
	public void setUpperLeftPoint(final DPoint3 upperLeftPoint) {
		this.upperLeftPoint = upperLeftPoint;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(final double width) {
		this.width = width;
	}

	/**
	 * True only when the flag is set and both counts are above zero. For example, enabled with
	 * columnCount 0 gives false.
	 */
	public boolean isMultiPageEnabled() {
		return (this.getColumnCount() > 0) && (this.getRowCount() > 0)
				&& this.enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(final double bottomMargin) {
		this.bottomMargin = bottomMargin;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(final double leftMargin) {
		this.leftMargin = leftMargin;
	}

	public double getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(final double rightMargin) {
		this.rightMargin = rightMargin;
	}

	public double getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(final double topMargin) {
		this.topMargin = topMargin;
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Values must be read in exactly the order writeExternal writes them: boolean, three ints,
		// six doubles, then the point.
		this.enabled = in.readBoolean();

		this.selectedPage = in.readInt();
		this.columnCount = in.readInt();
		this.rowCount = in.readInt();

		this.width = in.readDouble();
		this.height = in.readDouble();

		this.leftMargin = in.readDouble();
		this.rightMargin = in.readDouble();
		this.topMargin = in.readDouble();
		this.bottomMargin = in.readDouble();

		// Fills the existing point object instead of making a new one, so upperLeftPoint must
		// already hold a point.
		this.upperLeftPoint.readExternal(in);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeBoolean(this.enabled);

		out.writeInt(this.selectedPage);
		out.writeInt(this.columnCount);
		out.writeInt(this.rowCount);

		out.writeDouble(this.width);
		out.writeDouble(this.height);

		out.writeDouble(this.leftMargin);
		out.writeDouble(this.rightMargin);
		out.writeDouble(this.topMargin);
		out.writeDouble(this.bottomMargin);

		this.upperLeftPoint.writeExternal(out);
	}

	/**
	 * upperLeftPoint is left as it is, so a reset object may keep a moved corner.
	 */
	public void reset() {

		enabled = false;

		selectedPage = 0;

		columnCount = 1;
		rowCount = 1;

		width = 26.308333333333334;
		height = -40.65833333333334;

		leftMargin = 4.2;
		rightMargin = 4.2;
		topMargin = -4.2;
		bottomMargin = -4.2;
	}
}

package beldetia.sss.search.rg;

import java.util.ArrayList;

public class RgGroup {

	public ArrayList<RgMember> members = new ArrayList<RgMember>();
	/**
	 * Defaults match the values that collectRgroupInformation treats as no extra condition; any
	 * other occurence, restH or dependency forces the complex search.
	 */
	public String		occurence = ">0";
	public boolean		restH = false;
	public int		dependency = 0;

    public RgGroup() {
    }
	/**
	 * Adds a member.
	 */
	public void addMember(RgMember m) {
		members.add(m);
	}


	/**
	 * Returns the member at the given index.
	 */
	public RgMember getMember(int idx) {
		return members.get(idx);
	}

}

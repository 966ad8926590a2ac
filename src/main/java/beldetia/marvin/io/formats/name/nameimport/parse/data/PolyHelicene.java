/*
 * Builds the ring string for a helicene with the given number of rings and returns it followed by
 * a " |$...$|" label section. Each pass of the first loop adds atoms and raises lastRadical. A
 * fixed run of four atoms follows, and the last loop uses lastRadical again, counting back down.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

public class PolyHelicene extends PolyRingSystem {

	public PolyHelicene(int multiplier) {
		super(multiplier, false);
	}

	protected String build(){
		int symbolCode = 99;
		
		int curatom = 1;
		int lastRadical = 1;
		
		StringBuffer buff = new StringBuffer();
		StringBuffer radicals = new StringBuffer(" |$");
		
		buff.append((char) symbolCode + "1");
		radicals.append(1);
	
		curatom++;
		addAtom(buff, radicals, -1, (char) symbolCode, curatom, -1);
				
		for(int i = 0; i < multiplier - 1; i++){
			curatom++;
			addAtom(buff, radicals, -1, (char) symbolCode, curatom, -1);
			curatom++;
			addAtom(buff, radicals, -1, (char) symbolCode, curatom, -1);
			lastRadical++;
			addAtom(buff, radicals, lastRadical, (char) symbolCode, curatom, 1);
		}
		
		for(int i = 0; i < 4; i++){
			curatom++;
			addAtom(buff, radicals, -1, (char) symbolCode, curatom, -1);
		}
		
		// lastRadical ends the first loop at multiplier and is decremented once per pass here,
		// with i+1 as the last argument.
		for(int i = 0; i < multiplier - 1; i++){
			addAtom(buff, radicals, lastRadical--, (char) symbolCode, curatom, i + 1);
		}
		
		buff.append(1);
		radicals.append("$|");
		return buff.toString() + radicals.toString();
	}

	public Structure cloneStructure() {
		PolyHelicene ret = new PolyHelicene(multiplier);
		cloneProperties(ret);
		
		return ret;
	}

}

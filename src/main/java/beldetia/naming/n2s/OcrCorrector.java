package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;

public class OcrCorrector {

	/**
	 * Built once when the class loads and shared by every call.
	 */
	private static StringRewriter rewriter=getRewriter();
	
	private static StringRewriter getRewriter() {
		StringRewriter sr=new StringRewriter();
		sr.replaceLiteral("lH-","1H-");
		sr.replaceLiteral("l H","1H");
		sr.replaceLiteral("lS","1S");
		sr.replaceLiteral("lR","1R");
		sr.replaceLiteral("(l-","(1-");
		sr.replaceLiteral("(l,","(1,");
		sr.replaceLiteral("(l ,","(1,");
		sr.replaceLiteral("(l -","(1-");
		sr.replaceLiteral("( l -","(1-");
		sr.replaceLiteral("(-l","(1-");
		sr.replaceLiteral("-l-","-1-");
		sr.replaceLiteral("-l -","-1-");
		sr.replaceLiteral("-l ,","-1,");
		sr.replaceLiteral("- l -","-1-");
		sr.replaceLiteral("-l,","-1,");
		sr.replaceLiteral("-l(","-1(");
		sr.replaceLiteral(",l-",",1-");
		sr.replaceLiteral(",l ",",1");
		sr.replaceLiteral("I H","1H");
		sr.replaceLiteral("IH-","1H-");
		sr.replaceLiteral("(I ","(1 ");
		sr.replaceLiteral("lE","1E");
		sr.replaceLiteral("lZ","1Z");
		sr.replaceLiteral("yI","yl");
		sr.replaceLiteral("y I)","yl)");
		sr.replaceLiteral("y l","yl");
		sr.replaceLiteral("y\\","yl");
		sr.replaceLiteral("fIuor","fluor");
		sr.replaceLiteral("- -","-");
		sr.replaceLiteral("-- ","-");
		return sr;
	}
	
	public static String correctOCRerrors(String name) {
		String result=rewriter.rewrite(name);
		
		// this must be the last, because it depends on the result from the others:
		if (result.startsWith("l-") || result.startsWith("l -"))
			result="1-"+result.substring(result.indexOf('-')+1);
		
		return result;
	}
	
	public static String correctOCRerrorsStage2(String name) {
		String result=name;
		// Order matters: "methy)" is not matched by "-y)" and reaches the "ethy)" rule, giving
		// "methyl".
		result=result.replace("-y)","-yl");
		result=result.replace("-y]","-yl");
		result=result.replace("ethy)","ethyl");
		result=result.replace("ethy]","ethyl");
		result=result.replace("rn", "m");
		result=result.replace("hn", "im");
        result=result.replace(" 1 ", "1");
        result=result.replace("d1Hydro", "dihydro");
		return result;
	}

	public static String correctOCRerrorsStage3(String name) {
		String result=name;
	  	
	  	result=result.replace("- ","");

		result=result.replace("-S-", "-5-");
		result=result.replace("-s-", "-5-");

		// drop a leading digit that precedes another digit
		result=result.replaceAll("^[1-9]([1-9])", "$1");
	  		  	
		return result;
	}

}

/*
 * Wraps chemical names found in an SGML or HTML text file in tags and writes the tagged copy, an
 * SDF file of the merged structures and an HTML preview with a rendered image beside each name.
 * run reads the whole file, calls the analyze hook, then either strips tags with deannotate or
 * adds them with annotate. When adding tags, it checks that stripping them again gives back the
 * input. Each hit is copied to the preview and merged by addHit into the structures map, which the
 * SDF export then reads.
 */
package beldetia.naming;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.DocumentExtractor.Hit;
import beldetia.naming.document.Extractor;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class SGMLAnnotator {
	private static final boolean check=true;
	private static final boolean generateHTML = true;
	
	boolean deannotate=false;
	
	String filename;
	
	/**
	 * Merged structures in first-seen order, keyed by getKey; each value carries its collected
	 * names and computed properties.
	 */
	LinkedHashMap<String,Molecule> structures=new LinkedHashMap<String,Molecule>(1000);

	/**
	 * Preview writer opened by run; when it is null, as when annotate is called without run, no
	 * preview is written.
	 */
	BufferedWriter html;
	
	final static String lineSeparator=System.getProperty("line.separator");
	
	static final DecimalFormat massFormat=new DecimalFormat("#.###");
	public static void main(String[] args) throws IOException {
		new SGMLAnnotator().run(args);
	}

	/**
	 * The input path comes first and must contain a '.', since base and suffix are split at the
	 * last dot; for a.sgm the outputs are a.sgm.html, a_annot.sgm and a.sdf.
	 */
	void run(String[] args) throws IOException{
		String base,suffix;
		filename=args[0];

		base= filename.substring(0, filename.lastIndexOf('.'));
		suffix= filename.substring(filename.lastIndexOf('.')+1);
		
		html=new BufferedWriter(new FileWriter(filename+".html"));
		html.append("<html><title>").append(filename).append("</title><body>");
		
		
		deannotate= args.length>1 && args[1].equals("-d");

		// readAll ends every line with '\n', so the round-trip check below compares against this
		// normalized text.
		String in=readAll(reader(filename));
		analyze(in);
		String result;
		if(deannotate){
			result=deannotate(in);
		}else{
			result=annotate(in);
			if(check){
				if(!deannotate(result).equals(in)){
					throw new RuntimeException("Messed up text");
				}
			}
		}

		BufferedWriter out= new BufferedWriter(new FileWriter(base+"_annot."+suffix));
		out.append(result);
		out.close();		
		
		if(structures!=null){
			MolExporter sdf=new MolExporter(base+".sdf","sdf");
			for(Map.Entry<String, Molecule> e: structures.entrySet()){
				// A structure that fails to export is skipped, so the rest of the SDF is still
				// written.
				try{
					sdf.write(e.getValue());
				}catch (Exception x){
				}					
			}
			sdf.close();
		}
		html.close();
	}
	
	protected void analyze(String text) {}

	/**
	 * Copies the text, dropping each start tag up to its '>' and the matching end tag but keeping
	 * their content; a start tag with no end tag makes indexOf return -1 and substring throw.
	 */
	public String deannotate(String text){
		StringBuilder out=new StringBuilder(10000);
		String start="<"+getTagName();
		String end="</"+getTagName()+">";
		int pos=0,i,e;
		while((i=text.indexOf(start, pos))!=-1){
			out.append(text.substring(pos, i));
			i+=start.length();
			while(text.charAt(i)!='>') i++;
			i++;
			e=text.indexOf(end,i);
			String content=text.substring(i, e);
			out.append(content);
			//tagName should relate to a "std" part of the
			//name, check it
			String s=removeTags(Standardize.decodeHTML(content)).replace("\n", "");
			try{
				MolImporter.importMol(s,"name:ocr");
			}catch (MolFormatException x){
				s=Extractor.trimWord(s);
				if(s.endsWith("s")) s=s.substring(0, s.length()-1);
				try{
					MolImporter.importMol(s,"name:ocr");
				}catch (MolFormatException x2){
					throw new RuntimeException(s,x2);
				}		
			}
			pos= e + end.length();
		}
		out.append(text.substring(pos));
		return out.toString();
	}
	
	//used for removing HTML annotations only
	private String removeTags(String s) {
		StringBuilder sb=new StringBuilder();
		String tagStart="<";
		int i=0,j=0;
		while((j=s.indexOf(tagStart, i))!=-1){
			sb.append(s.substring(i, j));
			i=j+tagStart.length();
			while(s.charAt(i)!='>') i++;
			i++;
			sb.append(' ');
		}
		sb.append(s.substring(i));
		return sb.toString();
	}

	/**
	 * Finds hits with DocumentExtractor on the HTML text and tags them; an IOException is rethrown
	 * unchecked.
	 */
	public String annotate(String in){
		DocumentExtractor ex=new DocumentExtractor(new StringReader(in));
		try{
			ex.processHTML();
			return annotate(in, ex.getHits());
		}catch(IOException x){throw new RuntimeException(x);}
	}
	/**
	 * @param hits must be sorted according to position
	 */
	private String annotate(String text, List<Hit> hits) throws IOException {
		StringBuilder sb=new StringBuilder(10000);
		int i=0;
		for(Hit hit: hits){
			// Hit positions are one-based, and the name is cut at the hit text's length. A hit
			// starting before the cursor i makes substring throw, so hits must not overlap.
			int j=hit.position-1;
			String name=text.substring(j,j+hit.text.length());

			if(name.startsWith("&hyphen;")){
				//skip a leading hyphen entity
				j+=("&hyphen;".length());
				name=name.substring("&hyphen;".length());
			}

			// If the text just before the name opens an italic tag that the name closes first,
			// e.g. <I>trans</I>-stilbene with the hit starting at trans, the opening tag moves
			// inside the annotation so the wrapped markup stays balanced.
			if(text.substring(i,j).endsWith("<I>")){
				int e=name.indexOf("</I>");
				if(e!=-1){
					int s=name.indexOf("<I>");
					if(s==-1 ||s>e ){
						j-=3;// pull in the opening italic tag closed inside the name
						name="<I>"+name;
					}
				}
			}
			if(text.substring(i,j).endsWith("<i>")){
				int e=name.indexOf("</i>");
				if(e!=-1){
					int s=name.indexOf("<i>");
					if(s==-1 ||s>e ){
						j-=3;// pull in the opening italic tag closed inside the name
						name="<i>"+name;
					}
				}
			}
			outputPlain(sb,text.substring(i,j));
			String struc=annotate(hit,name);
			sb.append(struc);
			
			if(html!=null){
				html.append(annotateHTML(hit,name));
			}
			
			addHit(hit);
			i= j+name.length();
		}
		sb.append(text.substring(i));
		return sb.toString();
	}
	
	private void outputPlain(StringBuilder sb,String s) throws IOException {
		sb.append(s);
		if(html!=null){
			html.append(s);
		}
	}
	/**
	 * A rather crude step, this should ideally move towards document-based
	 * disambiguation, now it's "one word, one structure"
	 */
	private String standardize(String s){
		//very simple normalization to reduce number of redundant matches:
		//(can't do anything clever here, that would lead to reduction in
		// recall, like changing alpha/beta/L/D/R/S/E/Z prefixes,
		// or greek letters)
		s=Standardize.get(s);
		s=Standardize.normalize(s);
		return s;
	}
	/**
	 * InChI is exported first; mass is set when that succeeds or hasMass allows it, and formula
	 * only when InChI succeeded.
	 */
	static void addProperties(Molecule r){
		boolean ok;
		try{
			r.setProperty("InChI",r.exportToFormat("inchi:AuxNone"));
			ok=true;
		}catch(Exception x){
			ok=false;
		}
		if(ok || hasMass(r)){
			r.setProperty("Mass", massFormat.format(r.getMass()));
			if(ok){
				r.setProperty("Formula", r.getFormula());
			}
		}
	}
	/**
	 * The first hit for a key keeps its molecule; later ones only append their standardized name.
	 * Names holds one name per line, and a name is appended only when name plus separator is not
	 * already in it.
	 */
	private void addHit(Hit hit){
		String name=standardize(hit.structure.getName());
				
		name+=lineSeparator;
		String key=getKey(hit.structure);
		Molecule r= structures.get(key);
		if(r==null){
			r=hit.structure; 
			r.setName(name.trim());
			structures.put(key,r);				
			r.setProperty("Names",name);
			r.setProperty("InChIKey",key);
			addProperties(r);				
		}else{
			String oldName=r.getProperty("Names");
			if(!oldName.contains(name)){
				r.setProperty("Names",oldName+name);
			}
		}
	}
	private static boolean hasMass(Molecule r) {
		for(MolAtom a: r.getAtomArray()){
			if(a.getAtno()==134){
				return false;
			}
		}
		return true;
	}

	/**
	 * Key under which hits of the same structure are merged; null by default.
	 */
	String getKey(Molecule m){
		return null;
	}
	//naive, assume hits don't overlap
	private String annotate(Hit hit,String name) {
		
		String start="<"+getTagName();
		String attrs=getAttributes(hit);
		if(attrs!=null) start+=" "+attrs;
		start=start+">";
		String end="</"+getTagName()+">";
		return start+name+end;
	}


	/**
	 * Builds an inline table holding the structure as a base64 PNG data URI above the
	 * entity-decoded name.
	 */
	private String annotateHTML(Hit hit, String name) {
		StringBuilder sb=new StringBuilder();
		sb.append("<table style='display:inline-table'><tr><td>");
		String base64= Base64.encodeBase64URLSafeString(hit.structure.toBinFormat("png"));
		sb.append("<img src='data:image/png;base64,").append(base64).append("'>");
		sb.append("<tr><td>");
		sb.append(Standardize.decodeHTML(name));
		sb.append("</table>");
		return sb.toString();
	}

	protected String getTagName() {
		return "chemical-structure";
	}
	protected String getAttributes(Hit hit) {
		return null;
	}
	private static BufferedReader reader(String f) throws FileNotFoundException{
		return new BufferedReader(new  FileReader(f));
	}
	private static String readAll(BufferedReader r) throws IOException {
		StringBuilder sb=new StringBuilder(10000);
		String line;
		while((line=r.readLine())!=null){
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

}

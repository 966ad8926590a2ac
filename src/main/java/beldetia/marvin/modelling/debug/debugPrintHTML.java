/*
 * Writes a debug log as an HTML file. The constructor opens the file and writes the header, the
 * println and print methods add lines and links, and close writes the closing tags. If the file
 * cannot be opened, output goes to standard error after an error message. state is 1 while the
 * document is open.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;

import java.io.FileWriter;
import java.io.PrintWriter;

public class debugPrintHTML {
	int state=0;
	PrintWriter outS;
	public debugPrintHTML(String fname) {
		try	{
			FileWriter fw=new FileWriter(fname);
			outS= new PrintWriter(fw,true);
		} catch(Exception e) {
			outS=new PrintWriter(System.err);
			outS.println("ERROR! exception: "+e.getMessage());
		}
		outS.println("<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>");
		outS.println("<BODY>");
		outS.flush();
		state=1;
	}
	public void println(String sLine){
		println(sLine,false,null);
	}
	public void println(String sLine, boolean verbose){
		println(sLine,verbose,null);
	}
	/**
	 * With stack traces shown, each line is preceded by an 8x8 icon. The icon's title gives the
	 * elapsed time, and clicking it opens a popup that shows the line, the given stack text and
	 * the HTML stack trace. The icon image depends on whether the line is verbose and has stack
	 * text. Without stack traces, verbose lines get a "V:" prefix and any stack text follows the
	 * line in a PRE block.
	 */
	public void println(String sLine, boolean verbose, String stack){
		if (CleanArgs.getTracer().isShowStackStraces()){
			String gif;
			if(verbose) {
				if(stack==null) gif="img/stackTraceV.gif";
				else gif="img/stackTraceVD.gif";
			} else {
				gif="img/stackTrace.gif";
			}
			String altS="dT= "+CleanArgs.getFormattedElapsedTime();
			String followingS="d.document.write('dT="+
					CleanArgs.getFormattedElapsedTime()+"<HR>');";
			if (stack!=null){
				altS=stack+"\n "+altS;
				followingS=
					"d.document.write('<B>"+sLine+"</B><HR>"+
					"<B><PRE>"+stack+"</PRE></B>"+
					"<HR>');"+followingS;
			}

			outS.print(
				"<img src=\""+gif+"\" "+
					"width=\"8\" height=\"8\" border=\"1\" "+
					"title=\""+altS+"\" "+
					"onclick=\"d=window.open('','haho','fullscreen=no, width=800, height=600');"+
					followingS+
					"d.document.write('"+debugPrintout.getHTMLStackTrace()+"');"+
					"d.document.close();"+
					"\">&nbsp;");
		} else {
			if(verbose) {
				outS.print("<TT><B>V:</B></TT> ");
			}
		}
		outS.print(sLine);
		if (!CleanArgs.getTracer().isShowStackStraces() && stack!=null){
			outS.print("<PRE>"+stack+"</PRE>");
		}
		if (CleanArgs.getTracer().isShowStackStraces()) {
			outS.println("<BR>");
		} else {
			outS.println("<BR>");
		}
	}
	public void printHR(){
		outS.println("<HR>");
	}
	public void print(String sLine){
		outS.print(sLine);
	}
	public void printLink(String href, String target){
		outS.println("<A HREF=\""+href+"\">"+target+"</A><BR>");
	}
	public void printLink(String href, String framename, String target){
		outS.println("<A HREF=\""+href+"\" target =\""+framename+"\">"+target+"</A><BR>");
	}
	public void close() {
		// Resetting state to 0 makes a second close write nothing.
		if(state>=1) {
			outS.println("</BODY></HTML>");
			outS.println("<!-- file generation closed -->");
			outS.flush();
			outS.close();
			state=0;
		}
	}
}

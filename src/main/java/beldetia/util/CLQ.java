/*
 * Resolves command-line options against an argument array, falling back to values stored in a
 * Properties object. A lookup finds an option token, lets check count the tokens that belong to
 * it, marks them in the shared used array and wraps them in a Parameter. A variable-length run
 * ends only at a used token, and an unused option-like token inside it makes check throw, so named
 * lookups should come first. notUsed then hands out the leftovers.
 */
package beldetia.util;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

public class CLQ{

/**
 * data[0] is the option name and the rest are its values, so index i reads data[i+1]; data
 * {"-n","5"} gives size() 1 and getInt() 5.
 */
public static class Parameter{
    String[] data=null;

    /**
     * With saveProp, the values are stored space-joined under prop_name, the form readProperty
     * splits again.
     */
    protected Parameter(String[] a_data,Properties prop,String prop_name, boolean saveProp){
        data=a_data;
        if( saveProp ){
            String pv = "";
            for(int i=1;i<data.length;i++)
                pv = pv + data[i] + (i<data.length-1 ? " " : "");
            prop.setProperty(prop_name,pv);
        }
    }

    public int size() { return data.length-1; }
    public String name() { return data[0]; }

    public int getInt() throws ArgumentException { return getInt(0); }
    public double getDouble() throws ArgumentException { return getDouble(0); }
    public String getString() throws ArgumentException { return getString(0); }

    public int getInt(int i) throws ArgumentException{
        int value=0;

        try{
            value = Integer.parseInt(data[i+1]);
        }catch(Exception e){
            throw new ArgumentException("Error parsing "+name());
        }
        return value;
    }

    public double getDouble(int i) throws ArgumentException{
        double value=0;

        try{
            value = Double.parseDouble(data[i+1]);
        }catch(Exception e){
            throw new ArgumentException("Error parsing "+name());
        }
        return value;
    }
    
    public String getString(int i) throws ArgumentException{
        String value="";

        try{
            value = data[i+1];
        }catch(Exception e){
            throw new ArgumentException("Error parsing "+name());
        }
        return value;
    }
}

    /**
     * One flag per argument, set once a lookup or notUsed claims that token, so no option can take
     * another's tokens.
     */
    boolean[] used;
    String[] args;
    Properties prop;

    public CLQ(String[] args, Properties prop){
        this.args = args;
        this.prop = prop;

        this.used = new boolean[args.length];
        for(int i=0;i<used.length;i++)
            used[i]=false;
    }

    public Parameter lookup(String optName,String name,String tag,int size, boolean optional, boolean saveTag) throws ArgumentException{
         return lookup(optName,name,tag,size,optional,saveTag,null);
    }

    /**
     * Tries optName, then name, then, only if optional, the property under tag. The first two pass
     * optional false, so absence yields null. Any failure there, including an unknown option found
     * by check, is reported as the parameter missing.
     */
    public Parameter lookup(String optName,String name,String tag, int size, boolean optional, boolean saveTag, String allowed) throws ArgumentException{
        Parameter p=null;
        if(optName!=null) {
            try{
                p = lookup(optName,tag,size,false,saveTag,allowed);
            }catch(Exception e){
                throw new ArgumentException("Parameter "+name+" missing.");
            }
        }

        try{
            if(name!=null && p==null) {
                p = lookup(name,tag,size,false,saveTag,allowed);
            }
        }catch(Exception e){
            throw new ArgumentException("Parameter "+name+" missing.");
        }

        try{
            if(p==null && optional) {
                p = readProperty(tag,size);
            }
        }catch(Exception e){
            throw new ArgumentException("Parameter "+name+" missing.");
        }
        return p;
    }

    public Parameter lookup(String name,String tag, int size, boolean optional, boolean saveTag) throws ArgumentException{
        return lookup(name,tag,size,optional,saveTag,null);
    }

    /**
     * size counts the option token itself, so one value means size 2. The first occurrence that
     * check accepts wins, and optional set here makes absence an error.
     */
    public Parameter lookup(String name,String tag, int size, boolean optional, boolean saveTag, String allowed) throws ArgumentException{
        int startPos=-1;
        for(int i=0;i<args.length;i++){
            if(name.equals(args[i])){
                size = check(args,i,size,allowed);
                if(size>0){
                    startPos=i;
                    break;
                }
            }
        }

        if(startPos != -1){ /* option had been found */
            for(int i=0;i<size;i++) /*mark it to used*/
                used[startPos+i]=true;

            return new Parameter(copy(args, startPos, size), prop, tag, saveTag);
        }else if(optional)
            throw new ArgumentException("Error reading "+name+".");

        return null;
    }
    
    /**
     * The token at start becomes the name. No used flag is set, and too few tokens fall back to
     * the property under tag.
     */
    public Parameter lookup(int start, int size, String tag, boolean optional,boolean saveTag) throws ArgumentException{
        if(check(args, start, size)) //enough items from the startpos?
            return new Parameter(copy(args, start, size), prop, tag, saveTag);
        else
            if(prop.getProperty(tag)!=null)
                return readProperty(tag, size); 
            else if(optional)
                throw new ArgumentException("Error reading parameter "+start);
        return null;
    }
    
    /**
     * The run starts at the first token equal to optName or name, or at the first unused token
     * when either is the empty string, and grows up to the first used token.
     */
    public Parameter lookup(String optName,String name,String tag, boolean optional, boolean saveTag) throws ArgumentException{
        int startPos=-1;
        int size=0;
        for(int i=0;i<args.length;i++){
            if (startPos==-1 && ((optName!=null && optName.equals(args[i])) || (name!=null && name.equals(args[i]))
                    || (("".equals(optName) || "".equals(name)) && !used[i])))
                startPos=i;
            if(startPos!=-1){
                if(used[i])
                    break;
                size++;
            }
        }

        if(startPos != -1){
            if(check(args,startPos,size)){
                for(int j=startPos;j<startPos+size;j++)
                    used[j]=true;
                
                
                String[] data=null;
                // A positional run gets an empty name slot so that each of its tokens becomes a
                // value.
                if(args[startPos].equals(optName) || args[startPos].equals(name))
                    data=copy(args,startPos,size);
                else{
                    data = new String[size+1];
                    data[0]="";
                    System.arraycopy(args, startPos, data, 1, size);
                }   

                return new Parameter(data,prop,tag,saveTag);
            }else if(prop!=null && prop.getProperty(tag)!=null){
                return readProperty(tag,size);
            }else if(optional)
                throw new ArgumentException("Error reading parameter "+startPos);
        }
        else if(optional)
            throw new ArgumentException("Parameter "+name+" missing.");

        return null;
    }

    public Parameter lookup(String name,String tag,boolean optional, boolean saveTag) throws ArgumentException{
        return lookup(null,name,tag,optional,saveTag);
    }

    /**
     * size counts the name slot. With 2 the whole property string is one value; with more it is
     * split on whitespace, surplus tokens are dropped and missing ones are left null.
     */
    public Parameter readProperty(String tag,int size) throws ArgumentException{
        if(prop.getProperty(tag)==null)
            throw new ArgumentException("Error reading "+tag+" from property file.");

        String[] data=new String[size];
        data[0]=tag;

        if(size==2)
            data[1]=prop.getProperty(tag);
        else if(size>2){
            StringTokenizer tk = new StringTokenizer(prop.getProperty(tag));

            if(tk.countTokens() != data.length-1){
            }

            for(int i=1;i<data.length;i++){
                if(tk.hasMoreTokens()){
                    data[i]=tk.nextToken();
                }
            }
        }

        return new Parameter(data,prop,tag,false);
    }

    protected static String[] cut(String[] list, int start, int size){
        String[] data = new String[size];
        System.arraycopy(list, start, data, 0, size);
        Arrays.fill(list, start, start+size, null);

        return data;
    }
    protected static String[] copy(String[] list, int start, int size){
        String[] data = new String[size];
        System.arraycopy(list, start, data, 0, size);
        return data;
    }
    protected boolean check(String[] list, int start, int size)throws ArgumentException{ return check(list,start,size,null) > 0 ;}
    /**
     * Returns how many tokens from start, option included, form one option, or -1. With an allowed
     * list the count stops at the first token not found within al after lowercasing, so it may be
     * below size.
     */
    protected int check(String[] list, int start, int size, String al)throws ArgumentException{
        if( al==null && start+size > list.length )
            return -1;

        boolean fine=true;
        int stop=Math.min(start+size, list.length);
        int i=start;

        try{
            for(;i<stop && fine;i++){
                // A lone dash, or a dash before a letter, is rejected as an option, while a
                // negative number such as -5 passes as a value.
                if( i>start) //skip option
                    if( al!=null && al.indexOf(list[i].toLowerCase())==-1 )
                        break;
                    else if( (list[i].length()>0 && list[i].charAt(0)=='-') &&
                             (list[i].length()==1 || Character.isLetter(list[i].charAt(1)) ) )
                        throw new ArgumentException("Unknown option: "+list[i]);
                // fine turns false only where an unused token is followed by a used one.
                fine = (i==start || used[i-1]==used[i] || (used[i-1] && !used[i]));
            }
        }catch(ArgumentException ae) { throw ae; }
        catch(Exception e) {e.printStackTrace(); return -1;}

        // i ends one past the last token taken, so i-start is the count.
        return fine && !used[i-1] ? i-start : -1;
    }

    /**
     * Returns the first unclaimed argument, marking it used, or null once all are claimed.
     */
    public String notUsed(){
        for(int i=0;i<used.length;i++)
            if(used[i]==false){
                used[i]=true;
                return args[i];
            }

        return null;
    }
}

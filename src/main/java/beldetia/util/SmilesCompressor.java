package beldetia.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Class for compressing and decompressing SMILES strings.
 * <p>
 * Huffman codes are calculated from pre-defined probability tables when the class is loaded.
 * By dint of this it is possible to calculate prefix-free codes already before
 * compressing a set of SMILES strings.
 */
public final class SmilesCompressor {

    private static final int[][] probability1 = new int[][]{
	{'C',2278},
	{'c',2228},
	{'(',929},
	{')',929},
	{'N',507},
	{'O',447},
	{'=',422},
	{'1',339},
	{'2',334},
	{'3',297},
	{'4',171},
	{' ',169},
	{'\t',150},
	{'n',133},
	{'[',130},
	{']',130},
	{'l',78},
	{'+',65},
	{'-',45},
	{'\\',23},
	{'/',21},
	{'@',20},
	{'H',19},
	{'F',18},
	{'B',17},
	{'>',16}
    };

    private static final int[][] probability2 = new int[][]{
	{'|',100},
	{':',100},
	{',',100},
	{'r',50},
	{'a',20},
	{'o',20},
	{'&',20},
	{'$',20},
	{';',20},
	{'w',20}
    };

    private static final int[][] probability3 = new int[][]{
	{'0',100},
	{'1',100},
	{'2',100},
	{'3',100},
	{'4',100},
	{'5',100},
	{'6',100},
	{'7',100},
	{'8',100},
	{'9',100},
	{'-',100},
	{'.',100},
	{',',100},
	{';',100},
	{')',100}
    };

    /**
     * Pre-defined probability tables.
     */
    private static final int[][][] probability = new int[][][]{probability1,probability2,probability3};

    /**
     * Three code tables. Table 0 is used at the start, table 1 after a space or tab, and table 2
     * inside parentheses that follow that.
     */
    private static Node[] root = new Node[3];
    private static byte[][][] codes = new byte[3][256][];
    private byte[] buffer = new byte[1600];

    static{
	createTree(0);
	createTree(1);
	createTree(2);
    }

    private static final class Node implements Comparable{

	Node left = null;

	Node right = null;

	int totalWeight;

	int frequency;

	byte code;

	public Node(byte code, int frequency){
	    this.code = code;
	    this.frequency = frequency;
	    totalWeight = frequency;
	}

	public Node(Node left, Node right){
	    this.left = left;
	    this.right = right;
	    totalWeight = left.totalWeight + right.totalWeight;
	}

	public int compareTo(Object o){
	    Node b = (Node)o;
	    return totalWeight - b.totalWeight;
	}
    }

    private static void calculateCodes(Node root, byte[] currentCode, byte nextBit, int index){

	byte[] bytes = new byte[currentCode.length+1];

	System.arraycopy(currentCode,0,bytes,0,currentCode.length);

	bytes[bytes.length-1] = nextBit;

	if (root.left != null){
	    calculateCodes(root.left,bytes,(byte)0,index);
	    calculateCodes(root.right,bytes,(byte)1,index);
	}else{
	    codes[index][root.code] = bytes;
	}
    }

    private static void createTree(int index){

	ArrayList l = new ArrayList();

	// Byte values 30 to 126. Value 30 is replaced by tab, and 31 is the end marker with weight
	// zero. Every other printable character gets at least weight 1, so each one has a code.
	for (byte b = 30; b < 127; b++){
	    byte b1 = b==30?(byte)9:b;
	    int frequency = b1==31?0:1;
	    for (int i = 0 ; i < probability[index].length;i++){
		int[] tmp = probability[index][i];
		if (tmp[0] == b1){
		    frequency = tmp[1];
		    break;
		}
	    }
	    l.add(new Node(b1,frequency));
	}

	// The list is re-sorted after each merge so the two lightest nodes are always first; ties keep
	// the order from the stable sort.
	Collections.sort(l);

	while (l.size() > 1){

	    Node n1 = (Node)l.get(0);
	    Node n2 = (Node)l.get(1);

	    l.remove(0);
	    l.remove(0);

	    l.add(new Node(n1,n2));

	    Collections.sort(l);
	}

	root[index] = (Node)l.get(0);

	calculateCodes(root[index].left,new byte[0],(byte)0,index);
	calculateCodes(root[index].right,new byte[0],(byte)1,index);
    }

    /**
     * Compresses the given byte array using Huffman coding with static probability tables.
     * Only standard human-readable ASCII characters are allowed.
     * @param bytes     the byte array to compress
     * @return          the compressed byte array
     */
    public byte[] compress(byte[] bytes){

	int index = 0;

	// Holds one byte per bit. The sizing assumes no code is longer than 14 bits, plus up to 8
	// padding bits.
	if (buffer.length < 14*bytes.length+8)
	    buffer = new byte[14*bytes.length+8];

	int bitCount = 0;

	for (int i = 0 ; i < bytes.length; i++){
	    byte b = bytes[i];
	    byte[] code = codes[index][b];
	    for (int j = 0; j < code.length; j++){
		buffer[bitCount++] = code[j];
	    }
	    // Table switching must match decompress exactly, or the decoder reads bits with the wrong
	    // tree.
	    if (b == (byte)' ' || b == (byte)'\t')
		index = 1;
	    if (b == (byte)'(' && index == 1)
		index = 2;
	    if (b == (byte)')' && index == 2)
		index = 1;
	}

	// Pads to a whole byte using bits of the end-marker code, so the decoder either stops at the
	// marker or runs out of input mid-code. With 13 bits written, 3 padding bits are added.
	int padding = 8 - bitCount%8;

	if (padding == 8)
	    padding = 0;

	byte[] code = codes[index][31];
	int l = code.length;

	for (int i = 0 ; i < padding; i++){
	    buffer[bitCount++] = code[i%l];
	}

	byte[] outputBytes = new byte[bitCount/8];
	for (int i = 0; i < outputBytes.length; i++){
	    byte b = 0;
	    for (int j = 0 ; j < 8 ; j++){
		if (i*8+j < bitCount)
		    b += (buffer[i*8+j])*(1<<(7-j));
	    }
	    outputBytes[i] = b;
	}
	return outputBytes;
    }

    /**
     * Compresses the given string using Huffman coding with static probability tables.
     * Only standard human-readable ASCII characters are allowed.
     * @param s         the string to compress
     * @return          the compressed byte array
     */
    public byte[] compress(String s){
	try{
	    return compress(s.getBytes("ASCII"));
	}catch(UnsupportedEncodingException uee){
	    uee.printStackTrace();
	    return null;
	}
    }

    /**
     * Decompresses the given byte array using Huffman coding with static probability tables
     * and returns the original bytes.
     * @param bytes  the compressed byte array
     * @return       the decompressed byte array
     */
    public byte[] decompress(byte[] bytes){

	int index = 0;

	int maxIndex = bytes.length*8;

	// Output space is four bytes per input byte, which assumes codes average at least 2 bits.
	byte[] bytes1 = new byte[bytes.length*4];

	int outputIndex = 0;

	Node cur = root[index];

	for (int i = 0 ; i < maxIndex; i++){
	    if ((bytes[i/8]&(1 << (7-i%8)))==0)
		cur = cur.left;
	    else
		cur = cur.right;
	    if (cur.left == null){
		byte b = cur.code;
		// The end marker stops decoding. Bits of an incomplete trailing code are ignored.
		if (b == 31)
		    break;
		bytes1[outputIndex++] = b;
		if (b == (byte)' ' || b == (byte)'\t')
		    index = 1;
		if (b == (byte)'(' && index == 1)
		    index = 2;
		if (b == (byte)')' && index == 2)
		    index = 1;
		cur = root[index];
	    }
	}

	byte[] outputBuffer = new byte[outputIndex];

	System.arraycopy(bytes1,0,outputBuffer,0,outputIndex);

	return outputBuffer;
    }
}

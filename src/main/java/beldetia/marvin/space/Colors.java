package beldetia.marvin.space;

import java.awt.Color;

/**
 * The colors of the 3D viewer. Byte colors are red, green and blue from 0 to 127, as
 * {@code glColor3bv} takes them (127 is full intensity); float colors are red, green, blue and
 * alpha from 0 to 1, for materials.
 */
public class Colors {

    /**
     * These arrays are shared and mutable; a write into one changes the color everywhere it is
     * used.
     */
    public static final byte[] white = rgb(0xffffff);
    public static final byte[] red = rgb(0xff0000);
    public static final byte[] green = rgb(0x00ff00);
    public static final byte[] blue = rgb(0x0000ff);
    public static final byte[] yellow = rgb(0xffff00);
    public static final byte[] cyan = rgb(0x00ffff);
    public static final byte[] gray = rgb(0x808080);
    public static final byte[] lightgray = rgb(0xc0c0c0);
    public static final byte[] silver = rgb(0xa8a8a8);
    /** Color of selected atoms. */
    public static final byte[] selected = rgb(0x50ff50);
    /** Color of atoms of unknown elements. */
    public static final byte[] unknownAtom = rgb(0xff1493);

    public static final float[] whiteF = {1f, 1f, 1f, 1f};
    public static final float[] grayF = {0.5f, 0.5f, 0.5f, 1f};
    public static final float[] lightgrayF = {0.75f, 0.75f, 0.75f, 1f};
    public static final float[] yellowF = {1f, 1f, 0f, 1f};

    /** CPK colors by atomic number (0 unused). */
    private static final byte[][] CPK = new byte[119][];

    private static final int[] CPK_RGB = {
        0xff1493, 0xffffff, 0xd9ffff, 0xcc80ff, 0xc2ff00, 0xffb5b5, 0x909090, 0x3050f8, 0xff0d0d,
        0x90e050, 0xb3e3f5, 0xab5cf2, 0x8aff00, 0xbfa6a6, 0xf0c8a0, 0xff8000, 0xffff30, 0x1ff01f,
        0x80d1e3, 0x8f40d4, 0x3dff00, 0xe6e6e6, 0xbfc2c7, 0xa6a6ab, 0x8a99c7, 0x9c7ac7, 0xe06633,
        0xf090a0, 0x50d050, 0xc88033, 0x7d80b0, 0xc28f8f, 0x668f8f, 0xbd80e3, 0xffa100, 0xa62929,
        0x5cb8d1, 0x702eb0, 0x00ff00, 0x94ffff, 0x94e0e0, 0x73c2c9, 0x54b5b5, 0x3b9e9e, 0x248f8f,
        0x0a7d8c, 0x006985, 0xc0c0c0, 0xffd98f, 0xa67573, 0x668080, 0x9e63b5, 0xd47a00, 0x940094,
        0x429eb0, 0x57178f, 0x00c900
    };

    /**
     * Residue colors by residue type: 0 other, 1 to 20 the amino acids (alphabetical), 21 to 25
     * the nucleotides A, C, G, U, T, 26 water.
     */
    private static final byte[][] RESIDUE = colors(new int[] {
        0xbea06e, 0xc8c8c8, 0x145aff, 0x00dcdc, 0xe60a0a, 0xe6e600, 0x00dcdc, 0xe60a0a, 0xebebeb,
        0x8282d2, 0x0f820f, 0x0f820f, 0x145aff, 0xe6e600, 0x3232aa, 0xdc9682, 0xfa9600, 0xfa9600,
        0xb45ab4, 0x3232aa, 0x0f820f, 0xa0a0ff, 0xff8c4b, 0xff7070, 0xff8080, 0xa0ffa0, 0xff0000
    });

    /** Secondary structure colors: coil, turn, helix, sheet, nucleic acid. */
    private static final byte[][] SECONDARY = colors(new int[] {
        0xffffff, 0x6080ff, 0xff0080, 0xffc800, 0xff8c4b
    });

    /** Colors of the chains, used in turn. */
    private static final byte[][] CHAIN = colors(new int[] {
        0xc0d0ff, 0xb0ffb0, 0xffc0c8, 0xffff80, 0xffc0ff, 0xb0f0f0, 0xffd070, 0xf08080, 0xf5deb3,
        0x00bfff, 0xcd5c5c, 0x66cdaa, 0x9acd32, 0xee82ee, 0x00ced1, 0x00ff7f, 0x3cb371, 0x4040b0,
        0xbdb76b, 0x40a040
    });

    static {
        for (int i = 0; i < CPK.length; ++i) {
            // The table has 57 entries (0 to 56); atomic numbers 57 to 118 get the entry at index
            // 0, the same value as unknownAtom.
            CPK[i] = rgb(i < CPK_RGB.length ? CPK_RGB[i] : CPK_RGB[0]);
        }
    }

    private Colors() {
    }

    private static byte[] rgb(int rgb) {
        // Each 0 to 255 channel is halved to the 0 to 127 that glColor3bv takes: 0xff gives 127
        // and 0x80 gives 64.
        return new byte[] {(byte) (((rgb >> 16) & 0xff) / 2), (byte) (((rgb >> 8) & 0xff) / 2),
                (byte) ((rgb & 0xff) / 2)};
    }

    private static byte[][] colors(int[] rgb) {
        byte[][] c = new byte[rgb.length][];
        for (int i = 0; i < rgb.length; ++i) {
            c[i] = rgb(rgb[i]);
        }
        return c;
    }

    /**
     * @param atno the atomic number
     * @return the CPK color of the element
     */
    public static byte[] getCPKByteColor(int atno) {
        // Numbers of 0 or below, or above 118, give unknownAtom. The array returned is shared, so
        // writing into it recolors every atom of that element.
        return atno > 0 && atno < CPK.length ? CPK[atno] : unknownAtom;
    }

    /**
     * Sets the CPK color of an element (the "Colors.CPK.symbol" draw property of the scene).
     * @param atno the atomic number
     * @param c the color
     */
    public static void setCPKColor(int atno, Color c) {
        if (atno > 0 && atno < CPK.length) {
            // The channels are masked with 0xff, so getRGB's alpha byte is dropped. A new array
            // replaces the old, so arrays handed out before keep the old color.
            CPK[atno] = rgb(c.getRGB());
        }
    }

    /**
     * @param type the residue type
     * @return the color of the residue type
     */
    public static byte[] getResidueByteColor(int type) {
        // Type 0 and any type out of range share the "other" color.
        return type > 0 && type < RESIDUE.length ? RESIDUE[type] : RESIDUE[0];
    }

    /**
     * @param type the secondary structure type: 0 coil, 1 turn, 2 helix, 3 sheet, 4 nucleic acid
     * @return its color
     */
    public static byte[] getSecondaryTypeColor(int type) {
        return type >= 0 && type < SECONDARY.length ? SECONDARY[type] : SECONDARY[0];
    }

    /**
     * @param chain the chain number
     * @return the color of the chain; the colors are used again after twenty chains
     */
    public static byte[] getChainColor(int chain) {
        // Negative numbers use their absolute value, and chain 21 gets the color of chain 1.
        return CHAIN[Math.abs(chain) % CHAIN.length];
    }

    /**
     * Makes a color brighter.
     * @param c the byte color
     * @param amount added to each component (up to 127)
     * @return the new color
     */
    public static byte[] brighter(byte[] c, byte amount) {
        byte[] b = new byte[3];
        for (int i = 0; i < 3; ++i) {
            // The sum is taken as an int before the cap, so 100 plus 50 becomes 127 rather than
            // wrapping.
            b[i] = (byte) Math.min(127, c[i] + amount);
        }
        return b;
    }
}

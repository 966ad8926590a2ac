package beldetia.marvin.util.codeassist;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * The text of a chemical terms expression, colored as it is typed: functions blue, plugin
 * functions dark blue, constants green, macros orange, keywords bold purple, strings brown,
 * numbers gray; the bracket matching the one at the caret is shown on a yellow background. A
 * prefix at the start (e.g. "match(") is left as it is.
 */
public class ChemTermDocument extends DefaultStyledDocument implements CaretListener {
    private static final long serialVersionUID = 1L;

    /**
     * Tokens are quoted strings, names and numbers such as "3" or "1.5". The closing quote is
     * optional, so a string still being typed is colored to the end. A name may contain digits, so
     * "a1" is one name and is not colored as a number.
     */
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"?|'[^']*'?|[A-Za-z_][A-Za-z_0-9]*|\\d+(\\.\\d*)?");

    private final CodeAssistDataProvider dataProvider;
    private final String prefix;
    private int fontSize = 12;
    private int[] brackets;

    /**
     * @param dataProvider the items and keywords that are colored
     * @param prefix a text at the start that is not colored, or null
     */
    public ChemTermDocument(CodeAssistDataProvider dataProvider, String prefix) {
        this.dataProvider = dataProvider;
        this.prefix = prefix;
    }

    /** @param size the font size of the text */
    public void setFontSize(int size) {
        fontSize = size;
        recolor();
    }

    /** @return the font size of the text */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * Every edit colors the whole text again, so the work grows with the length of the text.
     */
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        super.insertString(offs, str, a);
        recolor();
    }

    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        recolor();
    }

    private static SimpleAttributeSet style(Color c, boolean bold, int size) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setForeground(s, c);
        StyleConstants.setBold(s, bold);
        StyleConstants.setFontSize(s, size);
        return s;
    }

    /**
     * Rebuilt on each coloring, so items added to the provider later are colored too. Names are
     * lower-cased, and of two items with the same name the later one sets the color.
     */
    private Map<String, Color> colors() {
        Map<String, Color> m = new HashMap<String, Color>();
        for (Iterator<Completable> it = dataProvider.getItemIterator(); it.hasNext();) {
            Completable c = it.next();
            Color col;
            switch (c.getType()) {
            case PLUG_IN: col = new Color(0, 0, 128); break;
            case CONSTANT: col = new Color(0, 128, 0); break;
            case USER_DEFINED: col = new Color(200, 100, 0); break;
            default: col = Color.blue; break;
            }
            m.put(c.getName().toLowerCase(), col);
        }
        return m;
    }

    /** Colors the whole text again. */
    private void recolor() {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException e) {
            return;
        }
        // The prefix is skipped only if the text really starts with it.
        int start = prefix != null && text.startsWith(prefix) ? prefix.length() : 0;
        // Replaces all attributes, which also removes the yellow bracket background. This is why
        // brackets is reset at the end.
        setCharacterAttributes(0, getLength(), style(Color.black, false, fontSize), true);
        java.util.Set<String> keywords = new java.util.HashSet<String>();
        for (Iterator<String> it = dataProvider.getKeywordIterator(); it.hasNext();) {
            keywords.add(it.next().toLowerCase());
        }
        Map<String, Color> colors = colors();
        Matcher m = TOKEN.matcher(text);
        m.region(start, text.length());
        while (m.find()) {
            String t = m.group();
            SimpleAttributeSet s = null;
            if (t.startsWith("\"") || t.startsWith("'")) {
                s = style(new Color(139, 69, 19), false, fontSize);
            } else if (Character.isDigit(t.charAt(0))) {
                s = style(Color.gray, false, fontSize);
            } else if (keywords.contains(t.toLowerCase())) {
                s = style(new Color(128, 0, 128), true, fontSize);
            } else if (colors.containsKey(t.toLowerCase())) {
                s = style(colors.get(t.toLowerCase()), false, fontSize);
            }
            if (s != null) {
                setCharacterAttributes(m.start(), t.length(), s, true);
            }
        }
        // The marks are already gone, so markBrackets must not try to clear them.
        brackets = null;
    }

    /**
     * Marks the bracket that belongs to the bracket before or at the caret.
     */
    public void caretUpdate(final CaretEvent e) {
        // The caret listener can be called while the document is being changed, and attributes
        // cannot be changed then. The marking is therefore run later, with the caret position of
        // this event.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                markBrackets(e.getDot());
            }
        });
    }

    private void markBrackets(int dot) {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException ex) {
            return;
        }
        if (brackets != null) {
            for (int b : brackets) {
                // The text may have become shorter since the brackets were marked.
                if (b < text.length()) {
                    // The background is set to a transparent color, not removed. Using false keeps
                    // the token colors.
                    setCharacterAttributes(b, 1, background(null), false);
                }
            }
            brackets = null;
        }
        // A bracket just before the caret wins over one at the caret: in "f(x)" with the caret at
        // 4, the ')' at 3 is chosen.
        int at = dot > 0 && dot <= text.length() && isBracket(text.charAt(dot - 1)) ? dot - 1
                : dot < text.length() && isBracket(text.charAt(dot)) ? dot : -1;
        if (at < 0) {
            return;
        }
        int match = matching(text, at);
        if (match >= 0) {
            brackets = new int[] {at, match};
            for (int b : brackets) {
                setCharacterAttributes(b, 1, background(Color.yellow), false);
            }
        }
    }

    private static boolean isBracket(char c) {
        return c == '(' || c == ')';
    }

    private static SimpleAttributeSet background(Color c) {
        SimpleAttributeSet s = new SimpleAttributeSet();
        StyleConstants.setBackground(s, c != null ? c : new Color(0, 0, 0, 0));
        return s;
    }

    /** The index of the bracket matching the one at i, or -1. */
    static int matching(String text, int i) {
        // Scans forward from '(' and backward from ')'. The start bracket itself sets depth to 1,
        // so depth is 0 again at its partner. In "f(a(b))", from 1 the depth goes 1,1,2,2,1,0,
        // giving 6. Brackets inside quotes are counted too.
        int dir = text.charAt(i) == '(' ? 1 : -1;
        int depth = 0;
        for (int k = i; k >= 0 && k < text.length(); k += dir) {
            char c = text.charAt(k);
            if (c == '(') {
                depth += dir;
            } else if (c == ')') {
                depth -= dir;
            }
            if (depth == 0) {
                return k;
            }
        }
        // An unbalanced bracket gives -1, and nothing is marked.
        return -1;
    }
}

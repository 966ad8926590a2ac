/*
 * Builds the Swing pieces and HTML text used to show code-assist items. createDescriptionField
 * gives a read-only HTML pane styled with the label font and the tooltip background.
 * getFullDescription turns a Completable into HTML that such a pane can render, and only a
 * DefaultCompletable gets the image, argument, return-type and example sections.
 * createTipOnEmptyTextField returns a text field that paints a gray hint centered over itself
 * while its text is empty.
 */
package beldetia.marvin.util.codeassist;

import beldetia.jep.UserParam;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;

/**
 * 
 * Contains static helper functions and constants for displaying Completables
 * nicely.
 * 
 * 
 */
public class CompletableDisplayHelper {

    /**
     * These label texts are spliced into the HTML that getFullDescription builds.
     */
    static final String ARGUMENTS_TITLE = "Arguments:";
    static final String ARGUMENTS_OPTIONAL = "(optional)";
    static final String ARGUMENTS_MULTIPLE = "(multiple)";
    static final String FUNCTION_RETURNS = "Returns ";
    static final String EXAMPLE = "Example:";

    /**
     * 
     * Creates a standard editor-pane for displaying completable descriptions.
     * 
     * @return the editor-pane.
     */
    public static JEditorPane createDescriptionField() {
        JEditorPane ret = new JEditorPane();
        // The content type must be set first, because only then is the document an HTMLDocument,
        // so the casts below that add style rules depend on this order.
        ret.setContentType("text/html");

        // The body rule copies the look-and-feel label font's family and point size, so the
        // rendered descriptions match the other labels.
        Font f = UIManager.getFont("Label.font");
        String bodyRule = "body{ " + "font-family: " + f.getFamily() + "; "
                + "font-size: " + f.getSize() + "pt; }";
        String bulletRule = "li{ list-style-type: circle; list-style-position: inside; }";

        ((HTMLDocument) ret.getDocument()).getStyleSheet().addRule(bodyRule);
        ((HTMLDocument) ret.getDocument()).getStyleSheet().addRule(bulletRule);

        ret.setFocusable(false);
        ret.setEditable(false);

        // Falls back to a fixed light color when the look and feel defines no tooltip background.
        Color bgcolor = (Color) UIManager.get("ToolTip.background");
        if (bgcolor == null) {
            bgcolor = new Color(255, 246, 158);
        }
        ret.setBackground(bgcolor);
        ret.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return ret;
    }

    /**
     * 
     * Creates a decent html helptext for a <code>Completable</code>.
     * 
     * @param completable
     *            the item to be described
     * @param formattedArguments
     *            formats the arguments, if true
     * @return the description
     */
    public static String getFullDescription(Completable completable,
            boolean formattedArguments) {
        String desc = completable.getDescription();
        // A null or empty description becomes "No description<br>", so the text never starts
        // empty.
        StringBuffer sb = new StringBuffer(desc == null || desc.length() == 0 ? "No description<br>"
                : desc + "<br>");

        // Any other Completable gets only the description line.
        if (completable instanceof DefaultCompletable) {
            UserParam[] params = ((DefaultCompletable) completable).getParameters();

            sb.append(((DefaultCompletable) completable).getImageTag());
            sb.append("<br>");

            // For an optional, multiple parameter of type Molecule named mol this appends
            // "<b>Molecule</b>&nbsp;mol&nbsp;<i>(optional)</i><i>(multiple)</i><br>". When
            // formatting is off, or there are no parameters, the else branch shows the plain
            // parameter description instead.
            if (formattedArguments && params != null && params.length > 0) {
                sb.append("<u>");
                sb.append(ARGUMENTS_TITLE);
                sb.append("</u><ul>");

                for (int i = 0; i < params.length; i++) {
                    sb.append("<b>");
                    sb.append(params[i].getType());
                    sb.append("</b>&nbsp;");
                    sb.append(params[i].getName());
                    sb.append("&nbsp;");

                    if (!params[i].isMandatory()) {
                        sb.append("<i>");
                        sb.append(ARGUMENTS_OPTIONAL);
                        sb.append("</i>");
                    }
                    if (params[i].isMultiple()) {
                        sb.append("<i>");
                        sb.append(ARGUMENTS_MULTIPLE);
                        sb.append("</i>");
                    }
                    sb.append("<br>");
                }
                sb.append("</ul><br>");
            } else {
                sb.append("<b>");
                sb.append(ARGUMENTS_TITLE);
                sb.append("</b><br>");
                sb.append(((DefaultCompletable) completable).getParameterDescription());
                sb.append("<br>");
            }

            // The return type is shown only in formatted mode and never for constants.
            if (formattedArguments
                    && completable.getType() != Completable.CompletableType.CONSTANT) {
                sb.append(FUNCTION_RETURNS);
                sb.append("<b>");
                sb.append(((DefaultCompletable) completable).getReturnType());
                sb.append("</b><br>");
            }

            sb.append("<br>");

            String example = completable.getExample();
            // An example that is null or only whitespace adds no Example section.
            if (example != null && example.trim().length() > 0) {
                sb.append("<b>");
                sb.append(EXAMPLE);
                sb.append("</b><br>");
                sb.append(example);
            }
        }

        return sb.toString();
    }

    /**
     * Defaults to the unformatted form, which shows the plain parameter description and no return
     * type.
     */
    public final static String getFullDescription(Completable completable) {
        return getFullDescription(completable, false);
    }

    /**
     * 
     * Returns a new text-field showing a tip if text-field is empty
     * 
     * @param tipText
     *            tip text to show
     * @return the text-field
     */
    public static JTextField createTipOnEmptyTextField(final String tipText) {
        return new JTextField() {
            private static final long serialVersionUID = -7375795683496853261L;

            protected void paintComponent(Graphics pG) {
                super.paintComponent(pG);
                // The hint is drawn over the normal painting only while the field is empty, and it
                // disappears as soon as text is typed.
                if (getText().length() == 0) {
                    // Works on a copy of the graphics so the gray color does not leak into later
                    // painting, and the copy is disposed at the end.
                    Graphics2D g = (Graphics2D) pG.create();
                    g.setColor(Color.GRAY);
                    Font font = getFont();

                    float lineHeight = getFontMetrics(font).getLineMetrics(
                            tipText, g).getHeight();
                    // With a field height of 30 and a line height of 16, the line starts at 7, and
                    // the baseline is drawn at 7 + 16 - 4 = 19. The x value centers the text the
                    // same way using its pixel width.
                    float lineStartY = (getHeight() - lineHeight) / 2;
                    float lineStartX = (getWidth() - getFontMetrics(font).stringWidth(
                            tipText)) / 2;
                    g.drawString(tipText, lineStartX, lineStartY + lineHeight
                            - 4);
                    g.dispose();
                }
            }
        };
    }
}

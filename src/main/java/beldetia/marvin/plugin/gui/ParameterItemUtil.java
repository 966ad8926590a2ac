package beldetia.marvin.plugin.gui;

import beldetia.util.StringUtil;

import java.util.StringTokenizer;

/**
 * Some utility methods to convert {@link ParameterItem} data to HTML format.
 */
class ParameterItemUtil {

    /**
     * Converts the given string to a multi-line HTML string. If the given
     * string is already an HTML string returns the original string.
     * 
     * @param s
     *            the non multi-line html formatted string
     * @return the multi-line html formatted version of the original string
     */
    static String convertToMultiLineHtmlString(String s) {
        // TOOLTIP_LINE_LENGTH is static and not final, so changing it affects every later
        // conversion.
        return convertToMultiLineHtmlString(s, ParameterItem.TOOLTIP_LINE_LENGTH);
    }

    private static String convertToMultiLineHtmlString(String s, int charsPerLine) {
        if (s == null) {
            return null;
        }
        // check wether the original string already contains HTML
        if ((s.trim().startsWith("<html>"))
            && (s.trim().endsWith("</html>"))) {
            return s;
        }
        // tokenize input string using new line chars as delimiters
        // and find tokens exeeding line length
        StringTokenizer st = new StringTokenizer(s, "\n");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String curToken = st.nextToken();
            String appendable;
            // Only lines longer than the limit are wrapped at spaces; every line, wrapped or not,
            // ends with <br>. An empty input string becomes "<html></html>", not null.
            if (curToken.length() > charsPerLine) {
                appendable = StringUtil.convertToMultiLine(curToken, " ", "<br>", charsPerLine) + "<br>";
            } else {
                appendable = curToken + "<br>";
            }
            sb.append(appendable);
        }
        return "<html>" + sb.toString() + "</html>";
    }

    /**
     * Removes the HTML formatting from the given string by cutting the string
     * to the characters between the &lt;html&gt; and &lt;/html&gt; tags.
     * 
     * @param s
     *            string from which the HTML tags should be removed
     * @return the given string without the HTML tags, or the given string
     *         itself if it does not contain HTML formatting
     */
    static String removeHtmlTags(String s) {
        if (s == null) {
            return s;
        }
        if (s.trim().startsWith("<html>")) {
            // replaceFirst works on the untrimmed string, so leading whitespace before <html> is
            // kept in the result.
            s = s.replaceFirst("<html>", "");
        }

        if (s.trim().endsWith("</html>")) {
            // Cuts at the last </html>, dropping it and any trailing whitespace after it.
            s = s.substring(0, s.lastIndexOf("</html>"));
        }
        return s;
    }

    /**
     * Adds the list of {@link Choice} objects as HTML &lt;ul&gt; list to the
     * given help text and returns it in html format.
     * 
     * @param help
     *            the help text (could be <code>null</code>)
     * @param choices
     *            the array of {@link Choice} objects to be shown
     * @return If both the <code>help</code> argument and the choice tooltips
     *         arguments are <code>null</code> returns <code>null</code>,
     *         otherwise a combination of them in HTML format.
     */
    static String getChoiceHelpAsHtmlList(String help, Choice[] choices) {

        StringBuilder sb = new StringBuilder();

        if (help != null) {
            sb.append(StringUtil.convertToMultiLine(removeHtmlTags(help), " ", "<br>",
                                                    ParameterItem.TOOLTIP_LINE_LENGTH) + "<br>");
        }

        // Choices are listed only if at least one reports hasToolTip(); inside the list, a choice
        // needs both non-null text and non-null tooltip to appear.
        if (choices != null && hasToolTip(choices)) {
            sb.append("<ul>");
            for (Choice c : choices) {
                if ((c.getText() != null) && (c.getToolTipText() != null)) {
                    String tooltiplisttext;
                    tooltiplisttext = StringUtil.convertToMultiLine(removeHtmlTags(c.getText())
                                                                            + ": " + removeHtmlTags(c.getToolTipText()),
                                                                    " ",
                                                                    "<br>",
                                                                    ParameterItem.TOOLTIP_LINE_LENGTH);
                    sb.append("<li>" + tooltiplisttext + "</li>");
                }
            }
            sb.append("</ul>");
        }

        // Returns null rather than an empty html string when neither help nor any choice tooltip
        // produced output.
        if (sb.length() == 0) {
            return null;
        }

        return "<html>" + sb.toString() + "</html>";
    }

    private static boolean hasToolTip(Choice[] choices) {
        for (Choice c : choices)
            if (c.hasToolTip())
                return true;

        return false;
    }

}

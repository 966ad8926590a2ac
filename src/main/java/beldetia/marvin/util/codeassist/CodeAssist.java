/*
 * Adds code completion to a JTextPane: a gray hint is painted while the pane is empty, tooltips
 * describe the word under the mouse, and a popup list offers suggestions from a
 * CodeAssistDataProvider. Ctrl+Space, a right click or, with auto popup on, a typed letter calls
 * showList. showList fills the list through setList, using the word before the caret and the
 * function whose parentheses enclose it, then opens a Window below the caret. While the list has
 * focus, the shared key listener forwards typed characters into the pane's document and refilters
 * the list. Enter or a double click runs acceptSelection, which replaces the partial word with the
 * chosen name, and hideWindow then disposes the popup and returns focus to the pane. The
 * popupWindow field tells the listeners whether a popup is open, and the pane is held only through
 * a weak reference.
 */
package beldetia.marvin.util.codeassist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * Class for creating a <code>JTextPane</code> with all the features enabling it
 * be used for syntax highlight and code assist.
 */
public class CodeAssist
{
    /** Default helptext to display in the <code>JTextPane</code>. */
    static final String DEFAULT_HELPTEXT = "Type your Chemical Terms here.\n" +
        "Press <ctrl> and <space> to get a list of available commands.";

    /**
     * Width in pixels of both the suggestion list and the help pane; showList also uses it to keep
     * the popup's right edge on the screen.
     */
    private static final int DEFAULT_WIDTH = 320;
    /**
     * Height in pixels of each of the two stacked scroll panes, so the popup is about twice this
     * tall, which is why showList clamps with DEFAULT_HEIGHT * 2.
     */
    private static final int DEFAULT_HEIGHT = 150;

    /**
     * Icons the list cell renderer picks by a suggestion's CompletableType; they are loaded from
     * resources beside this class when the class initializes.
     */
    static final ImageIcon fuctionIcon =
            new ImageIcon(CodeAssist.class.getResource("images/builtin.gif"));
    static final ImageIcon pluginIcon =
            new ImageIcon(CodeAssist.class.getResource("images/plugin.gif"));
    static final ImageIcon userdefinedIcon =
            new ImageIcon(CodeAssist.class.getResource("images/userdefined.gif"));

    /**
     * Only a weak reference to the pane is kept, so getTextPane returns null once the pane has
     * been collected; showList and acceptSelection then do nothing, and the word helpers return an
     * empty word.
     */
    private final WeakReference<JTextPane> textPaneReference;

    /**
     * Built lazily by the getters below; the panel, list, help pane and scroll panes are created
     * once and reused by each popup window showList creates.
     */
    private JPanel popupContent;
    /**
     * Non-null only while a popup is open: showList assigns it and the deferred task in hideWindow
     * disposes and clears it; the listeners test it to decide whether to open a new popup or
     * refilter the current one.
     */
    private Window popupWindow = null;
    private JEditorPane helpPane = null;
    private JList popupList = null;
    /**
     * One listener instance of each kind is shared by the text pane and the popup list, so the
     * handlers tell the two apart by the event's source component.
     */
    private KeyListener globalKeyListener = null;
    private MouseListener globalMouseListener = null;

    /**
     * Leading text to ignore: showList does nothing unless the pane's text starts with it, and the
     * word helpers strip it when a word begins at offset 0.
     */
    private String prefix = null;

    private JScrollPane listScrollPane = null;
    private JScrollPane helpScrollPane = null;

    private final CodeAssistDataProvider dataProvider;

    /**
     * When true, a typed ASCII letter in the pane opens the list without Ctrl+Space.
     */
    private boolean autoPopup = false;
    /**
     * Decides whether a function is listed once per parameter set and whether the renderer shows
     * the full or the simple text; it is also passed to the help text builder.
     */
    private boolean expertMode = false;

    /**
     * Creates a new <code>CodeAssist</code>.
     * @param dataProvider the <code>CodeAssistDataProvider</code> to get the
     *        data for the completion.
     * @param prefix a prefix to ignore during the code assist.
     * @param helpText the text to display when <code>JTextPane</code> is empty.
     * @param expertMode true, if function parameter assist is needed.
     */
    CodeAssist(CodeAssistDataProvider dataProvider, String prefix, final String helpText,
            boolean expertMode) {
        // Initializing fields
        this.prefix = prefix;
        // The prefix is stored before the editor kit is installed, because the document factory
        // below reads it while setEditorKit runs.
        this.expertMode = expertMode;

        // Creating the JTextPane.
        JTextPane textPane =
                //
                // Override the JTextPane to draw the helptext when empty.
                //
                new JTextPane()
                {
                    private static final long serialVersionUID = -4935696358622718118L;

                    protected void paintComponent(Graphics g)
                    {
                        super.paintComponent(g);
                        // The hint is drawn over the normal painting only while the document is
                        // empty; a null helpText disables it.
                        if (helpText != null && getText().length() == 0) {
                            // A copy of the Graphics is drawn on and disposed, so the gray color
                            // does not carry over into later painting of the component.
                            Graphics2D g2 = (Graphics2D) g.create();

                            g2.setColor(Color.GRAY);

                            String[] lines = helpText.split("\n");
                            // One line height is used for every line: the metrics height of the
                            // whole hint plus 5 pixels of spacing.
                            float lineHeight = getFontMetrics(getFont()).getLineMetrics(
                                        helpText, g2).getHeight() + 5;
                            // The block of lines is centred vertically: in a pane 150 pixels high,
                            // with two lines and a line height of 20, drawing starts at y = (150 -
                            // 40) / 2 = 55.
                            float startY = (getHeight() - (lineHeight * lines.length)) / 2;

                            for (int i = 0; i < lines.length; ++i) {
                                // Each line is centred horizontally on its own pixel width.
                                float startX = (getWidth() -
                                        getFontMetrics(getFont()).stringWidth(lines[i])) / 2;
                                g2.drawString(lines[i], startX, startY + (i * lineHeight));
                            }
                            g2.dispose();
                        }
                    }

                    public String getToolTipText(MouseEvent e)
                    {
                        // The tooltip is about the whole word under the mouse, found by
                        // getWordContainsPosition, not the text before the caret.
                        int position = viewToModel(e.getPoint());
                        String currentWord = getWordContainsPosition(position);
                        String text = null;

                        // With no word under the mouse the result is an empty string, and the
                        // provider is not searched.
                        if (currentWord.length() > 0) {
                            // Looking for a Completable with name=currentWord
                            Iterator iter = CodeAssist.this.dataProvider.getItemIterator();

                            // The search stops at the first entry whose name equals the word
                            // ignoring case, so with duplicate names the one earlier in the
                            // provider's order wins.
                            while (iter.hasNext() && text == null) {
                                Completable completable = (Completable) iter.next();

                                if (completable.getName().equalsIgnoreCase(currentWord)) {
                                    text = completable.getDescription();
                                    if (completable instanceof DefaultCompletable) {
                                        String imageTag = ((DefaultCompletable) completable).
                                                getImageTag();
                                        // An entry with a non-empty image tag gets an HTML
                                        // tooltip: the name bold and centred on top, the image
                                        // next, the description below; other entries show the bare
                                        // description.
                                        if (imageTag.length() > 0) {
                                            text = "<html><body><center><b>" +
                                                    completable.getName() +
                                                    "</b></center><br>" +
                                                    imageTag + "<br><center>" +
                                                    text + "</center></body></html>";
                                        }
                                    }
                                }
                            }
                        }

                        // A null result makes Swing show no tooltip at this mouse position.
                        return text;
                    }
                };
        // Creating a WeakReference from textPane
        textPaneReference = new WeakReference<JTextPane>(textPane);

        // Storing dataProvider for later use.
        this.dataProvider = dataProvider;

        // Setting the ChemTermDocument's.
        textPane.setEditorKit(
            new StyledEditorKit()
            {
                private static final long serialVersionUID = -5603397288488848353L;
                // JEditorPane.setEditorKit asks the kit for a new default document, so this runs
                // inside the constructor; textPaneReference and dataProvider are assigned before
                // setEditorKit so that both can be read here.
                public Document createDefaultDocument()
                {
                    ChemTermDocument result = new ChemTermDocument(
                                    CodeAssist.this.dataProvider, CodeAssist.this.prefix);
                    // The document is registered as caret listener so it can react to caret
                    // movement; if the pane has been collected, the document is returned without
                    // that registration.
                    JTextPane textPane = getTextPane();
                    if (textPane != null) {
                        textPane.addCaretListener(result);
                    }
                    return result;
                }
            });
        // Adding global keylistener.
        textPane.addKeyListener(getGlobalKeyListener());

        // Adding global mouselistener (MouseRight).
        textPane.addMouseListener(getGlobalMouseListener());

        // Registering the textPane, to use ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(textPane);
    }

    //
    // Getters for the JLists and things @{
    //
    private JPanel getPopupContent()
    {
        // The list sits above the help pane in one panel, which each new popup Window reuses.
        if (popupContent == null) {
            popupContent = new JPanel();
            popupContent.setLayout(new BorderLayout());
            popupContent.add(getListScrollPane(), BorderLayout.NORTH);
            popupContent.add(getHelpScrollPane(), BorderLayout.SOUTH);
        }
        return popupContent;
    }

    private JList getPopupList()
    {
        if (popupList == null) {
            popupList = new JList();

            // The list has to accept focus because showList moves focus to it; the shared key and
            // mouse listeners then handle typing and double clicks there.
            popupList.setFocusable(true);
            popupList.addMouseListener(getGlobalMouseListener());
            popupList.addKeyListener(getGlobalKeyListener());
            // Setting the ListCellRenderer.
            popupList.setCellRenderer(new DefaultListCellRenderer()
                {
                    private static final long serialVersionUID = 8921012746315349556L;

                    public Component getListCellRendererComponent(JList list, Object value,
                            int index, boolean isSelected, boolean cellHasFocus)
                    {
                        JLabel result = (JLabel) super.getListCellRendererComponent(
                                list, value, index, isSelected, cellHasFocus);

                        if (value instanceof Completable) {
                            // Outside expert mode a DefaultCompletable is shown by its simple
                            // string in place of the toString text set by the default renderer.
                            if (!expertMode && value instanceof DefaultCompletable) {
                                result.setText(((DefaultCompletable) value).toSimpleString());
                            }

                            // The icon follows the entry's type; other types, such as CONSTANT,
                            // get no icon.
                            Completable.CompletableType type = ((Completable) value).getType();
                            ImageIcon icon = null;
                            if (type == Completable.CompletableType.FUNCTION) {
                                icon = fuctionIcon;
                            } else if (type == Completable.CompletableType.PLUG_IN) {
                                icon = pluginIcon;
                            } else if (type == Completable.CompletableType.USER_DEFINED) {
                                icon = userdefinedIcon;
                            }
                            result.setIcon(icon);
                        }
                        return result;
                    }
                });

            popupList.addListSelectionListener(new ListSelectionListener()
                {
                    public void valueChanged(ListSelectionEvent e)
                    {
                        // Clearing the selection fires this listener with index -1, and the help
                        // pane then keeps its current text.
                        if (popupList.getSelectedIndex() != -1) {
                            refreshHelp();
                        }
                    }
                });
            // When the list loses focus, for example to a click elsewhere, the popup closes
            // through hideWindow, which also returns focus to the pane.
            popupList.addFocusListener(new FocusAdapter()
                {
                    public void focusLost(FocusEvent e)
                    {
                        hideWindow();
                    }
                });
        }
        return popupList;
    }

    private JScrollPane getListScrollPane()
    {
        if (listScrollPane == null) {
            listScrollPane = new JScrollPane();
            listScrollPane.setViewportView(getPopupList());
            // Both scroll panes get the same fixed preferred size, which pack in showList uses to
            // size the popup.
            listScrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        }
        return listScrollPane;
    }

    private JScrollPane getHelpScrollPane()
    {
        if (helpScrollPane == null) {
            helpScrollPane = new JScrollPane();
            helpScrollPane.setFocusable(false);
            helpScrollPane.
                    setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            helpScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            helpScrollPane.setViewportView(getHelpPane());
            helpScrollPane.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
        }
        return helpScrollPane;
    }

    private JEditorPane getHelpPane()
    {
        if (helpPane == null) {
            // The description pane comes from CompletableDisplayHelper, which also builds the text
            // refreshHelp puts into it.
            helpPane = CompletableDisplayHelper.createDescriptionField();
        }
        return helpPane;
    }

    //
    // @}
    //

    //
    // Listeners for the textpane, poplists. @{
    //
    private KeyListener getGlobalKeyListener()
    {
        if (globalKeyListener == null) {
            globalKeyListener = new KeyAdapter()
                {
                    public void keyPressed(final KeyEvent e)
                    {
                        // Because the list shares this listener, keyPressed acts only on events
                        // from the pane itself and leaves arrow and navigation keys to the list.
                        JTextPane textPane = getTextPane();
                        if (e.getComponent() != textPane) {
                            // Textpane not focused.
                            return;
                        }

                        // With a popup already open, nothing is done here; the list has focus and
                        // keyTyped handles the keys.
                        if (popupWindow == null) {
                            // Ctrl+Space is consumed so the pane does not also insert a space.
                            if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_SPACE) {
                                e.consume();
                                showList();
                            } else if (autoPopup && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                                // keyPressed fires before the letter reaches the document, so
                                // showList is queued to run once the letter has been inserted.
                                if (String.valueOf(e.getKeyChar()).matches("[a-zA-Z]")) {
                                    // Showing the list after the typed key
                                    // has been inserted.
                                    SwingUtilities.invokeLater(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // The check is repeated because a popup may have
                                                // opened between queuing this task and running it.
                                                if (popupWindow == null) {
                                                    showList();
                                                }
                                            }
                                        });
                                }
                            }
                        }
                    }

                    // Keys typed while the list has focus are applied to the pane's document at
                    // its caret, so the user can keep typing with the popup open.
                    public void keyTyped(final KeyEvent e)
                    {
                        JTextPane textPane = getTextPane();

                        if (e.getComponent() == textPane) {
                            // Focus is on textPane, nothing to do.
                            return;
                        } else {
                            // So the focus is on popupList, the typed key is
                            // forwarded to the textPane.
                            try {
                                // These comparisons work because the key codes of Enter, Escape,
                                // Backspace and Delete equal the characters those keys type.
                                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                                    // choosing action
                                    acceptSelection();
                                } else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                                    hideWindow();
                                } else {
                                    // Backspace removes the character before the caret and Delete
                                    // the one at it; at either end of the document the offset is
                                    // invalid, the BadLocationException is caught below and the
                                    // key has no effect.
                                    if (e.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                                        // backspace deletes letter before caret
                                        textPane.getDocument().remove(
                                                textPane.getCaretPosition() - 1, 1);
                                    } else if (e.getKeyChar() == KeyEvent.VK_DELETE) {
                                        // delete on caret position
                                        textPane.getDocument().remove(
                                                textPane.getCaretPosition(), 1);
                                    } else {
                                        // inserting the typed key to the active position
                                        textPane.getDocument().insertString(
                                                textPane.getCaretPosition(),
                                                String.valueOf(e.getKeyChar()), null);
                                    }

                                    // After the edit the list is refiltered from the new current
                                    // word; when setList finds no match it returns false and the
                                    // previous entries stay shown.
                                    if (popupWindow != null) {
                                        setList();
                                    }
                                }
                            } catch (BadLocationException exc) {
                            }
                        }
                    }
                };
        }
        return globalKeyListener;
    }

    private MouseListener getGlobalMouseListener()
    {
        if (globalMouseListener == null) {
            globalMouseListener = new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        // A left double click on the list accepts the entry the clicks selected.
                        if (e.getSource() == getPopupList()) {
                            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                                acceptSelection();
                            }
                        } else if (e.getSource() == getTextPane()) {
                            // A right click in the pane opens the list only when no popup is open.
                            if (popupWindow == null) {
                                if (e.getButton() == MouseEvent.BUTTON3) {
                                    // MouseRight pressed on textPane, and no popupLis was opened
                                    showList();
                                }
                            }
                        }
                    }
                };
        }
        return globalMouseListener;
    }
    //
    // @}
    //

    /**
     * Fills the PopupList with elements suggested from dataprovider to fill the active word in view.
     */
    private boolean setList()
    {
        // A candidate matches when its name starts with the word before the caret, ignoring case;
        // an empty word lets every candidate of the chosen kind through.
        String activeWord = getCurrentWord();
        List suggestedList = new LinkedList();
        // The enclosing function decides the kind of candidate: inside the parentheses of match or
        // matchCount only CONSTANT entries are offered, elsewhere only non-constant ones.
        String funcName = getCurrentFunctionName();

        if (funcName.equalsIgnoreCase("match") || funcName.equalsIgnoreCase("matchCount")) {
            Iterator iter = dataProvider.getItemIterator();

            while (iter.hasNext()) {
                Completable cm = (Completable) iter.next();
                String name = cm.getName();

                // The name is cut to the word's length before comparing, which makes this a
                // case-insensitive starts-with: the word "MA" keeps "matchCount" because "ma"
                // equals it ignoring case, while a word longer than the name is compared with the
                // whole, shorter name and fails.
                if (cm.getType() == Completable.CompletableType.CONSTANT && (activeWord == "" ||
                        name.substring(0, ((activeWord.length() > name.length()) ?
                        name.length() : activeWord.length())).equalsIgnoreCase(activeWord))) {
                        suggestedList.add(cm);
                }
            }
        } else {
            Iterator iter = dataProvider.getItemIterator();

            while (iter.hasNext()) {
                Completable cm = (Completable) iter.next();
                String name = cm.getName();

                if (cm.getType() != Completable.CompletableType.CONSTANT && (activeWord == "" ||
                        name.substring(0, ((activeWord.length() > name.length()) ?
                        name.length() : activeWord.length())).equalsIgnoreCase(activeWord))) {
                    // In expert mode a function is listed once per parameter set the
                    // ParamSetWalker yields, each clone carrying that set; a function whose walker
                    // yields nothing is not listed.
                    if (expertMode && cm instanceof DefaultCompletable) {
                        ParamSetWalker psw = new ParamSetWalker(
                                ((DefaultCompletable) cm).getParameters());

                        while (psw.hasNext()) {
                            DefaultCompletable clone =
                                    ((DefaultCompletable) cm).cloneCompletable();
                            clone.setParameters(psw.next());

                            suggestedList.add(clone);
                        }
                    } else {
                        suggestedList.add(cm);
                    }
                }
            }
        }
        // When nothing matched, the list is left as it was, and false tells showList not to open a
        // popup.
        if (suggestedList.size() > 0) {
            getPopupList().removeAll();

            final Completable[] completables = (Completable[]) suggestedList.
                    toArray(new Completable[0]);

            // Entries are ordered by their toString text ignoring case, and the first is
            // preselected so Enter can accept it at once.
            Arrays.sort(completables, new Comparator<Completable>()
                    {
                        public int compare(Completable a, Completable b)
                        {
                            return a.toString().compareToIgnoreCase(b.toString());
                        }
                    });
            getPopupList().setListData(completables);
            getPopupList().setSelectedIndex(0);

            // Scrolling to the top is deferred until the list has laid out the new data.
            SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        getPopupList().scrollRectToVisible(new Rectangle(0, 0));
                    }
                });
        } else {
            return false;
        }
        return true;
    }

    /**
     * Shows the JList near the active caret location.
     */
    private void showList()
    {
        JTextPane textPane = getTextPane();
        if (textPane != null) {
            // With a prefix set, code assist is offered only when the text begins with it.
            if (prefix != null && !textPane.getText().startsWith(prefix)) {
                return;
            }

            if (!setList()) return;

            // A single suggestion is inserted at once, without opening a window.
            if (getPopupList().getModel().getSize() == 1) {
                acceptSelection();
                return;
            }

            // Calculating location
            //
            Point caretLocation;
            // The caret's magic position, a point in pane coordinates, is copied so that
            // converting it to screen coordinates leaves the caret's own point unchanged; without
            // one the pane's origin is used.
            if (textPane.getCaret().getMagicCaretPosition() != null) {
                caretLocation = (Point) textPane.getCaret().
                        getMagicCaretPosition().clone();
            } else {
                caretLocation = new Point(0, 0);
            }

            SwingUtilities.convertPointToScreen(caretLocation, textPane);

            int tx = caretLocation.x;
            FontRenderContext frc = ((Graphics2D) textPane.getGraphics()).
                    getFontRenderContext();
            LineMetrics lineMetrics =
                    textPane.getFont().getLineMetrics("g", frc);
            // The popup's top goes one text line plus 5 pixels below that point, taking the line
            // height from the metrics of "g" in the pane's font.
            int ch = (int) lineMetrics.getHeight();
            int ty = caretLocation.y + ch + 5;

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // The position is clamped to the screen: on a screen 1920 pixels wide with tx = 1700,
            // tx becomes 1920 - 320 = 1600, and the vertical check leaves room for both 150 pixel
            // panes.
            if (tx < 0) {
                tx = 0;
            }
            if (ty < 0) {
                ty = 0;
            }
            if (tx + DEFAULT_WIDTH > screenSize.width) {
                tx = screenSize.width - DEFAULT_WIDTH;
            }
            if (ty + DEFAULT_HEIGHT * 2 > screenSize.height) {
                ty = screenSize.height - DEFAULT_HEIGHT * 2;
            }

            //
            // Creating the window.
            //
            popupWindow = new Window(SwingUtilities.getWindowAncestor(textPane));
            popupWindow.setLayout(new BorderLayout());
            popupWindow.add(getPopupContent(), BorderLayout.CENTER);
            // The zero size only fixes the location; pack then sizes the window to the panel's
            // preferred size.
            popupWindow.setBounds(tx, ty, 0, 0);
            popupWindow.pack();
            popupWindow.setVisible(true);

            // Selecting the first entry and focusing the list are deferred until the new window is
            // shown, so the list receives the focus and the keys that follow.
            SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (getPopupList().getModel().getSize() != 0) {
                            getPopupList().setSelectedIndex(0);
                        }
                        getPopupList().requestFocus();
                    }
                });
        }
    }

    /**
     * Sets the selected suggest as active command.
     */
    private void acceptSelection()
    {
        // The partial word before the caret is replaced: it is removed first, which leaves the
        // caret where the word began.
        JTextPane textPane = getTextPane();
        if (textPane != null) {
            try {
                String activeWord = getCurrentWord();
                textPane.getDocument().remove(
                        textPane.getCaretPosition() - activeWord.length(),
                        activeWord.length());

                boolean insertBrackets = true;
                // Brackets are added only when the character now at the caret is not already '(';
                // at the end of the text there is no such character, so they are added.
                if (textPane.getText().length() > textPane.getCaretPosition()) {
                    insertBrackets = (textPane.getText().charAt(textPane.
                        getCaretPosition()) != '(');
                }
                // Constants and user-defined entries are not followed by brackets.
                Completable cm = (Completable) getPopupList().getSelectedValue();
                if (cm.getType() == Completable.CompletableType.CONSTANT ||
                        cm.getType() == Completable.CompletableType.USER_DEFINED) {
                    insertBrackets = false;
                }

                // A user-defined entry inserts its macro text in place of its name.
                if (cm instanceof UserDefinedCompletable) {
                    textPane.getDocument().insertString(
                            textPane.getCaretPosition(),
                            ((UserDefinedCompletable) cm).getMacro() +
                            (insertBrackets ? "()" : ""), null);
                } else {
                    textPane.getDocument().insertString(
                            textPane.getCaretPosition(),
                            cm.getName() + (insertBrackets ? "()" : ""), null);
                }

                // With brackets the caret steps back one place to sit between them: accepting
                // "match" after typing "ma" leaves "match(|)", with | marking the caret.
                textPane.setCaretPosition(insertBrackets ? textPane.getCaretPosition() - 1 :
                        textPane.getCaretPosition());

            } catch (BadLocationException exc) {
            }
        }

        hideWindow();
    }

    /**
     * Removes the popup window.
     */
    private void hideWindow()
    {
        // Disposal runs later on the event thread, after the current event finishes; the null
        // check lets a second queued call, such as one from the list losing focus as the window
        // closes, do nothing but refocus the pane.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (popupWindow != null) {
                        popupWindow.dispose();
                        popupWindow = null;
                    }

                    JTextPane jtp = getTextPane();
                    if (jtp != null) {
                        jtp.requestFocus();
                    }
                }
            });
    }

    /**
     * Returns the active word (the word characters right before the caret).
     * @return current command.
     */
    private String getCurrentWord()
    {
        String activeWord = "";

        JTextPane textPane = getTextPane();
        if (textPane != null) {
            activeWord = getCurrentWord(textPane.getCaretPosition());
        }
        return activeWord;
    }

    /**
     * obtaining the currentWord from a given position
     * @param caretPosWorkTmp the position where the word ends
     * @return the word characters right before the given position
     */
    private String getCurrentWord(int caretPosWorkTmp)
    {
        // Walks back from the given offset to the start of its line, then drops leading characters
        // until only word characters remain, giving the run of letters, digits and underscores
        // that ends at the offset: for "x + abc" and offset 7 it yields "abc".
        String activeWord = "";
        JTextPane textPane = getTextPane();
        if (textPane != null) {
            try {
                int start = caretPosWorkTmp;
                int end = start;
                while (start > 0 && !textPane.getText(start - 1, 1).equalsIgnoreCase("\n")) {
                    start -= 1;
                }
                activeWord = textPane.getText(start, end - start);

                // The prefix is removed only when the scan reached offset 0, the only place where
                // the prefix itself stands.
                if (prefix != null && start == 0 && activeWord.startsWith(prefix)) {
                    activeWord = activeWord.substring(prefix.length());
                }
            } catch (BadLocationException exc) {
            }
        }

        //check unwanted prefixes or characeters
        while (!Pattern.matches("\\w*", activeWord)) {
            // The loop ends at the latest on an empty string, which \w* matches.
            activeWord = activeWord.substring(1);
        }
        return activeWord;
    }

    /**
     * Goes back from the caret to the enclosing '(' character, and gives back the word before that.
     */
    private String getCurrentFunctionName()
    {
        String activeWord = "";
        JTextPane textPane = getTextPane();
        if (textPane != null) {
            try {
                int caretPosTmp = textPane.getCaretPosition();
                // diff counts the unclosed parentheses still to pass: it starts at 1, each ')' met
                // going backwards adds one and each '(' removes one, so the scan stops on the '('
                // that encloses the caret.
                int diff = 1;
                // backcounting on textpane till match the opening parenthesis, then returning currentWord.
                // Like this: myFunction(arg1Word,arg2Word|-one-word|-two-word)
                // ...and having caret on the '|' position.
                while (caretPosTmp > 0 && diff != 0) {
                    if (textPane.getText(caretPosTmp - 1, 1).equalsIgnoreCase(")")) {
                        diff += 1;
                    }
                    if (textPane.getText(caretPosTmp - 1, 1).equalsIgnoreCase("(")) {
                        diff -= 1;
                    }
                    caretPosTmp -= 1;
                }
                // caretPosTmp is now the offset of that '(', so the word ending there is the
                // function name: for "f(g(x), y" with the caret at the end it is "f"; with no
                // enclosing '(' the scan reaches 0 and the name is empty.
                activeWord = getCurrentWord(caretPosTmp);
            } catch (BadLocationException exc) {
            }
        }
        return activeWord;
    }

    /**
     * Refresh the help pane in order to show description of the selected item.
     */
    private void refreshHelp()
    {
        // Runs on each selection change; the help text depends on expertMode as well as on the
        // selected entry.
        Completable active = (Completable) getPopupList().getSelectedValue();

        String help = CompletableDisplayHelper.getFullDescription(active, expertMode);

        // Show the searched text in the pane.
        getHelpPane().setText(help);

        // Scroll the pane to the beginnig of displayed text.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Scrolling to the top is deferred until the pane has laid out the new text.
                    getHelpPane().scrollRectToVisible(new Rectangle(0, 0));
                }
            });
    }

    /**
     * Getting for position the currently selcted word.
     * @param pos a position in the text
     * @return the word containing the given position
     */
    private String getWordContainsPosition(int pos)
    {
        // Finds the run of word characters around pos by overshooting and stepping back: for "ab
        // cd" and pos 4 the backward scan grows the text to " cd" with start at 1, the adjustment
        // moves start up to 3 to give "cd", and the forward scan likewise grows one character too
        // far before trimming back.
        String result = "";
        int start = pos;
        int length = 1;

        JTextPane textPane = getTextPane();
        if (textPane != null) {
            int maxLength = textPane.getText().length();
            try {
                // When the character at pos is not a word character, that single character is
                // returned unchanged and the tooltip search compares it with entry names.
                result = textPane.getText(pos, 1);

                //positioz is on a word char
                if (Pattern.matches("\\w*", result)) {
                    // finding the start of the word
                    while (Pattern.matches("\\w*",
                            textPane.getText(start--, pos - start)) && start >= 0) {
                        // In the loop test start-- is evaluated before pos - start, so each test
                        // reads from the old start through pos, while this body already takes one
                        // more character on the left.
                        result = textPane.getText(start, pos - start + 1);
                    }

                    // adjusting the start position
                    while (!Pattern.matches("\\w*", result)) {
                        result = textPane.getText(++start, pos - start + 1);
                    }

                    // checking position, applying some adjusting to prevent index out of bounds exceptions
                    if (start < 0) {
                        // When the word begins at offset 0, the backward scan leaves start at -1;
                        // it is reset to 0 before the forward scan reads from it.
                        start = 0;
                    }

                    // finding the end of the word
                    while (Pattern.matches("\\w*", result) && pos + length + 1 <= maxLength) {
                        // The forward scan stops at the end of the text, where pos + length + 1
                        // would exceed maxLength.
                        result = textPane.getText(start, pos - start + 1 + length);
                        length += 1;
                    }

                    // adjusting the end position
                    while (!Pattern.matches("\\w*", result)) {
                        length -= 1;
                        result = textPane.getText(start, pos - start + 1 + length);
                    }
                }
            } catch (BadLocationException e) {
            }
        }
        // When the word starts at offset 0 the prefix is removed, as getCurrentWord does.
        if (prefix != null && start == 0 && result.startsWith(prefix)) {
            result = result.substring(prefix.length());
        }
        return result;
    }

    /**
     * Getting the TextPane.
     * @return the JTextPane refferenced by this CodeAssist object.
     */
    public JTextPane getTextPane()
    {
        // Returns null once the pane has been garbage collected.
        return textPaneReference.get();
    }

    /**
     * Getting the CodeAssistDataProvider.
     * @return the CodeAssistDataProvider used by this CodeAssist object.
     */
    public CodeAssistDataProvider getDataProvider()
    {
        return dataProvider;
    }

    /**
     * Check if the auto popup is set.
     * @return true, if the auto popup is set.
     */
    public boolean isAutoPopup()
    {
        return autoPopup;
    }

    /**
     * Set the auto popup.
     * @param autoPopup true, if the list should pop up when a letter is typed.
     * <b>False</b> shows the list only on ctrl + space or right click.
     */
    public void setAutoPopup(boolean autoPopup)
    {
        // The key listener reads this flag on each key press, so a change applies from the next
        // key on.
        this.autoPopup = autoPopup;
    }

    /**
     * Check if the expert mode is set.
     * @return true, if the expert mode is set.
     */
    public boolean isExpertMode()
    {
        return expertMode;
    }

    /**
     * Set the expert mode.
     * @param expertMode true, if function parameter assist is needed.
     */
    public void setExpertMode(boolean expertMode)
    {
        // The renderer reads the flag on each repaint, while entries already in the list keep the
        // form they were built in until setList runs again.
        this.expertMode = expertMode;
    }

    /**
     * Setting new Font size.
     * @param fontSize the new font size
     */
    public void setFontSize(int fontSize)
    {
        // The size is delegated to the ChemTermDocument; with any other document, or once the pane
        // is gone, the call does nothing.
        if (textPaneReference != null) {
            JTextPane textPane = textPaneReference.get();
            if (textPane != null && textPane.getStyledDocument() instanceof ChemTermDocument) {
                ((ChemTermDocument) textPane.getStyledDocument()).setFontSize(fontSize);
            }
        }
    }

    /**
     * Getting actual fonthSize.
     * @return the actual fontsize.
     */
    public int getFontSize()
    {
        if (textPaneReference != null) {
            JTextPane textPane = textPaneReference.get();
            if (textPane != null && textPane.getStyledDocument() instanceof ChemTermDocument) {
                return ((ChemTermDocument) textPane.getStyledDocument()).getFontSize();
            }
        }
        // 0 is returned when there is no pane or its document is not a ChemTermDocument.
        return 0;
    }
}

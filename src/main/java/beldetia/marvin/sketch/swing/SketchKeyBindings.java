/*
 * Turns keystrokes on a sketch canvas into Swing actions. Two input maps are involved: a canvas
 * map installed for the focused canvas, and boxInputMap, which the canvas map consults first
 * whenever the editor has a focused text box, so the same key can move a caret instead of a
 * selection. Most actions hand the key to keyboardInput, then refresh the text box editor and act
 * on the result through handleKeyType. The consumed flag is shared state: some shortcut actions
 * set it so that the next "keytype" action is skipped once. Editing actions switch history
 * recording off while they run, then restore it and call historize in a finally block.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.sketch.AbstractSelectSM;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.actions.ZoomModel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Helper class to manage shortcuts of a SketchCanvas.
 * 
 * At editing textboxes the boxInputMap is overriding the canvas keyMap.
 */
public class SketchKeyBindings {
	
	SketchCanvas sketchCanvas;
	SketchPanel sketchPanel;
	KeyboardInput keyboardInput;
	MObjectEditor textBoxEditor;
	TextEditor textEditor;
	/**
	 * Set to true by the copy, paste, cut, select-all, delete and page actions, so that the next
	 * "keytype" action returns without typing. Cleared by that "keytype" action, by move and by
	 * scroll.
	 */
	boolean consumed = false;
	/**
	 * Filled by initTextBoxKeyMap. It is never installed on the canvas itself. SketchInputMap.get
	 * reads it only while a text box is focused.
	 */
	InputMap boxInputMap;

	/**
	 * The text box editor is set before initKeyMap, and the canvas is read from the panel before
	 * it. The actions read the fields each time they run, so a later setTextBoxEditor call also
	 * affects bindings that already exist.
	 */
	public SketchKeyBindings(SketchPanel sketchPanel, KeyboardInput keyboardInput, MObjectEditor textBoxEditor) {
		this.sketchPanel = sketchPanel;
		sketchCanvas = sketchPanel.getCanvas();
		this.keyboardInput = keyboardInput;
		setTextBoxEditor(textBoxEditor);
		initKeyMap();
	}
	
	/**
	 * textEditor changes only when the argument is a TextEditor. Otherwise it keeps its earlier
	 * value, which can be null, and the bold and italic actions then do nothing.
	 */
	public void setTextBoxEditor(MObjectEditor textBoxEditor) {
		this.textBoxEditor = textBoxEditor;
		if (textBoxEditor instanceof TextEditor) {
			textEditor = (TextEditor) textBoxEditor;
		}
	}

	/**
	 * The keystrokes go into boxInputMap, but the action names go into the canvas action map,
	 * which the canvas map also uses. A name here must therefore not clash with a canvas name; the
	 * arrow keys use "up" here but "uparrow" there. The menu shortcut mask is Ctrl on most
	 * platforms and Command on macOS.
	 */
	void initTextBoxKeyMap() {
		boxInputMap = new InputMap();

		/** TextBox input keystrokes are handled by the KeyboardInput default input map if no TextBox is focused. */
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"textboxcopy");
		// Menu-key+Insert is a second copy binding, and Shift+Insert below is a second paste
		// binding.
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"textboxcopy");
		
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"textboxpaste");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK),
				"textboxpaste");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"textboxcut");

		// Each Home and End key has four forms. Plain moves the caret, Shift passes true to extend
		// the selection, and the menu-key forms go to the start or end of the whole text instead
		// of the row.
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "home");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), "shifthome");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"controlhome");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),"controlshifthome");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "end");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), "shiftend");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"controlend");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"controlshiftend");

		// These plain arrow keys shadow the canvas arrow bindings while a box is focused, so they
		// move the caret instead of moving the selected objects.
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "up");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), "shiftup");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), "shiftdown");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "right");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), "shiftright");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "left");
		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), "shiftleft");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"boldfont");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"italicfont");

		boxInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A,
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()),
				"selectall");

		
		sketchCanvas.getActionMap().put("textboxcopy", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The copy happens only when insertChar(true) reports true. It copies the
				// temporary text clipboard contents to the system clipboard, and the input is
				// cleared after it.
				if (keyboardInput.insertChar(true)) {
					copyInTextBox();
					keyboardInput.clear();
				}
				consumed(true);
			}
		});
		sketchCanvas.getActionMap().put("textboxpaste", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// setHistorizeEnabled returns the previous setting. The finally block restores
				// that setting and records history even if the paste throws.
				boolean historizeEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					pasteInTextBox(sketchPanel.getEditor().getFocusedMTextBox());
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historizeEnabled);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
					consumed(true);
				}
			}
		});
		sketchCanvas.getActionMap().put("textboxcut", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean historizeEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					// If deleteChar(true) removed a selection, that selection is copied. Otherwise
					// a Delete character is fed to the keyboard input, as if Delete had been
					// pressed.
					if (keyboardInput.deleteChar(true)) {
						copyInTextBox();
						keyboardInput.clear();
					} else { // no selection to be deleted
						keyboardInput.add((char) KeyEvent.VK_DELETE, sketchPanel);
					}
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historizeEnabled);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
					consumed(true);
				}
			}
		});
		sketchCanvas.getActionMap().put("selectall", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// cursorHome(false) drops any selection and goes to the start. cursorEnd(true)
				// then extends the selection to the end.
				keyboardInput.cursorHome(false);
				keyboardInput.cursorEnd(true);
				
				updateTextBoxEditor();
				handleKeyType();

				consumed(true);
			}
		});
		


		// The caret-movement actions do not touch consumed.
		sketchCanvas.getActionMap().put("home", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorToRowStart(false);
				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("shifthome", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorToRowStart(true);
				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("controlhome", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorHome(false);
				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("controlshifthome", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorHome(true);
				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("end", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// When cursorToRowEnd returns false, complete() is called instead. The other End
				// variants below follow the same pattern.
				if (!keyboardInput.cursorToRowEnd(false)) {
					keyboardInput.complete();
				}

				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("shiftend", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (!keyboardInput.cursorToRowEnd(true)) {
					keyboardInput.complete();
				}

				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("controlend", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (!keyboardInput.cursorEnd(false)) {
					keyboardInput.complete();
				}

				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("controlshiftend", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (!keyboardInput.cursorEnd(true)) {
					keyboardInput.complete();
				}

				updateTextBoxEditor();
				handleKeyType();

			}
		});
		
		sketchCanvas.getActionMap().put("up", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				keyboardInput.cursorUp(false);
				updateTextBoxEditor();
				handleKeyType();
				
			}
		});

		sketchCanvas.getActionMap().put("shiftup", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorUp(true);
				updateTextBoxEditor();
				handleKeyType();

			}
		});


		sketchCanvas.getActionMap().put("down", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorDown(false);
				updateTextBoxEditor();
				handleKeyType();

			}
		});

		sketchCanvas.getActionMap().put("shiftdown", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorDown(true);
				updateTextBoxEditor();
				handleKeyType();

			}
		});

		sketchCanvas.getActionMap().put("right", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorRight(false);
				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("shiftright", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorRight(true);
				updateTextBoxEditor();
				handleKeyType();

			}
		});

		sketchCanvas.getActionMap().put("left", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorLeft(false);
				updateTextBoxEditor();
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("shiftleft", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.cursorLeft(true);
				updateTextBoxEditor();
				handleKeyType();

			}
		});

		sketchCanvas.getActionMap().put("boldfont", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The toggle needs a TextEditor. The refresh and repaint run even without one.
				if (textEditor != null) {
					textEditor.setBoldFont(!textEditor.isBoldFont());
				}
				updateTextBoxEditor();
				sketchCanvas.repaint();
				
			}
		});
		

		sketchCanvas.getActionMap().put("italicfont", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (textEditor != null) {
					textEditor.setItalicFont(!textEditor.isItalicFont());
				}
				updateTextBoxEditor();
				sketchCanvas.repaint();
			}
		});

	}

	/**
	 * initTextBoxKeyMap runs first, so boxInputMap exists before SketchInputMap.get can read it.
	 */
	void initKeyMap() {
		int condition = JComponent.WHEN_FOCUSED;

		/* 
		 * initTextBoxKeyMap() populates boxInputMap
		 */
		initTextBoxKeyMap();
		

		// The new map takes the canvas's existing focused map as its parent. Because
		// SketchInputMap.get calls super.get, keystrokes bound only in that parent still resolve.
		InputMap keyMap = new SketchInputMap();
		/* Link the canvas input maps */
		keyMap.setParent(sketchCanvas.getInputMap(condition));
		sketchCanvas.setFocusable(true);
		// With focus traversal keys off, Tab reaches the "texttab" binding instead of moving focus
		// to another component.
		sketchCanvas.setFocusTraversalKeysEnabled(false);
		sketchCanvas.setInputMap(condition, keyMap);

		// Plain arrow keys move the selected objects, or scroll when nothing is selected.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downarrow");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "uparrow");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "leftarrow");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "rightarrow");
		
		// scrollbar accelerator keystrokes

		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controldownarrow");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controluparrow");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlleftarrow");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "controlrightarrow");

		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "texttab");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), "shiftdelete");

		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "pageup");
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "pagedown");

		/*
		 * press and released shift
		 */
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,InputEvent.SHIFT_DOWN_MASK,false), "shiftmodifier");
		// The Shift key is bound on press (with the Shift mask) and on release (no modifiers,
		// onKeyRelease true), so the editor learns of both changes.
		keyMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,0,true), "shiftmodifier");

		sketchCanvas.getActionMap().put("shiftmodifier",
				new AbstractAction() {

					@Override
					public void actionPerformed(ActionEvent e) {
						// getModifiers returns the older mask constants, which is why the older
						// SHIFT_MASK, CTRL_MASK and ALT_MASK are combined below.
						int newModifiers = e.getModifiers();
						int oldModifiers = sketchPanel.getEditor().getModifiers();
						int mask = InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK;
						// The editor command runs only when the Shift, Ctrl or Alt bits differ
						// from the editor's stored modifiers. Drawing modes receive the full
						// modifiers, and other modes receive only the masked bits. The panel
						// repaints only when the command returns a non-zero value.
						if ((oldModifiers & mask) != (newModifiers & mask)) {
							SketchMode sm = sketchPanel.getEditor().getSketchMode();
							if (sm instanceof MoleculeSM || sm instanceof AtomSM
									|| sm instanceof BondSM || sm instanceof AbstractSelectSM) {
								// Drawing modes
								if (sketchPanel.getEditor().command(
										8, newModifiers) != 0) {
									sketchPanel.repaint();
								}
							} else {
								if (sketchPanel.getEditor().command(
										8, newModifiers & mask) != 0) {
									sketchPanel.repaint();
								}
							}
						}
					}

				});


		// Menu-key arrows always scroll. Plain arrows go through MoveAction with moveByView set to
		// true.
		sketchCanvas.getActionMap().put("controldownarrow", new ScrollAction(Direction.DOWN));
		sketchCanvas.getActionMap().put("controluparrow", new ScrollAction(Direction.UP));
		sketchCanvas.getActionMap().put("controlleftarrow", new ScrollAction(Direction.LEFT));
		sketchCanvas.getActionMap().put("controlrightarrow", new ScrollAction(Direction.RIGHT));

		sketchCanvas.getActionMap().put("downarrow", new MoveAction(Direction.DOWN, true));
		sketchCanvas.getActionMap().put("uparrow", new MoveAction(Direction.UP, true));
		sketchCanvas.getActionMap().put("leftarrow", new MoveAction(Direction.LEFT, true));
		sketchCanvas.getActionMap().put("rightarrow", new MoveAction(Direction.RIGHT, true));
		
		
		sketchCanvas.getActionMap().put("delete", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Same history pattern as paste. handleDelete(false) deletes a character or
				// forwards a Delete key, while the Shift form copies what it deletes.
				boolean historizeEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					handleDelete(false);
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historizeEnabled);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
					consumed(true);
				}
			}
		});
		sketchCanvas.getActionMap().put("shiftdelete", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				boolean historizeEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					handleDelete(true);
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historizeEnabled);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
					consumed(true);
				}
			}
		});
		// The Tab character goes to the keyboard input like any typed character. The action does
		// not set consumed.
		sketchCanvas.getActionMap().put("texttab", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				keyboardInput.add('\t', sketchPanel);
				handleKeyType();

			}
		});
		sketchCanvas.getActionMap().put("escape", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Escape resets the canvas, drops any pending typed input and calls
				// pressButton(false).
				sketchCanvas.reset();
				keyboardInput.clear();
				sketchPanel.pressButton(false);
			}
		});
		sketchCanvas.getActionMap().put("enter", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {

				boolean historizeEnabled = sketchPanel.getEditor().setHistorizeEnabled(false);
				try {
					// There are three outcomes. If enter() succeeds, the result is applied. If it
					// fails but completion is possible, the input is completed and then applied.
					// Otherwise the input is discarded and the typed string is repainted.
					if (!keyboardInput.enter() ) {
						if (keyboardInput.isUnfinishedButCompletionPossible()) {
							keyboardInput.complete();
							handleKeyType();
						} else {
							// if input is invalid -> clear
							keyboardInput.clear();
							sketchCanvas.repaintKeyinString();
						}
					} else {
						handleKeyType();
					}
				} finally {
					sketchPanel.getEditor().setHistorizeEnabled(historizeEnabled);
					sketchPanel.getEditor().historize();
					sketchPanel.setScrollbars(true);
					sketchCanvas.repaint();
				}
			}
		});

		sketchCanvas.getActionMap().put("pageup", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sketchPanel.pageUp();
				consumed(true);
			}
		});

		sketchCanvas.getActionMap().put("pagedown", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				sketchPanel.pageDown();
				consumed(true);
			}
		});
		// SketchInputMap falls back to this action for any character keystroke that has no binding
		// of its own.
		sketchCanvas.getActionMap().put("keytype", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				
				if (consumed) {
					consumed(false);
					return;
				}
				String command = e.getActionCommand();
				int modifiers = e.getModifiers();
				// CTRL_MASK and ALT_MASK are different bits, so the two masked values are equal
				// only when both are zero. For example, Ctrl alone gives 2 against 0 and Ctrl+Alt
				// gives 2 against 8, so both are rejected.
				if (command != null && command.length() > 0 
						&& (modifiers & InputEvent.CTRL_MASK) == 
							(modifiers & InputEvent.ALT_MASK)) {
					// typed character without Ctrl or Alt
					keyboardInput.add(command.charAt(0), sketchPanel);
					handleKeyType();
				}
			}
		});
	}
	

	private void consumed(boolean value) {
		consumed = value;
	}
	

	/**
	 * selectMode true comes from Shift+Delete. It deletes the selection and copies it, and does
	 * nothing if deleteChar reports false. Without selectMode, a false result forwards a Delete
	 * character to the keyboard input and applies it.
	 */
	private void handleDelete(boolean selectMode) {
		if (selectMode) {

			if (keyboardInput.deleteChar(true)) {
				updateTextBoxEditor();
				copyInTextBox();
				sketchCanvas.repaint();
			}

		} else {

			if (keyboardInput.deleteChar(false)) {
				updateTextBoxEditor();
				sketchCanvas.repaint();
			} else {
				keyboardInput.add((char) KeyEvent.VK_DELETE, sketchPanel);
				updateTextBoxEditor();
				handleKeyType();
			}

		}

	}
	
	/**
	 * When the keyboard input yields a sketch mode, the mode moves to the pointer position and its
	 * button is pressed, but only if the mode has no molecule or the editor allows that molecule.
	 * When there is no mode and the template number is zero or less, the canvas and the typed
	 * string are repainted. In the other cases nothing happens.
	 */
	private void handleKeyType() {
		DPoint3 pointerPos = sketchCanvas.getPointerPos();
		SketchMode sm = keyboardInput.getSketchMode();
		int template = keyboardInput.getTemplateNumber();
		if (sm != null) {
			Molecule mol = sm.getMol();
			if (mol == null || sketchPanel.getEditor().isAllowed(mol)) {
				sm.moveTo(pointerPos);
				sketchPanel.pressButton(sm, false);
			}
		} else if (template<=0) {
			sketchCanvas.repaint();
			sketchCanvas.repaintKeyinString();
		}

	}
	
	/**
	 * Updates the text box editor if a text box is focused.
	 */
	private void updateTextBoxEditor() {
		// The editor is taken from the canvas here, while the actions above use the panel's
		// editor.
		MolEditor editor = sketchCanvas.getEditor();
		/*
		 * Update the TextEditor components
		 */
		if (textBoxEditor != null && editor.getFocusedMTextBox()!=null) {
			textBoxEditor.update();
		}

	}
	/**
	 * Returns false and leaves the system clipboard unchanged when the temporary contents are
	 * null.
	 */
	private boolean copyInTextBox() {
		String selection  = keyboardInput.getTemporaryTextClipboardContents(); 
		if (selection!=null) {
			ClipboardHandler.putStringToClipboard(selection);
			return true;
		}
		return false;
	}
	
	/**
	 * A null box gives false with no effect. A null clipboard string resets the canvas and also
	 * gives false.
	 */
	private boolean pasteInTextBox(MTextBox box) {
		if (box!=null) {
			String paste = ClipboardHandler.getStringFromClipboard();
			if (paste!=null) {
				box.addString(paste);
				return true;
			} else {
				sketchCanvas.reset();
			}
		}
		return false;
		
	}

	/**
	 * The lookup order is: the box map first while a text box is focused, then this map and its
	 * parent, then the "keytype" fallback, and finally the control-character filter.
	 */
	private class SketchInputMap extends InputMap {


		@Override
		public Object get(KeyStroke keyStroke) {
			Object obj = super.get(keyStroke);
			/* Text box shortcuts take precedence while a text box is focused */
			if (sketchPanel.getEditor().getFocusedMTextBox() != null) {
				Object obj2 = boxInputMap.get(keyStroke);
				if (obj2 != null) {
					obj = obj2;
					return obj;
				}
			}
			
			/* Transform keys to drawing actions */
			if (obj == null && keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
				obj = "keytype";
			}
			/* Control characters other than backspace are not typed */
			if (obj != null && obj.equals("keytype") && keyStroke.getKeyChar() != KeyEvent.VK_BACK_SPACE
					&& keyStroke.getKeyChar() < '\u001f') {
				obj = null;
			}
			return obj;
		}

	}

	
	/**
	 * The dx and dy values are unit steps in screen axes, where a positive dy points down.
	 */
	private enum Direction {
		// Note: y axis of screen is inverted
		UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);

		private final int dx;
		private final int dy;

		Direction(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
		}

		public int getDx() {
			return dx;
		}

		public int getDy() {
			return dy;
		}
	}

	/**
	 * Bound with moveByView true, so the step is taken in view axes.
	 */
	private final class MoveAction extends AbstractAction {

		private final Direction direction;
		private final boolean moveByView;

		public MoveAction(Direction direction, boolean moveByView) {
			this.direction = direction;
			this.moveByView = moveByView;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			move(direction, moveByView);
		}
	}

	/**
	 * With a selection, every transformable selected object is translated by one step. Without a
	 * selection, the view scrolls instead.
	 */
	private void move(Direction direction, boolean moveByView) {

		if (sketchCanvas.getEditor().hasSelection()) {

			List<MObject> selection = sketchCanvas.getEditor()
					.getSelectionDocument().getAllObjects();

			final CTransform3D transform = new CTransform3D();
			if (moveByView) {

				final CTransform3D viewTransform = new CTransform3D();
				viewTransform.set(sketchCanvas.getPainter().getTransformMatrix());

				CTransform3D invertViewTransform = new CTransform3D();
				invertViewTransform.set(viewTransform);
				invertViewTransform.invert();

				CTransform3D translateTransform = new CTransform3D();
				// For example, a normalized scale of 1.0 gives step = 1.54 × 0.18 / 30 = 0.00924.
				// The translation is placed between the inverse view transform and the view
				// transform, so the step follows the screen axes.
				double scale = new ZoomModel(sketchPanel).getNormalizedScale();
				double step = (scale * 1.54) * 0.18 / 30;
				translateTransform.setTranslation(direction.getDx() * step, direction.getDy() * step, 0);

				// transform: 1. view to 2. document coordinate
				transform.mul(invertViewTransform);
				transform.mul(translateTransform);
				transform.mul(viewTransform);

			} else {
				// Here the step is a fixed 1.54 per press, and dy is negated. UP (dy = -1)
				// therefore becomes +1.54 along y, the opposite sign of the screen axis.
				transform.setTranslation(direction.getDx() * 1.54, -1 * direction.getDy() * 1.54, 0);
			}

			for (MObject selObject : selection) {
				// Objects that are not transformable stay put. setScrollbars(false) runs once per
				// selected object, including ones that did not move.
				if (selObject.isTransformable()) {
					selObject.transform(transform, 0, null);
				}
				sketchPanel.setScrollbars(false);
			}
		} else {
			scroll(direction);
		}
		// Arrow moves clear consumed, so the next character typed is not swallowed.
		consumed(false);
	}

	
	private final class ScrollAction extends AbstractAction {

		private final Direction direction;

		public ScrollAction(Direction direction) {
			this.direction = direction;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			scroll(direction);
		}
	}

	/**
	 * Each press shifts the scrollbar positions by 10 along the direction. For example, LEFT
	 * lowers the horizontal position by 10 and leaves the vertical position unchanged.
	 */
	private void scroll(Direction direction) {
		this.sketchPanel.setScrollbars(this.sketchPanel
				.getHScrollBarPos()
				+ (10 * direction.getDx()), this.sketchPanel
				.getVScrollBarPos()
				+ (10 * direction.getDy()), false, false);
		// Like move, scroll clears consumed after acting.
		consumed(false);
	}
}

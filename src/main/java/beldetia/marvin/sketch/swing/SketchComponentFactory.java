/*
 * Builds Swing buttons, toolbars and menu components by delegating to the default button and menu
 * factories, then hooks the created controls so that using them hands keyboard focus back to the
 * sketch canvas. Buttons, toggle buttons and toolbars get this object as a mouse listener, whose
 * mouseClicked requests focus. Plain, check-box and radio menu items get it as an action listener,
 * whose actionPerformed does the same. Menus, menu bars and popup menus are returned without a
 * listener.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

class SketchComponentFactory extends MouseAdapter implements ButtonFactory, MenuFactory, ActionListener {

	/**
	 * Target of every focus request; one canvas is shared by all components this factory creates.
	 */
	private SketchCanvas canvas;

	public SketchComponentFactory(SketchCanvas canvas) {
		this.canvas = canvas;
	}

	public JButton createButton() {
		JButton btn = DefaultButtonFactory.getInstance().createButton();
		// A mouse listener is used rather than an action listener, so the focus request fires on
		// any click on the button, independent of its action.
		btn.addMouseListener(this);
		return btn;
	}

	public JToggleButton createSplitToggleButton(JPopupMenu menu) {
		JToggleButton btn = DefaultButtonFactory.getInstance().createSplitToggleButton(menu);
		btn.addMouseListener(this);
		return btn;
	}

	public JToggleButton createToggleButton() {
		JToggleButton btn = DefaultButtonFactory.getInstance().createToggleButton();
		btn.addMouseListener(this);
		return btn;
	}

	public JToolBar createToolBar() {
		JToolBar tbar = DefaultButtonFactory.getInstance().createToolBar();
		tbar.addMouseListener(this);
		return tbar;
	}

	public JCheckBoxMenuItem createCheckBoxMenuItem() {
		JCheckBoxMenuItem btn = DefaultMenuFactory.getInstance().createCheckBoxMenuItem();
		btn.addActionListener(this);
		return btn;
	}

	public JMenu createMenu() {
		// Containers get no listener; focus goes back to the canvas only when an item inside them
		// fires its action.
		return DefaultMenuFactory.getInstance().createMenu();
	}

	public JMenuBar createMenuBar() {
		return DefaultMenuFactory.getInstance().createMenuBar();
	}

	public JMenuItem createMenuItem() {
		JMenuItem itm = DefaultMenuFactory.getInstance().createMenuItem();
		itm.addActionListener(this);
		return itm;
	}

	public JPopupMenu createPopupMenu() {
		return DefaultMenuFactory.getInstance().createPopupMenu();
	}

	public JRadioButtonMenuItem createRadioButtonMenuItem() {
		JRadioButtonMenuItem btn = DefaultMenuFactory.getInstance().createRadioButtonMenuItem();
		btn.addActionListener(this);
		return btn;
	}

	public void mouseClicked(MouseEvent e) {
		// requestFocusInWindow does not move focus across windows, so this only takes effect while
		// the canvas's window holds focus.
		canvas.requestFocusInWindow();
	}

	public void actionPerformed(ActionEvent e) {
		canvas.requestFocusInWindow();
	}

}

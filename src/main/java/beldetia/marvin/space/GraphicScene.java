package beldetia.marvin.space;

import beldetia.marvin.space.gui.EventHandler;
import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.awt.Graphics;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;
import javax.media.opengl.glu.GLU;

/**
 * The 3D scene of the viewer: a grid of cells ({@link GraphicCell}), each holding components
 * (molecules, macromolecules, monitors, labels), drawn with OpenGL on this panel. One cell is
 * active: the commands of the menus act on it. Draw properties given to
 * {@link #processEvent(String, String)} go to every cell and their components. The mouse and the
 * errors are handled by its {@link EventHandler}.
 */
public class GraphicScene extends GLJPanel implements GLEventListener {

    private static final long serialVersionUID = 1L;

    /** The OpenGL implementation (vendor, renderer, version), once a context was made. */
    public static String GLInfo = "OpenGL is not initialized";

    private GraphicCell[] cells = new GraphicCell[0];
    private int rows = 1;
    private int cols = 1;
    private int activeCell = 0;
    private GL gl = null;
    private GLU glu = null;
    private Color background = Color.black;
    private final EventHandler eventHandler;
    private int[] pickRequest = null;
    /** Why OpenGL can't draw here (its native libraries are missing), or null. */
    private Throwable glError = null;

    /**
     * Creates a scene of one cell.
     */
    public GraphicScene() {
        this(1, 1);
    }

    /**
     * Creates a scene of a grid of cells.
     * @param rows the rows
     * @param cols the columns
     */
    public GraphicScene(int rows, int cols) {
        setCellLayout(rows, cols);
        addGLEventListener(this);
        eventHandler = new EventHandler(this);
        addMouseListener(eventHandler);
        addMouseMotionListener(eventHandler);
        addMouseWheelListener(eventHandler);
    }

    /** @return the handler of the mouse, the tools and the errors */
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    // ------------------------------------------------------------ cells

    /**
     * Arranges the cells in a grid; the cells there are keep their components, cells beyond the
     * new count are dropped.
     * @param rows the rows
     * @param cols the columns
     */
    public void setCellLayout(int rows, int cols) {
        // Rows and columns are never below 1, so there is always a cell and the divisions by rows
        // and cols are safe.
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
        GraphicCell[] c = new GraphicCell[this.rows * this.cols];
        for (int i = 0; i < c.length; ++i) {
            if (i < cells.length) {
                c[i] = cells[i];
            } else {
                c[i] = new GraphicCell();
                c[i].setIndex(i);
                c[i].setBackgroundColor(background);
                if (gl != null) {
                    // Only cells made after init() get the context here; cells that exist at
                    // init() get it there.
                    c[i].setContexts(i / this.cols, i % this.cols, i, 0, 0, gl, glu);
                }
            }
            // Every cell gets its row and column again, since the column count may have changed.
            // Cell 3 is row 1 column 1 with 2 columns, but row 1 column 0 with 3.
            c[i].setIndices(i / this.cols, i % this.cols);
        }
        // Dropped cells are emptied so their components release their resources.
        for (int i = c.length; i < cells.length; ++i) {
            cells[i].removeAllComponents();
        }
        cells = c;
        // Brings the active index into the new range when cells were dropped.
        setActiveCell(Math.min(activeCell, cells.length - 1));
        layoutCells(getWidth(), getHeight());
    }

    /** @return the number of rows of cells */
    public int getRowCount() {
        return rows;
    }

    /** @return the number of columns of cells */
    public int getColumnCount() {
        return cols;
    }

    /** @return the number of cells */
    public int getCellCount() {
        return cells.length;
    }

    /**
     * @param i the index
     * @return the cell
     */
    public GraphicCell getCell(int i) {
        return cells[i];
    }

    /** @return the active cell */
    public GraphicCell getActiveCell() {
        return cells[activeCell];
    }

    /** @return the index of the active cell */
    public int getActiveCellIndex() {
        return activeCell;
    }

    /**
     * Makes a cell active.
     * @param i the index
     */
    public void setActiveCell(int i) {
        // Only the lower bound is checked; an index past the last cell is taken as it is.
        activeCell = Math.max(0, i);
        for (int k = 0; k < cells.length; ++k) {
            if (k == activeCell) {
                cells[k].setActive();
            } else {
                cells[k].setInactive();
            }
        }
    }

    /** @return the index of the first cell without components, -1 if all have some */
    public int getEmptyCellIndex() {
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i].getComponentCount() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the cell that shows a point of the panel.
     * @param x the x of the panel
     * @param y the y of the panel (from the top)
     * @return the index of the cell
     */
    public int getCellIndexAt(int x, int y) {
        // At least 1, so a panel narrower than the grid doesn't divide by zero.
        int w = Math.max(1, getWidth() / cols);
        int h = Math.max(1, getHeight() / rows);
        // Pixels left over from the integer division belong to the last column. With a width of
        // 301 and 3 columns, w is 100 and x 300 gives 3, which is clamped to 2.
        int c = Math.min(cols - 1, Math.max(0, x / w));
        int r = Math.min(rows - 1, Math.max(0, y / h));
        return r * cols + c;
    }

    private void layoutCells(int width, int height) {
        int w = width / cols;
        int h = height / rows;
        for (int i = 0; i < cells.length; ++i) {
            int r = i / cols;
            int c = i % cols;
            cells[i].setSize(w, h);
            // GL places cell origins from the bottom left, so row 0 goes on top. With 2 rows of
            // height 200, row 0 gets y 200 and row 1 gets y 0.
            cells[i].setOrigin(c * w, (rows - 1 - r) * h);
        }
    }

    // ------------------------------------------------------------ components

    /**
     * Adds a component to a cell.
     * @param c the component
     * @param cellIndex the cell
     * @throws Exception if the cell can't take it
     */
    public void addComponent(GraphicComponent c, int cellIndex) throws Exception {
        GraphicCell cell = cells[cellIndex];
        if (gl != null) {
            c.setGL(gl, glu);
        }
        if (c instanceof MacroMoleculeComponent) {
            ((MacroMoleculeComponent) c).setProgressBar(eventHandler.getProgressBar());
        }
        cell.addComponent(c);
        // The view is reset only once GL exists and only for components that count in the camera
        // box; init() resets every cell anyway.
        if (gl != null && c.modifiesOrigin) {
            cell.resetView();
        }
    }

    /**
     * Removes a component from its cell (with its monitors and labels).
     * @param c the component
     */
    public void removeComponent(GraphicComponent c) {
        if (c.getCell() != null) {
            c.getCell().removeComponent(c);
        }
        refresh();
    }

    /** Removes the components of all cells. */
    public void removeAllComponents() {
        for (GraphicCell c : cells) {
            c.removeAllComponents();
        }
        refresh();
    }

    /**
     * Removes the components of a class from all cells.
     * @param cl the class
     */
    public void removeAllComponents(Class cl) {
        for (GraphicCell c : cells) {
            c.removeComponent(cl);
        }
        refresh();
    }

    /** Removes the selected components of the active cell. */
    public void removeSelectedComponents() {
        getActiveCell().removeSelectedComponents();
        refresh();
    }

    /** Removes the unselected components of the active cell. */
    public void removeUnselectedComponents() {
        getActiveCell().removeUnselectedComponents();
        refresh();
    }

    /** Removes the unselected monitors of the active cell. */
    public void removeUnselectedMonitors() {
        getActiveCell().removeUnselectedMonitors();
        refresh();
    }

    /** Shows every component of the active cell. */
    public void showAllComponents() {
        getActiveCell().showAllComponents();
        refresh();
    }

    /**
     * Shows the components of a class in the active cell.
     * @param cl the class
     */
    public void showAllComponents(Class cl) {
        getActiveCell().showAllComponents(cl);
        refresh();
    }

    /**
     * Hides the components of a class in the active cell.
     * @param cl the class
     */
    public void hideAllComponents(Class cl) {
        getActiveCell().hideAllComponents(cl);
        refresh();
    }

    /** Shows the monitors of the active cell. */
    public void showAllMonitors() {
        getActiveCell().showAllMonitors();
        refresh();
    }

    /** Hides the monitors of the active cell. */
    public void hideAllMonitors() {
        getActiveCell().hideAllMonitors();
        refresh();
    }

    /** Hides the selected elements of the active cell. */
    public void hideSelectedComponents() {
        getActiveCell().hideSelectedComponents();
        refresh();
    }

    /** Hides the unselected elements of the active cell. */
    public void hideUnselectedComponents() {
        getActiveCell().hideUnselectedComponents();
        refresh();
    }

    /** Fades the selected elements of the active cell. */
    public void fadeSelectedComponents() {
        getActiveCell().fadeSelectedComponents();
        refresh();
    }

    /** Fades the unselected elements of the active cell. */
    public void fadeUnselectedComponents() {
        getActiveCell().fadeUnselectedComponents();
        refresh();
    }

    /** Shows the faded elements of the active cell normally. */
    public void showFaded() {
        getActiveCell().showFaded();
        refresh();
    }

    // ------------------------------------------------------------ properties

    /**
     * Sets a draw property of every cell and its components, e.g. "Ligand.DrawType" "Stick",
     * "Depthcue.Near" "10", "Colors.CPK.C" "#808080" (the color of an element), "Background"
     * "#000000".
     * @param key the property
     * @param value its value
     */
    public void processEvent(String key, String value) {
        try {
            if (key.startsWith("Colors.CPK.")) {
                // 11 is the length of "Colors.CPK.". An atomic number out of range is ignored by
                // setCPKColor, and a bad color string throws and is reported below. The key still
                // goes on to every cell.
                Colors.setCPKColor(PeriodicSystem.getAtomicNumber(key.substring(11)), Color.decode(value));
            } else if (key.equals("Background")) {
                background = Color.decode(value);
                for (GraphicCell c : cells) {
                    c.setBackgroundColor(background);
                }
                refresh();
                // The background is handed to the cells directly, not as a draw property.
                return;
            }
            for (GraphicCell c : cells) {
                c.setDrawProperty(key, value);
            }
        } catch (Exception ex) {
            // Any failure is reported with the key and value rather than thrown, and the scene is
            // drawn again anyway.
            eventHandler.handleMyErrors(ex, "Bad property " + key + " = " + value);
        }
        refresh();
    }

    /** Draws the scene again. */
    public void refresh() {
        repaint();
    }

    /** Tells every component that its coordinates changed, then draws the scene again. */
    public void redraw() {
        for (GraphicCell cell : cells) {
            for (int i = 0; i < cell.getComponentCount(); ++i) {
                cell.getComponent(i).notifyCoordinateChange();
            }
        }
        refresh();
    }

    /**
     * Picks at a point at the next drawing; the event handler gets the result.
     * @param x the x of the panel
     * @param y the y of the panel (from the top)
     */
    public void requestPick(int x, int y) {
        // Picking needs the GL context, which is current only inside display(), so the point is
        // stored and handled at the next drawing.
        pickRequest = new int[] {x, y};
        refresh();
    }

    // ------------------------------------------------------------ OpenGL

    /**
     * Draws the scene through OpenGL; where OpenGL can't be loaded (no native libraries), the
     * panel tells so instead.
     */
    protected void paintComponent(Graphics g) {
        // Once loading failed, glError stays set and OpenGL is never tried again on this panel.
        if (glError == null) {
            try {
                super.paintComponent(g);
                return;
            } catch (UnsatisfiedLinkError e) {
                glError = e;
            } catch (NoClassDefFoundError e) {
                glError = e;
            }
            GLInfo = "OpenGL is not available: " + glError.getMessage();
        }
        g.setColor(background);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.white);
        g.drawString("OpenGL is not available here, the scene can't be drawn:", 10, 20);
        // getMessage may return null, which String.valueOf turns into text.
        g.drawString(String.valueOf(glError.getMessage()), 10, 36);
    }

    /**
     * Sets up OpenGL: depth test, lighting, colored materials; the cells get the context.
     */
    public void init(GLAutoDrawable drawable) {
        gl = drawable.getGL();
        glu = new GLU();
        GLInfo = "GL_VENDOR: " + gl.glGetString(GL.GL_VENDOR) + "\nGL_RENDERER: "
                + gl.glGetString(GL.GL_RENDERER) + "\nGL_VERSION: " + gl.glGetString(GL.GL_VERSION);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glEnable(GL.GL_SCISSOR_TEST);
        gl.glEnable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_LIGHT0);
        // A w of 0 makes LIGHT0 a directional light shining along (1, 1, 1), not a point light.
        gl.glLightfv(GL.GL_LIGHT0, GL.GL_POSITION, new float[] {1, 1, 1, 0}, 0);
        gl.glEnable(GL.GL_COLOR_MATERIAL);
        gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT_AND_DIFFUSE);
        // Keeps normals unit length under scaling, so lighting doesn't change when a component is
        // resized.
        gl.glEnable(GL.GL_NORMALIZE);
        gl.glEnable(GL.GL_CULL_FACE);
        // This only takes effect where GL_BLEND is enabled.
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < cells.length; ++i) {
            cells[i].setContexts(i / cols, i % cols, i, 0, 0, gl, glu);
        }
        // Uses the drawable's size, which is valid here even when the panel's size was not known
        // at construction.
        layoutCells(drawable.getWidth(), drawable.getHeight());
        for (GraphicCell c : cells) {
            c.resetView();
        }
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
        layoutCells(width, height);
    }

    /**
     * Draws the cells (with borders if there are several); a pending pick is done first.
     */
    public void display(GLAutoDrawable drawable) {
        if (pickRequest != null) {
            // The request is cleared before picking, so a repaint asked for during the pick
            // doesn't pick again. A second request made before this drawing replaces the first,
            // and only the latest point is picked.
            int[] p = pickRequest;
            pickRequest = null;
            GraphicCell cell = cells[getCellIndexAt(p[0], p[1])];
            // The panel's y counts from the top and GL's window y from the bottom, so it is
            // flipped here. With a height of 400, a click at y 10 is picked at 390.
            UOID id = cell.locateObject(p[0], getHeight() - p[1]);
            eventHandler.picked(cell, id);
        }
        // The AWT 0 to 255 components become GL's 0 to 1; alpha is always 1.
        gl.glClearColor(background.getRed() / 255f, background.getGreen() / 255f,
                background.getBlue() / 255f, 1f);
        for (GraphicCell c : cells) {
            c.draw();
            if (cells.length > 1) {
                c.drawBorders();
            }
        }
    }

    public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {
    }
}

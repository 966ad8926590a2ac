/*
 * Stand-in for JDualThumbSlider of the "org.gnf.jext" Swing extensions, which no package
 * registry serves. A horizontal slider with two thumbs that choose a range (the lower and the
 * upper value) within its minimum and maximum. Dragging a thumb fires change events; setting a
 * value fires a "minValue" or "maxValue" property change. Written from its callers in
 * beldetia.marvin.space.
 */
package org.gnf.jext.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A slider with a lower and an upper thumb.
 */
public class JDualThumbSlider extends JComponent {

    private static final long serialVersionUID = 1L;
    private static final int THUMB = 6;

    private int minimum = 0;
    private int maximum = 100;
    private int minValue = 0;
    private int maxValue = 100;
    private final EventListenerList changeListeners = new EventListenerList();
    private boolean draggingMin;

    /**
     * Creates a slider from 0 to 100 with the thumbs at its ends.
     */
    public JDualThumbSlider() {
        setPreferredSize(new Dimension(90, 18));
        MouseAdapter m = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int v = valueAt(e.getX());
                draggingMin = Math.abs(v - minValue) <= Math.abs(v - maxValue);
                drag(v);
            }

            public void mouseDragged(MouseEvent e) {
                drag(valueAt(e.getX()));
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    private void drag(int v) {
        if (draggingMin) {
            minValue = Math.max(minimum, Math.min(v, maxValue));
        } else {
            maxValue = Math.min(maximum, Math.max(v, minValue));
        }
        repaint();
        fireStateChanged();
    }

    private int valueAt(int x) {
        int w = Math.max(1, getWidth() - 2 * THUMB);
        return minimum + Math.round((float) (x - THUMB) * (maximum - minimum) / w);
    }

    private int xOf(int v) {
        int w = Math.max(1, getWidth() - 2 * THUMB);
        return THUMB + (int) ((long) (v - minimum) * w / Math.max(1, maximum - minimum));
    }

    /** @param min the smallest value */
    public void setMinimum(int min) {
        minimum = min;
        minValue = Math.max(minValue, min);
        maxValue = Math.max(maxValue, min);
        repaint();
    }

    /** @param max the largest value */
    public void setMaximum(int max) {
        maximum = max;
        minValue = Math.min(minValue, max);
        maxValue = Math.min(maxValue, max);
        repaint();
    }

    /** @return the value of the lower thumb */
    public int getMinValue() {
        return minValue;
    }

    /** @param v the value of the lower thumb (kept within the range and below the upper one) */
    public void setMinValue(int v) {
        int old = minValue;
        minValue = Math.max(minimum, Math.min(v, maxValue));
        repaint();
        firePropertyChange("minValue", old, minValue);
    }

    /** @return the value of the upper thumb */
    public int getMaxValue() {
        return maxValue;
    }

    /** @param v the value of the upper thumb (kept within the range and above the lower one) */
    public void setMaxValue(int v) {
        int old = maxValue;
        maxValue = Math.min(maximum, Math.max(v, minValue));
        repaint();
        firePropertyChange("maxValue", old, maxValue);
    }

    /** @param l told when a thumb is dragged */
    public void addChangeListener(ChangeListener l) {
        changeListeners.add(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : changeListeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    protected void paintComponent(Graphics g) {
        int y = getHeight() / 2;
        g.setColor(Color.gray);
        g.drawLine(THUMB, y, getWidth() - THUMB, y);
        g.setColor(new Color(0x3070c0));
        g.fillRect(xOf(minValue), y - 1, xOf(maxValue) - xOf(minValue), 3);
        g.setColor(Color.darkGray);
        g.fillRect(xOf(minValue) - THUMB / 2, y - THUMB, THUMB, 2 * THUMB);
        g.fillRect(xOf(maxValue) - THUMB / 2, y - THUMB, THUMB, 2 * THUMB);
    }
}

/*
 * Checks that swapping the more component of an ExtendedToolBar takes the old one out and puts the
 * new one where it stood, after the items.
 */
package beldetia.marvin.uif.util.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.Test;

/**
 * The toolbar that collapses the items it cannot show behind a more button.
 */
public class ExtendedToolBarTest {

    @Test
    public void replacesTheMoreButton() {
        ExtendedToolBar bar = new ExtendedToolBar();
        JButton item = new JButton("item");
        bar.add(item);
        JComponent old = bar.getMoreComponent();
        JButton more = new JButton("more");
        bar.setMoreComponent(more);
        // With one item added, the bar holds the item at index 0 and the more component at index
        // 1. After the swap the old one is gone, and the count stays 2 with the new button at
        // index 1.
        assertEquals(-1, bar.getComponentIndex(old));
        assertEquals(2, bar.getComponentCount());
        assertSame(more, bar.getComponent(1));
        assertSame(more, bar.getMoreComponent());
    }
}

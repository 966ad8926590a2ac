/*
 * Narrows a JTree to the nodes whose text starts with what is typed in a text component. Each
 * insert or remove in the component's document runs updateFilter. updateFilter brings a FilterList
 * of chained FilteredTreeModels up to the current text and hands the chain's last model to the
 * single FilteredTreeModel installed in the tree. The tree's original model stays first in that
 * chain, which is what release puts back. bind stores the instance as a tree client property so
 * that release can find it later.
 */
package beldetia.marvin.sketch.swing.modules;

import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class FilterUtil implements DocumentListener
{
    private JTextComponent component;
    private JTree tree;
    /**
     * The tree shows this model the whole time; only its delegate is swapped, so the tree keeps
     * one model object while the filter changes.
     */
    private FilteredTreeModel filteredModel;
    /**
     * Holds one model per typed prefix, so typing or deleting one character builds or drops just
     * one level.
     */
    private FilterUtil.FilterList filterList;

    public static FilteredTreeModel.Filter createTextFilter(String text)
    {
        return new TextFilter(text);
    }

    /**
     * The tree's model is read before it is replaced, so filterList and filteredModel both wrap
     * the tree's original model.
     */
    public FilterUtil(JTextComponent component, JTree tree)
    {
        this.component = component;
        this.tree = tree;
        this.filterList = new FilterUtil.FilterList(tree.getModel());
        this.filteredModel = new FilteredTreeModel(tree.getModel());
        component.getDocument().addDocumentListener(this);
        tree.setModel(this.filteredModel);
    }

    public static void bind(JTree tree, JTextComponent component)
    {
        FilterUtil filterUtil = new FilterUtil(component, tree);
        component.getDocument().addDocumentListener(filterUtil);
        tree.setModel(filterUtil.filteredModel);
        tree.putClientProperty(FilterUtil.class, filterUtil);
    }

    /**
     * Returns without doing anything for a tree that was never bound or was already released.
     */
    public static void release(JTree tree)
    {
        FilterUtil filterUtil = (FilterUtil)tree.getClientProperty(FilterUtil.class);
        if (filterUtil == null)
            return;
        tree.putClientProperty(FilterUtil.class, null);
        // bind leaves the listener registered twice, so both registrations are removed.
        filterUtil.component.getDocument().removeDocumentListener(filterUtil);
        filterUtil.component.getDocument().removeDocumentListener(filterUtil);
        tree.setModel(filterUtil.filterList.getDefaultModel());
    }

    /**
     * The selection is read before the delegate swap fires treeStructureChanged, so it can be put
     * back if its path still exists under the new filter.
     */
    private void updateFilter(  )
    {
        TreePath selectedPath = tree.getSelectionPath(  );
        filterList.setFilter( component.getText(  ) );
        filteredModel.setDelegate( filterList.getModel() );
        if( component.getText(  ).length(  ) != 0 )
            expandTree(  );
        // When the old selection is gone, the first leaf of the filtered tree is chosen instead,
        // but only while some text is present.
        if( ( selectedPath == null ) || !isPathExists( selectedPath ) )
        {
            if( component.getText(  ).length(  ) > 0 )
                selectedPath = firstNode( tree.getModel(  ) );
        }
        if( ( selectedPath != null ) && isPathExists( selectedPath ) )
        {
            tree.setSelectionPath( selectedPath );
            tree.scrollPathToVisible( selectedPath );
        }
    }

    /**
     * getRowCount is read again on each pass, so rows that appear when earlier rows expand are
     * expanded too, which opens the whole tree.
     */
    private void expandTree(  )
    {
        for( int i=0; i<tree.getRowCount(  ); i++ )
            tree.expandRow( i );
    }

    /**
     * The path must start at the model's current root, and each component must still be a child of
     * the one before it; getIndexOfChild returns -1 for a broken link.
     */
    private boolean isPathExists( TreePath path )
    {
        if( !path.getPathComponent( 0 ).equals( filteredModel.getRoot(  ) ) )
            return false;
        for( int i=1; i < path.getPathCount(  ); i++ )
        {
            if( filteredModel.getIndexOfChild( path.getPathComponent( i - 1 ),
                    path.getPathComponent( i ) ) == -1 )
                return false;
        }
        return true;
    }

    /**
     * Depth-first preorder search for the first leaf, using the LinkedList as a stack. For a root
     * with children A (a leaf) and B, B is pushed and then A, so A is popped next and root/A is
     * returned.
     */
    private static TreePath firstNode( TreeModel model )
    {
        if( model.getRoot(  ) == null )
            return null;
        LinkedList stack = new LinkedList(  );
        stack.add( new TreePath( model.getRoot(  ) ) );
        while( !stack.isEmpty(  ) )
        {
            TreePath path = (TreePath) stack.removeFirst(  );
            if( model.isLeaf( path.getLastPathComponent(  ) ) )
                return path;
            for( int i = model.getChildCount( path.getLastPathComponent(  ) ) - 1; i >= 0; i-- )
                stack.addFirst( path.pathByAddingChild( model.getChild( path.getLastPathComponent(  ), i ) ) );
        }
        return null;
    }
    /**
     * Attribute changes leave the text unchanged, so there is nothing to refilter.
     */
    public void changedUpdate( DocumentEvent e ) { }
    public void insertUpdate( DocumentEvent e ) { updateFilter(  ); }
    public void removeUpdate( DocumentEvent e ) { updateFilter(  ); }

    /**
     * The first model is unfiltered, and each later one filters the one before it by a prefix one
     * character longer. lastFilter's length therefore stays equal to the number of filtered
     * models.
     */
    private static class FilterList
    {
        private LinkedList models;
        private String lastFilter = "";

        private FilterList( TreeModel rootModel )
        {
            models = new LinkedList(  );
            models.add( rootModel );
        }

        /**
         * Example: going from "ab" to "ac", "ac" does not start with "ab", so one level is popped;
         * "ac" does start with "a", so one model for "ac" is added, leaving root, "a", "ac".
         */
        private void setFilter( String filter )
        {
            while( !filter.startsWith( lastFilter ) )
                removeLastFilter(  );
            for( int i = lastFilter.length(  ); i < filter.length(  ); i++ )
                addFilter( filter.substring( 0, i + 1 ) );
        }

        private TreeModel getDefaultModel(  )
        {
            return (TreeModel) models.getFirst(  );
        }

        private TreeModel getModel(  )
        {
            return (TreeModel) models.getLast(  );
        }

        private void removeLastFilter(  )
        {
            lastFilter = lastFilter.substring( 0, lastFilter.length(  ) - 1 );
            models.removeLast(  );
        }

        /**
         * The new level wraps the current last model, so it searches only the nodes that survived
         * the shorter prefix.
         */
        private void addFilter( String filter )
        {
            lastFilter = filter;
            FilteredTreeModel model = new FilteredTreeModel(
                        (TreeModel) models.getLast(  ) );
            model.setFilter( new FilterUtil.TextFilter( filter ) );
            models.add( model );
        }
    }

    private static class TextFilter implements FilteredTreeModel.Filter
    {
        private String text;

        public TextFilter( String text )
        {
            if( text == null ) throw new NullPointerException(  );
            this.text = text;
        }

        public boolean include( Object o )
        {
            return startsWithIgnoreCase( o );
        }

        /**
         * Only the first text.length() characters of o.toString() are compared, each lowercased.
         * "Benzene" passes for "be", and a string shorter than the text fails at once.
         */
        private boolean startsWithIgnoreCase( Object o )
        {
            String str = o.toString(  );
            if( str.length(  ) < text.length(  ) )
                return false;
            for( int i=text.length(  ) - 1; i>=0; i-- )
                if( Character.toLowerCase( str.charAt( i ) ) !=
                    Character.toLowerCase( text.charAt( i ) ) )
                    return false;
            return true;
        }

        public int hashCode(  )
        {
            return text.hashCode(  );
        }

        public boolean equals( Object obj )
        {
            if( !( obj instanceof TextFilter ) ) return false;
            TextFilter f = (TextFilter) obj;
            return text.equals( f.text );
        }
    }
}

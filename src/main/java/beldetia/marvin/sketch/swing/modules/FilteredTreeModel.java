/*
 * Shows a TreeModel either unchanged or cut down by a Filter. With no filter, every query goes to
 * the delegate. With a filter, filter() walks the whole delegate tree and builds a mirror of
 * DefaultMutableTreeNodes holding each included node and its ancestors, indexed by delegate
 * object; the child and root queries read that mirror. setDelegate and setFilter rebuild the
 * mirror and then send treeStructureChanged to listeners, while isLeaf always asks the delegate.
 */
package beldetia.marvin.sketch.swing.modules;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

final class FilteredTreeModel implements TreeModel
{
    private Filter filter;
    private TreeModel delegate;
    /**
     * Mirror of the delegate's root; it is null when nothing was included, and getRoot then
     * returns null.
     */
    private DefaultMutableTreeNode rootNode;

    /**
     * Maps each delegate object to its mirror node; lookups rely on the objects' equals and
     * hashCode.
     */
    private Map modelToFilteredMap;
    private EventListenerList listenerList;

    /**
     * No filter is set yet, so every query passes straight through until setFilter is called.
     */
    public FilteredTreeModel( TreeModel delegate )
    {
        this.delegate = delegate;
        this.listenerList = new EventListenerList(  );
    }

    public void setDelegate( TreeModel delegate )
    {
        if( delegate == null ) throw new NullPointerException(  );
        this.delegate = delegate;
        filter(  );
        fireTreeStructureChanged(  );
    }

    private void fireTreeStructureChanged(  )
    {
        if( getRoot(  ) == null ) fireTreeStructureChanged( null );
        else fireTreeStructureChanged( new TreePath( getRoot(  ) ) );
    }

    public void setFilter( Filter filter )
    {
        // Setting an equal filter changes nothing, so the rebuild and the event are skipped;
        // TextFilter compares by its text.
        if( this.filter == filter || ( this.filter != null && this.filter.equals( filter ) ) )
            return;
        this.filter = filter;
        filter(  );
        fireTreeStructureChanged(  );
    }

    /**
     * Example: root R with children A and B, where only A is included, gives R with the single
     * child A. R is kept as A's ancestor even though R itself is not included.
     */
    private void filter(  )
    {
        if( filter == null || delegate.getRoot(  ) == null )
        {
            rootNode = null;
            if( modelToFilteredMap != null )
                modelToFilteredMap.clear(  );
            modelToFilteredMap = null;
        }
        else
        {
            modelToFilteredMap = new HashMap(  );
            visit( new TreePath( delegate.getRoot(  ) ) );
            rootNode = nodeForObject( delegate.getRoot(  ) );
        }
    }

    /**
     * Every child is visited whether or not o matched, because a descendant can match below a
     * parent that does not. Nodes are reached in delegate order, so mirror children keep that
     * order.
     */
    private void visit( TreePath treePath )
    {
        Object o = treePath.getLastPathComponent(  );
        if( filter.include( o ) )
            ensurePathExists( treePath );
        for( int i=0; i<delegate.getChildCount( o ); i++ )
        {
            visit( treePath.pathByAddingChild( delegate.getChild( o, i ) ) );
        }
    }

    /**
     * Creates the node for the path's end if it is missing and, recursively, the nodes for its
     * ancestors, adding each to its parent's node. The root has no parent path and is left
     * unattached, and an object that is already mapped ends the upward walk.
     */
    private DefaultMutableTreeNode ensurePathExists( TreePath treePath )
    {
        DefaultMutableTreeNode node;
        Object o = treePath.getLastPathComponent(  );
        if( !hasNode( o ) )
        {
            node = createNode( o );
            if( treePath.getParentPath(  ) != null )
                ensurePathExists( treePath.getParentPath(  ) ).add( node );
        }
        else
        {
            node = nodeForObject( o );
        }
        return node;
    }

    private boolean hasNode( Object o )
    {
        return modelToFilteredMap.containsKey( o );
    }

    private DefaultMutableTreeNode createNode( Object o )
    {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode( o );
        modelToFilteredMap.put( o, node );
        return node;
    }

    private DefaultMutableTreeNode nodeForObject( Object o )
    {
        return (DefaultMutableTreeNode)modelToFilteredMap.get( o );
    }

    public Object getChild( Object parent, int index )
    {
        if( filter != null )
        {
            return ( (DefaultMutableTreeNode) nodeForObject( parent ).getChildAt( index ) ).getUserObject( );
        }
        return delegate.getChild( parent, index );
    }

    public int getChildCount( Object parent )
    {
        if( filter != null )
        {
            return nodeForObject( parent ).getChildCount( );
        }
        return delegate.getChildCount( parent );
    }

    /**
     * Returns -1 when either object is absent from the mirror or when the child is not under that
     * parent.
     */
    public int getIndexOfChild( Object parent, Object child )
    {
        if( filter != null )
        {
            DefaultMutableTreeNode parentNode = nodeForObject( parent );
            DefaultMutableTreeNode childNode = nodeForObject( child );
            if( parentNode == null || childNode == null )
                return -1;
            return parentNode.getIndex( childNode );
        }
        return delegate.getIndexOfChild( parent, child );
    }

    public Object getRoot()
    {
        if( filter != null )
        {
            return rootNode != null ? rootNode.getUserObject(  ) : null;
        }
        return delegate.getRoot(  );
    }

    /**
     * The answer comes from the delegate even while filtering, so a node whose children were all
     * filtered out still answers as it does in the delegate.
     */
    public boolean isLeaf( Object node )
    {
        return delegate.isLeaf( node );
    }

    private void fireTreeStructureChanged( TreePath parent )
    {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList( );
        // Process the listeners last to first, notifying
        // those that are interested in this event
        TreeModelEvent e = null;
        // The array holds class and listener pairs, so i lands on class slots and i+1 on the
        // listener.
        for( int i = listeners.length-2; i>=0; i-=2 )
        {
            if( listeners[i]==TreeModelListener.class )
            {
                // Lazily create the event:
                if( e == null )
                    e = new TreeModelEvent(this, parent );
                ( (TreeModelListener)listeners[i+1] ).treeStructureChanged( e );
            }
        }
    }

    public void addTreeModelListener( TreeModelListener l )
    {
        listenerList.add( TreeModelListener.class, l );
    }

    public void removeTreeModelListener( TreeModelListener l )
    {
        listenerList.remove( TreeModelListener.class, l );
    }

    public void valueForPathChanged( TreePath treePath, Object o )
    {
        // not supported
    }

    /**
     * include chooses which nodes appear; the ancestors of an included node are added regardless
     * of this test.
     */
    public static interface Filter
    {
        public boolean include( Object o );
    }
}

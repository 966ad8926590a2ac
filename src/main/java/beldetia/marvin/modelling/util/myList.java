/*
 * Stores objects in a chain of arrays, each holding basesize items plus a final slot that refers
 * to the next array. add appends at position items, following items/basesize links and creating
 * any missing array on the way. get, replace and swap follow the same links to reach an index but
 * never create arrays. empty only resets the count, so later adds reuse and overwrite the existing
 * arrays.
 */
package beldetia.marvin.modelling.util;

/**
 * Growable list storing items in chunks of <code>basesize</code> elements;
 * the last slot of each chunk links to the next chunk.
 */
public class myList
{
    private Object[] array ;
    private int items;
    private int basesize ;
    
    public myList(int basesize)
    {
        this.array = null;
        this.items = 0;
        // Sizes below 10 are raised to 10, and each chunk gets one extra slot for the link.
        if (basesize < 10)
            this.basesize = 10;
        else
            this.basesize = basesize;
        this.array = new Object[this.basesize+1];
        for(int i = 0; i < this.array.length; i++)
            this.array[i] = null;
    }

    public void empty()
    {
        this.items = 0;
    }

    public int add(Object item)
    {
        Object[] actual = this.array;
        // With basesize 10 and 23 items, depth is 2, so two links are followed and the item lands
        // in slot 3.
        int depth = this.items/this.basesize;
        for(int i = depth; i > 0; i--) // within loop creates memory
        {
            if (actual[this.basesize] == null)//space is needed
                actual[this.basesize] = new Object[this.basesize+1];
            actual = (Object[]) actual[this.basesize];
        }
	actual[this.items % this.basesize] = item;
        // Returns the new item's index, then increments the count.
        return this.items++;
    }
    
    public Object get(int i)
    {
        if (i < 0)
            return null;
        Object[] actual = this.array;
        // If the chain ends before depth links, actual becomes null and stays null, so null is
        // returned.
        int depth = i/this.basesize;
        for(int j = depth; j > 0; j--)
        {
            if (actual != null)
                actual = (Object[]) actual[this.basesize];
        }
        if (actual != null) 
        {
            return actual[i%this.basesize];
        }else
        {
            return null;
        }
    }
    
    public void swap(int first, int second)
    {
        Object temp = get(first);
        replace(first,get(second));
        replace(second,temp);
    }
    
    public void replace(int i, Object item)
    {
        if (i < 0)
        {
            System.err.println("Replace non existing");
            return;
        }
        Object[] actual = this.array;
        int depth = i/this.basesize;
        for(int j = depth; j > 0; j--)
        {
            if (actual != null)
                actual = (Object[]) actual[this.basesize];
        }
        int place = i%this.basesize;
        if (actual != null)
	  actual[place] = item;
        else
          System.err.println("Replace non existing");
    }
    
    public int size()
    {
        return this.items;
    }
    
}

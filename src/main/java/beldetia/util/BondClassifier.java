package beldetia.util;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
* BondClassifier implements the RingClassifier interface using
* fast and efficient DFS based cycle finding method.
* The result of this classification is a set of two boolean arrays
* one for the atoms and one for the bonds of the molecule, specifying
* which atom/bond is in a ring and which one is not.
*/
public class BondClassifier
    implements RingClassifier  {


    /**
     * The graph data representation, should not be modified in any case!
    */
    protected int[][] ctab = null;

    private int[] path    =null; //atomnumbers on the traversal path
    private int[] visited =null; //color of atoms
    private boolean[] ringatom =null; //isring flag for atoms
    private boolean[] ringbond =null; //isring flag for bonds
    private int[] dfs     =null; //order of the atoms in df
    private int[] root    =null; //root of the tree of the atom

    private int dfsindex  =0;  //counter for dfs
    private int dfsroot   =0;  //for counting roots
    private int pathlen   =0;  //length of the actual path


    /**
    * Constructor for the class
    */
    public BondClassifier(){
        // Initial capacity of 64 atoms. classify() grows the arrays as needed.
        alloc(64);
    }


   /**
    * Get number of atoms in graph.
    */
    public int getAtomCount() {
        // Once classify() returns, every atom has been visited, so this equals the atom count.
        return dfsindex;
    }


   /**
    * Method isRingAtom.
    * @return boolean
    */
    @Override
    public boolean isRingAtom(int index) {
        return ringatom[index];
    }


   /**
    * Method isRingBond.
    * @return boolean
    */
    @Override
    public boolean isRingBond(int index1,int index2) {
        // The bond index is symmetric, so the order of the two atoms does not matter.
        return ringbond[getBondIndex(index1,index2)];
    }


   /**
    * Gives back the atom with specified being processed in depth first order.
    * The order begins with 0 end ends with (getAtomCount()-1).
    * The ring finding algorithm uses
    * this order to traverse graph.
    *
    * @param id index in dfs order [0-getAtomCount()[
    *
    * @return int index of the atom with dfs order id
    */
    public int getAtomIndex(int id){
        return dfs[id];
    }


   /**
    * Gives back the root of spanning tree of that atom which
    * is belonged to (in the dfs order).
    */
    public int getRootDFS(int id) {
        return root[id];
    }


   /**
    * Execute classification on a given graph structure
    */
    @Override
    public void classify(MoleculeGraph graph){

        ctab = graph.getCtab();
        alloc(ctab.length);

        for(int i=0;i<ctab.length;i++)
            if(visited[i]==0) { //atom not processed yet?
                // Every atom in this connected component gets as its root the dfs position of the
                // component's first atom.
                dfsroot = dfsindex; //mark the next atom as root
                traverse(i);
            }
    }


    /**
     * Recursive, so the call depth grows with the length of the current path.
     */
    private void traverse(int atom){

        /*not to process an atom twice*/
        if(visited[atom]==2) return;

        /*marks a cycle in derivation tree*/
        if(visited[atom]==1){
            // State 1 means the atom is on the current path. Reaching it again closes a ring along
            // that path.
            setRing(atom);
            return;
        }

        /*set visited flag of the atom*/
        visited[atom]=1;

        root[atom] = dfsroot;

        dfs[dfsindex++]=atom;

        path[pathlen++]=atom; //add the current atom to the actual path

        // The atom just came from its parent, so that edge is skipped. Otherwise it would be seen
        // as a two-atom ring.
        int dontgo = pathlen>=2 ? path[pathlen-2] : -1;

        for(int i=0,sz=ctab[atom].length;i<sz;i++){
            int next    = ctab[atom][i];
            if(dontgo==next) continue;
            traverse(next);
        }

        visited[atom]=2;

        pathlen--;
    }


    private void setRing(int end){

        int previous = end;
        // Walks back from the path's tip to the revisited atom, marking each bond and atom on the
        // way as ring members.
        for(int i=pathlen-1;path[i]!=end;i--){
            ringbond[getBondIndex(previous, path[i])] = true;
            ringatom[path[i]]=true;
            previous = path[i];
        }
        ringatom[end]=true;
        ringbond[getBondIndex(previous, end)] = true;
    }


    private int getBondIndex(int i, int j) {
        // Triangular index over unordered pairs. For example (3,1) gives 3*2/2+1 = 4.
        return i>j ? (i*(i-1)/2)+j: (j*(j-1)/2)+i;
    }


    private void alloc(int size) {

        // Capacity doubles until it fits and never shrinks. For example, 100 atoms grow 64 to 128.
        int newsize=visited!=null ? visited.length : 1;
        while(newsize<size) newsize*=2;

        if( visited==null || newsize>visited.length ){
            visited = new int[newsize];
            path    = new int[newsize];
            dfs     = new int[newsize];
            root    = new int[newsize];
            ringatom   = new boolean[newsize];
            // One slot for each unordered atom pair, n(n-1)/2. For n = 128 that is 8128 slots.
            ringbond = new boolean[newsize*(newsize-1)/2];
        }

        // path, dfs and root are not cleared because each entry is written before it is read.
        Arrays.fill(visited, 0);
        Arrays.fill(ringatom, false);
        Arrays.fill(ringbond, false);

        dfsindex=0;
        pathlen=0;
    }
}

/*
 * Puts a viewer pane in an undecorated frame that ignores the close button. The constructor builds
 * the pane and makes it both the content pane and a key listener. It then calls prepareMenus to
 * trim or hide the menu bar, and pack sizes the frame last. Listener registration goes to the
 * pane, the window handle query goes to JNBTools, and getMViewPane exposes the pane itself.
 */
package beldetia.marvin.jnbadapters;

import beldetia.marvin.beans.MViewPane;

import com.jnbridge.jnbtools.JNBTools;

import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class MViewAdapter extends JFrame
{
    static{
        // Runs once when the class loads. Java versions whose string starts with 1.3 get the older
        // property name, and all others get the newer one; both ask macOS to show the menu bar at
        // the top of the screen.
        System.setProperty((System.getProperty("java.version").startsWith("1.3")) ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar", "true");
    }
    
    private MViewPane mviewPane;
    
    public MViewAdapter()
    {
        this(new String[0]);
    }
    
    /**
     * Creates the viewer frame; menu items whose action command is listed
     * in excludedCommands are removed, a null array hides the menu bar.
     */
    public MViewAdapter(String[] excludedCommands)
    {
        super();
        setUndecorated(true);
        setTitle("MarvinView");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        mviewPane = new MViewPane(null);
        mviewPane.setParams("skin=..");
        mviewPane.setSaveIniEnabled(true);
        
        // The pane also listens for keys on the frame, so key events sent to the frame reach it.
        this.addKeyListener(mviewPane);
        this.setContentPane(mviewPane);
        
        prepareMenus(excludedCommands);
        
        pack();
    }
    
    protected void prepareMenus(String[] excludedCommands){
        // A null array hides the menu bar completely, while an empty array keeps every item.
        if(excludedCommands == null){
            mviewPane.setJMenuBar(null);
            return;
        }
        
        // These checks fail at once, with a message that names the missing object, before the menu
        // loop runs.
        if(mviewPane == null)
            throw new NullPointerException("mviewPane is null");
        
        JMenuBar menubar = mviewPane.getJMenuBar();
        if(menubar == null)
        	throw new NullPointerException("menubar is null");
        
        JMenu menu = null;
        JMenuItem item = null;
        List<String> cmdList = Arrays.asList(excludedCommands);
        
        for(int i = 0; i < menubar.getMenuCount(); ++i){
            menu = menubar.getMenu(i);
            
            for(int j = 0; j < menu.getItemCount(); ++j){
                item = menu.getItem(j);
                
                if(item != null && cmdList.contains(item.getActionCommand())){
                    // Removing item j shifts the next item into slot j, so j steps back to test
                    // that slot again. For example, with items A, B, C and B excluded, C moves to
                    // index 1 and is checked next.
                    menu.remove(j);
                    --j;
                }
            }
        }
        
        // The trimmed bar is taken off the pane and set on the frame.
        mviewPane.setJMenuBar(null);
        setJMenuBar(menubar);
        
        //trying to set the icon for the application
        try{
            URL url = this.getClass().getResource("/beldetia/marvin/beans/mview16.gif");            
            // The resource content is cast to ImageProducer to build the icon. An IOException is
            // only printed, and the frame keeps its default icon.
            this.setIconImage(Toolkit.getDefaultToolkit().createImage((ImageProducer)url.getContent()));
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    
    public long fetchHwnd(){
        return JNBTools.fetchHwnd(this);
    }
    
    /**
     * This overrides the frame's own method, so listeners receive property changes from the pane,
     * not from the frame.
     */
    public void addPropertyChangeListener(PropertyChangeListener l){
        mviewPane.addPropertyChangeListener(l);
    }
    
    public void addActionListener(ActionListener l){
        mviewPane.addActionListener(l);
    }

    /**
     * Returns the same pane that the menus and listeners use.
     */
    public MViewPane getMViewPane() {
        return mviewPane;
    }
}

/*
 * Puts a sketch pane in an undecorated frame that ignores the close button. The constructor builds
 * the pane and makes it both the content pane and a key listener. It then calls prepareMenus to
 * trim or hide the menu bar, and pack sizes the frame last. Listener registration goes to the
 * pane, and the window handle query goes to JNBTools.
 */
package beldetia.marvin.jnbadapters;

import beldetia.marvin.beans.MSketchPane;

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

public class MSketchAdapter extends JFrame
{
    static{
        // Runs once when the class loads. Java versions whose string starts with 1.3 get the older
        // property name, and all others get the newer one; both ask macOS to show the menu bar at
        // the top of the screen.
        System.setProperty((System.getProperty("java.version").startsWith("1.3")) ? "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar", "true");
    }
    
    private MSketchPane sketchPane;
    
    public MSketchAdapter()
    {
        this(new String[0]);
    }
    
    /**
     * Creates the sketcher frame; menu items whose action command is listed
     * in excludedCommands are removed, a null array hides the menu bar.
     */
    public MSketchAdapter(String[] excludedCommands)
    {
        super();
        setUndecorated(true);
        setTitle("MarvinSketch");
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        sketchPane = new MSketchPane(null);
        sketchPane.setParams("skin=..");
        sketchPane.setSaveIniEnabled(true);
        
        // The pane also listens for keys on the frame, so key events sent to the frame reach it.
        this.addKeyListener(sketchPane);
        this.setContentPane(sketchPane);
        
        prepareMenus(excludedCommands);
        
        pack();
    }
    
    protected void prepareMenus(String[] excludedCommands){
        // A null array hides the menu bar completely, while an empty array keeps every item.
        if(excludedCommands == null){
            sketchPane.setJMenuBar(null);
            return;
        }
        
        JMenuBar menubar = sketchPane.getJMenuBar();
        JMenu menu = null;
        JMenuItem item = null;
        List<String> cmdList = Arrays.asList(excludedCommands);
        
        for(int i = 0; i < menubar.getMenuCount(); ++i){
            menu = menubar.getMenu(i);
            
            for(int j = 0; j < menu.getItemCount(); ++j){
                item = menu.getItem(j);
                
                if(item != null && cmdList.contains(item.getActionCommand())){
                    menu.remove(j);
                    // Removing item j shifts the next item into slot j, so j steps back to test
                    // that slot again. For example, with items A, B, C and B excluded, C moves to
                    // index 1 and is checked next.
                    --j;
                }
            }
        }
        
        // The trimmed bar is taken off the pane and set on the frame.
        sketchPane.setJMenuBar(null);
        setJMenuBar(menubar);
        
        //trying to set the icon for the application
        try{
            URL url = this.getClass().getResource("/beldetia/icons/marvin/msketch16.png");            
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
        sketchPane.addPropertyChangeListener(l);
    }
    
    public void addActionListener(ActionListener l){
        sketchPane.addActionListener(l);
    }
}

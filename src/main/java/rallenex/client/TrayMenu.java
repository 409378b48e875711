package rallenex.client;

import java.awt.Dimension;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Class that creates the icon and context menu for the client. */
public final class TrayMenu {
    /**
     * These fields are package-private because the listener classes read and change them directly.
     */
    JPopupMenu menu;
    MainFrame mainWindow;
    
    JMenuItem exitItem, pauseItem;
    /**
     * ExitListener increments this on each exit request it handles.
     */
    int exitAttempts = 0;
    /**
     * This is null until setMirror is called, which happens after the file share loads.
     * ExitListener exits immediately while it is null.
     */
    MirrorRunner mirror = null;
    int toggleCount = 0;
    
    /**
     * Create a new tray icon and context menu for the client.
     * 
     * @param icons Icon loader allowing the tray icon to be generated easily
     * @param mainWindow Main window of the client
     * @throws java.awt.AWTException Throws an exception if things fail unexpectedly
     */
    public TrayMenu(IconLoader icons, MainFrame mainWindow) throws java.awt.AWTException {
        // Store window and create menu (name usually never visible and just an internal identifier)
        this.mainWindow = mainWindow;
        this.menu = new JPopupMenu("ralleNex tray menu");
        
        // Create the items
        JMenuItem item;
        
        // Show/hide window
        (item = new JMenuItem("Toggle window")).addActionListener(new ToggleWindowListener(this)); 
        this.menu.add(item);      
       
        // Slow mode item
        (item = new JMenuItem("Enable slow mode")).addActionListener(new SlowModeListener(this, item));       
        this.menu.add(item);
        
        // Pause upload item
        this.pauseItem = new JMenuItem("Pause"); this.pauseItem.addActionListener(new PauseListener(this));
        this.menu.add(this.pauseItem);
        
        // Exit item
        this.menu.addSeparator();
        // Listeners compare this item's text with "Exit" to tell whether an exit is pending.
        this.exitItem = new JMenuItem("Exit"); this.exitItem.addActionListener(new ExitListener(this)); 
        this.menu.add(this.exitItem);
        
        // Get tray icon size
        SystemTray tray = SystemTray.getSystemTray();
        // The tray icon size depends on the platform. The icon is scaled to it exactly, without
        // keeping the aspect ratio.
        Dimension size = tray.getTrayIconSize();
        
        // Create tray icon
        TrayIcon clientIcon = new TrayIcon(icons.getSizedImage(size.width, size.height), null)
        ;
        // Attach menu to icon
        clientIcon.addMouseListener(new PopupMouseListener(this)); 
        // This throws AWTException when no system tray is available. MainCLIENT catches that as a
        // startup failure.
        tray.add(clientIcon);        
    }
    
    /**
     * Sets the mirror runner that the tray menu will be able to access, needed to create the
     * whole tray icon and context menu without an actual instance of the mirror runner.
     * @param mirror MirrorRunner instance used to control the client.
     */
    public final void setMirror(MirrorRunner mirror) {
        // The tray must exist before the mirror does, so the reference is supplied afterwards.
        this.mirror = mirror;
    }   
}

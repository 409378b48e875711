/*
 * Starts the client: optional positional arguments pick console mode and file paths, then global
 * state, the logger, icons, the optional window and tray menu, the file share, the mirror runner
 * and the shutdown hook are created in that order. How many arguments are given decides whether
 * each path comes from the command line or a default filename. If the share has no entries, setup
 * instructions are printed and the mirror runner is never created. On a failed start it prints
 * hints; console mode then exits, while a windowed start switches the window to exit on close.
 */
package rallenex.client;

import javax.swing.WindowConstants;

import rallenex.config.LogRotator;
import rallenex.config.MirrorCache;
import rallenex.config.MirrorState;
import rallenex.config.ShutdownHook;

public class MainCLIENT {
    public static void main(String[] args) {
        // Check for help arguments
        if (args.length == 1) {
            // Stripping dashes, slashes and backslashes lets "--help", "/?", "-?" and "\man" all
            // reduce to a listed keyword, e.g. "--Help" becomes "help".
            String help = args[0].replace("-", "").replace("\\", "").replace("/", "").toLowerCase();
            if (help.equals("help") || help.equals("man") || help.equals("manual") || help.equals("?")) {
                System.out.println("\n\n"+MirrorState.version);
                System.out.println("\nUsage (all arguments are optional):\n\njava -Xmx256m -jar ralleNex.jar <1:console> <2:ini> <3:id> <4:dlh> <5:hsh>\n");
                System.out.println("Arg 1: \"console\" to NOT create a window and tray icon. Any other string to show the interface as normal.\n");
                System.out.println("Arg 2: Path to the settings text file (ralleNex.ini). A batch file will be created next to it (ralleNex.bat).\n");
                System.out.println("Arg 3: Path to the identity file (ralleNex.id).\n");
                System.out.println("Arg 4: Path to the download history file (ralleNex.dlh).\n");
                System.out.println("Arg 5: Path to the saved hashes file (ralleNex.hsh).\n");
                // Exits before any state is initialized, so asking for help reads no settings or
                // identity files.
                System.exit(0);
            }
        }
        // Console mode?
        boolean console = (args.length != 0) && (args[0].equalsIgnoreCase("console"));
        
        MainFrame main = null;
        try {      
            // Initialize state, using the default filenames for missing arguments
            boolean ok;
            // initialize takes the identity path first and the settings path second, while on the
            // command line settings come at position 2 and identity at position 3. With zero or
            // one argument (e.g. just "console") both defaults are used.
            if (args.length < 2) ok = MirrorState.initialize("ralleNex.id", "ralleNex.ini");          
            else if (args.length < 3) ok = MirrorState.initialize("ralleNex.id", args[1]);         
            else ok = MirrorState.initialize(args[2], args[1]);
            
            // Start logger
            LogRotator log = new LogRotator(
            MirrorState.config.getBoolean(100), MirrorState.config.getBoolean(101) && (!console), 
            MirrorState.config.getString(102)
            );
            
            // This check comes after the logger is built, so the logger's settings are read even
            // when initialization failed.
            if (!ok) {
                System.out.println("Initialization failed. The exception was flushed to sysErr, before the logger was launched. Most likely it had to do with the ID file.");
                // Three 750 ms pauses before and three after the second message give roughly 4.5
                // seconds before exit status 1.
                try { Thread.sleep(750); } catch (Exception exc) {}
                try { Thread.sleep(750); } catch (Exception exc) {}
                try { Thread.sleep(750); } catch (Exception exc) {}
                System.out.println("Program will now exit.");
                try { Thread.sleep(750); } catch (Exception exc) {}
                try { Thread.sleep(750); } catch (Exception exc) {}
                try { Thread.sleep(750); } catch (Exception exc) {}
                
                System.exit(1); return;         
            }
            
            System.out.println("Starting client...");
            
            // Create icons
            IconLoader icons = new IconLoader();
            
            // Setup tray menu and main window (if not in console mode)
            TrayMenu menu = null;
            // In console mode main and menu stay null; the later uses at the close-operation calls
            // and setMirror check for null first.
            if (!console) {
                // Create and setup client window
                main = new MainFrame(icons, log.logPane);
                
                // Setup tray menu
                menu = new TrayMenu(icons, main);
            }
            
            // Setup file share
            MirrorCache share = null;    
            // Argument 4 is the download history path and argument 5 the saved hashes path; with
            // exactly four arguments, args[3] is used with the default hashes file.
            if (args.length < 4)
                share = new MirrorCache(icons.getScaledImage(), icons.getSmallImage(), "ralleNex.dlh", "ralleNex.hsh");       
            else if (args.length < 5)
                share = new MirrorCache(icons.getScaledImage(), icons.getSmallImage(), args[3], "ralleNex.hsh");  
            else         
                share = new MirrorCache(icons.getScaledImage(), icons.getSmallImage(), args[3], args[4]);      
              
            // Are no entries loaded for the file share? Give the user some instructions     
            if (share.isNoEntries()) {
                // Make sure that closing the window exits the program, at least this time
                try { if (main != null) main.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE); } catch (Exception exc) {}
                
                // Output what to do in order to get the most out of ralleNex
                System.out.println("No files are set to be mirrored, this is most likely your first start of the program.");
                System.out.println("1 ) Close the window (will exit the program this time, usually it just minimizes it to the notification area).");
                System.out.println("2 ) Open ralleNex.ini, maybe change some settings (your nick for example, or the port numbers you wish to use).");
                System.out.println("3 ) Place an icon.png of your choice next to ralleNex.jar to use a different avatar (this image is displayed publicly on swfchan next to your nickname).");
                System.out.println("4 ) Most importantly, add some flash files to your share! You can share your entire flash collection without moving/copying any files by modifying the 0500 setting.");
                System.out.println("5 ) Start ralleNex once more. Hopefully you won't see this message again.");
                System.out.println("Thank you for setting up a mirror! It means a lot!");
                System.out.println("Btw, don't forget to set ralleNex to auto-start when your computer does. Set the 0302 setting to false to prevent the window to show by itself.");        

                // Returning here skips the mirror runner and the shutdown hook, so no UDP or TCP
                // traffic starts on this run.
                return;
            }
            
            // Setup mirror runner
            MirrorRunner mirror = new MirrorRunner(share);            
            // The tray menu is built before any runner exists, so the runner is attached
            // afterward; its listeners read the mirror through this field.
            if (menu != null) menu.setMirror(mirror);
            
            // Install shutdown hook
            new ShutdownHook(log.outLog, mirror.udpSender);
            
            System.out.println("Initialization complete.");        
        } catch (Exception exc) {
            // Each recovery step below sits in its own try, so a failure such as an unset config
            // while printing the port hint does not stop the remaining messages.
            exc.printStackTrace();
            
            // Support window closing
            try { if (main != null) main.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE); } catch (Exception exc2) {}
         
            // Tell the user that we failed to create the client
            try { Thread.sleep(1000); } catch (Exception exc2) {}
            try { System.out.println("Check that the network ports aren't already in use: "+MirrorState.config.getInt(200)+" (UDP) "+MirrorState.config.getInt(201)+" (TCP). Maybe ralleNex is already running?"); } catch (Exception exc2) {}
            try { Thread.sleep(500); } catch (Exception exc2) {}
            try { System.out.println("Failed to create client. You need to restart the program."); } catch (Exception exc2) {}
            
            // Wait a bit, though. Then exit
            if (console) {
                // Only console mode exits here; with a window the process is left running so the
                // messages stay readable, and closing the window now ends the program.
                try { Thread.sleep(1500); } catch (Exception exc2) {}
                System.exit(1);
            }  
        }
    }
}

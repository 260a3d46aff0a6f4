/*
 * Runs the game launcher window: it checks an update feed, downloads and installs releases through
 * Installer and Net, and starts the game. The constructor takes a file lock, builds the frame,
 * runs a first check() and schedules repeat checks. check() and play() each hand their work to one
 * daemon worker thread, so update and launch steps never overlap. Volatile fields such as status,
 * detail, received, total, ready and playing carry state from that worker to CampPanel. CampPanel
 * paints that state in a fixed 1100x700 layout and turns clicks and Enter into check(), play() or
 * a pause request.
 */
package hangout.launcher;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class Launcher {
	public static final URI FEED = URI.create("https://downloads.example/hangout/channel/stable.properties");
	public static final URI REPOSITORY = URI.create("https://repo.example/hangout");

	static final Color INK = new Color(0x181326), PANEL = new Color(0x302038), EDGE = new Color(0x976080), GOLD = new Color(0xFFD173),
			WHITE = new Color(0xFFEFDA), GREEN = new Color(0x92CFB0);

	/**
	 * Because the executor is single-threaded, a queued play() never runs alongside a running
	 * check(). The daemon thread does not hold the JVM open on its own.
	 */
	final Installer installer; final URI feed; final boolean test; final ExecutorService worker=
			Executors.newSingleThreadExecutor(r-> { var t=new Thread(r,"update"); t.setDaemon(true); return t; });
	final JFrame frame = new JFrame("Lets Hang Out! - Launcher"); final CampPanel canvas = new CampPanel();
	volatile String status="Encendiendo la fogata...", detail="", notes="PESCA, MUSICA Y CONVERSACIONES BAJO LAS ESTRELLAS.";
	volatile boolean busy=false, ready=false, cancelled=false, playing=false, closed=false; volatile long received=0,total=0; volatile Release pending;
	int tick; Timer poll; javax.swing.Timer animation; FileChannel lockChannel; FileLock lock;

	public Launcher(Path root, PublicKey key, URI feed, boolean test) throws IOException {
		this.feed=feed; this.test=test; installer=new Installer(root,key,test);
		// a lock file keeps a second launcher from running on the same install
		lockChannel=FileChannel.open(root.resolve("launcher.lock"),StandardOpenOption.CREATE,StandardOpenOption.WRITE); lock=lockChannel.tryLock();
		// tryLock returns null when another process holds the lock, so the channel is closed and
		// the constructor fails before any window is built.
		if(lock==null){ lockChannel.close(); throw new IOException("El launcher ya está abierto."); }
		// DO_NOTHING_ON_CLOSE sends every window close through close(), so the lock is released in
		// order rather than the frame simply vanishing.
		frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE); frame.setContentPane(canvas);
		frame.setMinimumSize(new Dimension(900,590)); frame.pack(); frame.setLocationRelativeTo(null);
		try{ frame.setIconImage(ImageIO.read(Launcher.class.getResourceAsStream("/assets/icon.png"))); }catch(Exception ignored){}
		frame.addWindowListener(new WindowAdapter() { public void windowClosing(WindowEvent e){ close(); } });
		// The 80 ms timer only advances tick and repaints. tick drives the blinking stars and the
		// moving block of the indeterminate progress bar.
		animation=new javax.swing.Timer(80,e->{ tick++; canvas.repaint(); }); animation.start(); playing=installer.gameRunning(); frame.setVisible(true); check();
		// Re-checks every 300,000 ms (five minutes), after a first delay of the same length. The
		// check runs on the event thread and is skipped while another task is busy.
		poll=new Timer("update-check",true); poll.schedule(new TimerTask(){ public void run(){ SwingUtilities.invokeLater(()->{ if(!busy) check(); }); } },300_000,300_000);
	}
	void close() {
		// The closed flag makes repeat calls do nothing. Setting cancelled makes the cancel
		// supplier passed to stage report true, and shutdownNow interrupts the worker.
		if(closed) return; closed=true; cancelled=true; if(poll!=null)poll.cancel(); animation.stop(); worker.shutdownNow(); frame.dispose();
		// The lock is released only after the worker has finished, so a new launcher cannot start
		// while files are still being written. The wait runs on its own thread so the event thread
		// is never blocked.
		new Thread(()->{ try{ while(!worker.awaitTermination(30,TimeUnit.SECONDS)){} lock.release(); lockChannel.close(); }catch(Exception ignored){} },"launcher-close").start();
	}
	synchronized void check() {
		// busy is set before the task is queued, so a second call made before the worker starts
		// returns at once. The download counters are reset so the bar does not show the previous
		// run.
		if(busy || closed) return; busy=true; cancelled=false; total=0; received=0; status="Buscando nuevas aventuras..."; detail="";
		worker.execute(()->{ try{
			playing=installer.gameRunning(); ready=false;
			// If verification fails, ready stays false and the check goes on, so the staging step
			// below reinstalls the current build.
			if(installer.current()!=null){ try{ ready=installer.verifyCurrent(); }catch(IOException e){ detail="Se repararán los archivos del juego."; } }
			// the timestamp parameter keeps caches from serving an old feed
			URI checkUri=URI.create(feed+(feed.getQuery()==null?"?":"&")+"check="+System.currentTimeMillis());
			// The feed body is capped at 128 KiB (131,072 bytes) before Installer parses it.
			Release release=installer.accept(Net.small(checkUri,128*1024,test)); notes=release.notes();
			// Returning here still runs finally, which clears busy.
			if(ready&&installer.current().build()==release.build()){ status="Tu campamento está al día."; detail="Todo listo para reunirte con tus amigos."; return; }
			// A damaged install of the same build cannot be repaired while the game runs, because
			// its files are in use.
			if(playing&&installer.current()!=null&&installer.current().build()==release.build()) throw new IOException("Cierra el juego antes de reparar esta versión.");
			// The callbacks only write volatile fields, and the next repaint draws them. The
			// cancel supplier lets both the pause button and close() stop the download.
			installer.stage(release,(r,t)->{received=r;total=t;},s->status=s,()->cancelled);
			// If the game was started during staging, activation waits in pending until play()
			// finds the game closed.
			if(installer.gameRunning()){ pending=release; status="Actualización lista para cuando salgas."; detail="Puedes terminar tu partida con tranquilidad."; }
			else{ installer.activate(release); ready=true; pending=null; status="El campamento está listo."; detail="La última versión ya está instalada."; }
		}catch(Exception e){ status=ready?"Puedes jugar con tu versión instalada.":"No se pudo completar la actualización."; var m=e.getMessage();
			// Connection, DNS and timeout failures get a reconnect hint. Any other error shows its
			// own message, or a generic hint if it has none.
			detail=e instanceof ConnectException||e instanceof UnknownHostException||e instanceof SocketTimeoutException?"No hay conexión con GitHub. Puedes reintentar cuando vuelva Internet.":(m==null?"Revisa tu conexión y vuelve a intentarlo.":m); }
			finally{ busy=false; canvas.repaint(); } });
	}
	/**
	 * Each guard blocks a launch while work is running, the game is open, nothing usable is
	 * installed, or the window is closing.
	 */
	void play(){ if(busy||playing||!ready||closed) return; busy=true; status="Revisando la mochila...";
		// A release staged while the game was running is activated here, before launching, if the
		// game has since closed.
		worker.execute(()->{ try{ if(pending!=null&&!installer.gameRunning()){ installer.activate(pending); pending=null; }
			if(installer.gameRunning()){ playing=true; status="Tu partida ya está abierta."; return; }
			Process process=installer.launch(); playing=true; status="Nos vemos junto a la fogata."; detail="Puedes dejar este launcher abierto.";
			// The monitor thread waits for the game to exit, clears playing and queues a check on
			// the event thread. A build published during play is therefore picked up right away.
			Thread thread=new Thread(()->{ try{ process.waitFor(); }catch(InterruptedException ignored){} playing=false; SwingUtilities.invokeLater(()->{ if(!busy) check(); }); },"game-monitor"); thread.setDaemon(true); thread.start();
		}catch(Exception e){ ready=false; status="Necesitas reparar el juego."; detail=e.getMessage(); } finally{ busy=false; canvas.repaint(); } });
	}
	/**
	 * When no browser can be opened, the repository address is shown in the detail line instead.
	 */
	void openRepository(){ try{ Desktop.getDesktop().browse(REPOSITORY); }catch(Exception e){ detail=REPOSITORY.toString(); } }

	final class CampPanel extends JPanel {
		/**
		 * buttons maps each key to its hit rectangle as of the last paint. mx and my hold the
		 * pointer in logical coordinates, or -1 when it is outside the panel.
		 */
		BufferedImage art; int mx=-1,my=-1; final Map<String,Rectangle> buttons=new LinkedHashMap<>();
		CampPanel(){ setPreferredSize(new Dimension(1100,700)); setBackground(INK); setFocusable(true);
			try{ art=ImageIO.read(Launcher.class.getResourceAsStream("/assets/camp.png")); }catch(Exception ignored){}
			addMouseMotionListener(new MouseMotionAdapter(){ public void mouseMoved(MouseEvent e){ mx=logicalX(e.getX()); my=logicalY(e.getY()); repaint(); } });
			// A click can only hit what the last paint registered. Disabled buttons hold an empty
			// rectangle, so they never match. Play falls back to check() when nothing is ready, so
			// the same button also installs.
			addMouseListener(new MouseAdapter(){ public void mouseExited(MouseEvent e){ my=mx=-1; } public void mousePressed(MouseEvent e){ int x=logicalX(e.getX()),y=logicalY(e.getY()); for(var item:buttons.entrySet()) if(item.getValue().contains(x,y)) switch(item.getKey()){ case "play"->{ if(ready) play(); else check(); } case "update"->check(); case "web"->openRepository(); case "pause"->cancelled=true; } } });
			getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"),"play"); getActionMap().put("play",new AbstractAction(){ public void actionPerformed(ActionEvent e){play();} });
		}
		/**
		 * Scales the 1100x700 layout to fit and centers it. Example: a 2200x700 panel gives scale
		 * min(2, 1) = 1 and a horizontal margin of (2200 - 1100) / 2 = 550, so screen x 600 maps
		 * to logical x 50.
		 */
		double scale(){ return Math.min(getWidth()/1100.0,getHeight()/700.0); } int logicalX(int x){ return (int)((x-(getWidth()-1100.0*scale())/2)/scale()); } int logicalY(int y){ return (int)((y-(getHeight()-700.0*scale())/2)/scale()); }
		@Override protected void paintComponent(Graphics g0){ super.paintComponent(g0); var g=(Graphics2D)g0.create(); double s=scale(); g.translate((getWidth()-1100.0*s)/2,(getHeight()-700.0*s)/2); g.scale(s,s); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
			g.setColor(INK); g.fillRect(0,0,1100,700); if(art!=null) g.drawImage(art,16,108,704,420,null); g.setColor(new Color(10,9,26,50)); g.fillRect(16,108,704,420);
			// Star positions stay fixed from frame to frame. Each star is gold for 8 of every 24
			// ticks, shifted by its index, so the stars blink out of step.
			for(int i=0;i<28;i++){ int x=30+(i*97)%660,y=120+(i*43)%100; g.setColor((tick+i)%24<8?GOLD:new Color(0x63617D)); g.fillRect(x,y,2,2); }
			Pixel.text(g,"LETS HANG OUT!",30,30,5,GOLD); Pixel.text(g,"TU REFUGIO ENTRE AMIGOS",34,78,2,new Color(0xB9A0B6));
			Pixel.panel(g,740,108,336,420,PANEL,EDGE); Pixel.text(g,"BIENVENIDO",764,136,3,GOLD); Pixel.text(g,"AL CAMPAMENTO",764,168,2,WHITE);
			Pixel.text(g,"VERSION INSTALADA",764,224,1,new Color(0xC49DB8)); Pixel.text(g,installer.current()==null?"POR INSTALAR":installer.current().version(),764,246,3,WHITE);
			Pixel.text(g,"WINDOWS 64 BITS",764,288,1,new Color(0xB5B1C4)); button(g,"play",playing?"EN EL CAMPAMENTO":busy?"PREPARANDO...":ready?"JUGAR":"INSTALAR JUEGO",760,330,296,66,!busy&&!playing,true);
			button(g,"update",ready?"BUSCAR ACTUALIZACIONES":"INSTALAR / REINTENTAR",760,416,296,46,!busy,false); button(g,"web","NOVEDADES",760,478,296,32,true,false);
			Pixel.panel(g,24,550,1052,120,PANEL,EDGE); Pixel.text(g,clip(status,73),44,568,2,WHITE); Pixel.text(g,clip(detail,142),44,594,1,new Color(0xC9B1C7));
			// With received 25 MB of 100 MB the bar is 850 * 0.25 = 212 px wide. With no known
			// total while busy, an 80 px block moves 14 px per tick. The block wraps at 770, so it
			// always stays inside the 850 px track.
			g.setColor(new Color(0x191526)); g.fillRect(44,622,850,12); int w=total>0?(int)(850.0*received/total):0; if(busy&&total==0){ g.setColor(EDGE); g.fillRect(44+tick*14%770,622,80,12); } else{ g.setColor(GOLD); g.fillRect(44,622,w,12); }
			// Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
			Pixel.text(g,total>0?String.format(Locale.ROOT,"%.1f / %.1f MB",received/1_048_576.0,total/1_048_576.0):busy?"COMPROBANDO...":ready?"LISTO PARA JUGAR":"",44,646,1,GREEN);
			// Pause is enabled only while bytes are being counted, which is when the download loop
			// checks the cancel flag.
			button(g,"pause","PAUSAR",918,616,136,34,busy&&total>0,false); Pixel.text(g,"ACTUALIZACIONES AUTOMATICAS  /  TUS PARTIDAS SE CONSERVAN",34,682,1,new Color(0x9D88A5));
			// Notes are wrapped at 92 characters and at most three lines are drawn, with the first
			// line in gold.
			Pixel.panel(g,44,438,650,64,new Color(0x211A30),EDGE); List<String> lines=wrap(notes.isBlank()?"TU PROXIMA AVENTURA EMPIEZA EN LA FOGATA.":notes,92); for(int i=0;i<Math.min(3,lines.size());i++) Pixel.text(g,lines.get(i),60,452+i*14,1,i==0?GOLD:WHITE);
			g.dispose(); }
		/**
		 * Hit areas are registered during painting, so they always match what is on screen. Labels
		 * longer than 23 characters drop to scale 1, and the 7 * scale glyph height centers the
		 * text vertically.
		 */
		void button(Graphics2D g,String key,String label,int x,int y,int w,int h,boolean enabled,boolean primary){ Rectangle r=new Rectangle(x,y,w,h); buttons.put(key,enabled?r:new Rectangle()); Color border=enabled&&(primary||r.contains(mx,my))?GOLD:enabled?EDGE:new Color(0x51405C); Pixel.panel(g,x,y,w,h,primary&&enabled?new Color(0x67404C):new Color(0x241B30),border); int scale=label.length()>23?1:2; Pixel.center(g,label,x+w/2,y+(h-7*scale)/2,scale,enabled?WHITE:new Color(0x8B7C91)); }
	}
	/**
	 * Line breaks become spaces so the text stays on one line. Long text is cut to exactly limit
	 * characters: with limit 73, a 100-character status becomes 70 characters plus "...".
	 */
	static String clip(String value,int limit){ if(value==null)return ""; value=value.replace('\n',' ').replace('\r',' '); return value.length()>limit?value.substring(0,limit-3)+"...":value; }
	/**
	 * Breaks each source line into lines of at most width characters. A single word longer than
	 * width is still placed on a line by itself.
	 */
	static List<String> wrap(String text,int width){ var out=new ArrayList<String>(); for(var line:text.split("\\R")){ String current=""; for(var word:line.split("\\s+")){ if(current.length()+word.length()+1>width){ out.add(current); current=""; } current+=(current.isEmpty()?"":" ")+word; } if(!current.isEmpty()) out.add(current); } return out; }

	/**
	 * LOCALAPPDATA is used when it is set, otherwise the user's home folder.
	 */
	public static Path defaultRoot(){ String local=System.getenv("LOCALAPPDATA"); return Path.of(local==null?System.getProperty("user.home"):local,"LetsHangOut","Launcher"); }
	/**
	 * The key is read from the bundled resource, and a missing resource fails with a clear
	 * message.
	 */
	public static PublicKey pinnedKey() throws Exception { try(InputStream in=Launcher.class.getResourceAsStream("/assets/update-public-key.der")){ if(in==null) throw new IOException("Falta la clave de verificación del launcher."); return Security.publicKey(in.readAllBytes()); } }
	public static void main(String[] args) throws Exception {
		// The key is loaded before any UI exists. Constructor failures, such as a second launcher
		// holding the lock, are shown in a dialog.
		// -Dhangout.feed=URI points the launcher at another feed and starts it in test mode.
		var key=pinnedKey(); var feed=System.getProperty("hangout.feed"); SwingUtilities.invokeLater(()->{ try{ new Launcher(defaultRoot(),key,feed==null?FEED:URI.create(feed),feed!=null); }catch(Exception e){ JOptionPane.showMessageDialog(null,e.getMessage(),"Lets Hang Out!",JOptionPane.INFORMATION_MESSAGE); } });
	}
}

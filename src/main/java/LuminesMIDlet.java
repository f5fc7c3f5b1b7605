/*
 * Ties the canvas to the MIDlet lifecycle. The first startApp builds the canvas, shows it and runs
 * it on its own thread, and later calls only resume it. pauseApp reports the pause before hiding
 * the canvas, and destroyApp shuts the game down and drops the static canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class LuminesMIDlet extends MIDlet {
   public static LuminesMIDlet instance;
   public static LuminesCanvas canvas;
   public static long stamp = 1161981756646125696L;


   public LuminesMIDlet() {
      instance = this;
      stamp += 1L;
   }

   public final void startApp() {
      if(canvas == null) {
         canvas = new LuminesCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         (new Thread(canvas)).start();
      } else {
         canvas.showNotify();
      }

   }

   public final void pauseApp() {
      this.notifyPaused();
      if(canvas != null) {
         canvas.hideNotify();
      }

   }

   public final void destroyApp(boolean unconditional) {
      LuminesCanvas.shutdown(true);
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
      canvas = null;
   }
}

/*
 * Acts as the application's entry point: startApp shows the splash screen, whose thread later
 * calls initGame and then beginPlay. initGame must come first, because it sets the static
 * instance, ResourceStore and GameState that beginPlay and quit rely on.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
   static GameMidlet instance;
   static GameState state;

   public final void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }

   public final void pauseApp() {
      this.notifyPaused();
   }

   /**
    * Needs initGame to have run, since instance is dereferenced here.
    */
   public static void quit() {
      ResourceStore.unload();
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   public final void startApp() {
      new SplashCanvas(this).start();
   }

   public void initGame() {
      instance = this;
      ResourceStore.createInstance();
      state = new GameState();
   }

   public void beginPlay() {
      if (!GameState.started) {
         GameState.firstStart = true;
      }

      state.startGame();
   }
}

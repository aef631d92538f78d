package unnamed;

public final class GameFlags {
   /**
    * Set by the title's continue, cleared by initGameplay once the saved map is loaded.
    */
   public static boolean resumeRequested;
}

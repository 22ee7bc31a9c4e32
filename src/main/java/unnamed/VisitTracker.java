/*
 * Holds one visited flag per text span of a level set for a quest, with the quest id copied at
 * construction.
 */
package unnamed;

public final class VisitTracker {

   /**
    * Sized to the span count. It stays null when the source or its spans are null.
    */
   public boolean[] visited;
   public final Quest owner;
   public final int ownerId;
   public final LevelSet source;


   public VisitTracker(Quest owner, LevelSet source) {
      this.owner = owner;
      this.ownerId = owner.id;
      this.source = source;
      if(source != null) {
         TextSpan[] spans = source.spans;
         if(spans != null) {
            this.visited = new boolean[spans.length];
         }
      }

   }
}

/*
 * A shared three-argument function reference to Emitter.emit. invoke casts its first argument to
 * Emitter and its third to Continuation, then returns whatever emit returns.
 */
package unnamed;

public final class EmitFunctionAdapter extends FunctionReferenceBase implements TriFunction {
   public static final EmitFunctionAdapter INSTANCE = new EmitFunctionAdapter(3, Emitter.class, "emit", "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);

   public EmitFunctionAdapter(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object collector, Object value, Object continuation) {
      return ((Emitter)collector).emit(value, (Continuation)continuation);
   }
}

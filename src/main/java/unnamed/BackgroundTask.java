/*
 * Runs one of four jobs chosen by kind, casting target and argument to the types that job needs.
 * Kind 0 lets a set of providers fill a map under the handle's lock and encodes it to a string;
 * kind 1 has another engine compose a map and returns that engine's string; kind 2 looks up a
 * Method from encoded class and method names; any other kind writes a value to a file through a
 * temporary copy. Kind 0 returns an empty string when data is missing, while kind 2 and the file
 * write report failures by throwing.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Callable;

public final class BackgroundTask implements Callable {
   /**
    * Selects the job in call: 0, 1 and 2 have their own case, and every other value runs the file
    * write.
    */
   public final int kind;
   public final Object target;
   public final Object argument;

   /**
    * The arguments arrive as target, kind, argument, while kind is stored first.
    */
   public BackgroundTask(Object target, int kind, Object argument) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final Object call() throws ads_mobile_sdk.h44, ads_mobile_sdk.sr1, IOException {
      switch(this.kind) {
         case 0: {
            ads_mobile_sdk.al3 engine = (ads_mobile_sdk.al3)this.target;
            Context context = (Context)this.argument;
            ads_mobile_sdk.sv1 handle = engine.a.a();
            String signals;
            // A missing handle is logged as an event and yields an empty string rather than an
            // exception.
            if (handle == null) {
               engine.d.b(ads_mobile_sdk.ir0.EVENT_ID_DG_ENGINE_NULL_HANDLE);
               signals = "";
            } else {
               // The handle's state, the map and the encoding are all used while holding the
               // handle's lock.
               synchronized(handle) {
                  ads_mobile_sdk.qo0 state = handle.b;
                  ads_mobile_sdk.oy3 clock = state.c;
                  ads_mobile_sdk.lx3 trace = new ads_mobile_sdk.lx3(ads_mobile_sdk.ir0.EVENT_ID_DG_ENGINE_COMPOSE_STATE, clock.b, clock.a);
                  HashMap map;

                  try {
                     // The trace starts before the providers run and is closed in finally, even
                     // when a provider throws.
                     trace.b();
                     ads_mobile_sdk.cr3 providers = state.b;
                     map = new HashMap<>();

                     // All providers write into one map, so a later provider can overwrite an
                     // earlier provider's key.
                     for (SignalProvider provider : (Set<SignalProvider>)providers.a) {
                        provider.collect(map);
                     }

                     state.a(map);
                  } finally {
                     trace.a();
                  }

                  // These three entries are put after the providers run, so they replace any
                  // provider values under the same keys.
                  map.put("f", "q");
                  map.put("ctx", context);
                  map.put("aid", null);
                  byte[] bytes = handle.a(map);
                  // The map is cleared after encoding only when the handle's d flag is set.
                  if (handle.d) {
                     map.clear();
                  }

                  signals = ads_mobile_sdk.sv1.a(bytes);
               }

               // A null encoded string is also logged and replaced by an empty string.
               if (signals == null) {
                  engine.d.b(ads_mobile_sdk.ir0.EVENT_ID_DG_ENGINE_NULL_QUERY_SIGNALS);
                  signals = "";
               }
            }

            return signals;
         }
         case 1: {
            ads_mobile_sdk.el3 engine = (ads_mobile_sdk.el3)this.target;
            Context context = (Context)this.argument;
            HashMap map = new HashMap<>();
            engine.h.a(ads_mobile_sdk.ir0.EVENT_ID_ORCAS_ENGINE_COMPOSE_STATE, new ComposeStateTask(engine, map, context, 3));
            // The map handed to ComposeStateTask is the one converted here, and it is cleared once
            // the result is built.
            String result = engine.a_3(map);
            map.clear();
            return result;
         }
         case 2: {
            ads_mobile_sdk.oz1 loader = (ads_mobile_sdk.oz1)this.target;
            ads_mobile_sdk.zm3 request = (ads_mobile_sdk.zm3)this.argument;
            ClassLoader classLoader = loader.l;
            byte[] key = loader.k;
            String className = request.a;
            String methodName = request.b;
            Class[] parameterTypes = request.c;

            try {
               // Class and method names are stored encoded and decoded with the loader's key.
               byte[] classBytes = ads_mobile_sdk.kp3.a(className, key);
               Charset charset = ads_mobile_sdk.kp3.a;
               Class<?> loaded = classLoader.loadClass(new String(classBytes, charset));
               byte[] methodBytes = ads_mobile_sdk.kp3.a(methodName, key);
               return loaded.getMethod(new String(methodBytes, charset), parameterTypes);
            } catch (ads_mobile_sdk.jp3 | ClassNotFoundException | NoSuchMethodException | NullPointerException e) {
               // Every listed failure, including a null pointer, is rethrown as an
               // IllegalStateException that wraps the cause.
               throw new IllegalStateException(e);
            }
         }
         default: {
            ads_mobile_sdk.ts0 store = (ads_mobile_sdk.ts0)this.target;
            Object value = this.argument;
            // Holding the store's lock serialises writes made through this task.
            synchronized(store) {
               ResourceUtils.ensureExists(store.a);
               // The value is written to a sibling file with a .temp suffix, and the target is
               // replaced by a rename only after the stream has closed.
               File temp = new File(store.a.getParent(), store.a.getName() + ".temp");

               try {
                  try (FileOutputStream stream = new FileOutputStream(temp)) {
                     store.c.a(value, stream);
                  }

                  if (!temp.renameTo(store.a)) {
                     throw new IOException("Failed to rename file.");
                  }
               } catch (IOException e) {
                  // On a failed write or rename, the temp file is deleted and the IOException is
                  // rethrown.
                  temp.delete();
                  throw e;
               }
            }

            // The file write returns no value.
            return null;
         }
      }
   }
}

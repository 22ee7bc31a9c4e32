/*
 * Declares an fy3-based message with an int zzd, three strings and a dz3 field, plus one shared
 * default instance that the static block creates and registers through fy3.l.
 */
package unnamed;

public final class AppIdentity extends fy3 {
   private static final AppIdentity DEFAULT_INSTANCE;
   private int zzd;
   private String zze;
   private String zzf;
   private String zzg;
   private dz3 zzh;

   public AppIdentity() {
		// New instances start with zzh set to dz3.b and all three strings empty rather than null.
		dz3 emptyBytes = dz3.b;
		this.zzh = emptyBytes;
		this.zze = "";
		this.zzf = "";
		this.zzg = "";
   }

   /**
    * Dispatches on operation - 1: 0 gives byte 1, 2 a uz3 over the default and the object table, 3
    * a new instance, 4 a zq3 over the default, 5 the default; anything else, including 1, hits
    * throw null, a NullPointerException.
    */
   @Override
   public final Object f(int operation) {
      switch (operation - 1) {
		case 0:
			return (byte) 1;
		case 2:
			Object[] objects = new Object[]{"", "", "", "", "", fr3.a};
			return new uz3(DEFAULT_INSTANCE, "", objects);
		case 3:
			return new AppIdentity();
		case 4:
			return new zq3(DEFAULT_INSTANCE);
		case 5:
			return DEFAULT_INSTANCE;
		default:
			throw null;
		}
   }

   static {
      AppIdentity defaultInstance = new AppIdentity();
      DEFAULT_INSTANCE = defaultInstance;
      fy3.l(AppIdentity.class, defaultInstance);
   }
}

/*
 * Declares a second fy3-based message whose int and boolean fields keep their Java defaults (0 and
 * false) until set, with a shared default instance registered through fy3.l when the class loads.
 */
package unnamed;

public final class ConfigMessage2 extends fy3 {
	private static final ConfigMessage2 DEFAULT_INSTANCE;
	private int zzd;
	private int zze;
	private boolean zzf;
	private boolean zzg;
	private int zzh;
	private int zzi;
	private int zzj;

	/**
	 * On operation - 1: 0 gives byte 1, 2 a uz3 table mixing empty strings with four d93 entries,
	 * 3 a new instance, 4 a vk3 over the default, 5 the default; all other values throw
	 * NullPointerException.
	 */
	@Override
	public final Object f(int operation) {
		switch (operation - 1) {
		case 0:
			return (byte) 1;

		case 2:
			Object[] objects = new Object[]{"", "", d93.w, "", "", "", d93.x, "", d93.v, "", d93.u};
			return new uz3(DEFAULT_INSTANCE, "", objects);

		case 3:
			return new ConfigMessage2();

		case 4:
			return new vk3(DEFAULT_INSTANCE);

		case 5:
			return DEFAULT_INSTANCE;

		}
		throw null;
	}

	static {
		ConfigMessage2 defaultInstance = new ConfigMessage2();
		DEFAULT_INSTANCE = defaultInstance;
		fy3.l(ConfigMessage2.class, DEFAULT_INSTANCE);
	}
}

/*
 * One class whose six untyped Object fields take a different role depending on which constructor
 * or setup method filled them. In one role it is a dependency resolver: key sets gate each kind of
 * lookup before it is passed to a registry. Other roles are an account-scoped "android" URI
 * builder, drawable tint helpers, a factory that assembles a component from six providers, and a
 * validated builder for AES/HMAC size parameters. The last role is a guild dialog that lists class
 * or perk skills. Each method casts the fields to the types its own role expects, so it only works
 * on an instance that was set up for that role.
 */
package unnamed;

import android.accounts.Account;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.LimitedLinearLayout;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ComponentHolder implements ComponentResolver, Provider3
{
	/**
	 * Resolver role: keys allowed for Provider<Set<>> lookups. Other roles: the URI path, the
	 * configuration callback, the hash type, int ids tinted with the default tint, or the Booster
	 * array / FamiliarGroup shown by a dialog.
	 */
	public Object dependencyProviders;
	/**
	 * Resolver role: keys allowed for Set lookups. Other roles: the Account, the byte-source
	 * provider, the tag size, or the dialog's root layout that the bind methods search for rows.
	 */
	public Object dependencyNames;
	/**
	 * Resolver role: the delegate that answers permitted lookups. Other roles: the registry
	 * builder for the URI fragment, ids tinted as checkable buttons, the last provider, the
	 * variant, or the parent GuildScreen.
	 */
	public Object registry;
	/**
	 * Resolver role: keys allowed for Deferred lookups. Other roles: the module name, the executor
	 * provider, the IV size, or the dialog's runnable.
	 */
	public Object deferredDependencies;
	/**
	 * Resolver role: keys allowed for Provider lookups. Other roles: the URI scope, ids tinted
	 * with colorControlNormal, the storage provider, the HMAC key size, or the Dialog.
	 */
	public Object declaredDependencies;
	/**
	 * Resolver role: keys allowed for instance lookups. Other roles: the URI authority, the
	 * Application provider, the AES key size, or the hosting activity.
	 */
	public Object settings;

	/**
	 * A null declared set becomes the empty set, so every Provider and instance lookup then takes
	 * the undeclared path. The registry starts as EmptyRegistry.INSTANCE. deferredDeps is the
	 * empty map, so the iterator check finds no entry and the throw is not reached.
	 */
	public ComponentHolder(Set name2, Set name1, Set declaredDependencies)
	{
		Set declared;
		if (declaredDependencies == null)
		{
			declared = Collections.EMPTY_SET;
		}
		else
		{
			declared = Collections.unmodifiableSet(declaredDependencies);
		}
		this.declaredDependencies = declared;
		Map deferredDeps = Collections.EMPTY_MAP;

		this.dependencyNames = name2;
		this.dependencyProviders = name1;
		this.registry = EmptyRegistry.INSTANCE;
		// The declared keys are copied and wrapped as the Deferred set, so getDeferred accepts
		// exactly the keys that getProvider(key) accepts.
		HashSet keys = new HashSet<>(declared);
		Iterator iterator = deferredDeps.values().iterator();
		if (iterator.hasNext())
		{
			throw StringUtil.failOnEntry(iterator);
		}
		// The settings set, which the instance lookups check, holds the declared keys.
		this.settings = declared;
		this.deferredDependencies = Collections.unmodifiableSet(keys);
	}

	@Override
	public Object getInstance(Class type)
	{
		// The class is turned into a key and checked against the instance set. Only if that key is
		// listed does the registry get asked.
		if (((Set) settings).contains(DependencyKey.forClass(type)))
		{
			Object value = ((ComponentResolver) registry).getInstance(type);
			if (!type.equals(MarkerType.class))
			{
				return value;
			}
			// The delegate's value must still be a MarkerType
			MarkerType marker = (MarkerType) value;
			// The delegate's object is not handed back; each MarkerType request yields a new
			// MarkerImpl.
			return new MarkerImpl();
		}
		// The message pieces are passed suffix first, then prefix. The null below is returned only
		// if failWith returns normally.
		DependencyErrors.failWith(type, ".", "Attempting to request an undeclared dependency ");
		return null;
	}

	@Override
	public Set getSet(DependencyKey key)
	{
		// Set lookups are gated by their own key set, which is independent of the Provider and
		// instance sets.
		if (((Set) dependencyNames).contains(key))
		{
			return ((ComponentResolver) registry).getSet(key);
		}
		DependencyErrors.failWith(key, ">.", "Attempting to request an undeclared dependency Set<");
		return null;
	}

	@Override
	public Provider4 getProvider(Class type)
	{
		// Converts the class to a key so the class overload is checked against the same declared
		// set as the key overload.
		return getProvider(DependencyKey.forClass(type));
	}

	@Override
	public Provider4 getProviderOfSet(DependencyKey key)
	{
		// Provider<Set<>> lookups are gated by the set the first constructor received as name1.
		if (((Set) dependencyProviders).contains(key))
		{
			return ((ComponentResolver) registry).getProviderOfSet(key);
		}
		DependencyErrors.failWith(key, ">>.", "Attempting to request an undeclared dependency Provider<Set<");
		return null;
	}

	@Override
	public DeferredProvider getDeferred(DependencyKey key)
	{
		// Deferred lookups use the copy taken in the constructor, so later changes to the caller's
		// set do not widen them.
		if (((Set) deferredDependencies).contains(key))
		{
			return ((ComponentResolver) registry).getDeferred(key);
		}
		DependencyErrors.failWith(key, ">.", "Attempting to request an undeclared dependency Deferred<");
		return null;
	}

	@Override
	public Provider4 getProvider(DependencyKey key)
	{
		if (((Set) declaredDependencies).contains(key))
		{
			return ((ComponentResolver) registry).getProvider(key);
		}
		DependencyErrors.failWith(key, ">.", "Attempting to request an undeclared dependency Provider<");
		return null;
	}

	@Override
	public Object getInstanceByKey(DependencyKey key)
	{
		// In the first constructor this set is the same object as the Provider set, so a key
		// allowed for one is allowed for the other.
		if (((Set) settings).contains(key))
		{
			return ((ComponentResolver) registry).getInstanceByKey(key);
		}
		DependencyErrors.failWith(key, ".", "Attempting to request an undeclared dependency ");
		return null;
	}

	public DeferredProvider getDeferred(Class type)
	{
		return getDeferred(DependencyKey.forClass(type));
	}

	/**
	 * The path is scope, module, account segment and path, joined with '/'. Taking appendParts to
	 * append its parts in order, the Context constructor's defaults with path "a/b" give
	 * "/files/common/<account>/a/b". The authority is the package name, and the fragment is the
	 * encoded registry build.
	 */
	public Uri buildAccountUri()
	{
		String scope = (String) declaredDependencies;
		String module = (String) deferredDependencies;
		Account account = (Account) dependencyNames;
		// These checks keep ':' out of the type and '/' out of both parts. The first ':' in the
		// segment therefore always ends the type, and the segment adds no extra path levels.
		TraceHelper.checkArgument(account.type.indexOf(':') == -1, "Account type contains ':'.");
		TraceHelper.checkArgument(account.type.indexOf('/') == -1, "Account type contains '/'.");
		TraceHelper.checkArgument(account.name.indexOf('/') == -1, "Account name contains '/'.");
		String accountPart;
		// The shared account is written as the literal segment "shared" instead of type:name.
		if (SharedAccounts.SHARED.equals(account))
		{
			accountPart = "shared";
		}
		else
		{
			accountPart = StringUtil.appendToString(new StringBuilder(), account.type, ":", account.name);
		}
		// setPath strips one leading '/', so the join below does not produce "//". With the
		// default empty path, the URI path ends in '/'.
		String path = (String) dependencyProviders;
		StringBuilder builder = new StringBuilder();
		StringUtil.appendParts(builder, "/", scope, "/", module);
		String fullPath = builder.append("/").append(accountPart).append("/").append(path).toString();
		String fragment = FragmentEncoder.toEncodedFragment(((RegistryBuilder) registry).build());
		return new Uri.Builder().scheme("android").authority((String) settings).path(fullPath)
			.encodedFragment(fragment).build();
	}

	/**
	 * Ids are tested in a fixed order: explicit drawables first, then the controlNormal, default
	 * and checkable id arrays held in fields, then the seek thumb. An id present in several arrays
	 * takes the first match. Unmatched ids return null.
	 */
	public ColorStateList getTintList(Context context, int resId)
	{
		if (resId == R.drawable.abc_edit_text_material)
		{
			return ResourceUtils.getColorStateList(context, R.color.abc_tint_edittext);
		}
		else if (resId == 2131230786)
		{
			return ResourceUtils.getColorStateList(context, R.color.abc_tint_switch_track);
		}
		else if (resId == R.drawable.abc_switch_thumb_material)
		{
			// ColorStateList uses the first entry whose state spec matches, so the disabled entry
			// is placed first and the checked entry last.
			int[][] states = new int[3][];
			int[] colors = new int[3];
			ColorStateList thumbColor = ThemeAttrs.getColorStateList(context, R.attr.colorSwitchThumbNormal);

			if ((thumbColor != null) && (thumbColor.isStateful()))
			{
				// A stateful thumb color supplies the disabled and default colors itself
				states[0] = ThemeAttrs.STATE_DISABLED;
				// Transparent is only the fallback for when the thumb list has no color for the
				// disabled state.
				colors[0] = thumbColor.getColorForState(states[0], Color.TRANSPARENT);

				states[1] = ThemeAttrs.STATE_ENABLED;
				colors[1] = ThemeAttrs.getColorAttr(context, R.attr.colorControlActivated);

				states[2] = ThemeAttrs.STATE_CHECKED;
				colors[2] = thumbColor.getDefaultColor();
			}
			else
			{
				// Else we just need to build the state list manually
				states[0] = ThemeAttrs.STATE_DISABLED;
				colors[0] = ThemeAttrs.getColor(context, R.attr.colorSwitchThumbNormal);

				states[1] = ThemeAttrs.STATE_ENABLED;
				colors[1] = ThemeAttrs.getColorAttr(context, R.attr.colorControlActivated);

				states[2] = ThemeAttrs.STATE_CHECKED;
				colors[2] = ThemeAttrs.getColorAttr(context, R.attr.colorSwitchThumbNormal);
			}

			return new ColorStateList(states, colors);
		}
		else if (resId == R.drawable.abc_btn_default_mtrl_shape)
		{
			return buildButtonTint(context, ThemeAttrs.getColorAttr(context, R.attr.colorButtonNormal));
		}
		else if (resId == R.drawable.abc_btn_borderless_material)
		{
			return buildButtonTint(context, Color.TRANSPARENT);
		}
		else if (resId == R.drawable.abc_btn_colored_material)
		{
			return buildButtonTint(context, ThemeAttrs.getColorAttr(context, R.attr.colorAccent));
		}
		else if ((resId == R.drawable.abc_spinner_mtrl_am_alpha) || (resId == R.drawable.abc_spinner_textfield_background_material))
		{
			// Both spinner drawables share one tint list.
			return ResourceUtils.getColorStateList(context, R.color.abc_tint_spinner);
		}
		else if (containsInt((int[]) declaredDependencies, resId))
		{
			// Ids tinted with colorControlNormal
			return ThemeAttrs.getColorStateList(context, R.attr.colorControlNormal);
		}
		else if (containsInt((int[]) dependencyProviders, resId))
		{
			// Ids tinted with the default tint
			return ResourceUtils.getColorStateList(context, R.color.abc_tint_default);
		}
		else if (containsInt((int[]) registry, resId))
		{
			// Ids tinted as checkable buttons
			return ResourceUtils.getColorStateList(context, R.color.abc_tint_btn_checkable);
		}
		else if (resId == R.drawable.abc_seekbar_thumb_material)
		{
			return ResourceUtils.getColorStateList(context, R.color.abc_tint_seek_thumb);
		}

		return null;
	}

	/**
	 * Linear scan. An empty array gives false, and a null array throws NullPointerException from
	 * the for-each.
	 */
	public static boolean containsInt(int[] array, int value)
	{
		for (int id : array)
		{
			if (id == value)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The disabled entry always uses colorButtonNormal, whatever baseColor is. Pressed and focused
	 * share one color made from colorControlHighlight and baseColor. The last entry carries
	 * baseColor itself.
	 */
	public static ColorStateList buildButtonTint(Context context, int baseColor)
	{
		final int colorControlHighlight = ThemeAttrs.getColorAttr(context, R.attr.colorControlHighlight);

		final int[][] states = new int[4][];
		final int[] colors = new int[4];

		int i = 0;

		states[i] = ThemeAttrs.STATE_DISABLED;
		colors[i] = ThemeAttrs.getColor(context, R.attr.colorButtonNormal);
		i++;

		states[i] = ThemeAttrs.STATE_PRESSED;
		colors[i] = ColorUtils2.setAlpha(colorControlHighlight, baseColor);
		i++;

		states[i] = ThemeAttrs.STATE_FOCUSED;
		colors[i] = ColorUtils2.setAlpha(colorControlHighlight, baseColor);
		i++;

		states[i] = ThemeAttrs.STATE_CHECKED;
		colors[i] = baseColor;

		return new ColorStateList(states, colors);
	}

	public static LayerDrawable createRatingDrawable(
			TintManager tintManager, Context context, int starSizeId)
	{
		// Both stars are resized to this pixel size, so all three layers share one square size.
		final int starSize = context.getResources().getDimensionPixelSize(starSizeId);

		// Now fetch the star bitmap
		final Drawable starDrawable = tintManager.getDrawable(context, R.drawable.abc_star_black_48dp);
		// The half star goes through its own size check below, independent of the full star.
		final Drawable starDrawable2 = tintManager.getDrawable(context, R.drawable.abc_star_half_black_48dp);

		Bitmap starBitmap;
		final BitmapDrawable starDrawableBmp;
		final BitmapDrawable starDrawableBmp2;

		// Ensure that we have a BitmapDrawable of the requested size
		if (starDrawable instanceof BitmapDrawable
				&& starDrawable.getIntrinsicWidth() == starSize
				&& starDrawable.getIntrinsicHeight() == starSize)
		{
			// If the drawable is already a BitmapDrawable, and the size matches the given
			// star size, we can use it directly
			starDrawableBmp = (BitmapDrawable) starDrawable;
			// A second BitmapDrawable over the same bitmap is used so the repeat tile mode set
			// next does not change the drawable that was reused as is.
			starDrawableBmp2 = new BitmapDrawable(starDrawableBmp.getBitmap());
		}
		else
		{
			// Otherwise, we create the bitmap to draw in to, and draw the drawable we fetched
			starBitmap = Bitmap.createBitmap(starSize, starSize, Bitmap.Config.ARGB_8888);
			// Here both full-star layers wrap the one freshly drawn bitmap; only the second gets
			// the repeat tile mode.
			starDrawableBmp2 = new BitmapDrawable(starBitmap);

			final Canvas canvas = new Canvas(starBitmap);
			starDrawable.setBounds(0, 0, starSize, starSize);
			starDrawable.draw(canvas);

			starDrawableBmp = new BitmapDrawable(starBitmap);
		}

		// Now that we have the bitmap, we can apply tiling
		starDrawableBmp2.setTileModeX(Shader.TileMode.REPEAT);

		final BitmapDrawable starDrawableBmp1;
		if (starDrawable2 instanceof BitmapDrawable
				&& starDrawable2.getIntrinsicWidth() == starSize
				&& starDrawable2.getIntrinsicHeight() == starSize)
		{
			// If the drawable is already a BitmapDrawable, and the size matches the given
			// star size, we can use it directly
			starDrawableBmp1 = (BitmapDrawable) starDrawable2;
		}
		else
		{
			// Otherwise, we create the bitmap to draw in to, and draw the drawable we fetched
			starBitmap = Bitmap.createBitmap(starSize, starSize, Bitmap.Config.ARGB_8888);
			// A separate bitmap is made for the half star so drawing it does not overwrite the
			// full-star bitmap.
			starDrawableBmp1 = new BitmapDrawable(starBitmap);

			final Canvas canvas = new Canvas(starBitmap);
			starDrawable2.setBounds(0, 0, starSize, starSize);
			starDrawable2.draw(canvas);
		}

		// Finally, create the drawable and set the ids
		final LayerDrawable layeredDrawable =
				new LayerDrawable(new Drawable[]
				{
					starDrawableBmp, starDrawableBmp1 /* 1/2 star */, starDrawableBmp2
				});
		// Layer order is full star, half star, tiled full star. The platform ids let a progress
		// widget find the background, secondary and primary layers by id.
		layeredDrawable.setId(0, android.R.id.background);
		layeredDrawable.setId(1, android.R.id.secondaryProgress);
		layeredDrawable.setId(2, android.R.id.progress);

		return layeredDrawable;
	}

	public static void tintDrawable(Drawable drawable, int color, PorterDuff.Mode tintMode)
	{
		// Mutate so the filter does not affect other users of the same drawable
		drawable = drawable.mutate();

		// A null mode falls back to DrawableManager.DEFAULT_MODE.
		if (tintMode == null)
		{
			tintMode = DrawableManager.DEFAULT_MODE;
		}
		PorterDuffColorFilter filter;
		// The filter lookup is serialized on the DrawableManager class lock, so concurrent tint
		// calls do not run getColorFilter at the same time.
		synchronized (DrawableManager.class)
		{
			filter = TintManager.getColorFilter(color, tintMode);
		}
		drawable.setColorFilter(filter);
	}

	/**
	 * Only stores the six providers; nothing is created until createComponent.
	 */
	public ComponentHolder(
			ApplicationHolder applicationPreconditionsProvider,
			Provider2 commonProvider,
			Provider2 backgroundExecutorProvider,
			ByteSourceProvider configurationSourceProvider,
			Callback2 configurationProvider,
			Provider2 secretKeyProvider)
	{
		this.settings = applicationPreconditionsProvider;
		this.declaredDependencies = commonProvider;
		this.deferredDependencies = backgroundExecutorProvider;
		this.dependencyNames = configurationSourceProvider;
		this.dependencyProviders = configurationProvider;
		this.registry = secretKeyProvider;
	}

	@Override
	public ComponentInternal createComponent()
	{
		// Each call asks every provider again, in this order. The handler and shared state come
		// from MainThreadState statics and pass through checkNotNull before use.
		Application application = (Application) ((Provider3) settings).createComponent();
		Storage storage = (Storage) ((Provider2) declaredDependencies).createComponent();
		Handler handler = MainThreadState.handler;
		ResourceUtils.checkNotNull(handler);
		SharedState sharedState = MainThreadState.sharedState;
		ResourceUtils.checkNotNull(sharedState);
		Executor2 executor = (Executor2) ((Provider3) deferredDependencies).createComponent();
		ByteSource byteSource = ((ByteSourceProvider) dependencyNames).createComponent();
		ConfigStore configStore = (ConfigStore) ((Callback2) dependencyProviders).createComponent();
		Cache cache = (Cache) ((Provider3) registry).createComponent();
		return new ComponentInternal(application,
								storage,
								handler,
								sharedState,
								executor,
								byteSource,
								configStore,
								cache);
	}

	/**
	 * Both checks run before the assignment, so a rejected name leaves the previous module
	 * unchanged.
	 */
	public void setModuleName(String moduleName)
	{
		TraceHelper.checkArgument(UriRules.MODULE_PATTERN.matcher(moduleName).matches(),
						"Module must match [a-z]+(_[a-z]+)*: %s", moduleName);
		TraceHelper.checkArgument(!UriRules.RESERVED_NAMES.contains(moduleName),
						"Module name is reserved and cannot be used: %s", moduleName);

		this.deferredDependencies = moduleName;
	}

	/**
	 * Only one leading slash is removed: "/a" becomes "a", "//a" becomes "/a", and "" stays empty.
	 * A null path throws at startsWith.
	 */
	public void setPath(String path)
	{
		// Normalize path
		if (path.startsWith("/"))
		{
			path = path.substring(1);
		}

		this.dependencyProviders = path;
	}

	/**
	 * Defaults for the URI role: scope "files", module "common", the default account, an empty
	 * path, a fresh registry builder and the app's package name as authority.
	 */
	public ComponentHolder(Context context)
	{
		this.declaredDependencies = "files";
		this.deferredDependencies = "common";
		this.dependencyNames = UriRules.DEFAULT_ACCOUNT;
		this.dependencyProviders = "";

		this.registry = RegistryFactory.create();
		this.settings = context.getPackageName();
	}

	/**
	 * Leaves every field null. buildParameters treats null as "not set", so the size setters and
	 * the hash type and variant fields must all be filled first.
	 */
	public ComponentHolder()
	{
	}

	public void setAesKeySize(int keySize) throws InvalidAlgorithmParameterException
	{
		// Accepts exactly 16, 24 or 32 bytes, the three AES key lengths. For example, 20 is
		// rejected.
		if (keySize != 16 && keySize != 24 && keySize != 32)
		{
			throw new InvalidAlgorithmParameterException(String.format(
							"Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
							keySize));
		}
		this.settings = keySize;
	}

	public void setHmacKeySize(int keySize) throws InvalidAlgorithmParameterException
	{
		// Only a lower bound of 16 bytes; there is no upper limit.
		if (keySize < 16)
		{
			throw new InvalidAlgorithmParameterException(String.format(
							"Invalid key size in bytes %d; HMAC key must be at least 16 bytes", keySize));
		}
		this.declaredDependencies = keySize;
	}

	public void setIvSize(int ivSize) throws GeneralSecurityException
	{
		// The range is inclusive: 12 and 16 pass, while 11 and 17 throw.
		if (ivSize < 12 || ivSize > 16)
		{
			throw new GeneralSecurityException(String.format(
							"Invalid IV size in bytes %d; IV size must be between 12 and 16 bytes",
									ivSize));
		}
		this.deferredDependencies = ivSize;
	}

	public void setTagSize(int tagSize) throws GeneralSecurityException
	{
		// Only a minimum of 10 bytes is checked here; the upper bound depends on the hash type and
		// is checked in buildParameters.
		if (tagSize < 10)
		{
			throw new GeneralSecurityException(String.format(
							"Invalid tag size in bytes %d; must be at least 10 bytes",
									tagSize));
		}
		this.dependencyNames = tagSize;
	}

	public EncodedParameters buildParameters() throws GeneralSecurityException
	{
		// Fields are checked in this order. The first one missing is logged and null is returned,
		// so at most one warning appears per call.
		if ((Integer) settings == null)
		{
			Logger3.warn("AES key size is not set");
			return null;
		}
		if ((Integer) declaredDependencies == null)
		{
			Logger3.warn("HMAC key size is not set");
			return null;
		}
		if ((Integer) deferredDependencies == null)
		{
			Logger3.warn("iv size is not set");
			return null;
		}
		if ((Integer) dependencyNames == null)
		{
			Logger3.warn("tag size is not set");
			return null;
		}
		if ((HashType) dependencyProviders == null)
		{
			Logger3.warn("hash type is not set");
			return null;
		}
		if ((Variant) registry == null)
		{
			Logger3.warn("variant is not set");
			return null;
		}

		Integer tagSize = (Integer) dependencyNames;
		HashType hashType = (HashType) dependencyProviders;

		// Check if the tag size is valid for the hash type.
		if (hashType == HashType.SHA1)
		{
			if (tagSize > 20)
			{
				throw new GeneralSecurityException(String.format(
								"Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tagSize));
			}
		}
		else if (hashType == HashType.SHA224)
		{
			if (tagSize > 28)
			{
				throw new GeneralSecurityException(String.format(
								"Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tagSize));
			}
		}
		else if (hashType == HashType.SHA256)
		{
			if (tagSize > 32)
			{
				throw new GeneralSecurityException(String.format(
								"Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tagSize));
			}
		}
		else if (hashType == HashType.SHA384)
		{
			if (tagSize > 48)
			{
				throw new GeneralSecurityException(String.format(
								"Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tagSize));
			}
		}
		else if (hashType == HashType.SHA512)
		{
			if (tagSize > 64)
			{
				throw new GeneralSecurityException(String.format(
								"Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tagSize));
			}
		}
		else
		{
			// An unrecognised hash type logs and returns null instead of throwing.
			Logger3.warn("unknown hash type; must be SHA1, SHA224, SHA256, SHA384 or SHA512");
			return null;
		}

		// The constructor takes variant before hash type, the reverse of the order they are held
		// in the fields.
		return new EncodedParameters(
						(Integer) settings,
						(Integer) declaredDependencies,
						(Integer) deferredDependencies,
						(Integer) dependencyNames,
						(Variant) registry,
						(HashType) dependencyProviders);
	}

	/**
	 * With addViews true, one row is inflated per non-hidden booster and tagged with its array
	 * index. A later call with false finds the same rows by that tag. Returns true when any
	 * booster's learn button ends up enabled.
	 */
	public boolean bindClassSkills(LayoutInflater inflater, boolean addViews)
	{
		ViewGroup classesHolder = ((LimitedLinearLayout) dependencyNames)
			.findViewById(R.id.classesHolder);
		View ci;
		boolean availableFound = false;
		// vi counts only visible rows, so the top separator margin is skipped for the first shown
		// booster even if hidden ones come before it.
		for (int vi = -1, i = 0; i < ((Booster[]) dependencyProviders).length; i++)
		{
			Booster b = ((Booster[]) dependencyProviders)[i];
			if (b.isHidden())
			{
				continue;
			}
			vi++;
			if (addViews)
			{
				ci = (ViewGroup) inflater.inflate(R.layout.guild_itm_class_skill, null);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ci.setTag(i);
				classesHolder.addView(ci, lp);
				lp = (ViewGroup.MarginLayoutParams) (ci.getLayoutParams());
				// 10 density-independent pixels converted to pixels, then truncated to int.
				lp.leftMargin = lp.rightMargin = (int) (((GuildScreen) registry).density * 10.0F);
				if (vi > 0)
				{
					lp.topMargin = (int) ((BaseActivity) settings).getResources()
						.getDimension(R.dimen.guild_cat_sep_sz);
				}
			}
			else
			{
				// The rebind path requires an earlier call with addViews true for the same booster
				// array, so every tag exists.
				ci = (ViewGroup) classesHolder.findViewWithTag(i);
			}

			TextView tv = ci.findViewById(R.id.title);

			// The title reads name, a line break, then "(classIndex/maxLevel)"; for example level
			// 2 of 5 shows "(2/5)".
			tv.setText(StringUtil.concatWith(((BaseActivity) settings).getString(b.nameRes), "\n(")
				.append(b.classIndex).append("/").append(b.maxLevel).append(")").toString());

			tv = ci.findViewById(R.id.desc);

			SpannableStringBuilder sb = b.buildDescription(((BaseActivity) settings), false);
			if (sb.length() > 0)
			{
				tv.setText(sb);
			}
			// Text is only replaced when non-empty; an empty description keeps the old text but
			// hides the view.
			tv.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);

			boolean isClear = b.isMaxed();

			tv = ci.findViewById(R.id.tvCostReqLvl);

			ViewGroup costHolder = ci.findViewById(R.id.costHolder);

			TextView tvLearn = ci.findViewById(R.id.btnLearn);

			tv.setVisibility(isClear ? View.GONE : View.VISIBLE);
			if (isClear)
			{
				costHolder.setVisibility(View.GONE);
				tvLearn.setVisibility(View.GONE);
			}
			else
			{
				WeightedTable cr = b.requirements[b.classIndex];
				// The current requirement row is picked by classIndex. The level check passes when
				// its maxValue does not exceed the board's bonus.
				boolean hasEnoughLvl = cr.maxValue <= BoardState.instance.bonus;
				boolean hasChild = false;

				final Building[] allies = BoardState.instance.allies;
				// Even with enough level, a first prerequisite ally at stage 0 blocks learning,
				// and its name replaces the level in the "required" text.
				if (hasEnoughLvl && b.prereqIndices != null
						&& allies[b.prereqIndices[0]].stage == 0)
				{
					hasChild = true;
					hasEnoughLvl = false;
				}

				costHolder.setVisibility(hasEnoughLvl ? View.VISIBLE : View.GONE);
				tvLearn.setVisibility(hasEnoughLvl ? View.VISIBLE : View.GONE);
				if (hasEnoughLvl)
				{
					costHolder.removeAllViews();
					// add cost and enable tvLearn
					tv.setText(R.string.cost);

					// One cost view is added per requirement entry. -1 is passed when enough items
					// are held; otherwise the held count is passed, along with the shortage flag.
					for (TextSpan cc : (TextSpan[]) cr.entries)
					{
						int itemsNum = BoardState.instance.inventory.getCount(cc.position);
						boolean hasEnoughItems = itemsNum >= cc.getLength();

						GuildScreen.addCostView(((BaseActivity) settings),
										inflater, costHolder,
										((Item2) BoardState.activeItemsById.get(cc.position)).sortOrder,
										cc.getLength(),
										hasEnoughItems ? -1 : itemsNum,
										false,
										!hasEnoughItems);
					}

					// The button is enabled only when all requirement entries are covered. Only
					// then does it get a click listener, and only then does the dialog report an
					// available upgrade.
					boolean hasEnoughCosts = b.isMaxed() ? false : BoardState.instance.hasEnoughResources(
						(TextSpan[]) b.requirements[b.classIndex].entries, 1);
					tvLearn.setEnabled(hasEnoughCosts);
					if (hasEnoughCosts)
					{
						tvLearn.setOnClickListener(new ViewSwitchListener(this, b, inflater, 10, false));
						availableFound = true;
					}
				}
				else
				{
					// Builds "required" plus the separator, then either the blocking ally's name
					// or the level label and required level.
					StringBuilder sb1 = new StringBuilder(((BaseActivity) settings)
							.getString(R.string.required));
					sb1.append(UApp.labelSeparator(true));
					if (hasChild)
					{
						sb1.append(allies[b.prereqIndices[0]].describeName((BaseActivity) settings, false));
					}
					else
					{
						MathUtil2.appendStringRes(((BaseActivity) settings), R.string.level, sb1, " ");
						sb1.append(cr.maxValue);
					}

					tv.setText(sb1.toString());
				}
			}
		}

		return availableFound;
	}

	/**
	 * Perks are visited in GameTables.perkOrder order, but the loop count is the FamiliarGroup's
	 * attribute count, so perkOrder needs at least that many entries. A unitId of 0 means the perk
	 * is not tied to a unit; otherwise an unavailable unit hides it.
	 */
	public boolean bindSkills(boolean addViews, boolean isMyGuild)
	{
		ViewGroup classesHolder = ((LimitedLinearLayout) dependencyNames)
			.findViewById(R.id.classesHolder);

		View ci;
		boolean availableFound = false;
		final int[] pos = GameTables.perkOrder;
		final FamiliarGroup fg = ((FamiliarGroup) dependencyProviders);
		for (int vi = -1, pi = 0; pi < fg.attributes.length; pi++)
		{
			int i = pos[pi];
			Perk f = GameTables.perks[i];
			int unit = f.unitId, kind = f.kind;
			LevelSet[] ls = f.levels;
			if ((unit != 0) && (!BoardState.instance.
					getUnitById(unit).isAvailable()))
			{
				continue;
			}
			// The perk's current level is read by perk index, not by display position.
			int lev = fg.attributes[i];

			vi++;
			if (addViews)
			{
				ci = (ViewGroup) ((GuildScreen) registry).inflater.inflate(
					R.layout.guild_itm_class_skill, null);
				ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ci.setTag(i);
				classesHolder.addView(ci, lp);
				lp = (ViewGroup.MarginLayoutParams) (ci.getLayoutParams());
				lp.leftMargin = lp.rightMargin = (int) (((GuildScreen) registry).density * 10.0F);

				if (vi > 0)
				{
					lp.topMargin = (int) ((BaseActivity) settings).getResources()
						.getDimension(R.dimen.guild_cat_sep_sz);
				}
			}
			else
			{
				// Rows are found by perk index, matching the tag set when they were inflated.
				ci = (ViewGroup) classesHolder.findViewWithTag(i);
			}

			TextView tv = ci.findViewById(R.id.title);

			String t = ((BaseActivity) settings).getString(f.titleRes);
			// The title becomes the perk name, a line break, then "(level/number of levels)".
			final String n = StringUtil.appendCount(ls.length, ")",
							new StringBuilder().append(t).append("\n(").append(lev).append("/"));
			if ((f.iconRes == 0) && (f.ability == null))
			{
				tv.setText(n);
			}
			else
			{
				final int r = (int) (((GuildScreen) registry).density * 30.0F);
				SpannableStringBuilder asb = new SpannableStringBuilder();
				// A zero icon falls back to the ability's power value when that is non-zero, else
				// to its getIcon result.
				int icon = f.iconRes;
				if (icon == 0)
				{
					// Fall back to the ability's icon
					icon = f.ability.power != 0 ? f.ability.power : f.ability.getIcon();
				}
				SpanTextUtils.appendDrawable((BaseActivity) settings, asb, icon, r, 0);
				asb.append("\n");
				asb.append(n);

				tv.setText(asb);
			}

			// Greyed only when viewing another guild and the perk is at level 0; this is separate
			// from the completion check below.
			final boolean isClear = (!isMyGuild && lev == 0);
			final int colorId = ((BaseActivity) settings).getColor(isClear ? R.color.gray_text
				: R.color.guild_static_text);

			tv.setTextColor(colorId);

			tv = ci.findViewById(R.id.desc);

			BaseActivity act = ((BaseActivity) settings);
			int textId = f.descRes;
			SpannableStringBuilder sb = new SpannableStringBuilder();
			float density = act.getResources().getDisplayMetrics().density;
			int iconSz = (int) (density * 30.0F);
			int iconSzSmall = (int) (density * 24.0F);
			int green = act.getResources().getColor(R.color.dark_green_text);

			// An own icon comes first, followed by a green "+bonus" when the bonus is non-zero.
			if (f.icon != 0)
			{
				SpanTextUtils.appendDrawable(act, sb, f.icon, iconSz, 0);
				if (f.bonusValue != 0)
				{
					SpanTextUtils.appendColoredText(sb, "+" + f.bonusValue, green);
				}
			}
			if (textId != 0)
			{
				if (sb.length() != 0)
				{
					sb.append("\n");
				}
				String t1 = act.getString(textId);
				if (f.makesAvailable)
				{
					t1 =
						act.getString(R.string.makes_available)
						+ "\n" + t1;
				}
				SpanTextUtils.appendColoredText(sb, t1, green);
			}
			// manually add levels
			if (kind == 3)
			{
				// Level-three lines are built by hand. The flamethrower icon is added beside the
				// grenade only while board bit 37 is set.
				SpanTextUtils.appendColoredText(sb, TextUtil.newlineBuilder(sb, "\n")
					.append(act.getString(R.string.level)).append(" 3:\n").toString(), green);
				SpanTextUtils.appendDrawable(act, sb, R.drawable.itm_kunai, iconSz, 0);
				SpanTextUtils.appendColoredText(sb, " : ", green);
				SpanTextUtils.appendDrawable(act, sb, R.drawable.itm_damage, iconSzSmall, 0);
				SpanTextUtils.appendColoredText(sb, "+50%", green);
				sb.append("\n");
				SpanTextUtils.appendDrawable(act, sb, R.drawable.itm_greek_grenade, iconSz, 0);
				if (BoardState.instance.isBitSet(37))
				{
					SpanTextUtils.appendDrawable(act, sb, R.drawable.itm_flamethrower, iconSz, 0);
				}
				SpanTextUtils.appendColoredText(sb, " : ", green);
				SpanTextUtils.appendDrawable(act, sb, R.drawable.itm_damage, iconSzSmall, 0);
				SpanTextUtils.appendColoredText(sb, "+3", green);
			}
			else if (kind == 4)
			{
				// One line per level, for three levels, each showing the rotation-angle percentage
				// and an MP figure of 3 minus the kinds table value.
				for (int il = 0; il < 3; il++)
				{
					SpanTextUtils.appendColoredText(sb, TextUtil.newlineBuilder(sb, "\n")
						.append(act.getString(R.string.level)).append(" ").append(il + 1)
						.append(": ").append(GameTables.rotationAngles[il]).append("%").toString(), green);

					sb.append("  ");
					SpanTextUtils.appendDrawable(act, sb, R.drawable.itm_mp_on, iconSzSmall, 0);
					sb.append(" " + (3 - GameTables.kinds[il]));
				}
			}
			else if (kind == 15)
			{
				// One line per level. The first three lines are green, and later ones pass color
				// 0.
				for (int j = 0; j < ls.length; j++)
				{
					SpanTextUtils.appendColoredText(sb, TextUtil.newlineBuilder(sb, "\n")
						.append(act.getString(R.string.level))
						.append(" ").append(j + 1).append(": ").toString(), green);
					SpanTextUtils.appendFilteredDrawable(act, sb, R.drawable.itm_kitsune_mask3, iconSzSmall, 0, GameTables.filters[j]);
					SpanTextUtils.appendColoredText(sb, " +1 " + act.getString(R.string.familiar),
						j < 3 ? green : 0);
				}
				sb.append("\n\n");
				SpanTextUtils.appendColoredText(sb, act.getString(R.string.taming_skill_desc2)
					.replace("%s", String.valueOf(6)), green);
			}
			else if (kind == 16)
			{
				String extra = " " + act.getString(R.string.autonomous_hero_desc_ex);
				String hint = act.getString(R.string.equipment_dur_hint);
				// The hint is cut after its first full stop, when one is found. Then every "1" in
				// it becomes "2".
				int stop = hint.indexOf(act.getString(R.string.full_stop));
				if (stop != -1)
				{
					// Keep only the first sentence
					hint = hint.substring(0, stop + 1);
				}
				SpanTextUtils.appendColoredText(sb, extra + " " + hint.replace("1", "2"), green);
			}

			if (f.ability != null)
			{
				// The length is saved so that, for kind 14, only the ability lines appended next
				// are colored green.
				int rsz = sb.length();
				// the ability's bonuses (Item2's bonus lines)
				Item2.appendBonusLines(f.ability, act, sb, iconSz, 0);
				if (kind == 14)
				{
					sb.setSpan(new ForegroundColorSpan(green), rsz, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			else if (f.passive)
			{
				if (sb.length() != 0)
				{
					sb.append("\n");
				}
				SpanTextUtils.appendSmallText(sb, act.getString(R.string.passive_skill));
			}

			if (sb.length() > 0)
			{
				tv.setText(sb);
			}
			tv.setVisibility(sb.length() > 0 ? View.VISIBLE : View.GONE);

			final boolean isClear2 = fg.isComplete(kind);

			tv = ci.findViewById(R.id.tvCostReqLvl);

			ViewGroup costHolder = ci.findViewById(R.id.costHolder);

			TextView tvLearn = ci.findViewById(R.id.btnLearn);

			tv.setVisibility(isClear2 ? View.GONE : View.VISIBLE);
			if (isClear2)
			{
				costHolder.setVisibility(View.GONE);
				tvLearn.setVisibility(View.GONE);
			}
			else
			{
				// Costs and point needs come from the entry at the current level, so a perk that
				// is not complete must have lev below its level count.
				LevelSet cr = ls[lev];
				// -1 means no prerequisite perk; otherwise that perk must have reached the
				// required level.
				boolean prereqOk = (f.requiredPerkIndex == -1)
								|| (fg.attributes[f.requiredPerkIndex] >= f.requiredLevel);
				// Citadel-locked perks need ally 22 to report isOwned(3).
				final boolean unlockedOk = !f.requiresCitadel
						|| (BoardState.instance.allies[22].isOwned(3));
				boolean hasPoints = (fg.availablePoints(true) >= cr.requiredPoints);

				boolean allowed = prereqOk && hasPoints && unlockedOk;
				// Costs and the learn button appear only for the player's own guild; another
				// guild's allowed perk shows no cost text at all.
				boolean show2 = allowed && isMyGuild;

				costHolder.setVisibility(show2 ? View.VISIBLE : View.GONE);
				tvLearn.setVisibility(show2 ? View.VISIBLE : View.GONE);
				if (allowed)
				{
					if (isMyGuild)
					{
						costHolder.removeAllViews();
						// add cost and enable tvLearn
						tv.setText(R.string.cost);

						for (TextSpan spn : cr.costs)
						{
							int itemsNum = BoardState.instance.inventory.getCount(spn.position);
							boolean hasEnoughItems = itemsNum >= spn.getLength();

							GuildScreen.addCostView((BaseActivity) settings, ((GuildScreen) registry).inflater, costHolder,
											((Item2) BoardState.activeItemsById.get(spn.position)).sortOrder,
											spn.getLength(),
											hasEnoughItems ? -1 : itemsNum,
											false,
											!hasEnoughItems);
						}

						boolean hasEnoughCosts = fg.isComplete(kind) ? false
							: BoardState.instance.hasEnoughResources(ls[fg.attributes[kind]].costs, 1);
						tvLearn.setEnabled(hasEnoughCosts);
						if (hasEnoughCosts)
						{
							tvLearn.setOnClickListener(new PerkClickListener(0, this, f, isMyGuild));
							availableFound = true;
						}
					}
					else
					{
						tv.setVisibility(View.GONE);
					}
				}
				else
				{
					// Each unmet condition adds its own "required" line, in the order points,
					// prerequisite perk, citadel, with newlines between them.
					String text = "";
					if (!hasPoints)
					{
						StringBuilder sb1 = new StringBuilder(((BaseActivity) settings).getString(R.string.required)
							+ UApp.labelSeparator(true));
						MathUtil2.appendStringRes(((BaseActivity) settings),
										R.string.level, sb1, " ");
						text = sb1.append(cr.requiredPoints).toString();
					}
					if (!prereqOk)
					{
						if (!TextChecks.isEmpty(text))
						{
							text = text.concat("\n");
						}
						StringBuilder sb1 = new StringBuilder(text)
							.append(((BaseActivity) settings).getString(R.string.required))
							.append(UApp.labelSeparator(true));
						MathUtil2.appendStringRes(((BaseActivity) settings),
										GameTables.perks[f.requiredPerkIndex].titleRes, sb1, " ");
						text = sb1.append(BoardState.levelLabel(((BaseActivity) settings),
										f.requiredLevel)).toString();
					}

					if (!unlockedOk)
					{
						if (!TextChecks.isEmpty(text))
						{
							text = text.concat("\n");
						}
						text = new StringBuilder(text)
							.append(((BaseActivity) settings).getString(R.string.required))
							.append(UApp.labelSeparator(true))
							.append(((BaseActivity) settings).getString(R.string.citadel)).toString();
					}
					tv.setText(text);
					tv.setTextColor(colorId);
				}
			}
		}
		return availableFound;
	}

	/**
	 * Fields must be set before bindSkills, which reads the activity, parent screen, familiars and
	 * layout from them. The dismiss listener gets code 8 and this holder. The combat sound plays
	 * after show only when some perk can be learned now.
	 */
	public void showSkillsDialog(CloudSyncActivity activity0, FamiliarGroup familiars,
															 GuildScreen parent, boolean isMyGuild, SwitchRunnable swr)
	{
		this.settings = activity0;
		this.deferredDependencies = swr;
		this.dependencyProviders = familiars;
		this.registry = parent;

		this.declaredDependencies = new Dialog((BaseActivity) settings);

		CustomDialog.setupDialog(((Dialog) declaredDependencies), true, true);
		LimitedLinearLayout layout = (LimitedLinearLayout) ((GuildScreen) registry).inflater
							.inflate(R.layout.guild_dlg_classes, null);
		dependencyNames = layout;
		UApp.setupLayout(layout, false);
		CustomDialog.limitHeight((BaseActivity) settings, ((LimitedLinearLayout) dependencyNames));

		TextView tv = ((LimitedLinearLayout) dependencyNames).findViewById(R.id.tvName);

		tv.setText(R.string.skills);

		boolean hasUpg = bindSkills(true, isMyGuild);

		UApp.instance.onDialogOpened(((BaseActivity) settings));
		((Dialog) declaredDependencies).setOnDismissListener(new DismissActionListener(8, this));
		BaseActivity.enableSoundFxReqByPref(((LimitedLinearLayout) dependencyNames));

		((Dialog) declaredDependencies).setContentView(((LimitedLinearLayout) dependencyNames));
		((Dialog) declaredDependencies).show();

		if (hasUpg)
		{
			((GuildScreen) registry).playSound(R.raw.combat, false);
		}
	}

	/**
	 * Same flow as the skills dialog, but with boosters, bindClassSkills using the parent's
	 * inflater, and dismiss code 11.
	 */
	public void showClassesDialog(CloudSyncActivity activity0, Booster[] boosters, GuildScreen parent, Runnable r)
	{
		this.settings = activity0;
		this.deferredDependencies = r;
		this.dependencyProviders = boosters;
		this.registry = parent;

		this.declaredDependencies = new Dialog((BaseActivity) settings);

		CustomDialog.setupDialog(((Dialog) declaredDependencies), true, true);
		LimitedLinearLayout layout = (LimitedLinearLayout) ((GuildScreen) registry).inflater
							.inflate(R.layout.guild_dlg_classes, null);
		dependencyNames = layout;
		UApp.setupLayout(layout, false);
		CustomDialog.limitHeight((BaseActivity) settings, ((LimitedLinearLayout) dependencyNames));

		TextView tv = ((LimitedLinearLayout) dependencyNames).findViewById(R.id.tvName);

		tv.setText(R.string.skills);

		boolean hasUpg = bindClassSkills(((GuildScreen) registry).inflater,
						true);

		UApp.instance.onDialogOpened(((BaseActivity) settings));
		((Dialog) declaredDependencies).setOnDismissListener(new DismissActionListener(11, this));
		BaseActivity.enableSoundFxReqByPref(((LimitedLinearLayout) dependencyNames));

		((Dialog) declaredDependencies).setContentView(((LimitedLinearLayout) dependencyNames));
		((Dialog) declaredDependencies).show();

		if (hasUpg)
		{
			((GuildScreen) registry).playSound(R.raw.combat, false);
		}
	}
}

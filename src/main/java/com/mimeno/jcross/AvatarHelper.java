package com.mimeno.jcross;

import app.gfx.Log2;

import com.mimeno.util.Util;

import java.util.ArrayList;

/**
 * Caches the session account and its avatar id in statics. loadAvatar must run before saveAvatar
 * can store anything.
 */
public abstract class AvatarHelper
{
	public static void loadAvatar()
	{
		cachedEmail = AccountFlow.getSessionName();
		// Without a session, avatarId is 0.
		avatarId = cachedEmail != null ? getSavedAvatar() : 0;
	}

	public static void saveAvatar(String email, int serverId)
	{
		// Ignores ids for any account other than the one cached by loadAvatar, and ignores all ids
		// when none is cached.
		if (cachedEmail == null || !Util.equalsOrBothEmpty(cachedEmail, email))
			return;

		if (avatarId != serverId)
		{
			avatarId = serverId;
			UApp.instance.putIntPref("user_avatar", avatarId);
			Log2.log("avatar actualized");
		}
	}

	public static int getSavedAvatar()
	{
		return UApp.instance.getIntPref("user_avatar", 0);
	}

	public static boolean isAvatarChanging()
	{
		return avatarChanging;
	}

	/**
	 * Returns without calling handler when a change is in flight or the saved id already equals
	 * serverId.
	 */
	public static void changeAvatar(final int serverId, final ApiRequest.ResponseHandler handler)
	{
		if (avatarChanging)
			return;

		int currentValue = getSavedAvatar();
		if (currentValue == serverId)
			return;

		avatarChanging = true;
		ArrayList<ApiRequest.RequestParam> params = new ArrayList<ApiRequest.RequestParam>();
		AccountFlow.addSessionParams(params, true);
		params.add(new ApiRequest.RequestParam("ava", String.valueOf(serverId)));

		ApiRequest.startPostRequest(UApp.setAvatarRequest, params, null, null, false, new ApiRequest.ResponseHandler()
		{
			@Override
			public void onResult(ApiRequest request, int errorCode, byte[] result, String text)
			{
				avatarChanging = false;
				if (errorCode == 0)
				{
					// Success also needs a non-empty result whose first byte is positive.
					// Otherwise it is reported as error 1300.
					if (result.length < 1 || result[0] <= 0)
					{
						errorCode = 1300;
					}
				}

				if (errorCode == 0)
					UApp.instance.putIntPref("user_avatar", serverId);

				if (handler != null)
					handler.onResult(request, errorCode, result, text);
			}
		});
	}

	private static boolean avatarChanging;
	private static int avatarId;
	private static String cachedEmail;
}

package com.mimeno.jcross;

import app.gfx.Logger;

import com.mimeno.util.Util;

import java.util.ArrayList;

import unnamed.AvatarResponseHandler;
import unnamed.FormField;
import unnamed.HermeticOverrides;
import unnamed.NetTask;
import unnamed.ResultCallback2;
import unnamed.ServerConfig;

/**
 * Caches the session account and its avatar id in statics. loadAvatar must run before saveAvatar
 * can store anything.
 */
public abstract class AvatarHelper
{
	public static void loadAvatar()
	{
		cachedEmail = HermeticOverrides.getSessionName();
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
			Logger.log("avatar actualized");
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
	 * serverId. The answer (AvatarResponseHandler) stores the new id and is handed on to handler.
	 */
	public static void changeAvatar(final int serverId, final ResultCallback2 handler)
	{
		if (avatarChanging)
			return;

		int currentValue = getSavedAvatar();
		if (currentValue == serverId)
			return;

		avatarChanging = true;
		ArrayList<FormField> params = new ArrayList<FormField>();
		HermeticOverrides.addSessionParams(params, true);
		params.add(new FormField("ava", String.valueOf(serverId)));

		NetTask.start2(new ServerConfig(UApp.setAvatarRequest.method, UApp.setAvatarRequest.host), params, null, null,
			new AvatarResponseHandler(serverId, handler));
	}

	/** A change of the avatar is being sent (AvatarResponseHandler clears it). */
	public static boolean avatarChanging;
	private static int avatarId;
	private static String cachedEmail;
}

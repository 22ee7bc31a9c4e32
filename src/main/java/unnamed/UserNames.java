package unnamed;

import com.mimeno.jcross.UApp;

import java.util.HashMap;

/**
 * Names of the players the guild hall has shown, by the avatar number its records carry, and the signed-in
 * player's name and own number (the avatar of the session, pref user_avatar).
 */
public final class UserNames {
    public static String sessionName;
    public static int sessionId;
    public static final HashMap names = new HashMap();

    public static int getUserId() {
        return UApp.instance.getIntPref("user_avatar", 0);
    }

    public static void putName(int id, String name) {
        names.put(id, name);
    }
}

package unnamed;

import com.mimeno.jcross.UApp;

import java.io.OutputStream;

/** Writes a serialized progress file to its rotating slot. */
public class SaveTask implements Runnable {
    public int slot;
    public String fileName;
    public byte[] data;
    /** Who asked for the save; logged on failure. */
    public int source;
    public boolean synchronous;
    /** Guild board data saved along with the progress, or null. */
    public byte[] boardState;

    @Override
    public void run() {
        if (data == null) {
            return;
        }
        try {
            OutputStream out = UApp.instance.openFileOutput(fileName, 0);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            UApp.instance.putPrefInt(slot, "last_saved_progr");
            if (boardState != null) {
                // The guild file rotates through its own 5 slots, as the backup agent reads them.
                int guildSlot = (UApp.instance.getPrefInt(-1, "LAST_GUILD_SLOT") + 1) % 5;
                OutputStream guild = UApp.instance.openFileOutput((guildSlot != 0 ? "guild" + (guildSlot + 1) : "guild") + ".dat", 0);
                try {
                    guild.write(boardState);
                } finally {
                    guild.close();
                }
                UApp.instance.putPrefInt(guildSlot, "LAST_GUILD_SLOT");
            }
        } catch (Exception e) {
            UApp.logException(new Exception("save progress failed, source " + source, e), false);
        }
    }
}

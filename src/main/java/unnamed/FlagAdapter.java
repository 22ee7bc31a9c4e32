/*
 * Setter adapter over ConfigBase whose methods each write one boolean of the wrapped message.
 * Every setter calls ensureMutable before it casts message and writes, and the cast assumes the
 * wrapped message is a SettingsMessage2, otherwise it throws ClassCastException.
 */
package unnamed;

/**
 * Flag-bearing adapter
 */
public final class FlagAdapter extends ConfigBase{

    /**
     * Writes through message, so the value lands in the wrapped message rather than in a field of
     * this adapter.
     */
    public final void setFlagA(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setEnabled(value);
    }

    public final void setFlagB(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setVisible(value);
    }

    public final void setFlagC(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setLocked(value);
    }

    public final void setFlagD(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setMuted(value);
    }

    public final void setFlagE(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setHidden(value);
    }

    public final void setFlagF(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setPinned(value);
    }

    public final void setFlagG(boolean value) {
        this.ensureMutable();
        ((SettingsMessage2)this.message).setArchived(value);
    }

    public FlagAdapter(ProtoBase coreSettings) {
        super(coreSettings);
    }
}

package unnamed;

import java.util.ArrayList;

/** The live particles of one emitter (EffectRenderer draws them with an EffectSet). */
public class Effect {
    public final ArrayList regions = new ArrayList();
}

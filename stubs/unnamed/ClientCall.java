// Stand-in for a Play Games v2 SDK achievements call: the achievement id and the call kind (9: unlock).
package unnamed;

public final class ClientCall {
    public final String achievementId;
    public final int kind;

    public ClientCall(String achievementId, int kind) {
        this.achievementId = achievementId;
        this.kind = kind;
    }
}

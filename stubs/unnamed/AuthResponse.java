package unnamed;

// Stand-in for renamed library internals (gms-base) used by VariantHolder and by 1 library file that nothing calls; members as their callers use them.
public class AuthResponse {
    public String gameRunToken;
    public AuthStatus status;
}

// Stand-in for the shaded Guava ImmutableList's companion object that Play Billing reads before taking an empty list.
package unnamed;

public final class ImmutableItemsHelper {
}

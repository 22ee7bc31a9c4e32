/*
 * Single-method interface that hands out an xr through getChannel().
 */
package unnamed;

public interface ChannelProvider {
    xr getChannel();
}

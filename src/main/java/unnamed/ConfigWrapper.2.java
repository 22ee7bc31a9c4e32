package unnamed;

public final class ConfigWrapper extends ConfigBase {
  /**
   * Adds no behaviour and passes the delegate straight to ConfigBase.
   */
  public ConfigWrapper(ProtoBase delegate) {
    super(delegate);
  }
}

/*
 * Config wrapper whose title is read from its source as a TitledProto.
 */
package unnamed;

public final class TitledElement extends ConfigBase {
	public TitledElement(ProtoBase raw) {
		super(raw);
	}
	
	public final String getTitle() {
		return ((TitledProto)this.source).readTitle();
	}
}

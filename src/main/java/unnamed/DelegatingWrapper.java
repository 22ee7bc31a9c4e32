/*
 * Adds nothing to ConfigBase; its constructor only forwards the ProtoBase.
 */
package unnamed;

public final class DelegatingWrapper extends ConfigBase {

	public DelegatingWrapper(ProtoBase proto){
		super(proto);
	}
	
}

/*
 * Item array whose value is produced by calling a ValueCallable on every getValue; any exception
 * is reported and yields null.
 */
package unnamed;

public final class CallableItemArray extends ItemArray {
    public final ValueCallable callable;
    public CallableItemArray(final ValueCallable callable) {
        super(null, false, null);
        this.callable = callable;
    }
    @Override
    public final String getValue() {
        try {
            return (String) this.callable.call();
        }
        catch (Exception ex) {
            ErrorReport.report(ex);
            return null;
        }
    }
}

/*
 * Adapts a CurveResult to ResultHolder by returning the result itself and its curve field, keeping
 * a MultiRoleAdapter alongside it.
 */
package unnamed;

public final class ResultWrapper extends ResultHolder
{
    public final CurveResult result;
    public final MultiRoleAdapter adapter;

    public ResultWrapper(final CurveResult result, final MultiRoleAdapter adapter) {
        this.result = result;
        this.adapter = adapter;
    }

    @Override
    public final BaseResult getResult() {
        return this.result;
    }

    @Override
    public final Curve getCurve() {
        return this.result.curve;
    }
}

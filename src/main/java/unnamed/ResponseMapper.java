/*
 * Function that ignores its input string and builds a new ResponseResult reading from the stored
 * source and options. It marks the helper as invoked on every call.
 */
package unnamed;

import java.util.function.Function;

public final class ResponseMapper implements Function {
    public final ResponseSource source;
    public final ResponseOptions options;
    public final PlayGamesHelper helper;

    public ResponseMapper(ResponseSource source, ResponseOptions options, PlayGamesHelper helper) {
        this.source = source;
        this.options = options;
        this.helper = helper;
    }

    @Override
    public final Object apply(Object obj) {
        String string = (String) obj;
        ResponseResult result = new ResponseResult(new ResponseReader(this.source, this.options));
        // The flag is set only after the result is built, so a throwing constructor leaves it
        // unset.
        this.helper.invoked = true;
        return result;
    }
}

/*
 * An async mapping step bound to an m24 program, with mode choosing the step. Mode 0 takes a
 * Boolean: true asks the program for c(0), while false logs a noop event and returns an optional
 * holding the still-valid result. Any other mode takes an ms0 state and fetches through program.c.
 * It passes two or three of that state's values, depending on x$1().
 */
package unnamed;

import ads_mobile_sdk.ir0;
import ads_mobile_sdk.l24;
import ads_mobile_sdk.m24;
import ads_mobile_sdk.ms0;

public final class ProgramStateMapper implements AsyncMapper {
    public final int mode;
    public final m24 program;

    public ProgramStateMapper(m24 program, int mode) {
        this.mode = mode;
        this.program = program;
    }

    @Override
    public final Result apply(Object input) {
        Result result;

        switch (mode) {
            default: {
                var programState =
                        (ms0) input;
                ProgramFetcher provider =
                        program.c;
                // When x$1() is 2, it passes w() and v().i(). When it is 3, it also passes y().i()
                // between those two.
                if (programState.x$1() == 2) {
                    result = provider
                            .fetch(programState.w(),
                                    programState.v().i());
                } else if (programState.x$1() == 3) {
                    result = provider
                            .fetch(programState.w(),
                                    programState.y().i(),
                                    programState.v().i());
                } else {
                    // Any other value reports an error and returns a null result.
                    Check.error("Unreachable");
                    result = null;
                }
                break;
            }
            case 0:
                // Unboxing throws NullPointerException when input is null.
                if ((Boolean) input) {
                    result = program.c(0);
                } else {
                    program.d.b(
                            ir0.EVENT_ID_PRIMARY_UPDATE_PROGRAM_NOOP_LOCAL_PROGRAM_STILL_VALID);
                    result = CommonUtils
                            .optionalOf(l24.RESULT_NOOP_LOCAL_PROGRAM_STILL_VALID);
                }
                break;
        }

        return result;
    }
}

/*
 * The one Function2 whose behaviour is chosen by the kind given to the constructor; target is the
 * captured object that each branch casts and uses. Kinds 0 to 4 each cast the input to a different
 * type: kind 0 delegates a lookup, kind 1 checks a response code and logs and throws on failure,
 * kind 2 returns a captured controller, kind 3 checks a format, and kind 4 hashes the package
 * file. Any other kind stores the input controller through the target and returns it. A target or
 * input of the wrong type fails with ClassCastException.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public final class FunctionAdapter2 implements Function2 {
    public final int kind;
    public final Object target;

    public FunctionAdapter2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        int kind = this.kind;
        // The empty string is what kind 4 returns whenever the package file cannot be read or
        // hashed.
        String result = "";
        Object target = this.target;
        switch (kind) {
            case 0:
                return ((ValueLookup) target).resolve((ads_mobile_sdk.zx2) input);
            case 1: {
                ads_mobile_sdk.m24 source = (ads_mobile_sdk.m24) target;
                ads_mobile_sdk.ms0 response = (ads_mobile_sdk.ms0) input;
                ads_mobile_sdk.oy3 logger = source.d;
                // Codes 1 and 2 pass the response through. Code 3 logs event 1003 and throws k24,
                // code 12 logs 1004 and throws i24, and codes 0 and 4 to 11 log 1004 and throw
                // j24. Each exception message is the code with the "r: " prefix added by
                // ResultCallback2.withPrefix.
                switch (MathUtil2.toCode(response.x$1())) {
                    case 0:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11: {
                        ads_mobile_sdk.ir0 eventId = ads_mobile_sdk.ir0.EVENT_ID_UNSPECIFIED;
                        String code = "" + MathUtil2.toCode(response.x$1());
                        logger.a.a(1004, -1L, null, code);
                        throw new ads_mobile_sdk.j24(ResultCallback2.withPrefix(MathUtil2.toCode(response.x$1()), "r: "));
                    }
                    case 1:
                    case 2:
                        return response;
                    case 3: {
                        ads_mobile_sdk.ir0 eventId = ads_mobile_sdk.ir0.EVENT_ID_UNSPECIFIED;
                        String code = "" + MathUtil2.toCode(response.x$1());
                        logger.a.a(1003, -1L, null, code);
                        throw new ads_mobile_sdk.k24(ResultCallback2.withPrefix(MathUtil2.toCode(response.x$1()), "r: "));
                    }
                    case 12: {
                        ads_mobile_sdk.ir0 eventId = ads_mobile_sdk.ir0.EVENT_ID_UNSPECIFIED;
                        String code = "" + MathUtil2.toCode(response.x$1());
                        logger.a.a(1004, -1L, null, code);
                        throw new ads_mobile_sdk.i24(ResultCallback2.withPrefix(MathUtil2.toCode(response.x$1()), "r: "));
                    }
                    default:
                        // Any code outside 0 to 12 ends in IncompatibleClassChangeError instead of
                        // a logged failure.
                        throw new IncompatibleClassChangeError();
                }
            }
            case 2: {
                AdController controller = (AdController) target;
                // The input is ignored and the captured controller is returned.
                Void ignored = (Void) input;
                return controller;
            }
            case 3: {
                ads_mobile_sdk.qx2 checker = (ads_mobile_sdk.qx2) target;
                ads_mobile_sdk.io format = (ads_mobile_sdk.io) input;
                Pattern pattern = ads_mobile_sdk.jo.c;
                int ordinal = format.ordinal();
                // Only ordinals 1 to 5 are accepted, and they map to 0. Any other ordinal,
                // including 0, is logged as event 15203 with the constant's name, and then px2 is
                // thrown.
                if (ordinal != 1 && ordinal != 2 && ordinal != 3 && ordinal != 4 && ordinal != 5) {
                    ads_mobile_sdk.oy3 logger = checker.d;
                    ads_mobile_sdk.ir0 eventId = ads_mobile_sdk.ir0.EVENT_ID_UNSPECIFIED;
                    String name = format.name();
                    logger.a.a(15203, -1L, null, name);
                    throw new ads_mobile_sdk.px2();
                }
                return 0;
            }
            case 4: {
                ads_mobile_sdk.rk packageInfo = (ads_mobile_sdk.rk) target;
                String value = (String) input;
                // When isValidPath rejects the input, the string is returned unchanged. Otherwise
                // it is replaced by the hex digest of the installed package file.
                if (StringUtil.isValidPath(value)) {
                    String packageResourcePath = packageInfo.a.getPackageResourcePath();
                    File file = new File(packageResourcePath);
                    // A missing or unreadable package file yields the empty string instead of an
                    // exception.
                    if (!file.exists() || !file.canRead()) {
                        return result;
                    }
                    // Hash the installed package file
                    try (FileInputStream stream = new FileInputStream(file)) {
                        byte[] buffer = new byte[16384];
                        MessageDigest digest = MessageDigest.getInstance("SHA256");
                        // The file is read in 16 KiB chunks, and only the bytes actually read go
                        // into the digest, so a short final chunk is hashed correctly.
                        for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                            digest.update(buffer, 0, read);
                        }
                        value = HexCodecs.INSTANCE.get().encode(digest.digest());
                    } catch (UnsupportedOperationException | IOException | NoSuchAlgorithmException e) {
                        return result;
                    }
                }
                result = value;
                return result;
            }
            default: {
                ads_mobile_sdk.rp3 holder = (ads_mobile_sdk.rp3) target;
                AdController controller = (AdController) input;
                // Every kind outside 0 to 4 ends here: the controller is handed to holder.f and
                // then returned.
                holder.f.set(controller);
                return controller;
            }
        }
    }
}

package unnamed;

// Stand-in for renamed library internals (Play services) that the mixed classes reach: status code names.
public class StatusCodes {
    public static String statusCodeName(int code) {
        switch (code) {
            case -1: return "SUCCESS_CACHE";
            case 0: return "SUCCESS";
            case 4: return "SIGN_IN_REQUIRED";
            case 5: return "INVALID_ACCOUNT";
            case 6: return "RESOLUTION_REQUIRED";
            case 7: return "NETWORK_ERROR";
            case 8: return "INTERNAL_ERROR";
            case 10: return "DEVELOPER_ERROR";
            case 13: return "ERROR";
            case 14: return "INTERRUPTED";
            case 15: return "TIMEOUT";
            case 16: return "CANCELED";
            case 17: return "API_NOT_CONNECTED";
            // Unlike Play services' CommonStatusCodes, which names codes 2, 3 and 18 to 22, this
            // stub returns the unknown text for them.
            default: return "unknown status code: " + code;
        }
    }
}

package org.chromium.net;

import java.io.IOException;

// Stand-in for library internals (Cronet) that the mixed classes reach; members as their callers use them.
public class CronetException extends IOException {
}

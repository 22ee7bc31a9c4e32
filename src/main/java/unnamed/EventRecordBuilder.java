/*
 * Setters for the message held in b. Each one calls d$4 first, then stores its value and ORs a
 * flag bit into the word read by cp2.d and written back by cp2.f: enabled uses 1, format 4,
 * priority 8, timestamp 0x20 and attempts 0x40.
 */
package unnamed;

import ads_mobile_sdk.bp2;
import ads_mobile_sdk.cp2;
import ads_mobile_sdk.v01;
import ads_mobile_sdk.v01$a;

public final class EventRecordBuilder extends v01$a {
    public final void setAttempts(int value) {
        this.d$4();
        cp2.f(((cp2)this.b), cp2.d(((cp2)this.b)) | 0x40);
        cp2.e(((cp2)this.b), value);
    }

    public final void setTimestamp(long value) {
        this.d$4();
        cp2.f(((cp2)this.b), cp2.d(((cp2)this.b)) | 0x20);
        cp2.m(((cp2)this.b), value);
    }

    public final void setFormat(bp2 value) {
        this.d$4();
        // Stores the enum's number rather than the enum itself; unlike the other setters, the flag
        // bit is set after the value.
        cp2.i(((cp2)this.b), value.getNumber());
        cp2.f(((cp2)this.b), cp2.d(((cp2)this.b)) | 4);
    }

    public final void setEnabled(boolean value) {
        this.d$4();
        cp2.f(((cp2)this.b), cp2.d(((cp2)this.b)) | 1);
        cp2.g(((cp2)this.b), value);
    }

    public final void setPriority(int value) {
        this.d$4();
        cp2.f(((cp2)this.b), cp2.d(((cp2)this.b)) | 8);
        cp2.l(((cp2)this.b), value);
    }

    public EventRecordBuilder(v01 message) {
        super(message);
    }
}

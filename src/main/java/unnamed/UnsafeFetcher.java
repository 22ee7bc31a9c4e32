/*
 * A privileged action that finds the Unsafe instance. It makes each static field declared on
 * Unsafe accessible, reads it, and returns the first value that is an Unsafe. Every kind runs this
 * same scan. They differ only when no field matches: kinds 0 and 5 throw NoSuchFieldError, and all
 * others return null.
 */
package unnamed;

import java.lang.reflect.Field;
import java.security.PrivilegedExceptionAction;

import sun.misc.Unsafe;

public final class UnsafeFetcher implements PrivilegedExceptionAction {
    /**
     * Set once in the constructor; run reads it to pick a case each time it is called.
     */
    public final int kind;

    public UnsafeFetcher(int i) {
        this.kind = i;
    }

    /**
     * IllegalAccessException from Field.get is declared. setAccessible can still throw an
     * unchecked exception such as SecurityException, which propagates out of run.
     */
    @Override
    public final Object run() throws IllegalAccessException {
        int i = 0;
        Unsafe unsafe = null;
        switch (this.kind) {
            case 0:
                Field[] declaredFields = Unsafe.class.getDeclaredFields();
                int length = declaredFields.length;
                while (i < length) {
                    Field field = declaredFields[i];
                    field.setAccessible(true);
                    // get(null) reads a static field; on an instance field it would throw
                    // NullPointerException and end the scan. Primitive static fields come back
                    // boxed and fail the isInstance test.
                    Object obj = field.get(null);
                    // isInstance on a null value is false, so an unset static field is skipped.
                    if (Unsafe.class.isInstance(obj)) {
                        return (Unsafe) Unsafe.class.cast(obj);
                    }
                    i++;
                }
                // Kind 0 treats a missing instance as fatal; the error is thrown, not returned.
                throw new NoSuchFieldError("the Unsafe");
            case 1:
                Field[] declaredFields2 = Unsafe.class.getDeclaredFields();
                int length2 = declaredFields2.length;
                while (i < length2) {
                    Field field2 = declaredFields2[i];
                    field2.setAccessible(true);
                    Object obj2 = field2.get(null);
                    if (Unsafe.class.isInstance(obj2)) {
                        // Breaking out leaves the first match in unsafe. If the loop ends without
                        // a match, unsafe is still null.
                        unsafe = (Unsafe) Unsafe.class.cast(obj2);
                        break;
                    }
                    i++;
                }
                // Kinds 1 to 4, 6, 7 and the default all return this way, so their callers get
                // null when nothing matched.
                return unsafe;
            case 2:
                Field[] declaredFields3 = Unsafe.class.getDeclaredFields();
                int length3 = declaredFields3.length;
                while (i < length3) {
                    Field field3 = declaredFields3[i];
                    field3.setAccessible(true);
                    Object obj3 = field3.get(null);
                    if (Unsafe.class.isInstance(obj3)) {
                        unsafe = (Unsafe) Unsafe.class.cast(obj3);
                        break;
                    }
                    i++;
                }
                return unsafe;
            case 3:
                Field[] declaredFields4 = Unsafe.class.getDeclaredFields();
                int length4 = declaredFields4.length;
                while (i < length4) {
                    Field field4 = declaredFields4[i];
                    field4.setAccessible(true);
                    Object obj4 = field4.get(null);
                    if (Unsafe.class.isInstance(obj4)) {
                        unsafe = (Unsafe) Unsafe.class.cast(obj4);
                        break;
                    }
                    i++;
                }
                return unsafe;
            case 4:
                Field[] declaredFields5 = Unsafe.class.getDeclaredFields();
                int length5 = declaredFields5.length;
                while (i < length5) {
                    Field field5 = declaredFields5[i];
                    field5.setAccessible(true);
                    Object obj5 = field5.get(null);
                    if (Unsafe.class.isInstance(obj5)) {
                        unsafe = (Unsafe) Unsafe.class.cast(obj5);
                        break;
                    }
                    i++;
                }
                return unsafe;
            case 5:
                Unsafe cached = s83.l;
                Field[] declaredFields6 = Unsafe.class.getDeclaredFields();
                int length6 = declaredFields6.length;
                while (i < length6) {
                    Field field6 = declaredFields6[i];
                    field6.setAccessible(true);
                    Object obj6 = field6.get(null);
                    if (Unsafe.class.isInstance(obj6)) {
                        return (Unsafe) Unsafe.class.cast(obj6);
                    }
                    i++;
                }
                // Like kind 0, kind 5 throws rather than return null.
                throw new NoSuchFieldError("the Unsafe");
            case 6:
                Field[] declaredFields7 = Unsafe.class.getDeclaredFields();
                int length7 = declaredFields7.length;
                while (i < length7) {
                    Field field7 = declaredFields7[i];
                    field7.setAccessible(true);
                    Object obj7 = field7.get(null);
                    if (Unsafe.class.isInstance(obj7)) {
                        unsafe = (Unsafe) Unsafe.class.cast(obj7);
                        break;
                    }
                    i++;
                }
                return unsafe;
            case 7:
                Field[] declaredFields8 = Unsafe.class.getDeclaredFields();
                int length8 = declaredFields8.length;
                while (i < length8) {
                    Field field8 = declaredFields8[i];
                    field8.setAccessible(true);
                    Object obj8 = field8.get(null);
                    if (Unsafe.class.isInstance(obj8)) {
                        unsafe = (Unsafe) Unsafe.class.cast(obj8);
                        break;
                    }
                    i++;
                }
                return unsafe;
            // Any kind above 7 or below 0 lands here and behaves like kinds 1 to 4.
            default:
                Field[] declaredFields9 = Unsafe.class.getDeclaredFields();
                int length9 = declaredFields9.length;
                while (i < length9) {
                    Field field9 = declaredFields9[i];
                    field9.setAccessible(true);
                    Object obj9 = field9.get(null);
                    if (Unsafe.class.isInstance(obj9)) {
                        unsafe = (Unsafe) Unsafe.class.cast(obj9);
                        break;
                    }
                    i++;
                }
                return unsafe;
        }
    }
}

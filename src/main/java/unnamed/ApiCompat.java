/*
 * Static one-line wrappers over platform and java.time/java.nio calls: job battery and storage
 * constraints, receiver registration with flags, canvas clip-out, StrictMode unbuffered I/O
 * detection, view-independent directory creation and date conversion, plus doNothing, which has an
 * empty body.
 */
package unnamed;

import android.app.job.JobInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.StrictMode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class ApiCompat {
    public static void setRequiresStorageNotLow(JobInfo.Builder builder, boolean z) { builder.setRequiresStorageNotLow(z); }
    /**
     * Formats only the date part with ISO_LOCAL_DATE, dropping the time of day.
     */
    public static String formatIsoDate(LocalDateTime localDateTime) { return localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE); }
    public static OffsetDateTime toUtcOffset(Instant instant) { return instant.atOffset(ZoneOffset.UTC); }
    public static void doNothing() {}
    public static void setRequiresBatteryNotLow(JobInfo.Builder builder, boolean z) { builder.setRequiresBatteryNotLow(z); }
    /**
     * The int is passed through as the flags argument of Context.registerReceiver.
     */
    public static void registerReceiverCompat(Context context, AppReceiver receiver, IntentFilter intentFilter, int i) { context.registerReceiver(receiver, intentFilter, i); }
    public static void clipOutRect(Canvas canvas, int i, int i2, int i3, int i4) { canvas.clipOutRect(i, i2, i3, i4); }
    public static void detectUnbufferedIo(StrictMode.ThreadPolicy.Builder builder) { builder.detectUnbufferedIo(); }
    /**
     * Files.createDirectories also creates missing parents and throws IOException, including when
     * the path exists but is not a directory.
     */
    public static void createDirectories(Path path, FileAttribute<?>[] fileAttributeArr) throws IOException { Files.createDirectories(path, fileAttributeArr); }
}

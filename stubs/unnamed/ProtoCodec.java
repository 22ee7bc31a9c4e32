package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by TaskRunner and by stand-ins MeasurementService; members as their callers use them.
public class ProtoCodec {
    public Object encodeToString(ItemsMessage p0) {
        return null;
    }

    public static Object parseFrom(ItemsMessageBuilder p0, Object p1) throws com.google.android.gms.internal.measurement.zzaeh {
        return null;
    }

    public ProtoMessage2 serialize(DefaultParamsEvent p0) {
        return null;
    }
}

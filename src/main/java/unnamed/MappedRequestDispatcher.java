/*
 * Fans each incoming call out to every entry of the map held in the superclass field b. For each
 * pair it builds a task from the String key, the AdValue value and the call's argument, and passes
 * it to sy3.a along with the superclass field a. The methods differ only in the task class, the
 * argument and the trailing int given to the task constructor. The methods that return a value
 * return UnitValue.INSTANCE after the loop.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.common.BaseRequest;

import java.util.Iterator;
import java.util.Map;

public final class MappedRequestDispatcher
  extends ads_mobile_sdk.hr0
  implements AdCallbacks, AdValue
{
  public MappedRequestDispatcher(ChannelProvider channelProvider, Map map, ads_mobile_sdk.kh3 kh)
  {
    super(channelProvider, map, kh);
  }

  @Override
  public final Object dispatch(BaseRequest request, CoroutineContinuation continuation)
  {
    // The map must hold String keys and AdValue values; any other entry type fails the casts with
    // a ClassCastException.
    Iterator iterator = ((Map)b).entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      SuspendTask task = new SuspendTask((String)entry.getKey(), (AdValue)entry.getValue(), null, request, 15);
      // Each entry is handed off on its own, so the map's iteration order sets the order in which
      // tasks are submitted.
      ads_mobile_sdk.sy3.a(a, null, task, 3);
    }
    return UnitValue.INSTANCE;
  }

  @Override
  public final void dispatchEvent()
  {
    Iterator iterator = ((Map)b).entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // This overload has no request argument and returns nothing; the task gets only the entry
      // and the int 5.
      ads_mobile_sdk.b3 task = new ads_mobile_sdk.b3((String)entry.getKey(), (AdValue)entry.getValue(), null, 5);
      ads_mobile_sdk.sy3.a(a, null, task, 3);
    }
  }

  @Override
  public final Object dispatchSuspending(CoroutineContinuation continuation)
  {
    Iterator iterator = ((Map)b).entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // Same loop as dispatchEvent, but the task gets the int 2 and UnitValue.INSTANCE is
      // returned.
      ads_mobile_sdk.b3 task = new ads_mobile_sdk.b3((String)entry.getKey(), (AdValue)entry.getValue(), null, 2);
      ads_mobile_sdk.sy3.a(a, null, task, 3);
    }
    return UnitValue.INSTANCE;
  }

  @Override
  public final Object dispatch(ads_mobile_sdk.uh3 event, CoroutineContinuation continuation)
  {
    Iterator iterator = ((Map)b).entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      SuspendTask task = new SuspendTask((String)entry.getKey(), (AdValue)entry.getValue(), null, event, 5);
      ads_mobile_sdk.sy3.a(a, null, task, 3);
    }
    return UnitValue.INSTANCE;
  }

  @Override
  public final Object dispatch(Map map, CoroutineContinuation continuation)
  {
    Iterator iterator = ((Map)b).entrySet().iterator();
    while (iterator.hasNext())
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      SuspendTask task = new SuspendTask((String)entry.getKey(), (AdValue)entry.getValue(), null, map, 6);
      ads_mobile_sdk.sy3.a(a, null, task, 3);
    }
    return UnitValue.INSTANCE;
  }
}

/*
 * Reward-event listener that turns each callback into one event per entry of the reward map held
 * in the parent's b field. onReward splits that map with hr0.a into two maps. Entries of the first
 * map are sent through the c dispatcher, and entries of the second map go through sy3.a together
 * with the reward item. onImpression and onClose send one b3 event per entry of the whole map,
 * with codes 15 and 17. Each method returns UnitValue.INSTANCE directly once every entry has been
 * sent.
 */
package unnamed;

import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardItem;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class RewardItemHandler extends ads_mobile_sdk.hr0 implements RewardListener {
   public RewardItemHandler(ChannelProvider channelProvider, Map rewards, ads_mobile_sdk.kh3 dispatcher) {
      super(channelProvider, rewards, dispatcher);
   }

   @Override
   public final Object onReward(RewardItem item, Continuation continuation) {
      // The pair's first and second parts are used as Maps from String keys to RewardValue.
      Pair partitioned = ads_mobile_sdk.hr0.a(this.b);
      Map firstRewards = (Map) partitioned.first;
      Map secondRewards = (Map) partitioned.second;
      Set entries;
      // When the first map is empty, this block is skipped and only the second map's events are
      // sent.
      if (!firstRewards.isEmpty()) {
         entries = firstRewards.entrySet();
         Iterator iterator = entries.iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            RewardValue value = (RewardValue)entry.getValue();
            // The event carries the reward item, so each entry reports the same RewardItem.
            ads_mobile_sdk.ef event = new ads_mobile_sdk.ef(key, value, null, item);
            ads_mobile_sdk.kh3 dispatcher = this.c;
            dispatcher.b.l(event);
         }
      }

      entries = secondRewards.entrySet();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         String key = (String)entry.getKey();
         RewardValue value = (RewardValue)entry.getValue();
         // The second map's events also carry the item and use code 5.
         ads_mobile_sdk.q4 event = new ads_mobile_sdk.q4(key, value, null, item, 5);
         ads_mobile_sdk.sy3.a(this.a, null, event, 3);
      }

      return UnitValue.INSTANCE;
   }

   @Override
   public final Object onImpression(Continuation continuation) {
      Set entries = ((Map) this.b).entrySet();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         String key = (String)entry.getKey();
         RewardValue value = (RewardValue)entry.getValue();
         // One event per entry with code 15; the map is read as it stands when the method is
         // called.
         ads_mobile_sdk.b3 event = new ads_mobile_sdk.b3(key, value, null, 15);
         ads_mobile_sdk.sy3.a(this.a, null, event, 3);
      }

      return UnitValue.INSTANCE;
   }

   @Override
   public final Object onClose(Continuation continuation) {
      Set entries = ((Map) this.b).entrySet();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         String key = (String)entry.getKey();
         RewardValue value = (RewardValue)entry.getValue();
         // Same as onImpression but with code 17.
         ads_mobile_sdk.b3 event = new ads_mobile_sdk.b3(key, value, null, 17);
         ads_mobile_sdk.sy3.a(this.a, null, event, 3);
      }

      return UnitValue.INSTANCE;
   }
}

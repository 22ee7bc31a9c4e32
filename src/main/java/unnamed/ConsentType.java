/*
 * Maps each consent type to the consent settings it covers: STORAGE covers two, DMA one.
 */
package unnamed;

public enum ConsentType {
   STORAGE(ConsentSetting.AD_STORAGE, ConsentSetting.ANALYTICS_STORAGE),
   DMA(ConsentSetting.AD_USER_DATA);

   public final ConsentSetting[] mappedTypes;

   private ConsentType(ConsentSetting... types) {
      this.mappedTypes = types;
   }
}

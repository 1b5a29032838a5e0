package y.layout.router;

import java.util.IdentityHashMap;

/**
 * Map keyed by object identity.
 */
class IdentityMap {
   /**
    * Keys match by ==, not equals. No null value is stored, so get returns null only for absent
    * keys.
    */
   private final IdentityHashMap map = new IdentityHashMap();

   /** Maps the key to the value; a null value removes the key. */
   void put(Object key, Object value) {
      if(value == null) {
         this.map.remove(key);
      } else {
         this.map.put(key, value);
      }
   }

   /** Returns the value of the key, or null. */
   Object get(Object key) {
      return this.map.get(key);
   }
}

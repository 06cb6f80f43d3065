package com.jalledor.golfgamealpha.utility;

import java.util.HashMap;

/**
 * Enables the provision of an unambiguous 1:1,1:0 interface for singleton-pattern things.
 */
public interface Highlander {
    
    @SuppressWarnings("serial")
    class HighlanderMap extends HashMap<String, Object> {
        
        /**
         * unseat the previous object from the Highlander
         * @param newSingleton what future clients will see when obtaining the singleton
         * @return the object just usurped, or null if there hadn't been a prior object in place
         */
        public Object usurp(Object newSingleton) {
            // The key is the canonical class name, giving one slot per concrete class.
            // newSingleton must not be null, and classes without a canonical name all share the
            // null key.
            Object retVal = get(newSingleton.getClass().getCanonicalName());
            put(newSingleton.getClass().getCanonicalName(), newSingleton);
            return retVal;
        }
        
    }
    
}

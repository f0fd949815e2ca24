/*
 * Indexes a list of feature access codes by their code name and answers whether the call-pull and
 * call-park codes are present. The constructor builds the map once; the getters look up fixed
 * names and return null when a name is absent.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class FeatureAccessCodes {
    private static final String TAG = Log.getTagClient(FeatureAccessCodes.class);
    
    private static final String FAC_CALL_PULL = "Call Retrieve";
    private static final String FAC_CALL_PARK = "Call Park";
    private static final String FAC_CALL_PARK_RETRIEVE = "Call Park Retrieve";
    
    private HashMap<String, FeatureAccessCode> facMap;
    
    public FeatureAccessCodes(ArrayList<FeatureAccessCode> data) {
        facMap = new HashMap<String, FeatureAccessCode>();

        // A null list leaves the map empty, so every getter returns null and both checks return
        // false. If two codes share a name, the later one in the list wins.
        if (data != null) {
            for (FeatureAccessCode fac : data) {
                facMap.put(fac.getCodeName(), fac);
            }
        }
    }
    
    public FeatureAccessCode getCallPullFAC() {
        return facMap.get(FAC_CALL_PULL);
    }

    public FeatureAccessCode getCallParkFAC() {
        return facMap.get(FAC_CALL_PARK);
    }

    public FeatureAccessCode getCallParkRetrieveFAC() {
        return facMap.get(FAC_CALL_PARK_RETRIEVE);
    }
    
    public boolean hasCallPullFAC() {
        return (getCallPullFAC() != null);
    }
    
    /**
     * True only when both the park and the park-retrieve codes exist.
     */
    public boolean hasCallParkFACs() {
        return (getCallParkFAC() != null && getCallParkRetrieveFAC() != null);
    }
        
}

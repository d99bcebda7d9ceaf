package com.torrenex.agent.base.config;

import java.util.HashMap;
import java.util.Map;

public class MethodIdRegistry {

    private volatile static Map<MethodIdentifier, Integer> methodIdToIndex = new HashMap<MethodIdentifier, Integer>();

    public static int getId(MethodIdentifier mid) {
        Integer result = methodIdToIndex.get(mid);
        // Unknown methods map to 0.
        return result == null ? 0 : result;
    }

    /**
     * Expects four parallel arrays: ids, class names, method names and signatures, all at least as
     * long as the id array. The map is built whole and then swapped in through the volatile field,
     * so readers never see a half-filled map.
     */
    public static void setIds(Object[] ids) {
        if (ids == null) return;

        int[] index = (int[]) ids[0];
        String[] className = (String[]) ids[1];
        String[] methodName = (String[]) ids[2];
        String[] methodSig = (String[]) ids[3];

        Map<MethodIdentifier, Integer> newMap = new HashMap<MethodIdentifier, Integer>();
        for (int j = 0; j < index.length; j++) {
            newMap.put(new MethodIdentifier(className[j], methodName[j], methodSig[j]), index[j]);
        }
        methodIdToIndex = newMap;
    }
}

/*
 * Keeps an ordered list of mcld_dev entries, a map from sn to list position, and a count. add and
 * del keep the map, list and count in step, so every change should go through them; reset empties
 * all three.
 */
package com.fenletro.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class mcld_devs {
    private Map<String, Integer> devs_index = new HashMap<>();
    private List<mcld_dev> devs = new ArrayList<>();
    private int counts;

    int load(String path) {
        return 0;
    }

    int save(String path) {
        return 0;
    }

    int reset() {
        devs.clear();
        devs_index.clear();
        counts = 0;
        return 0;
    }

    int get_dev_counts() { return counts; }

    mcld_dev get_dev_by_sn(String sn) {
        return devs_index.containsKey(sn) ? devs.get(devs_index.get(sn)) : null;
    }

    mcld_dev get_dev_by_index(int index) {
        return devs.get(index);
    }

    /**
     * Removing any entry with the same sn first makes a repeated sn replace the old device, and
     * the new one goes at the end.
     */
    protected int add(mcld_dev dev) {
        del(dev.sn);

        devs.add(dev);
        devs_index.put(dev.sn, devs.indexOf(dev));
        counts++;
        return 0;
    }

    protected int del(String sn) {
        mcld_dev dev = get_dev_by_sn(sn);
        if (dev != null && devs.contains(dev)) {
            devs.remove(dev);
            devs_index.remove(dev.sn);
            // devices after the removed one have shifted down by one
            for (int i = 0; i < devs.size(); i++) {
                devs_index.put(devs.get(i).sn, i);
            }
            counts--;
        }
        return 0;
    }
}

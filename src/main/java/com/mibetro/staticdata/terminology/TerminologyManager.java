/*
 * Keeps the current display string for every TerminologyValues constant in a singleton map. The
 * constructor seeds each default label. init overlays values from StaticDataManager and registers
 * for Terminology changes, and each change overlays them again, so terms missing from the server
 * keep their previous text.
 */
package com.mibetro.staticdata.terminology;

import com.mibetro.staticdata.StaticData;
import com.mibetro.staticdata.StaticDataManager;
import com.mibetro.staticdata.Terminology;
import com.mibetro.staticdata.TerminologyValues;

import java.util.HashMap;
import java.util.Map;

public class TerminologyManager implements StaticDataManager.StaticDataObserver {
    public static TerminologyManager getInstance() {
        return _instance;
    }

    public void init(final StaticDataManager staticDataManager) {
        // Loads values before registering, so the map is current even if no change notification
        // ever arrives.
        updateValues(staticDataManager);
        staticDataManager.addObserver(this, Terminology.class);
    }

    public String getTerm(final TerminologyValues terminology) {
        // Reads and updates both lock the map, so getTerm never sees the HashMap in the middle of
        // an update.
        synchronized (_values) {
            return _values.get(terminology);
        }
    }

    @Override
    public void onStaticDataChanged(final StaticDataManager sdm, final Class<? extends StaticData> staticDataClass) {
        updateValues(sdm);
    }

    private TerminologyManager() {
        for (final TerminologyValues terminology : TerminologyValues.values()) {
            _values.put(terminology, terminology.getDefaultValue());
        }
    }

    private void updateValues(final StaticDataManager sdm) {
        synchronized (_values) {
            final Map<TerminologyValues, String> values = sdm.getTerminologyValues();
            for (final Map.Entry<TerminologyValues,String> entry : values.entrySet()) {
                _values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static final TerminologyManager _instance = new TerminologyManager();

    private final Map<TerminologyValues, String> _values = new HashMap<TerminologyValues, String>();
}

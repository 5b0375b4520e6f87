/*
 * Turns a server update element into a RatingConfig and replaces the stored rating settings with
 * it. The "a" element's w, l and c attributes give the integers, and a "p" child whose n is
 * "android" gives enabled state and email. Without such a child, isEnabled stays false and email
 * null, so the prompt is disabled.
 */
package com.mibetro.rating;

import com.mibetro.MibetroContext;
import com.mibetro.common.jcservice.XmlResponseElement;
import com.mibetro.poll.ServerUpdateHandler;

public class RatingSettingsUpdateHandler implements ServerUpdateHandler {
    private static final String TAG = "RatingManager";
    private final RatingManager _ratingManager;

    public RatingSettingsUpdateHandler(MibetroContext context) {
        _ratingManager = context.getRatingManager();
    }

    @Override
    public void handleEvent(XmlResponseElement updateEl) {
        updateEl.requireStartTag("a");
        RatingManager.RatingConfig ratingConfig = new RatingManager.RatingConfig();
        ratingConfig.woTriggerCount = updateEl.getIntAttribute("w");
        ratingConfig.remindLaterTimeout = updateEl.getIntAttribute("l");
        ratingConfig.crashTimeout = updateEl.getIntAttribute("c");
        for (final XmlResponseElement childEl : updateEl.getChildren()) {
            // Only "p" children named "android" are read; a later match overwrites an earlier one.
            if (!("p".equals(childEl.getName())) || !("android".equals(childEl.getAttributeValue("n")))) {
                continue;
            }
            // Enabled when "o" is true as parsed or the text "true" in any case.
            ratingConfig.isEnabled = childEl.getBoolAttribute("o") || "true".equalsIgnoreCase(childEl.getAttributeValue("o"));
            ratingConfig.email = childEl.getAttributeValue("e");
        }
        // All five settings are replaced at once, which also clears email when no match was found.
        _ratingManager.setConfig(ratingConfig);
    }
}

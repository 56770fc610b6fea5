package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for AdWords remarketing reporting: keeps each report as "conversionId {parameters}". */
public final class AdWordsRemarketingReporter {
    public static final List<String> reports = new ArrayList<String>();

    private AdWordsRemarketingReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> parameters) {
        reports.add(conversionId + " " + parameters);
    }
}

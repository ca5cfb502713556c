package com.arcsoft.face;

import android.content.Context;

/**
 * Stand-in for the ArcSoft face SDK, which is not served: only the members the app calls.
 * activeOnline asks a licence server, so it always refuses here. The face comparison is a plain
 * one computed from the pixels of two faces, not the SDK's.
 */
public class FaceEngine {
    public static final int MOK = 0;
    /** The answer of a licence server that refuses the activation. */
    public static final int MERR_ASF_ACTIVATION_FAIL = 90114;
    /** Faces are compared as FEATURE_SIZE x FEATURE_SIZE pixels. */
    public static final int FEATURE_SIZE = 32;

    public static int activeOnline(Context context, String appId, String sdkKey) {
        return MERR_ASF_ACTIVATION_FAIL;
    }

    /** The correlation of the two faces' grey levels (ARGB pixels of the same size), negative ones as 0. */
    public static float compareFaceFeature(int[] face1, int[] face2) {
        double[] a = grey(face1), b = grey(face2);
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += a[i] * b[i];
            aa += a[i] * a[i];
            bb += b[i] * b[i];
        }
        return aa == 0 || bb == 0 ? 0f : (float) Math.max(0, ab / Math.sqrt(aa * bb));
    }

    /** Grey levels less their mean. */
    private static double[] grey(int[] argb) {
        double[] grey = new double[argb.length];
        double mean = 0;
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            grey[i] = 0.299 * (p >> 16 & 0xFF) + 0.587 * (p >> 8 & 0xFF) + 0.114 * (p & 0xFF);
            mean += grey[i] / argb.length;
        }
        for (int i = 0; i < grey.length; i++) grey[i] -= mean;
        return grey;
    }
}

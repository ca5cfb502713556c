package com.csht.otgNfc;

import android.content.Context;

import com.csht.common.listener.ReadCardListener;

/** Stand-in for the ID-card reader SDK's external (OTG) reader, a device that is not here: it only starts and stops. */
public class ReadCardApiOtg {
    public ReadCardApiOtg(Context context, String host, int port, String appKey, ReadCardListener listener) {
    }

    public void setSaveLogFileFlag(boolean save) {
    }

    public void setVoiceOpen(boolean open) {
    }

    public void stopRead() {
    }
}

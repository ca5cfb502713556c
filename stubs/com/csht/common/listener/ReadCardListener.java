package com.csht.common.listener;

import com.csht.netty.entry.IdCard;
import com.csht.netty.entry.Info;

/** Stand-in for the ID-card reader SDK (not served): the listener the app implements. */
public interface ReadCardListener {
    void onReadIcCardFail(int code, int errType, String msg);

    void onReadIcCardSuccess(int type, String cardNo);

    void onReadCardFail(int code, int errType, String msg);

    void onReadCardStateChanged(int type, int state, String errorMsg);

    void onReadCardSuccess(int type, IdCard readCard, Info info);
}

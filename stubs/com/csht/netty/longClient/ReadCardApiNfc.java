package com.csht.netty.longClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.csht.common.listener.ReadCardListener;
import com.csht.netty.entry.IdCard;
import com.csht.netty.entry.Info;

/**
 * Stand-in for the ID-card reader SDK's NFC reader (not served). The SDK decodes the card through its
 * server; this one takes the card from the tag intent it is given: each field of IdCard as a String
 * extra of the same name ("name", "id", "birthday" as yyyyMMdd, "startDate", "endDate", ...), and the
 * photo as image bytes in the extra "photo". An intent without "id" holds no card: onReadCardFail.
 */
public class ReadCardApiNfc {
    public Bitmap bmp;
    private final ReadCardListener listener;

    public ReadCardApiNfc(Activity activity, String host, int port, String appKey, ReadCardListener listener) {
        this.listener = listener;
    }

    public void readCardOpr(Intent intent, Activity activity) {
        if (intent.getStringExtra("id") == null) {
            listener.onReadCardFail(1, 0, "未读到身份证");
            return;
        }
        IdCard card = new IdCard();
        card.name = intent.getStringExtra("name");
        card.sex = intent.getStringExtra("sex");
        card.nation = intent.getStringExtra("nation");
        card.birthday = intent.getStringExtra("birthday");
        card.address = intent.getStringExtra("address");
        card.id = intent.getStringExtra("id");
        card.issue = intent.getStringExtra("issue");
        card.startDate = intent.getStringExtra("startDate");
        card.endDate = intent.getStringExtra("endDate");
        byte[] photo = intent.getByteArrayExtra("photo");
        card.photo = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        bmp = card.photo;
        listener.onReadCardSuccess(1, card, new Info());
    }

    public void stopRead() {
    }
}

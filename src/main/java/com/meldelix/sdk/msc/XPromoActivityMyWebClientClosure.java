package com.meldelix.sdk.msc;

import android.content.DialogInterface;

class XPromoActivityMyWebClientClosure implements DialogInterface.OnClickListener {
    final XPromoActivity.MyWebClient webClient;


    XPromoActivityMyWebClientClosure(XPromoActivity.MyWebClient webClient) {
        this.webClient = webClient;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            XPromoActivity.sCurrentInstance.finish();
        } catch (Throwable t) {
            com.meldelix.sdk.util.Log.e(XPromoActivity.TAG, "Error closing x-promo window", t);
        }
    }
}

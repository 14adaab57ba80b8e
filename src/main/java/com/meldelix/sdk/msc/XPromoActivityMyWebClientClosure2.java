package com.meldelix.sdk.msc;

import android.app.AlertDialog;

class XPromoActivityMyWebClientClosure2 implements Runnable {
    final XPromoActivity.MyWebClient webClient;
    private final AlertDialog.Builder builder;

    XPromoActivityMyWebClientClosure2(XPromoActivity.MyWebClient webClient, AlertDialog.Builder builder) {
        this.webClient = webClient;
        this.builder = builder;
    }

    @Override
    public void run() {
        builder.show();
    }
}

package com.lorrera.card.ipc;

interface CardNotifyCallback {
    void onCardNotify(String data);
}

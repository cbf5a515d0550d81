package com.lorrera.card.ipc;

import com.lorrera.card.ipc.CardNotifyCallback;

interface HexUpdateInterface {
    void registerCallBack(CardNotifyCallback cb);
    void unregisterCallBack(CardNotifyCallback cb);
    void updateHex(String filePath);
}

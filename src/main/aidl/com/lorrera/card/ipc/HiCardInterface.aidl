package com.lorrera.card.ipc;

import com.lorrera.card.ipc.CardNotifyCallback;

interface HiCardInterface {
    void registerCallBack(CardNotifyCallback callBack);
    void unregisterCallBack(CardNotifyCallback callBack);
    void openModule(String cardInParameterJson);
    void closeModule();
    void queryModuleVersion();
}

package com.aldemex.imservice;

import com.aldemex.imservice.IMMessage;

interface IOnMessageReceiver {
    void onReceive(in IMMessage message);
}

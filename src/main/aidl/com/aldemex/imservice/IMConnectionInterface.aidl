package com.aldemex.imservice;

import com.aldemex.imservice.IMMessage;
import com.aldemex.imservice.IOnMessageReceiver;

interface IMConnectionInterface {
    void initIM(String ip, int port, String appId, String userId);

    void connect();

    void sendMessage(in IMMessage message);

    void addOnMessageReceiver(IOnMessageReceiver listener);

    void release();
}

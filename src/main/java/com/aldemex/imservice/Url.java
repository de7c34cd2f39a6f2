/*
 * Holds the state server's HTTP endpoints, all built on baseUrl, which the im.baseUrl system
 * property can override.
 */
package com.aldemex.imservice;

public class Url {
    /**
     * 基础Url
     */
    public static String baseUrl = System.getProperty("im.baseUrl", "http://203.0.113.10:80");

    /**
     * 获取IM服务器的 ip和端口
     */
    public static String serverInfoUrl = baseUrl + "/stateserver/getIMServerInfo";
    /**
     * 发送消息
     */
    public static String sendMessage = baseUrl + "/stateserver/sendMessage";

    public static String onLineUrl=baseUrl+"/stateserver/getOnlineList";

    /**
     * The derived URLs are fixed at class initialization; reassigning baseUrl later does not
     * change them.
     */
    public static String offLineUrl=baseUrl+"/stateserver/getOfflineMessage";


}

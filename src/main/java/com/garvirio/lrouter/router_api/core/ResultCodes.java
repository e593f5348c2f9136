/*
 * Result codes stored in RouterResponse: zero means success, and negative values mark each routing
 * failure and the start of function codes.
 */
package com.garvirio.lrouter.router_api.core;

public interface ResultCodes {
    int SUCCESS = 0;
    int UNKNOWN = -100;
    int NOT_FIND_MODULE = -101;
    /**
     * Binder 死亡
     */
    int BINDER_DIED = -102;

    /**
     * 找不到指定的方法
     */
    int NOT_FIND_METHOD = -103;

    /**
     * 接口远程请求失败
     */
    int REMOTE_EXCEPTION = -104;

    /**
     * IFun 开始 code
     */
    int BASE_FUN_CODE = -1000;
}

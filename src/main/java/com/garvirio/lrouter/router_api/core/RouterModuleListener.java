package com.garvirio.lrouter.router_api.core;

/**
 * 监听 模块的上下线通知
 */
public interface RouterModuleListener {
    /**
     * 通知当前模块已上线
     *
     * @param moduleName 模块名, eg:studio、setting
     */
    void notifyModuleOnline(String moduleName);

    /**
     * 通知当前模块已下线
     *
     * @param moduleName 模块名, eg:studio、setting
     */
    void notifyModuleOffline(String moduleName);
}

package com.garvirio.lrouter.router_api.os;

/**
 * Hears that a module, or the core service, has died.
 */
public interface DeathRecipient {

    /**
     * @param module the module's name, or IRouterServiceManager.CORE_SERVICE_NAME for the core
     *               service
     */
    void binderDied(String module);
}

package com.garvirio.lrouter.router_api.service;

/**
 * Creates a service's instance in place of its no-argument constructor.
 */
public interface IFactory {

    <T> T create(Class<T> clazz);
}

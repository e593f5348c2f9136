/*
 * Integer outcome codes shared by requests, callbacks and listeners; most reuse HTTP status
 * numbers such as 404 and 500.
 */
package com.garvirio.lrouter.router_api.core.uri;

/**
 * URL跳转/拦截状态
 */
public interface UriResult {

    int CODE_SUCCESS = 200;
    int CODE_REDIRECT = 301; //资源已永久移动到新的URI
    int CODE_BAD_REQUEST = 400;
    int CODE_FORBIDDEN = 403;
    int CODE_NOT_FOUND = 404;
    int CODE_ERROR = 500;
    int CODE_FOR_RESULT = 1000;
}

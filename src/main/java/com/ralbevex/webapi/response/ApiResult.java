package com.ralbevex.webapi.response;

/**
 * Common shape of a server reply: payload, error text and success flag.
 */
public interface ApiResult<T> {

    /**
     * 获取数据
     *
     * @return 数据
     */
    T getData();

    /**
     * 错误信息
     *
     * @return 错误信息
     */
    String getError();

    /**
     * 是否请求成功
     *
     * @return 是否请求成功
     */
    boolean isSuccess();
}

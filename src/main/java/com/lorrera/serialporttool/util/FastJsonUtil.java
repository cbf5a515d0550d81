/*
 * Passes objects and JSON text straight to fastjson's JSON.toJSONString and JSON.parseObject.
 */
package com.lorrera.serialporttool.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具类
 */
public class FastJsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}

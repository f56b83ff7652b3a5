package com.aldevo.appcontrol.bean;

/**
 * 保存的用户数据，由Gson从JSON映射
 */
public class User {
}

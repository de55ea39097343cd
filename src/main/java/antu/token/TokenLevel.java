/*
 * Rights levels where a smaller value means broader access, each with a description looked up by
 * value.
 */
package antu.token;

import java.util.HashMap;

/**
 * 表示token的等级
 */
public enum TokenLevel {
    sysUser(0),
    authUser(1),
    grantUser(2),
    anyUser(99);
    private static final HashMap<Integer,String> desMap = new HashMap(){{
      put(sysUser.getValue(),"系统管理权限");
      put(authUser.getValue(),"认证用户权限");
      put(grantUser.getValue(),"授权用户权限");
      put(anyUser.getValue(),"匿名访问权限");
    }};
    private int value;
    private TokenLevel(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    /**
     * Returns null for a value that matches no level.
     */
    public static String getDescription(int val){
        return desMap.get(val);
    }
}

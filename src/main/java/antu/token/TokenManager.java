/*
 * Validates signed tokens made of three dot-separated parts and reports the outcome as text, where
 * an empty string means the token passed. checkToken URL-decodes the token, optionally refuses
 * destroyed tokens via Redis, checks the header's status against the target method's annotations
 * through validateRight, verifies the signature with the public key named by the header's keyId,
 * and finally checks the payload's exp time. Public keys are held in skMap on the eager singleton
 * and loaded lazily by synPublicKey.
 */
package antu.token;

import antu.SpringBootSettings;
import antu.microservice.ResponseBase;
import antu.microservice.ServiceConsumer;
import antu.redis.RedisClient;
import antu.tools.EncryptUtil;
import antu.tools.JsonHelper;

import com.alibaba.fastjson.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import org.springframework.util.LinkedMultiValueMap;

/**
 * 解析，验证token
 */
public class TokenManager{
    private static final String synSecretKeyInterface = "antu.atp.provider.tokenv2.SecretKeyProvider";
    private static final String synSecretKeyMethod = "synPublicKey";

    private TokenManager(){
    }
    private static TokenManager instance  = new TokenManager();
    //已获取的公钥
    private HashMap<String,String> skMap;
    public static TokenManager getInstance(){
        return instance;
    }
    //没有获取到键值对,从atp服务中获取
    private void synPublicKey() throws Exception {
        // Replaces skMap with keyId-to-public-key pairs, in-process when the key builder class is
        // on the classpath and otherwise from the remote provider; any failure is rethrown as one
        // generic exception without its cause.
        try{
            Class clazz = null;
            try {
                clazz = Class.forName("antu.atp.action.TokenBuilder");
            }catch (Exception ex){
            }
            if(clazz!=null){//中心服务，直接获取
                Object instance = clazz.getDeclaredMethod("getInstance").invoke(null);
                skMap = (HashMap<String, String>) clazz.getMethod("getPubSkMap").invoke(instance);
            }
            else {//子服务
                ResponseBase rb = ServiceConsumer.getInstance().callProvider(synSecretKeyInterface, synSecretKeyMethod, new LinkedMultiValueMap<String, Object>());
                // On a status other than "0" or a null result skMap keeps its old value, possibly
                // null, and checkToken then fails in skMap.get and reports an invalid token.
                if (rb.getStatus().equals("0") && rb.getResult() != null) {
                    skMap = JSONObject.parseObject(rb.getResult(), HashMap.class);
                }
            }
        }catch (Exception ex){
            throw new Exception("同步密钥失败");
        }
    }


    //验证权限,token的权限比指定接口的访问权限范围大，则拒绝。
    private String validateRight(String status,Method method){
        // Lower numbers mean broader rights, so a token passes when its status is not greater than
        // the required level: status 2 calling a method marked authUser (1) is refused, while
        // status 0 passes everywhere.
        try {
            boolean requireToken = true;//默认接口是需要token的
            int rightSetting = TokenLevel.authUser.getValue();//默认是认证用户权限
            // NoRequireToken on the method or its class disables the check; a TokenAuth on the
            // method wins over one on the class, and with neither authUser is required.
            if (method != null) {
                //方法上的注解优先,其次是类上的注解
                requireToken = method.getDeclaredAnnotation(NoRequireToken.class) == null && method.getDeclaringClass().getDeclaredAnnotation(NoRequireToken.class) == null;
                Annotation annotation = method.getDeclaredAnnotation(TokenAuth.class);
                if (annotation == null)
                    annotation = method.getDeclaringClass().getDeclaredAnnotation(TokenAuth.class);
                if (annotation != null)
                    rightSetting = ((TokenAuth) annotation).value().getValue();
            }
            //接口的权限大于token的权限。则拒绝
            if(requireToken && Integer.parseInt(status) > rightSetting)
                return "权限不足.该接口要求["+ TokenLevel.getDescription(rightSetting)+
                        "].但携带的token是["+TokenLevel.getDescription(Integer.parseInt(status))+"]";
            else
                return "";
        }
        catch (Exception ex){
            // A null or non-numeric status makes parseInt throw and is reported here as a refusal.
            return  "鉴权异常!"+ex.getMessage();
        }
    }

    /**
     * 验证token是否有效
     */
    public String checkToken(String jwt,Method method){
        try {
            jwt = URLDecoder.decode(jwt,"UTF-8");
        }catch (Exception ex){

        }
        String keyVal = "";
        try{//查看是否开启token销毁。如果开启，redis中是否存在。
            String tokenExpire = SpringBootSettings.getValue("system.tokenDestruction");
            // With token destruction on, a token for which RedisClient.exists is true counts as
            // destroyed, and without Redis every token is refused.
            if(tokenExpire!=null && tokenExpire.equals("true")){
                boolean enabled = RedisClient.isEnabled();
                if(!enabled)
                    return "token销毁需配合redis一起使用!";
                else if(RedisClient.exists(jwt))
                    return "token已过期!手动销毁!";
            }
            //解析出头部
            String header = jwt.substring(0, jwt.indexOf("."));
            // The header is the text before the first dot, Base64 URL-decoded as UTF-8 JSON; a
            // token without a dot fails in substring and ends in the outer catch.
            HashMap<String, String> mapHeader = (HashMap<String, String>) JsonHelper.JSONToObj(new String(Base64.getUrlDecoder().decode(header), "UTF-8"), HashMap.class);
            //权限验证
            String result = validateRight(mapHeader.get("status"),method);
            if(!result.equals(""))
                return result;
            if (skMap == null) {
                synPublicKey();
            }
            String keyId = mapHeader.get("keyId");
            keyVal = skMap.get(keyId);
            // An unknown or empty keyId entry triggers one resync to pick up keys added since the
            // last load; a second miss means no key matches.
            if (keyVal == null || "".equals(keyVal)) {
                synPublicKey();
                keyVal = skMap.get(keyId);
            }
            if (keyVal == null || "".equals(keyVal)) {
                return "非法的token,无法匹配密钥";
            }
            String plyload = jwt.substring(jwt.indexOf(".") + 1, jwt.lastIndexOf("."));
            String sign = jwt.substring(jwt.lastIndexOf(".") + 1);
            //1 验证签名
            boolean verifySignSuccess = EncryptUtil.validSign(header + "." + plyload, sign, keyVal);
            if (verifySignSuccess) {
                //2验证是否超时
                HashMap<String, String> mapPlyload = (HashMap<String, String>) JsonHelper.JSONToObj(new String(Base64.getUrlDecoder().decode(plyload), "UTF-8"), HashMap.class);
                String exp = mapPlyload.get("exp");
                // exp must be a local-time string in this pattern; a missing or malformed value
                // throws and is reported by the catch with its stack trace.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                long nowMillis = System.currentTimeMillis();
                Date now = new Date(nowMillis);
                if (now.after(df.parse(exp)))
                    return "token已过期!过期时间:" + exp;
                else
                    return "";
            } else
                return "非法的token!使用公钥:" + keyVal;
        } catch (Exception ex) {
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            return "token无效!token值为：" + jwt + "；使用公钥:" + keyVal + "错误信息:" + result.toString();
        }
    }
    /**
     * Decodes the payload between the first and last dots without URL-decoding or signature
     * checks, returning null on any failure.
     */
    public HashMap getPlayload(String jwt){
        try {
            String plyload = jwt.substring(jwt.indexOf(".") + 1, jwt.lastIndexOf("."));
            HashMap<String, String> mapPlyload = (HashMap<String,String>) JsonHelper.JSONToObj(new String(Base64.getUrlDecoder().decode(plyload), "UTF-8"), HashMap.class);
            return mapPlyload;
        }catch (Exception ex){
            return null;
        }
    }
}

/*
 * Spring MVC argument resolver that lets simple handler parameters be bound by position as well as
 * by name. It defers first to RequestParamMethodArgumentResolver. When that finds nothing, it
 * retries with the request parameter named after the parameter's 1-based position. For a digit
 * name, it retries with the Java parameter name, but only when the digit matches the position.
 */
package antu.microservice;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.annotation.RequestParamMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;

/**
 * 表单提交公众转换器<br>
 * 支持按参数序号(1,2,3...)传参
 */
public class CustomArgumentResolver extends RequestParamMethodArgumentResolver implements HandlerMethodArgumentResolver
{
    public CustomArgumentResolver() {
        // true turns on default resolution, so simple-type parameters without @RequestParam are
        // also handled here.
        super(true);
    }
    
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        //验证传过来的参数是否包含@RequestBody注解的JavaBean
        if (parameter.hasParameterAnnotation(RequestBody.class)) {
            // Body-bound parameters are left to the message-converter resolvers.
            return false;
        }
        return super.supportsParameter(parameter);
    }
    
    @Override
    protected Object resolveName(String name, MethodParameter parameter, NativeWebRequest request) throws Exception {
        // 处理原始数据
        Object arg = super.resolveName(name, parameter, request);
        if (arg == null) {
            String[] paramValues = null;
            // Case for a name that is all digits, e.g. @RequestParam("2"). Index 1 is the second
            // parameter, so the lookup uses the Java parameter name only if this really is the
            // second parameter.
            if (name.matches("\\d+")) {
            	int customIndex = Integer.parseInt(name) - 1;
            	// 这个条件过滤是为了确保按index传参取正确的名字
            	if (customIndex == parameter.getParameterIndex()) {
            		paramValues = request.getParameterValues(parameter.getParameterName());
            	}
            } else {
            	// Case for an ordinary name: the third parameter (index 2) is looked up as request
            	// parameter "3".
            	paramValues = request.getParameterValues("" + (parameter.getParameterIndex() + 1));
            }
            if (paramValues != null) {
                // A single value is returned as a String. Repeated values are returned as the
                // whole array for Spring to convert.
                arg = paramValues.length == 1 ? paramValues[0] : paramValues;
            }
        }
        return arg;
    }
}

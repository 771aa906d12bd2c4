// Stand-in for the framework's operation log.
package com.af.v4.system.common.log.aspect;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class LogAspect {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogAspect.class);

    @AfterReturning(pointcut = "@annotation(log)", returning = "result")
    public void writeLog(Log log, R<?> result) {
        LOGGER.info("操作日志: {} [{}] {}", log.title(), log.businessType(), result.msg());
    }
}

/*
 * Spring configuration that pulls BtServiceConfiguration's beans into the context and declares no
 * beans of its own.
 */
package com.alvavia.service.bt;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration(proxyBeanMethods = false)
@Import({
        BtServiceConfiguration.class
})
public class BtConfig {
}

package com.alvavia.service.bt;

import org.springframework.context.annotation.Configuration;

/** The BT service's own Spring configuration, imported by {@link BtConfig}. */
@Configuration(proxyBeanMethods = false)
public class BtServiceConfiguration {
}

/*
 * Starts Spring Boot, scanning components under com.lc.ibps, so EnvUtil is picked up and keeps the
 * context.
 */
package com.lc.ibps.cloud.monitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class MonitorApplication {

	public static void main(String[] args) {
		SpringApplication.run(MonitorApplication.class, args);
	}

}

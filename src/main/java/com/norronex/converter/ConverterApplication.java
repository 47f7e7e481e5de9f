/*
 * Boots the Spring application and turns on scheduled and async method support, registering the
 * MyBatis mapper interfaces in the mapper package as beans.
 */
package com.norronex.converter;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
@MapperScan("com.norronex.converter.mapper")
public class ConverterApplication {
    public static void main(String[] args) {
        // Starts the context using this class as the configuration source and passes command-line
        // arguments through.
        SpringApplication.run(ConverterApplication.class, args);
    }
}
